/*
 * Lists the device's videos in a RecyclerView fed by a Cursor from a LoaderManager, with search
 * filtering, pull-to-refresh, sorting and single or multi selection whose chosen paths go back
 * through returnResult. reLoad is the one entry for loading: it checks storage permission, bundles
 * the current filter and starts or restarts the loader, whose callbacks swap the adapter's cursor
 * and prune stale selections. A tap returns a path at once unless an action mode is open, in which
 * case it toggles selection; a long press opens that action mode when multiSelectEnabled allows
 * it. mReturnedResult records that a result was sent so onStop can end selection and clear the
 * search box.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.data.DataLoader;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.mediapicker.view.activity.PermissionsRequestActivity;
import com.galvolix.mediapicker.view.adapter.MediaAdapter;
import com.galvolix.mediapicker.view.adapter.VideosAdapter;
import com.galvolix.mediapicker.view.widget.recyclerfastscroll.RecyclerFastScroller;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideosFragment extends MediaFragment {
    /**
     * Key of this fragment's cursor loader in the activity-level LoaderManager; reLoad uses it to
     * tell a first load from a restart.
     */
    private static final int LOADER_ID = 2;
    /**
     * Request code passed to the permission screen and matched again in onActivityResult.
     */
    private static final int STORAGE_REQUEST = 11;
    RecyclerView mRecyclerView;
    RecyclerFastScroller mFastScroller;
    SwipeRefreshLayout mSwipeRefresh;
    RelativeLayout mLoading;
    EditText mEditSearch;
    VideosAdapter mAdapter;
    ActionMode mActionMode;
    /**
     * Set by returnResult; onStop reads it to reset selection and search, then clears it.
     */
    private boolean mReturnedResult;
    private ActionMode.Callback mActionModeCallBack = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The menu gives Done, which returns every selected path, and Sort, which opens the
            // sort dialog.
            getActivity().getMenuInflater().inflate(R.menu.action_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // False tells the framework the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if(item.getItemId() == R.id.mpick_action_done) {
                returnResult(mAdapter.getSelectedPaths());
                return true;
            }
            else if(item.getItemId() == R.id.mpick_action_sort) {
                showSortDialog();
                return true;
            }

            return false;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // The mode can be destroyed after the fragment is detached, when getActivity would no
            // longer be the picker activity.
            if (isAdded()) {
                ((MediaPickActivity) getActivity()).onActionModeFinished();
            }

            if (mAdapter != null) {
                mAdapter.clearSelections();
            }

            // Nulling the field puts taps back into single-pick mode, since the click handlers
            // branch on mActionMode.
            mActionMode = null;
        }
    };
    private MediaAdapter.OnItemClickListener mItemClickListener = new MediaAdapter.OnItemClickListener() {

        @Override
        public void onClick(View view, int adapterPosition) {

            // A negative position means the row has no adapter position, for example while the
            // list is being re-laid out.
            if(adapterPosition < 0){
                return;
            }

            Cursor cursor = mAdapter.getItemAtPosition(adapterPosition);

            if(cursor == null){
                return;
            }

            // Column 4 is read as the path and column 9 as the id, so these indices must match the
            // rows from DataLoader.getVideoLoader.
            final String path = cursor.getString(4);
            long id = cursor.getLong(9);

            if(mActionMode != null){
                mAdapter.toggleSelection(id, path);

                // Only the tapped row's selection marker is updated, rather than rebinding the
                // whole list.
                if(view != null){
                    boolean isSelected = mAdapter.isSelected(id);
                    view.findViewById(R.id.mpick_active).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                }

                int count = mAdapter.getSelectedCount();

                // Deselecting the last item closes the action mode, and onDestroyActionMode then
                // clears the rest of the state.
                if(count == 0){
                    mActionMode.finish();
                }
                else{
                    mActionMode.setTitle(String.valueOf(count));
                }
            }
            else{
                // With no action mode open, a plain tap returns just this one path.
                returnResult(path);
            }
        }

        @Override
        public boolean onLongClick(View view, int adapterPosition) {

            if(adapterPosition < 0){
                return false;
            }

            Cursor cursor = mAdapter.getItemAtPosition(adapterPosition);

            if(cursor == null){
                return false;
            }

            long id = cursor.getLong(9);
            final String path = cursor.getString(4);
            String title = cursor.getString(0);

            // Example: the first long press selects one item, count becomes 1, the action mode is
            // started and titled "1".
            if(multiSelectEnabled()) {
                mAdapter.toggleSelection(id, path);
                int count = mAdapter.getSelectedCount();

                if(view != null){
                    boolean isSelected = mAdapter.isSelected(id);
                    view.findViewById(R.id.mpick_active).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                }

                if(count == 0){
                    if(mActionMode != null) {
                        mActionMode.finish();
                    }
                }
                else{
                    // The action mode is created only once; later long presses reuse it and just
                    // update the title.
                    if(mActionMode == null){
                        mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeCallBack);
                    }

                    mActionMode.setTitle(String.valueOf(count));
                }

                return true;
            }
            else{
                // Without multi-select, a long press ends any open selection and plays the video,
                // reporting playMedia's result as whether the press was consumed.
                if(mActionMode != null){
                    mActionMode.finish();
                }
                return playMedia(0, path, title);
            }
        }

        // The play button toggles selection like a tap while selecting, and plays the video
        // otherwise.
        @Override
        public void onPlayClick(View view, int adapterPosition) {

            Cursor cursor = mAdapter.getItemAtPosition(adapterPosition);
            if(cursor == null) return;
            final String path = cursor.getString(4);
            long id = cursor.getLong(9);
            if(mActionMode != null){
                mAdapter.toggleSelection(id, path);

                if(view != null){
                    boolean isSelected = mAdapter.isSelected(id);
                    view.findViewById(R.id.mpick_active).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                }

                int count = mAdapter.getSelectedCount();

                if(count == 0){
                    mActionMode.finish();
                }
                else{
                    mActionMode.setTitle(String.valueOf(count));
                }
            }
            else{
                String title = cursor.getString(0);
                playMedia(0, path, title);
            }
        }
    };
    /**
     * Trimmed search text; it starts empty so the equals check in onTextChanged works and reLoad
     * never puts a null filter into the args.
     */
    private String mFilter = "";
    private LoaderManager.LoaderCallbacks<Cursor> mLoadingCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The spinner shows only when nothing is on screen yet, but the list is hidden for
            // every load.
            if (mAdapter == null || mAdapter.getItemCount() == 0) {
                mLoading.setVisibility(View.VISIBLE);
            }
            mRecyclerView.setVisibility(View.INVISIBLE);

            // Marking the adapter as loading makes changeListLayout refuse until onLoadFinished
            // clears it.
            mAdapter.isLoading(true);

            String filter = null;
            if (args != null) {
                filter = args.getString("ARG_FILTER");
            }

            // Sort is read here, so a new sort only takes effect through a restart of this loader.
            return DataLoader.getVideoLoader(getActivity(), filter, getCurrentSort());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A load can finish after the fragment is detached, when its views should no longer be
            // touched.
            if (!isAdded()) {
                return;
            }
            mLoading.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            // The new cursor is installed before pruning; onDataChanged then moves through data
            // with moveToFirst and moveToNext.
            mAdapter.changeCursor(data);
            onDataChanged(data);
            mAdapter.isLoading(false);
            Log.i("onLoadFinishedCalled","true");
            // Stops the spinner started by a pull-to-refresh.
            mSwipeRefresh.setRefreshing(false);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (!isAdded()) {
                return;
            }
            // Drops the adapter's reference to the cursor being reset.
            mAdapter.changeCursor(null);
        }
    };

    // Drops selected items that are no longer present after a reload.
    private void onDataChanged(Cursor data) {
        // Nothing to prune when no item is selected.
        if (mAdapter == null || mAdapter.getSelectedCount() == 0) {
            return;
        }

        boolean needUpdate = false;

        // A filtered cursor holds only matching rows, so comparing ids would drop selections
        // merely hidden by the search; instead each selected path is checked on disk.
        if (!TextUtils.isEmpty(mFilter)) {
            Iterator<Long> iterator = mAdapter.getSelectedList().iterator();
            while (iterator.hasNext()) {
                Long id = iterator.next();
                String path = mAdapter.getSelectedPath(id);
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    iterator.remove();
                    needUpdate = true;
                }
            }
        } else {
            // An empty unfiltered result means no selection can survive; finishing the action mode
            // clears selections through onDestroyActionMode, otherwise they are cleared directly.
            if (data == null || !data.moveToFirst()) {
                if (mActionMode != null) {
                    mActionMode.finish();
                } else {
                    mAdapter.clearSelections();
                }
                return;
            }

            // Ids are gathered from column 9; contains on a list is a linear scan, so pruning
            // costs selected items times rows.
            List<Long> ids = new ArrayList<>();
            do {
                ids.add(data.getLong(9));
            } while (data.moveToNext());

            // Removal goes through the iterator so entries can be dropped while walking the
            // selection.
            Iterator<Long> iterator = mAdapter.getSelectedList().iterator();
            while (iterator.hasNext()) {
                Long id = iterator.next();
                if (!ids.contains(id)) {
                    iterator.remove();
                    needUpdate = true;
                }
            }
        }

        // Example: three selected, one gone, so the title becomes "2" and the list is redrawn so
        // the markers match.
        if (needUpdate) {
            int selectedCount = mAdapter.getSelectedCount();
            if (selectedCount == 0) {
                if (mActionMode != null) {
                    mActionMode.finish();
                } else {
                    mAdapter.clearSelections();
                }
            } else {
                if (mActionMode != null) {
                    mActionMode.setTitle(String.valueOf(selectedCount));
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean changeListLayout(int layoutType) {


        // Layout changes are refused while loading, and false tells the caller nothing was
        // applied.
        if(mAdapter == null || mAdapter.isLoading()){
            return false;
        }

        mAdapter.changeLayout(mRecyclerView, layoutType);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mpick_fragment_videos, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mFastScroller = (RecyclerFastScroller) view.findViewById(R.id.fastscroller);
        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        mLoading = (RelativeLayout) view.findViewById(R.id.loading);
        mEditSearch = (EditText) view.findViewById(R.id.ed_search);

        // The adapter starts without a cursor; onLoadFinished supplies one.
        mAdapter = new VideosAdapter(getActivity(), null);
        mAdapter.setEmptyView(view.findViewById(R.id.no_data));
        mAdapter.setOnItemClickListener(mItemClickListener);

        mSwipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.mpick_colorAccent));

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reLoad();
            }
        });

        mRecyclerView.setHasFixedSize(true);

        // The adapter is not loading yet, so this initial list layout is always applied.
        changeListLayout(LIST_LAYOUT);

        mFastScroller.setOnHandleTouchListener (new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // While the fast-scroll handle is dragged, pull-to-refresh is disabled so the
                // vertical drag is not taken as a refresh; returning false leaves the touch to the
                // scroller.
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    mSwipeRefresh.setRefreshing(false);
                    mSwipeRefresh.setEnabled(false);
                }
                else if(event.getActionMasked() == MotionEvent.ACTION_UP){
                    mSwipeRefresh.setEnabled(true);
                }
                return false;
            }
        });

        mFastScroller.attachRecyclerView(mRecyclerView);
        mEditSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                // Comparing trimmed text skips reloads when only spacing changed, for example from
                // "cat" to "cat ".
                if(mFilter.equals(s.toString().trim())){
                    return;
                }

                mFilter = s.toString().trim();
                // Pull-to-refresh is allowed only while the search box is empty.
                mSwipeRefresh.setEnabled(TextUtils.isEmpty(mFilter));
                reLoad();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // After a result was sent, selection and search are reset so the picker shows a fresh list
        // next time.
        if(mReturnedResult){
            if(mActionMode != null){
                mActionMode.finish();
            }

            if(mEditSearch != null && !TextUtils.isEmpty(mEditSearch.getText())){
                mEditSearch.setText(null);
            }

            mReturnedResult = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same cleanup as onStop, but the flag is left as it is.
        if(mReturnedResult){
            if(mActionMode != null){
                mActionMode.finish();
            }

            if(mEditSearch != null && !TextUtils.isEmpty(mEditSearch.getText())){
                mEditSearch.setText(null);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load happens here; the views from onCreateView already exist.
        reLoad();
        setEnableChangeListLayout(true);
    }

    @Override
    public void onReselectTab() {
        // Scrolls to the top only when the list is shown and has items.
        if (mRecyclerView != null && mAdapter != null
                && mRecyclerView.getVisibility() == View.VISIBLE && mAdapter.getItemCount() > 0) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public int getMediaType() {
        return 0;
    }

    @Override
    public boolean hasOptionMenu() {
        return true;
    }

    @Override
    public void onPageChanged() {

        // Leaving the page clears the search, which reloads through the text watcher, and ends any
        // selection.
        if (mEditSearch == null) return;
        if(!TextUtils.isEmpty(mEditSearch.getText())){
            mEditSearch.setText(null);
        }
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void applySort() {
        // onCreateLoader reads getCurrentSort, so a reload applies the new order.
        reLoad();
    }

    /**
     * Returns true if storage permission is held; otherwise it launches the request screen,
     * returns false, and the answer arrives in onActivityResult.
     */
    private boolean checkAndRequestPermissionsIfNeeded() {

        String mainText = getString(R.string.mpick_permission_storage_relational, getString(R.string.mpick_your_video));
        String deniedText = getString(R.string.mpick_permission_storage_perm_deny, getString(R.string.mpick_your_video));

        if (!PermissionsRequestActivity.hasStoragePermissions(getActivity())) {
            com.galvolix.easypermissionsrequest.PermissionsRequestActivity.start(this,
                    PermissionsRequestActivity.PERMISSION_STORAGE_GROUP, new String[]{mainText, deniedText}, STORAGE_REQUEST);
            return false;
        }
        return true;
    }

    private void reLoad() {

        if (!checkAndRequestPermissionsIfNeeded()) return;
        if (getActivity() == null) return;

        Bundle args = new Bundle();
        args.putString("ARG_FILTER", mFilter);

        LoaderManager manager = getActivity().getSupportLoaderManager();
        Loader<Cursor> loader = manager.getLoader(LOADER_ID);

        // initLoader is used the first time; later calls restart so the new filter and sort reach
        // onCreateLoader, since initLoader keeps an existing loader and its old args.
        if (loader == null) {
            manager.initLoader(LOADER_ID, args, mLoadingCallback);
        } else {
            manager.restartLoader(LOADER_ID, args, mLoadingCallback);
        }
    }

    @Override
    public void returnResult(String... paths) {
        // The flag is set before the superclass sends the result, so onStop sees it.
        mReturnedResult = true;
        super.returnResult(paths);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Granted permission triggers the load; a denial shows a centered toast and closes the
        // hosting activity.
        if(requestCode == STORAGE_REQUEST){
            if(resultCode == Activity.RESULT_OK){
                reLoad();
            }
            else{
                if (getActivity() == null) return;
                String msg = getString(R.string.mpick_storage_permission_not_granted);
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                getActivity().finish();
            }
        }
    }
}
