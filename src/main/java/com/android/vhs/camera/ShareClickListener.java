/*
 * Forwards each click to RecordingActivity_.onCameraReady; onViewChanged attaches it to the share
 * container.
 */
package com.android.vhs.camera;

import android.view.View;

class ShareClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    ShareClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onCameraReady();
    }
}
