/*
 * Forwards each click to RecordingActivity_.openHelpLink; onViewChanged attaches it to the shots
 * button.
 */
package com.android.vhs.camera;

import android.view.View;

class ShotsClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    ShotsClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.openHelpLink();
    }
}
