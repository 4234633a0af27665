/*
 * Dialog click listener that finishes the given ConvertActivity when any button of its dialog is
 * pressed.
 */
package com.galvolix.videotogif.activity;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {
	final ConvertActivity activity;
	FinishClickListener(ConvertActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
