/*
 * Snaps raw device orientation readings to 0, 90, 180 or 270 and passes them to a weakly held
 * ShotCaptureActivity. Readings of ORIENTATION_UNKNOWN are skipped, and so are readings that
 * arrive after the activity is collected.
 */
package com.android.vhs.camera;

import android.content.Context;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

class OrientationListener extends OrientationEventListener {
    WeakReference<ShotCaptureActivity> activityRef;

    public OrientationListener(Context cxt) {
        super(cxt);
        if (cxt instanceof ShotCaptureActivity) {
            activityRef = new WeakReference<>((ShotCaptureActivity) cxt);
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        ShotCaptureActivity activity = activityRef.get();
        if (orientation != ORIENTATION_UNKNOWN && activity != null) {
            // Snap to the nearest multiple of 90 degrees
            int rounded = ((orientation + 45) % 360) / 90;
            // For example, 300 gives (345 % 360) / 90 = 3, so 270; 350 wraps to 35 / 90 = 0, so 0.
            activity.handleOrientationChange(rounded * 90);
        }
    }
}
