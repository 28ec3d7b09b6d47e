/*
 * Forwards clicks on the share view to the activity's shareVideo, which offers the saved video to
 * other apps through a chooser.
 */
package com.android.vhs.camera;

import android.view.View;

/**
 * Bound to share; clicks go to shareVideo.
 */
class ShareButtonClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    ShareButtonClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.shareVideo();
    }
}
