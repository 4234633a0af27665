/*
 * Turns a list of File objects into rows that each show one file's name, reusing recycled row
 * views. The adapter keeps the caller's list by reference. changeList swaps in the new list and
 * notifies the attached view so it redraws.
 */
package com.galvolix.directoryexplorer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvolix.directoryexplorer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The folder list of ExplorerDialog: one row per folder, showing its name. A null list counts as
 * empty; changeList replaces the rows.
 */
public class FileExplorerAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private List<File> mFiles;

    public FileExplorerAdapter(Context context, List<File> files) {
        mInflater = LayoutInflater.from(context);
        mFiles = files != null ? files : new ArrayList<File>();
    }

    public void changeList(List<File> files) {
        mFiles = files != null ? files : new ArrayList<File>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return mFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changeList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only its text is reset, so the row layout must
        // hold a TextView with the id dsd_name.
        View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.dsd_list_item, parent, false);
        ((TextView) view.findViewById(R.id.dsd_name)).setText(mFiles.get(position).getName());
        return view;
    }
}
