/*
 * RecyclerView adapter backed by a database Cursor; it moves the cursor to the requested row and
 * hands it to subclasses for binding. A DataSetObserver on the current cursor sets mDataValid and
 * refreshes the list when the data changes or is invalidated. swapCursor moves that observer to
 * the new cursor and returns the old one open, while changeCursor closes it. An optional empty
 * view is shown or hidden from the row count and the loading flag.
 */
package com.galvolix.mediapicker.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private DataSetObserver mDataSetObserver;
    private Cursor mCursor;
    private Context mContext;
    private View mEmptyView;
    private boolean mDataValid;
    private int mRowIdColumn;
    private boolean mLoading;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
        mDataValid = cursor != null;
        // -1 without a cursor; getColumnIndex also gives -1 when there is no _id column, whereas
        // swapCursor throws in that case.
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
        mDataSetObserver = new NotifyingDataSetObserver();
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Returns the shared cursor itself after moving it, so a later move elsewhere changes which
     * row it points at.
     */
    public Cursor getItemAtPosition(int position) {
        if (mCursor != null) {
            mCursor.moveToPosition(position);
            return mCursor;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // 0 when the data is invalid or the position cannot be reached.
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        } else {
            return 0;
        }
    }

    /**
     * Ignores the argument and always turns stable ids on; getItemId backs them with the _id
     * column.
     */
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        // The cursor is already at the row being bound.
        onBindViewHolder(viewHolder, mCursor);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    /**
     * Use this when the old cursor is no longer needed; swapCursor leaves closing to the caller.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor returns null, so changeCursor never closes the cursor still
        // in use.
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null && mDataSetObserver != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (newCursor != null) {
            if (mDataSetObserver != null) {
                newCursor.registerDataSetObserver(mDataSetObserver);
            }
            // Throws IllegalArgumentException when the new cursor has no _id column.
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
            notifyDataSetChanged();
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
            notifyDataSetChanged();
        }
        if (mEmptyView != null) {
            // Visible when there is no cursor or it has zero rows, invisible otherwise.
            mEmptyView.setVisibility(newCursor == null || newCursor.getCount() == 0
                    ? View.VISIBLE : View.INVISIBLE);
        }
        return oldCursor;
    }

    public void setEmptyView(View view) {
        this.mEmptyView = view;
        if (view != null) {
            // Hidden until swapCursor or isLoading decides its state.
            view.setVisibility(View.GONE);
        }
    }

    public void isLoading(boolean isLoading) {
        this.mLoading = isLoading;
        if (mEmptyView != null) {
            // Example: isLoading(false) with 0 rows shows the empty view; while loading it is GONE
            // whatever the count.
            mEmptyView.setVisibility(!isLoading && getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // A change means the rows can be read again; an invalidation makes getItemCount report
            // 0 until the next change.
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }

    public Context getContext() {
        return mContext;
    }
}
