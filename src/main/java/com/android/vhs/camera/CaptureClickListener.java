/*
 * Forwards each click on its view to RecordingActivity_.onMainButtonClick; onViewChanged sets it
 * on the capture button.
 */
package com.android.vhs.camera;

import android.view.View;

class CaptureClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    CaptureClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onMainButtonClick();
    }
}
