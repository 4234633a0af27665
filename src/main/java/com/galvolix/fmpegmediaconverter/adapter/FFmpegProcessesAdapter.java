/*
 * Backs a ListView of conversion jobs, one row per FFmpegProcess, in the order kept in mProcesses.
 * Rows are inflated once and reused through a ViewHolder stored in the view's tag. bindData sets
 * each row from the process status: running and pending jobs show cancel, finished jobs show share
 * and open, and failed or cancelled jobs show a message. Clicks on cancel, share and open go
 * through a DebouncingOnClickListener subclass to the FfmpegProcessCalback the owner sets.
 * Mutating methods take mLock, edit the adapter's own list and call notifyDataSetChanged so the
 * list redraws.
 */
package com.galvolix.fmpegmediaconverter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.logger.FMCLogger;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.util.DebouncingOnClickListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for list of ffmpeg processes in Multi Convert Activity
 */
public class FFmpegProcessesAdapter extends BaseAdapter {

    /**
     * Receives row button actions; each call gets the process that was bound to the row when its
     * listener was created.
     */
    public interface FfmpegProcessCalback {

        void onShare(@NonNull FFmpegProcess process);

        void onCancel(@NonNull FFmpegProcess process);

        void onPlay(@NonNull FFmpegProcess process);

    }

    /**
     * A new instance is made for each button on every bind, and it keeps the process current at
     * that bind. The clicked view's id picks the callback method, and clicks do nothing while no
     * callback is set.
     */
    private class OnProcessActionClick extends DebouncingOnClickListener {

        private FFmpegProcess mProcess;

        private OnProcessActionClick(FFmpegProcess process) {
            mProcess = process;
        }

