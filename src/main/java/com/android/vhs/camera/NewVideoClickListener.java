/*
 * Forwards each click to RecordingActivity_.onResultDismissed; onViewChanged attaches it to the
 * new_video view when present.
 */
package com.android.vhs.camera;

import android.view.View;

class NewVideoClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    NewVideoClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.onResultDismissed();
    }
}
