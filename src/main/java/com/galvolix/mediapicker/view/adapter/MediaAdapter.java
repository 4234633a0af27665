/*
 * Adds multi-selection and click forwarding to a cursor-backed RecyclerView adapter whose
 * subclasses bind the rows. Selection is held in two structures that must change together: an
 * ordered list of selected ids and a map from id to path, and every mutator updates both.
 * Subclasses call isSelected while binding and pass item clicks to the stored listener.
 */
package com.galvolix.mediapicker.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.mediapicker.view.widget.RecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MediaAdapter<VH extends RecyclerView.ViewHolder> extends CursorRecyclerViewAdapter<VH> implements RecyclerViewFastScroller.BubbleTextGetter {

  private OnItemClickListener mOnItemClickListener;
  /**
   * Keeps the order of selection, so getSelectedPaths returns paths in the order the items were
   * picked.
   */
  private List<Long> mSelectedIds = new ArrayList<>();
  private Map<Long, String> mSelectedMap = new HashMap<>();
  public MediaAdapter(Context context, Cursor cursor) {
    super(context, cursor);
  }

  public interface OnItemClickListener {

    void onClick(View v, int position);

    boolean onLongClick(View v, int position);

    void onPlayClick(View v, int position);

  }

  public OnItemClickListener getOnItemClickListener() {
    return mOnItemClickListener;
  }

  public void setOnItemClickListener(OnItemClickListener l) {
    mOnItemClickListener = l;
  }

  public void removeSelection(long id) {
    if (mSelectedIds.contains(id)) {
      // The long argument is boxed, so List.remove(Object) removes the matching id rather than
      // treating it as an index.
      mSelectedIds.remove(id);
      mSelectedMap.remove(id);
    }
  }

  public void toggleSelection(long id, String path) {
    // Negative ids and null or empty paths are ignored, so every selected id has a non-empty path
    // in the map.
    if (id >= 0 && !TextUtils.isEmpty(path)) {
      if (mSelectedIds.contains(id)) {
        mSelectedIds.remove(id);
        mSelectedMap.remove(id);
      } else {
        mSelectedIds.add(id);
        mSelectedMap.put(id, path);
      }
    }
  }

  public void clearSelections() {
    // Redraws only when something was selected; an empty list just clears the map without
    // notifying.
    if (mSelectedIds.isEmpty()) {
      mSelectedMap.clear();
    } else {
      mSelectedIds.clear();
      mSelectedMap.clear();
      notifyDataSetChanged();
    }
  }

  public int getSelectedCount() {
    return mSelectedIds.size();
  }

  public List<Long> getSelectedList() {
    // Returns the live internal list, so changes by the caller alter the selection directly.
    return mSelectedIds;
  }

  public String getSelectedPath(long id) {
    return mSelectedMap.get(id);
  }

  public boolean isSelected(long id) {
    return mSelectedIds.contains(id);
  }

  public String[] getSelectedPaths() {
    String[] paths = new String[mSelectedIds.size()];
    int i = 0;
    for (long id: mSelectedIds) {
      paths[i++] = mSelectedMap.get(id);
    }
    return paths;
  }

}
