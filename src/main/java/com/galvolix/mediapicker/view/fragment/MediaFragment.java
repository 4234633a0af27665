/*
 * Base fragment for media-picking tabs. It hands chosen file paths back to the hosting activity,
 * which must implement OnMediaClickListener. It also builds an options menu for sorting, a
 * multi-select hint and switching between list and grid layouts. Subclasses answer hasOptionMenu,
 * and may override changeListLayout to accept or refuse a layout switch and applySort to react to
 * the sort index that the sort dialog stores. The layout and sort state live in the fields here,
 * and the toggle item's title and icon are redrawn from mCurrentLayout whenever the menu is
 * created, prepared or the toggle is clicked.
 */
package com.galvolix.mediapicker.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.galvolix.mediapicker.R;
import com.galvolix.musicplayerdialog.MusicPlayer;
import com.galvolix.videoplayer.player.VideoPlayer;

public abstract class MediaFragment extends Fragment {

    public static final String ARG_FILTER = "ARG_FILTER";
    /**
     * Layout codes passed to changeListLayout and held in mCurrentLayout; the menu toggle only
     * alternates between the list and grid values.
     */
    public static final int LIST_LAYOUT = 0;
    public static final int GRID_LAYOUT = 1;
    public static final int INVALID_LAYOUT = -1;

    /**
     * Starting in list mode means the menu's first toggle offers the grid layout.
     */
    private int mCurrentLayout = LIST_LAYOUT;
    /**
     * Index into the mpick_sort_options array; it starts at 0, so the first option is pre-checked,
     * and only the sort dialog changes it.
     */
    private int mCurrentSort;
    /**
     * Hides the layout toggle until a subclass enables it through setEnableChangeListLayout.
     */
    private boolean mEnableChangeListLayout = false;

    /**
     * No-op by default; subclasses override it to react.
     */
    public void onPageChanged() {
    }

    public void onReselectTab() {
    }

    public interface OnMediaClickListener {
        void onMediaClicked(String... paths);
    }

    private OnMediaClickListener mMediaClickListener;

    /**
     * A host that does not implement the listener fails here at attach time, with a message naming
     * the context, rather than later on the first pick.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mMediaClickListener = (OnMediaClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnMediaClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's answer decides, on each creation, whether this fragment's options menu
        // callbacks run at all.
        setHasOptionsMenu(hasOptionMenu());
    }

    /**
     * Varargs carry one path or a multi-selection; nothing is delivered while no listener has been
     * set.
     */
    public void returnResult(String... paths) {
        if (mMediaClickListener != null) {
            mMediaClickListener.onMediaClicked(paths);
        }
    }

    /**
     * Returns true only when a player was launched; for example, mediaType 2 falls to the default
     * branch and returns false without starting anything.
     */
    boolean playMedia(int mediaType, String path, String name) {
        // 1 = audio, 0 = video
        switch (mediaType) {
            case 1:
                MusicPlayer.play(getActivity(), path);
                break;
            case 0:
                VideoPlayer.play(getActivity(), path, name);
                break;
            default:
                return false;
        }

        return true;
    }

    public abstract boolean hasOptionMenu();

    /**
     * The default -1 gets the video wording in showMultiSelectHint, since only 1 selects the audio
     * text.
     */
    public int getMediaType() {
        return -1;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Visibility is re-applied each time the menu is prepared. The title and icon name the
        // layout a tap would switch to, so in list mode they show grid.
        menu.findItem(R.id.mpick_action_change_layout).setVisible(mEnableChangeListLayout);
        if (menu.findItem(R.id.mpick_action_change_layout) != null) {
            menu.findItem(R.id.mpick_action_change_layout).setTitle(mCurrentLayout == LIST_LAYOUT ? getString(R.string.mpick_change_layout_grid) : getString(R.string.mpick_change_layout_list));
            menu.findItem(R.id.mpick_action_change_layout).setIcon(mCurrentLayout == LIST_LAYOUT ? R.drawable.ic_action_grid : R.drawable.ic_action_list);
        }
    }

    /**
     * The menu is invalidated only on a real change, and only while attached; the rebuild runs
     * onPrepareOptionsMenu, which applies the new visibility.
     */
    public void setEnableChangeListLayout(boolean enabled) {
        if (mEnableChangeListLayout != enabled) {
            mEnableChangeListLayout = enabled;

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.media_sort_menu, menu);
        // The multi-select item shows only when the arguments carry ARG_MULTI_SELECT as true.
        menu.findItem(R.id.mpick_action_multiselect).setVisible(multiSelectEnabled());

        if (menu.findItem(R.id.mpick_action_change_layout) != null) {
            menu.findItem(R.id.mpick_action_change_layout).setTitle(mCurrentLayout == LIST_LAYOUT ? getString(R.string.mpick_change_layout_grid) : getString(R.string.mpick_change_layout_list));
            menu.findItem(R.id.mpick_action_change_layout).setIcon(mCurrentLayout == LIST_LAYOUT ? R.drawable.ic_action_grid : R.drawable.ic_action_list);
        }
    }

    public void applySort() {
        //To be implemented
    }

    /**
     * Accepts every switch by default; a subclass returning false leaves mCurrentLayout and the
     * menu item unchanged.
     */
    public boolean changeListLayout(int mode) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mpick_action_sort) {
            showSortDialog();
            return true;
        } else if (item.getItemId() == R.id.mpick_action_multiselect) {
            return showMultiSelectHint();
        } else if (item.getItemId() == R.id.mpick_action_change_layout) {
            // Example: from LIST (0) the next layout is GRID (1); after a successful switch, the
            // title and icon offer the list layout.
            int nextLayout = mCurrentLayout == LIST_LAYOUT ? GRID_LAYOUT : LIST_LAYOUT;
            boolean changed = changeListLayout(nextLayout);
            if (changed) {
                mCurrentLayout = nextLayout;
                item.setTitle(nextLayout == LIST_LAYOUT ? getString(R.string.mpick_change_layout_grid) : getString(R.string.mpick_change_layout_list));
                item.setIcon(mCurrentLayout == LIST_LAYOUT ? R.drawable.ic_action_grid : R.drawable.ic_action_list);
            }
            // A refused switch returns false, reporting the click as not handled.
            return changed;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns false when detached, so the click is not consumed. The OK button's empty handler
     * relies on the dialog's default dismissal.
     */
    private boolean showMultiSelectHint() {
        if (getActivity() == null) {
            return false;
        }

        AlertDialog multiSelectHintDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.mpick_multiselect_hint_alert_title).setMessage(getString(R.string.mpick_multiselect_hint_alert_message, getString(getMediaType() == 1 ? R.string.mpick_multi_select_action_audio_txt : R.string.mpick_multi_select_action_video_txt))).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create();

        // Showing a dialog on a finishing activity would fail, so it is skipped, but the click
        // still counts as handled.
        if (!getActivity().isFinishing()) {
            multiSelectHintDialog.show();
        }

        return true;
    }

    public boolean multiSelectEnabled() {
        // False when there are no arguments or the key is absent.
        return getArguments() != null && getArguments().getBoolean("ARG_MULTI_SELECT", false);
    }

    public int getCurrentSort() {
        return mCurrentSort;
    }

    /**
     * The current sort is pre-checked. A choice dismisses the dialog and stores the index before
     * applySort runs, so getCurrentSort already returns the new value inside it.
     */
    public void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.mpick_sort_options), mCurrentSort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mCurrentSort = which;
                applySort();
            }
        }).setTitle(R.string.mpick_sort).setCancelable(true);

        AlertDialog alert = builder.create();
        alert.show();
    }
}
