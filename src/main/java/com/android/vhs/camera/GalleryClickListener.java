/*
 * Forwards each click to RecordingActivity_.startGalleryPick; onViewChanged attaches it to the
 * import-from-gallery button.
 */
package com.android.vhs.camera;

import android.view.View;

class GalleryClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    GalleryClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.startGalleryPick();
    }
}
