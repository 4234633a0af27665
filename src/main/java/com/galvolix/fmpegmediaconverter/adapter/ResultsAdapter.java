/*
 * Shows finished conversions in a RecyclerView, using the same row layout as the live process list
 * but with the cancel button hidden. Each row is titled with the output file's name. A successful
 * process shows share and open buttons only while its output file still exists, and shows a
 * not-found message otherwise; any other status shows a failure icon with no actions. Button
 * clicks reach the FfmpegProcessCalback through listeners created on each bind. The constructor
 * keeps the caller's list as it is, without copying, so changes to that list appear on the next
 * bind.
 */
package com.galvolix.fmpegmediaconverter.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.util.DebouncingOnClickListener;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * Adapter for list of results
 */
public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.VH> {

    public interface FfmpegProcessCalback {

        void onShare(@NonNull FFmpegProcess process);

        void onPlay(@NonNull FFmpegProcess process);

    }

    /**
     * Kept by reference from the constructor; getItemCount reads its size directly.
     */
    private List<FFmpegProcess> processes;

    private FfmpegProcessCalback mCallback;

    public ResultsAdapter(List<FFmpegProcess> processes) {
        this.processes = processes;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the shared row layout each time the RecyclerView needs a new holder.
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.ffmpeg_process_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return processes.size();
    }

    public void setCallback(@Nullable FfmpegProcessCalback callback) {
        mCallback = callback;
    }

    /**
     * Keeps the process from bind time. The clicked view's id chooses share or open, and nothing
     * happens while no callback is set.
     */
    private class OnProcessActionClick extends DebouncingOnClickListener {

        private FFmpegProcess mProcess;

        private OnProcessActionClick(FFmpegProcess process) {
            mProcess = process;
        }

        @Override
        public void doClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_share) {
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

    class VH extends RecyclerView.ViewHolder {

        TextView title;
        FrameLayout processActions;
        FrameLayout btnShare;
        FrameLayout btnOpen;
        ImageView processSymbol;
        FrameLayout finishProcessStatus;
        TextView txtFinishProcessStatus;

        /**
         * Looks up the row views once, hides the cancel button because results cannot be
         * cancelled, and applies the report colours.
         */
        VH(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.process_title);
            processActions = itemView.findViewById(R.id.process_actions);
            btnShare = itemView.findViewById(R.id.btn_share);
            btnOpen = itemView.findViewById(R.id.btn_open);
            processSymbol = itemView.findViewById(R.id.current_symbol);
            finishProcessStatus = itemView.findViewById(R.id.finish_process_status);
            txtFinishProcessStatus = itemView.findViewById(R.id.txt_finish_process_status);
            itemView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.fmc_report_list_item_bg));
            ((ImageView) btnShare.findViewById(R.id.iv_share)).setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.fmc_report_list_item_controls_tint));
            ((ImageView) btnOpen.findViewById(R.id.iv_play)).setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.fmc_report_list_item_controls_tint));
            ((ImageView) itemView.findViewById(R.id.iv_delete)).setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.fmc_report_list_item_controls_tint));
            txtFinishProcessStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.fmc_report_list_item_failed_cancelled_txt_color));
            title.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.fmc_report_list_item_process_name_txt_color));
        }

        /**
         * Redraws the row for its position; a missing list or an out-of-range position leaves the
         * row as it was.
         */
        private void bind(int position) {

            if (processes == null || position < 0 || position >= processes.size()) {
                return;
            }

            FFmpegProcess process = processes.get(position);
            boolean isSuccess = process.status == FFmpegProcess.Status.SUCCESS;
            String fileName = FileUtils.getNameWithExtension(process.outPath);
            title.setText(fileName);

            // Reset first because a recycled holder may still show the previous row's message.
            finishProcessStatus.setVisibility(View.GONE);
            txtFinishProcessStatus.setText(null);

            if (isSuccess) {
                // A success whose output file no longer exists shows the not-found message and no
                // actions, because there is nothing to share or open.
                if (!new File(process.outPath).exists()) {
                    finishProcessStatus.setVisibility(View.VISIBLE);
                    processActions.setVisibility(View.GONE);
                    txtFinishProcessStatus.setText(R.string.fmc_file_not_exist);
                } else {
                    processActions.setVisibility(View.VISIBLE);
                }
                processSymbol.setImageResource(R.drawable.fmc_ic_process_done_green_28);
            } else {
                // Every status other than SUCCESS gets the failure icon and no actions.
                processSymbol.setImageResource(R.drawable.fmc_ic_failed_28);
                processActions.setVisibility(View.GONE);
            }

            // Listeners are replaced on every bind so a recycled holder acts on its new process.
            btnOpen.setOnClickListener(new OnProcessActionClick(process));
            btnShare.setOnClickListener(new OnProcessActionClick(process));

        }

    }

}