        @Override
        public void doClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_cancel) {
                if (mCallback != null) {
                    mCallback.onCancel(mProcess);
                }
            } else if (id == R.id.btn_share) {
                if (mCallback != null) {
                    mCallback.onShare(mProcess);
                }
            } else if (id == R.id.btn_open) {
                if (mCallback != null) {
                    mCallback.onPlay(mProcess);
                }
            }
        }

    }

    /**
     * Caches a row's child views and applies the list colours once, when the row is inflated, so
     * bindData only changes text, icons, visibility and enabled state.
     */
    private class ViewHolder {

        private AppCompatTextView mTitle;
        private AppCompatTextView mFinishProcessStatus;
        private FrameLayout mProcessActions;
        private LinearLayout mSuccessOptions;
        private FrameLayout mBtnCancel;
        private FrameLayout mBtnShare;
        private FrameLayout mBtnOpen;
        private AppCompatImageView mProcessSymbol;
        private View mView;

        ViewHolder (View v) {

            // A null view leaves every field null, and bindData then returns without changing
            // anything.
            if (v == null) return;

            mView = v;
            mTitle = v.findViewById(R.id.process_title);
            mFinishProcessStatus = v.findViewById(R.id.txt_finish_process_status);
            mProcessActions = v.findViewById(R.id.process_actions);
            mSuccessOptions = v.findViewById(R.id.success_options);
            mBtnCancel = v.findViewById(R.id.btn_cancel);
            mBtnShare = v.findViewById(R.id.btn_share);
            mBtnOpen = v.findViewById(R.id.btn_open);
            mProcessSymbol = v.findViewById(R.id.current_symbol);

            mView.setBackgroundColor(ContextCompat.getColor(v.getContext(), R.color.fmc_convert_list_item_bg));
            ((ImageView) mBtnShare.findViewById(R.id.iv_share)).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.fmc_convert_list_item_controls_tint));
            ((ImageView) mBtnOpen.findViewById(R.id.iv_play)).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.fmc_convert_list_item_controls_tint));
            ((ImageView) mBtnCancel.findViewById(R.id.iv_delete)).setColorFilter(ContextCompat.getColor(v.getContext(), R.color.fmc_convert_list_item_controls_tint));
            mFinishProcessStatus.setTextColor(ContextCompat.getColor(v.getContext(), R.color.fmc_convert_list_item_failed_cancelled_txt_color));
            mTitle.setTextColor(ContextCompat.getColor(v.getContext(), R.color.fmc_convert_list_item_process_name_txt_color));
        }

        /**
         * Redraws a reused row for the given process. Each status branch sets the visibility of
         * the parts it shows. FAIL, NO_LEFT_SPACE_ERROR and CANCEL hide the whole action area
         * instead of setting each button.
         */
        void bindData(FFmpegProcess process) {

            if (process == null || mView == null) {
                return;
            }

            // New listeners on every bind replace those left from the row's previous process.
            mBtnOpen.setOnClickListener(new OnProcessActionClick(process));
            mBtnShare.setOnClickListener(new OnProcessActionClick(process));
            mBtnCancel.setOnClickListener(new OnProcessActionClick(process));

            final Context context = mView.getContext();
            mTitle.setText(process.processTitle);

            final FFmpegProcess.Status processStatus = process.status;

            // Re-enabled on every bind because a reused row may come from a process that had
            // reached 100%.
            mBtnCancel.setEnabled(true);

            switch (processStatus) {
                case RUNNING: {

                    int progress = 0;

                    // Progress is the converted part of the total duration as a whole percent,
                    // truncated; for example, 4500 of 6000 ms gives 100 * 0.75 = 75. With no known
                    // duration it stays 0 instead of dividing by zero.
                    if (process.totalDurationInMs > 0) {
                        progress = (int)(100f * ((float)process.convertedTimeInMs / process.totalDurationInMs));
                    }

                    // A process that has reached 100% can no longer be cancelled
                    if (progress >= 100) {
                        mBtnCancel.setEnabled(false);
                    } else {
                        mBtnCancel.setEnabled(true);
                    }

                    mFinishProcessStatus.setVisibility(View.INVISIBLE);
                    mProcessActions.setVisibility(View.VISIBLE);
                    mBtnCancel.setVisibility(View.VISIBLE);
                    mSuccessOptions.setVisibility(View.GONE);
                    mProcessSymbol.setImageResource(R.drawable.fmc_ic_processing_28);
                    break;
                }

                case SUCCESS: {
                    // The status text is cleared so a reused row does not keep an earlier failed
                    // or cancelled message.
                    mFinishProcessStatus.setText(null);
                    mFinishProcessStatus.setVisibility(View.INVISIBLE);
                    mBtnCancel.setVisibility(View.GONE);
                    mSuccessOptions.setVisibility(View.VISIBLE);
                    mProcessActions.setVisibility(View.VISIBLE);
                    mProcessSymbol.setImageResource(R.drawable.fmc_ic_process_done_green_28);
                    break;
                }

                // Out-of-space errors are shown the same way as other failures.
                case NO_LEFT_SPACE_ERROR:
                case FAIL: {
                    mFinishProcessStatus.setText(context.getString(R.string.fmc_multi_process_failed));
                    mProcessActions.setVisibility(View.GONE);
                    mFinishProcessStatus.setVisibility(View.VISIBLE);
                    mProcessSymbol.setImageResource(R.drawable.fmc_ic_failed_28);
                    break;
                }

                case CANCEL: {
                    mFinishProcessStatus.setText(context.getString(R.string.fmc_multi_process_cancelled));
                    mProcessActions.setVisibility(View.GONE);
                    mFinishProcessStatus.setVisibility(View.VISIBLE);
                    mProcessSymbol.setImageResource(R.drawable.fmc_ic_failed_28);
                    break;
                }

                // Pending looks like running except for the icon; cancel is always enabled here,
                // from the reset above.
                case PENDING: {
                    mFinishProcessStatus.setVisibility(View.INVISIBLE);
                    mProcessActions.setVisibility(View.VISIBLE);
                    mBtnCancel.setVisibility(View.VISIBLE);
                    mSuccessOptions.setVisibility(View.GONE);
                    mProcessSymbol.setImageResource(R.drawable.fmc_ic_pending_28);
                }

            }
        }

    }

    /**
     * While this is null, row clicks do nothing.
     */
    private FfmpegProcessCalback mCallback;

    /**
     * The constructor and changeList copy the caller's list, so adding to or removing from the
     * caller's list is not seen here. The FFmpegProcess objects themselves are shared, so
     * updateProcess writes into objects the caller also holds.
     */
    private List<FFmpegProcess> mProcesses;
    private LayoutInflater mInflater;
    /**
     * Lock that getItem, getItemId and every method that changes mProcesses take.
     */
    private final Object mLock = new Object();

    /**
     * A null list starts the adapter empty.
     */
    public FFmpegProcessesAdapter (Context context, List<FFmpegProcess> processes) {
        mInflater = LayoutInflater.from(context);
        if (processes == null) {
            mProcesses = new ArrayList<>();
        } else {
            mProcesses = new ArrayList<>(processes);
        }
    }

    @Override
    public int getCount() {
        return mProcesses.size();
    }

    @Override
    public FFmpegProcess getItem(int location) {
        synchronized (mLock) {
            // Out-of-range positions return null, which bindData treats as nothing to draw.
            if (location < 0 || location >= mProcesses.size()) {
                return null;
            }
            return mProcesses.get(location);
        }
    }

    @Override
    public long getItemId(int position) {
        synchronized (mLock) {
            if (position < 0 || position >= mProcesses.size()) {
                return -1L;
            }
            // Ids are positions, so an item's id changes when an item before it is removed.
            return position;
        }
    }

    public void setCallback(@Nullable FFmpegProcessesAdapter.FfmpegProcessCalback callback) {
        mCallback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Inflates a new row only when the ListView has no view to reuse; otherwise it reads the
        // holder from the tag set at inflation.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.ffmpeg_process_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        FFmpegProcess process = getItem(position);

        viewHolder.bindData(process);

        return convertView;
    }

    /**
     * Removes the first process with this id, skipping null entries; the list redraws even when no
     * id matches.
     */
    public void removeProcess(int processId) {
        synchronized (mLock) {
            Iterator<FFmpegProcess> iterator = mProcesses.iterator();
            while (iterator.hasNext()) {
                FFmpegProcess process = iterator.next();
                if (process == null) continue;
                if (process.id == processId) {
                    iterator.remove();
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Copies the fields of updatedProcess into the stored process with the same id instead of
     * replacing the object, so every reference to that stored object sees the new values. Only the
     * first match changes, and a null argument does nothing.
     */
    public void updateProcess(FFmpegProcess updatedProcess) {
        synchronized (mLock) {
            if (updatedProcess == null) {
                return;
            }
            for (FFmpegProcess process : mProcesses) {
                if (process == null) continue;
                if (process.id == updatedProcess.id) {
                    FMCLogger.i("MultiConvertActivity", "updateProgress updated.id = " + updatedProcess.id);
                    process.totalDurationInMs = updatedProcess.totalDurationInMs;
                    process.convertedTimeInMs = updatedProcess.convertedTimeInMs;
                    process.status = updatedProcess.status;
                    process.processTitle = updatedProcess.processTitle;
                    process.outPath = updatedProcess.outPath;
                    process.command = updatedProcess.command;
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * A null list empties the current list; otherwise the adapter switches to a copy of newList.
     */
    public void changeList(List<FFmpegProcess> newList) {
        synchronized (mLock) {
            if (newList == null) {
                mProcesses.clear();
            } else {
                mProcesses = new ArrayList<>(newList);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Adds every item of newList at the end, including null entries and ids already present.
     */
    public void appendList(List<FFmpegProcess> newList) {
        synchronized (mLock) {
            if (newList == null) {
                return;
            }
            mProcesses.addAll(newList);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the first RUNNING process in list order, or null when no process is running.
     */
    public FFmpegProcess getRunningProcess() {
        for (FFmpegProcess process : mProcesses) {
            if (process.status == FFmpegProcess.Status.RUNNING) {
                return process;
            }
        }
        return null;
    }

}
