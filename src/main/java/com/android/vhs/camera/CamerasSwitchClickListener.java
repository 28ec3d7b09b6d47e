/*
 * Forwards clicks on the camera switch view to the activity's switchCamera, which flips between
 * the back and front cameras.
 */
package com.android.vhs.camera;

import android.view.View;

/**
 * Bound to cameras_switch; clicks go to switchCamera.
 */
class CamerasSwitchClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    CamerasSwitchClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.switchCamera();
    }
}
