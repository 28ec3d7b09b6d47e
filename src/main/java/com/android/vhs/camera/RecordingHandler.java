/*
 * Carries three kinds of messages to the ShotCaptureActivity it was built for, handled on this
 * handler's Looper. A what of 0 re-enables the main button, 1 delivers a SurfaceTexture, and 2
 * delivers a save result boxed as a Boolean.
 */
package com.android.vhs.camera;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class RecordingHandler extends Handler {
    private WeakReference<ShotCaptureActivity> activityRef;

    RecordingHandler(ShotCaptureActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void sendUpdateMessage() {
        sendEmptyMessage(0);
    }

    public void sendSurfaceTexture(SurfaceTexture surfaceTexture) {
        sendMessage(obtainMessage(1, surfaceTexture));
    }

    public void sendSaveResult(boolean saved) {
        sendMessage(obtainMessage(2, saved));
    }

    @Override
    public void handleMessage(Message message) {
        // The activity is held weakly. Once it is collected, every message is dropped, and even an
        // unknown what is ignored rather than thrown.
        ShotCaptureActivity activity = this.activityRef.get();
        if (activity != null) {
            switch (message.what) {
                case 0:
                    activity.enableMainButton();
                    break;
                case 1:
                    activity.handleTextureCreated((SurfaceTexture) message.obj);
                    break;
                case 2:
                    activity.handleShareResult((Boolean) message.obj);
                    break;
                default:
                    throw new RuntimeException("Unknown message");
            }
            super.handleMessage(message);
        }
    }
}
