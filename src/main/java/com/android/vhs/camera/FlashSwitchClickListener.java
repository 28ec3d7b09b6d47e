/*
 * Forwards each click to RecordingActivity_.toggleFlash; onViewChanged attaches it to the flash
 * switch button.
 */
package com.android.vhs.camera;

import android.view.View;

class FlashSwitchClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    FlashSwitchClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.toggleFlash();
    }
}
