/*
 * Finds and opens a device camera through the legacy Camera API, and keeps the opened camera's
 * sensor orientation so that a recording's orientation hint can be worked out later. Opening a
 * camera also sets the shared camera texture's mirroring and rotation to match it.
 */
package com.android.vhs;

import android.content.Context;
import android.hardware.Camera;

import com.android.vhs.camera.CameraTextureBuffers;
import com.android.vhs.render.Rotation;

public class DeviceHelper {
    private static final DeviceHelper instance = new DeviceHelper();

    /**
     * Degrees from the last camera opened; it stays 0 until openCamera succeeds.
     */
    private int sensorOrientation;

    /**
     * The context is ignored, and every caller gets the one instance created when the class loads.
     */
    public static DeviceHelper getInstance(Context context) {
        return instance;
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Opens the first back or front camera and turns the camera texture to its sensor, mirrored
     * for the front camera. Throws when there is no such camera or it can't be opened.
     */
    public Camera openCamera(boolean back) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            // True for a back camera when back is set, and for any camera that isn't back-facing
            // otherwise, so the lowest matching id wins.
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) == back) {
                Camera camera = Camera.open(id);
                sensorOrientation = info.orientation;
                CameraTextureBuffers.getInstance().setTextureOptions(Rotation.NORMAL, !back, false);
                CameraTextureBuffers.getInstance().setRotation(info.orientation);
                return camera;
            }
        }
        throw new RuntimeException("No " + (back ? "back" : "front") + " camera");
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }
}
