/*
 * Dialog click listener that dismisses the dialog and opens the video view's trimmer, but only on
 * the first call while mInit is still true.
 */
package com.galvolix.videotogif.activity;

import android.content.DialogInterface;

class InitTrimClickListener implements DialogInterface.OnClickListener {
	final ConvertActivity activity;
	InitTrimClickListener(ConvertActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (activity.mInit) {
			activity.mVideoView.onTrim();
		}

		activity.mInit = false;
	}
}
