/*
 * Binds video rows from a media cursor into either a list or a two-column grid, and loads
 * thumbnails with Glide. Each bind records which id a path had and gives that id a signature
 * string. When a new cursor is swapped in, rows whose path now carries a different id get a fresh
 * signature, so Glide, with disk caching off, loads a new thumbnail instead of reusing the old
 * one. changeLayout swaps the layout manager and decoration, then re-attaches the adapter so that
 * holders are inflated from the matching item layout.
 */
package com.galvolix.mediapicker.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.util.LinearLayoutManagerWithSmoothScroller;
import com.galvolix.mediapicker.util.Utils;
import com.galvolix.mediapicker.view.fragment.MediaFragment;
import com.galvolix.mediapicker.view.widget.GridSpacingItemDecoration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VideosAdapter extends MediaAdapter<VideosAdapter.ViewHolder> {

  // -1 = not set, 0 = list, 1 = grid
  private int mCurrentLayout = MediaFragment.INVALID_LAYOUT;
  private DividerItemDecoration mDividerDecor;
  private GridSpacingItemDecoration mGridSpacingDecor;
  /**
   * Maps each path to the id it had when last bound; isDataChanged compares incoming rows against
   * it.
   */
  private Map<String, Long> mVidIdMap = new HashMap<>();
  /**
   * Maps an id to its Glide signature; a new nanoTime value forces a fresh load for that id.
   */
  private Map<Long, String> mVidsSignature = new HashMap<>();

  public VideosAdapter(Context context, Cursor cursor) {
    super(context, cursor);
  }

  public class ViewHolder extends RecyclerView.ViewHolder {

    View mView;
    TextView mFileSize;
    TextView mVideoDuration;
    TextView mVideoTitle;
    ImageView mPhoto;
    FrameLayout mPlay;
    ImageView mIcPlay;
    FrameLayout mActive;

    ViewHolder(View itemView) {
      super(itemView);
      mView = itemView;
      mFileSize = (TextView) itemView.findViewById(R.id.video_size);
      mVideoDuration = (TextView) itemView.findViewById(R.id.video_duration);
      mVideoTitle = (TextView) itemView.findViewById(R.id.video_title);
      mPhoto = (ImageView) itemView.findViewById(R.id.photo);
      mPlay = (FrameLayout) itemView.findViewById(R.id.play);
      mIcPlay = (ImageView) itemView.findViewById(R.id.ic_play);
      mActive = (FrameLayout) itemView.findViewById(R.id.mpick_active);
      // Alpha uses the 0 to 255 scale, so 70 leaves the duration background mostly transparent.
      mVideoDuration.getBackground().setAlpha(70);
    }

    void bind(Cursor cursor) {
      // Cursor columns: 0 = title, 4 = path, 6 = size, 7 = duration, 9 = id
      final long id = cursor.getLong(9);
      long size = cursor.getLong(6);
      long duration = cursor.getLong(7);
      String itemTitle = cursor.getString(0);
      String itemPath = cursor.getString(4);
      if (TextUtils.isEmpty(itemTitle)) {
        itemTitle = Utils.getNameWithoutExtension(itemPath);
      }
      mFileSize.setText(Utils.formatFileSize(size));
      mVideoDuration.setText(Utils.getFormattedDuration(duration));
      mVideoTitle.setText(itemTitle);
      // Holders are reused, so the overlay must be hidden explicitly when the id is not selected.
      if (isSelected(id)) {
        mActive.setVisibility(View.VISIBLE);
      } else {
        mActive.setVisibility(View.INVISIBLE);
      }
      if (!TextUtils.isEmpty(itemPath)) {
        // A signature is created once per id and kept across rebinds, so scrolling back reuses the
        // loaded thumbnail; only isDataChanged replaces it.
        if (!mVidsSignature.containsKey(id)) {
          mVidsSignature.put(id, String.valueOf(System.nanoTime()));
        }
        Glide.with(getContext())
            .load(Uri.fromFile(new File(itemPath)))
            .fallback(null)
            .error(null)
            .placeholder(null)
            .diskCacheStrategy(DiskCacheStrategy.NONE) // No disk caching
            .signature(new StringSignature(mVidsSignature.get(id)))
            .into(mPhoto);
        // Lets a later cursor that gives this path a new id be detected.
        mVidIdMap.put(itemPath, id);
      }
      mView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          MediaAdapter.OnItemClickListener l = getOnItemClickListener();
          if (l != null) {
            // The position is read at click time, not at bind time, so it reflects later moves;
            // the listeners are replaced on every bind.
            l.onClick(mView, getAdapterPosition());
          }
        }
      });
      mView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          MediaAdapter.OnItemClickListener l = getOnItemClickListener();
          return l != null && l.onLongClick(mView, getAdapterPosition());
        }
      });
      mPlay.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          MediaAdapter.OnItemClickListener l = getOnItemClickListener();
          if (l != null) {
            l.onPlayClick(mView, getAdapterPosition());
          }
        }
      });
      // The tint is reapplied on each bind, and SRC_ATOP keeps the icon's shape while replacing
      // its colour.
      mIcPlay.setColorFilter(ContextCompat.getColor(getContext(), R.color.mpick_ic_play_color_filter), PorterDuff.Mode.SRC_ATOP);
    }

  }

  @Override
  public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
    viewHolder.bind(cursor);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    // The item layout is fixed when the holder is created, so existing holders match a new layout
    // only after changeLayout forces re-creation.
    View listItem = LayoutInflater.from(viewGroup.getContext()).inflate(mCurrentLayout == MediaFragment.GRID_LAYOUT ? R.layout.mpick_grid_video_item : R.layout.mpick_video_item, viewGroup, false);
    ViewHolder viewHolder = new ViewHolder(listItem);
    listItem.setTag(viewHolder);
    return viewHolder;
  }

  public void toggleLayout(RecyclerView rv) {
    if (rv == null) return;
    // A list layout becomes a grid, while an unset (-1) or grid layout becomes a list, so the
    // first toggle always gives a list.
    if (mCurrentLayout != MediaFragment.INVALID_LAYOUT && mCurrentLayout != MediaFragment.GRID_LAYOUT) {
      changeLayout(rv, MediaFragment.GRID_LAYOUT);
    } else {
      changeLayout(rv, MediaFragment.LIST_LAYOUT);
    }
  }

  public void changeLayout(RecyclerView rv, int layout) {
    // Any value other than list or grid, such as the unset value, is rejected before any state
    // changes.
    if (layout != MediaFragment.LIST_LAYOUT && layout != MediaFragment.GRID_LAYOUT) return;
    if (rv == null) return;
    mCurrentLayout = layout;
    RecyclerView.LayoutManager manager;
    // The manager follows the layout argument: 0 gives a linear list and 1 the grid.
    if (layout == MediaFragment.LIST_LAYOUT) {
      manager = new LinearLayoutManagerWithSmoothScroller(getContext().getApplicationContext());
      if (mDividerDecor == null) {
        mDividerDecor = new DividerItemDecoration(rv.getContext(), ((LinearLayoutManager) manager).getOrientation());
        Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.mpick_inset_video_divider);
        if (divider != null) {
          mDividerDecor.setDrawable(divider);
        }
      }
      // Swaps the decorations so that only the one matching the new layout stays attached.
      rv.removeItemDecoration(mGridSpacingDecor);
      rv.addItemDecoration(mDividerDecor);
    } else {
      manager = new GridLayoutManager(getContext(), 2);
      if (mGridSpacingDecor == null) {
        // The decoration is built for two columns, matching the GridLayoutManager span, with 10 dp
        // spacing converted to pixels.
        mGridSpacingDecor = new GridSpacingItemDecoration(2, dpToPx(10), true);
      }
      rv.removeItemDecoration(mDividerDecor);
      rv.addItemDecoration(mGridSpacingDecor);
    }
    rv.setLayoutManager(manager);
    // Re-attaching the adapter makes RecyclerView create its holders again, so onCreateViewHolder
    // inflates items for mCurrentLayout.
    rv.setAdapter(this);
  }

  @Override
  public Cursor swapCursor(Cursor c) {
    // Runs before the base swap, so changed signatures are already in place when the rows rebind.
    if (isDataChanged(c)) {
      notifyDataSetChanged();
    }
    return super.swapCursor(c);
  }

  private boolean isDataChanged(Cursor c) {
    // A null or empty cursor reports no change.
    if (c == null || c.getCount() <= 0) {
      return false;
    }
    boolean changed = false;
    if (c.moveToFirst()) {
      do {
        long id = c.getLong(9);
        String itemPath = c.getString(4);
        if (mVidIdMap.containsKey(itemPath)) {
          // For example, a path bound as id 5 that arrives as id 8 marks a change and gives id 8 a
          // fresh signature; paths not bound yet are skipped.
          if (mVidIdMap.get(itemPath) != id) {
            changed = true;
            String signature = String.valueOf(System.nanoTime());
            mVidsSignature.put(id, signature);
          }
        }
      } while(c.moveToNext());
    }
    return changed;
  }

  @Override
  public String getTextToShowInBubble(int pos) {
    // Returns the first character of the title, or of the file name when the title is empty, and
    // an empty string when neither exists.
    String title = "";
    Cursor cursor = getItemAtPosition(pos);
    if (cursor != null) {
      title = cursor.getString(0);
      String itemPath = cursor.getString(4);
      if (TextUtils.isEmpty(title)) {
        title = Utils.getNameWithoutExtension(itemPath);
      }
    }
    if (!TextUtils.isEmpty(title)) {
      return String.valueOf(title.charAt(0));
    }
    return "";
  }

  private int dpToPx(final float dp) {
    // Scales by display density and rounds, so 10 dp at density 2.0 gives 20 px.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics()));
  }

}
