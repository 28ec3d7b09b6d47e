/*
 * Registers both cameras in ShadowCamera's shared state, then resolves the class the manifest's
 * launch intent names. It runs that class through setup, from create to resumed and visible.
 */
package com.android.vhs.camera;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/**
 * Gives the device a back and a front camera and starts the app from its launcher intent.
 */
class Launcher {
    /**
     * asSubclass yields a wildcard class, while buildActivity must return a controller typed to
     * RecordingActivity_, so the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<RecordingActivity_> launch() throws ClassNotFoundException {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName fails if the manifest names a missing class, and asSubclass throws
        // ClassCastException if the launcher activity is not a RecordingActivity_.
        Class<? extends RecordingActivity_> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(RecordingActivity_.class);
        return Robolectric.buildActivity((Class<RecordingActivity_>) activity, intent).setup();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}
