/*
 * Generic BaseAdapter over a List, with subclasses supplying view creation and binding. getView
 * creates a view only when no recycled one is given, then binds the item unless the context is
 * null or a finishing Activity. The list is held by reference, and changeList and remove update
 * what is shown and notify observers.
 */
package com.galvolix.mediapicker.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Iterator;
import java.util.List;

public abstract class BindAdapter<T> extends BaseAdapter {

    private List<T> mItems;
    private Context mContext;

    BindAdapter(Context context, List<T> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public T getItem(int i) {
        // An index at or past the end gives null rather than an exception.
        if (mItems != null && i < mItems.size()) {
            return mItems.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Position serves as the id, so ids shift when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = newView(mContext, i, viewGroup);
        }

        // Without a context, the view is returned unbound.
        if (mContext == null) {
            return view;
        }

        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            if (activity.isFinishing()) {
                return view;
            }
        }

        bindView(view, mContext, getItem(i));
        return view;
    }

    public List<T> getListItems() {
        return mItems;
    }

    public abstract View newView(Context context, int i, ViewGroup parent);

    public abstract void bindView(View view, Context context, T item);

    public Context getContext() {
        return mContext;
    }

    public void changeList(List<T> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Matches by identity, not equals, and removes only the first match; an equal but separate
     * instance is left in place.
     */
    public boolean remove(final T item) {
        if (mItems == null) return false;
        Iterator<T> iterator = mItems.iterator();
        while (iterator.hasNext()) {
            T current = iterator.next();
            if (current == item) {
                // Removing through the iterator keeps the loop valid while the list shrinks.
                iterator.remove();
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }
}
