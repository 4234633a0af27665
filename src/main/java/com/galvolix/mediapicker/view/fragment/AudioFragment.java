/*
 * Shows a searchable, sortable list of audio items loaded through a cursor loader, and hands the
 * chosen file paths back through returnResult. reLoad is the one way loading starts: it checks
 * storage permission, then starts or restarts loader LOADER_ID with the current search text. The
 * loader callbacks swap the cursor into the adapter and then prune stale selections in
 * onDataChanged. A tap returns one path at once unless an action mode is active; a long press
 * either builds a multi-selection shown in a support action mode or plays the item.
 * mReturnedResult records that a result was handed back, so that onStop can clear the search text
 * and the selection.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.data.DataLoader;
import com.galvolix.mediapicker.util.LinearLayoutManagerWithSmoothScroller;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.mediapicker.view.activity.PermissionsRequestActivity;
import com.galvolix.mediapicker.view.adapter.AudioAdapter;
import com.galvolix.mediapicker.view.adapter.MediaAdapter;
import com.galvolix.mediapicker.view.widget.recyclerfastscroll.RecyclerFastScroller;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioFragment extends MediaFragment {

    RecyclerView mRecyclerView;
    RecyclerFastScroller mFastScroller;
    SwipeRefreshLayout mSwipeRefresh;
    EditText mEditSearch;
    RelativeLayout mLoading;

    /**
     * Request code sent to the permission screen and matched in onActivityResult; results with any
     * other request code are ignored there.
     */
    private static final int STORAGE_REQUEST = 10;
    /**
     * The same id is used to look up an existing loader in reLoad and to create or restart it, so
     * every reload after the first is a restart.
     */
    private static final int LOADER_ID = 1;

    AudioAdapter mAdapter;
    ActionMode mActionMode;

    /**
     * Set in returnResult and cleared in onStop, so the cleanup in onStop runs once per returned
     * result.
     */
    private boolean mReturnedResult;

    /**
     * Action mode shown while items are multi-selected; its done item returns every selected path
     * in one call, and its sort item opens the sort dialog.
     */
    private ActionMode.Callback mActionModeCallBack = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.action_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.mpick_action_done) {
                returnResult(mAdapter.getSelectedPaths());
                return true;
            } else if (item.getItemId() == R.id.mpick_action_sort) {
                showSortDialog();
                return true;
            }
            return false;
        }

        // Runs however the mode ends: closed by the user, or finished when the selection empties,
        // on page change or after a result. Clearing the selections here keeps the adapter in step
        // with the closed mode; the isAdded check avoids the activity cast once the fragment is
        // detached.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (isAdded()) {
                ((MediaPickActivity) getActivity()).onActionModeFinished();
            }
            if (mAdapter != null)
                mAdapter.clearSelections();
            // Null means "not selecting"; the click handlers test this to choose between toggling
            // an item and returning it.
            mActionMode = null;
        }
    };
    /**
     * Trimmed search text, empty at start; new input is compared with it so that a change of only
     * leading or trailing spaces does not reload.
     */
    private String mFilter = "";

    private LoaderManager.LoaderCallbacks<Cursor> mLoadingCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // The spinner shows only when nothing is on screen yet; with data already shown, the
            // list is just hidden until the new cursor arrives.
            if (mAdapter == null || mAdapter.getItemCount() == 0) {
                mLoading.setVisibility(View.VISIBLE);
            }
            // Hides the recycler view while reloading data
            mRecyclerView.setVisibility(View.INVISIBLE);
            mAdapter.isLoading(true);

            // Without an args bundle the filter stays null; reLoad always passes one, holding
            // mFilter, which may be empty.
            String filter = null;
            if (args != null) {
                filter = args.getString("ARG_FILTER");
            }

            // The sort is read when the loader is created, so a new sort needs a restart, which
            // applySort gets through reLoad.
            return DataLoader.getAudioLoader(getActivity(), filter, getCurrentSort());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Results can arrive after the fragment is detached; the views are left alone in that
            // case.
            if (!isAdded())
                return;

            mLoading.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);

            mAdapter.changeCursor(cursor);
            // Selections are pruned only after the adapter holds the new cursor; after that the
            // loading flag and the refresh spinner are cleared.
            onDataChanged(cursor);
            mAdapter.isLoading(false);
            mSwipeRefresh.setRefreshing(false);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (!isAdded())
                return;
            // Drops the cursor on reset so the adapter no longer reads it.
            mAdapter.changeCursor(null);
        }
    };

    /**
     * Shared by tap, long press and the play button; every handler reads column 1 as the path and
     * column 9 as the id that keys the selection.
     */
    private MediaAdapter.OnItemClickListener mItemClickListener =
            new MediaAdapter.OnItemClickListener() {
        @Override
        public void onClick(View v, int position) {
            // A negative position means the row has no valid adapter position; it is ignored.
            if (position < 0)
                return;

            final Cursor cursor = mAdapter.getItemAtPosition(position);
            if (cursor == null)
                return;

            final String path = cursor.getString(1);
            final long id = cursor.getLong(9);
            // While selecting, a tap toggles the item and updates the check mark on the row view
            // directly. Example: with 2 selected, toggling one off leaves 1 and sets the title to
            // "1"; toggling the last one off leaves 0 and finishes the mode, whose
            // onDestroyActionMode clears the selection.
            if (mActionMode != null) {
                mAdapter.toggleSelection(id, path);
                if (v != null) {
                    boolean isSelected = mAdapter.isSelected(id);
                    v.findViewById(R.id.mpick_active).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                }
                int selectedCount = mAdapter.getSelectedCount();
                if (selectedCount == 0) {
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(String.valueOf(selectedCount));
                }
            } else {
                // Outside selection mode a tap returns this single path at once.
                returnResult(path);
            }
        }


        @Override
        public boolean onLongClick(View v, int position) {
            if (position < 0)
                return false;

           final Cursor cursor = mAdapter.getItemAtPosition(position);
            if (cursor == null)
                return false;

            final long id = cursor.getLong(9);
            final String path = cursor.getString(1);
            final String title = cursor.getString(0);
            // When multi-select is allowed, a long press adds or removes the item, and the action
            // mode is created on the first selection and reused after that.
            if (multiSelectEnabled()) {
                //Multi select
                mAdapter.toggleSelection(id, path);
                if (v != null) {
                    boolean isSelected = mAdapter.isSelected(id);
                    v.findViewById(R.id.mpick_active).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                }
                int selectedCount = mAdapter.getSelectedCount();
                if (selectedCount == 0) {
                    if (mActionMode != null)
                        mActionMode.finish();
                } else {
                    if (mActionMode == null) {
                        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallBack);
                    }
                    mActionMode.setTitle(String.valueOf(selectedCount));
                }
            } else {
                // Single select
                if (mActionMode != null)
                    mActionMode.finish();
                // Without multi-select, a long press ends any open mode and plays the item, and
                // the handler returns what playMedia returns.
                return playMedia(1, path, title);
            }
            return true;
        }

        @Override
        public void onPlayClick(View v, int position) {
            if (position < 0)
                return;

            Cursor cursor = mAdapter.getItemAtPosition(position);
            if (cursor == null)
                return;

            final String path = cursor.getString(1);
            final long id = cursor.getLong(9);
            // While selecting, the play button only toggles the item like a tap, so nothing plays
            // during selection.
            if (mActionMode != null) {
                mAdapter.toggleSelection(id, path);
                if (v != null) {
                    boolean isSelected = mAdapter.isSelected(id);
                    v.findViewById(R.id.mpick_active).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                }
                int selectedCount = mAdapter.getSelectedCount();
                if (selectedCount == 0) {
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(String.valueOf(selectedCount));
                }
            } else {
                final String title = cursor.getString(0);
                playMedia(1, path, title);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mpick_fragment_audio, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mFastScroller = (RecyclerFastScroller) view.findViewById(R.id.fastscroller);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        mLoading = (RelativeLayout) view.findViewById(R.id.loading);
        mEditSearch = (EditText) view.findViewById(R.id.ed_search);

        if (getActivity() != null) {
            mSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.mpick_colorAccent));
        }

        // Pull to refresh reruns the loader with the current filter.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reLoad();
            }
        });

        // Initialize recycler view
        LinearLayoutManager linearLayoutManager = new LinearLayoutManagerWithSmoothScroller(getActivity().getApplicationContext());
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(mRecyclerView.getContext(),
                linearLayoutManager.getOrientation());
        itemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.mpick_inset_video_divider));
        mRecyclerView.addItemDecoration(itemDecoration);

        // Placeholder value handed to the adapter; it stays 0 when there are no arguments or the
        // key is absent.
        int place_holder = 0;
        if (getArguments() != null) {
            place_holder = getArguments().getInt("ARG_PLACE_HOLDER", 0);
        }
        // The adapter starts without a cursor; its data arrives through the loader callbacks.
        mAdapter = new AudioAdapter(getActivity(), null, place_holder);
        mAdapter.setEmptyView(view.findViewById(R.id.no_data));
        mAdapter.setOnItemClickListener(mItemClickListener);
        mRecyclerView.setAdapter(mAdapter);

        // While the fast-scroll handle is dragged, pull to refresh is switched off so the drag is
        // not taken as a refresh; returning false leaves the event to the scroller.
        mFastScroller.setOnHandleTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mSwipeRefresh.setRefreshing(false);
                    mSwipeRefresh.setEnabled(false);
                } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    mSwipeRefresh.setEnabled(true);
                }
                return false;
            }
        });

        mFastScroller.attachRecyclerView(mRecyclerView);

        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Compares trimmed text, so "rock" and "rock " count as the same search.
                if (mFilter.equals(charSequence.toString().trim()))
                    return;
                mFilter = charSequence.toString().trim();
                // Refresh is only allowed while the search box is empty; any search text switches
                // it off until the text is cleared.
                mSwipeRefresh.setEnabled(TextUtils.isEmpty(mFilter)); // Disable refresh while searching
                reLoad();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        return view;
    }

    @Override
    public boolean hasOptionMenu() {
        return true;
    }

    /**
     * Returns true only when storage permission is already held. Otherwise it opens the request
     * screen with the rationale and denial messages and returns false, and loading resumes from
     * onActivityResult if the result is RESULT_OK.
     */
    private boolean checkAndRequestPermissionsIfNeeded() {
        final String permissionRationale = getString(R.string.mpick_permission_storage_relational,
                getString(R.string.mpick_your_audio));
        final String permissionDeny = getString(R.string.mpick_permission_storage_perm_deny,
                getString(R.string.mpick_your_audio));

        if (!PermissionsRequestActivity.hasStoragePermissions(getActivity())) {
            com.galvolix.easypermissionsrequest.PermissionsRequestActivity.start(this,
                    PermissionsRequestActivity.PERMISSION_STORAGE_GROUP,
                    new String[]{permissionRationale, permissionDeny}, STORAGE_REQUEST);
            return false;
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs only after a result was returned. Clearing the search text fires onTextChanged,
        // which reloads with an empty filter.
        if (mReturnedResult) {
            if (mActionMode != null)
                mActionMode.finish();
            if (mEditSearch != null && !TextUtils.isEmpty(mEditSearch.getText()))
                mEditSearch.setText(null);
            mReturnedResult = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same cleanup as onStop, for a fragment destroyed with the flag still set; the flag is
        // not reset here.
        if (mReturnedResult) {
            if (mActionMode != null)
                mActionMode.finish();
            if (mEditSearch != null && !TextUtils.isEmpty(mEditSearch.getText()))
                mEditSearch.setText(null);
        }
    }

    /**
     * Removes selections that no longer match the data. While searching, the cursor holds only
     * matches, so checking ids against it would drop selections hidden by the search; instead a
     * selection is kept only while its path is non-empty and the file exists. Without a search,
     * each id in the cursor is collected and selections outside it are removed.
     */
    private void onDataChanged(Cursor data) {
        if (mAdapter != null && mAdapter.getSelectedCount() != 0) {
            boolean dataChanged = false;
            if (!TextUtils.isEmpty(mFilter)) {
                for (Iterator<Long> iterator = mAdapter.getSelectedList().iterator(); iterator.hasNext(); ) {
                    Long id = iterator.next();
                    String path = mAdapter.getSelectedPath(id);
                    if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                        iterator.remove();
                        dataChanged = true;
                    }
                }
            } else {
                // A null or empty cursor with no search leaves nothing that can stay selected.
                if (data == null || !data.moveToFirst()) {
                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                    else
                        mAdapter.clearSelections();
                    return;
                }

                // Example: cursor ids {4, 7} and selection {4, 9} give the removal of 9, a count
                // of 1 and the title "1".
                List<Long> ids = new ArrayList<>();
                do {
                    ids.add(data.getLong(9));
                } while (data.moveToNext());

                // Removes through the iterator while walking the list, which avoids a
                // ConcurrentModificationException.
                for (Iterator<Long> iterator = mAdapter.getSelectedList().iterator(); iterator.hasNext(); ) {
                    Long id = iterator.next();
                    if (!ids.contains(id)) {
                        iterator.remove();
                        dataChanged = true;
                    }
                }
            }
            if (dataChanged) {
                int selectedCount = mAdapter.getSelectedCount();
                // Without an action mode no onDestroyActionMode will run, so the selection is
                // cleared directly.
                if (selectedCount == 0) {
                    if (mActionMode != null) {
                        mActionMode.finish();
                    } else
                        mAdapter.clearSelections();
                } else {
                    if (mActionMode != null)
                        mActionMode.setTitle(String.valueOf(selectedCount));
                    // Rebinds the rows so the check marks match the pruned selection.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load, once the activity exists; reLoad needs the activity for its loader manager.
        reLoad();
    }

    @Override
    public void onReselectTab() {
        // Scrolls to the top only when the list is shown and has items.
        if (mRecyclerView != null && mAdapter != null && mRecyclerView.getVisibility() == View.VISIBLE) {
            if (mAdapter.getItemCount() > 0)
                mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Leaving the page clears the search, which reloads the list, and ends any selection.
     */
    @Override
    public void onPageChanged() {
        if (mEditSearch == null)
            return;

        if (!TextUtils.isEmpty(mEditSearch.getText()))
            mEditSearch.setText(null);

        if (mActionMode != null)
            mActionMode.finish();
    }

    @Override
    public void applySort() {
        reLoad();
    }

    /**
     * Does nothing until permission is held and the fragment has an activity.
     */
    private void reLoad() {
        if (checkAndRequestPermissionsIfNeeded() && getActivity() != null) {
            // Start or restart the loader for the media data
            Bundle args = new Bundle();
            args.putString("ARG_FILTER", mFilter);
            LoaderManager loaderManager = getActivity().getSupportLoaderManager();
            Loader<Cursor> loader = loaderManager.getLoader(LOADER_ID);
            // initLoader would reuse an existing loader with its old arguments, so an existing
            // loader is restarted to pick up a new filter or sort.
            if (loader == null) {
                loaderManager.initLoader(LOADER_ID, args, mLoadingCallback);
            } else {
                loaderManager.restartLoader(LOADER_ID, args, mLoadingCallback);
            }
        }
    }

    @Override
    public void returnResult(String... paths) {
        // The flag is set before the superclass call so that the following onStop sees it.
        mReturnedResult = true;
        super.returnResult(paths);
    }

    @Override
    public int getMediaType() {
        // 1 selects audio; the same value is passed to playMedia here and is the audio case in
        // BrowseFragment.
        return 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == STORAGE_REQUEST) {
            // If permission is refused, a short toast is shown and the whole activity is finished.
            if (resultCode == Activity.RESULT_OK) {
                reLoad();
            } else {
                if (getActivity() == null)
                    return;
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mpick_storage_permission_not_granted), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                getActivity().finish();
            }
        }
    }
}
