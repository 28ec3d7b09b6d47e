/*
 * Screen behaviour of the recording activity, each test launched afresh through Launcher with back
 * camera 0 and front camera 1. Controls are driven by performClick or by calling the activity's
 * listeners and renderer directly, and results are read back through ShadowCamera and the camera
 * parameters. DeviceParameters, applied to every test, supplies the flash and zoom support those
 * controls need. LocalBroadcastManager broadcasts arrive only after the main looper is idled.
 */
package com.android.vhs.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.shahvilla.vhs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraScreenTest.DeviceParameters.class)
public class CameraScreenTest {
    /** Cameras that zoom up to 5, with a torch, as such a device reports them. */
    @Implements(Camera.Parameters.class)
    public static class DeviceParameters extends ShadowCamera.ShadowParameters {
        /**
         * Reports only off and torch, the mode the flash test expects on the back camera.
         */
        @Implementation
        protected List<String> getSupportedFlashModes() {
            return Arrays.asList(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        }

        @Implementation
        protected boolean isZoomSupported() {
            return true;
        }

        /**
         * Zoom is reported as supported with a maximum of 5, so the zoom controls show and single
         * steps from 0 stay in range.
         */
        @Implementation
        protected int getMaxZoom() {
            return 5;
        }
    }

    /**
     * Kept for recreate(), which replaces the activity, so a test that recreates must reassign
     * activity from it.
     */
    ActivityController<RecordingActivity_> controller;
    RecordingActivity_ activity;

    @Before
    public void setUp() throws Exception {
        controller = Launcher.launch();
        activity = controller.get();
    }

    @Test
    public void startsPreviewingTheBackCameraOnTheRendererTexture() {
        assertEquals(RecordingState.camera, activity.state);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(activity.captureButton.isEnabled());
        assertFalse(shadowOf(activity.camera).isPreviewing());
        // The back camera is already open but previews only after the renderer reports its surface
        // and the looper runs what that posts. Until then capture stays disabled.
        activity.renderer.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.surfaceTexture != null && shadowOf(activity.camera).isPreviewing());
        assertTrue(activity.captureButton.isEnabled() && !activity.veil.isShown());
    }

    @Test
    public void cameraThatCannotOpenDisablesTheScreen() {
        // With all camera info cleared, the switch finds nothing to open. The activity is disabled
        // with a placeholder and a toast, and later capture clicks leave the state at camera.
        ShadowCamera.clearCameraInfo();
        activity.camerasSwitchButton.performClick();
        assertTrue(activity.activityDisabled && activity.cameraPlaceholder.isShown());
        assertEquals(activity.getString(R.string.camera_unavailable), ShadowToast.getTextOfLatestToast());
        activity.captureButton.performClick();
        assertEquals(RecordingState.camera, activity.state);
    }

    @Test
    public void switchesCamerasKeepingEachZoom() {
        assertTrue(activity.zoomContainer.isShown());
        // Plus, plus, minus leaves the back camera at zoom 1, while the front camera opens at its
        // own 0. Switching back restores 1, so zoom is kept per camera.
        activity.plusButton.performClick();
        activity.plusButton.performClick();
        activity.minusButton.performClick();
        activity.camerasSwitchButton.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.cameraReverseIndicator.isShown());
        assertEquals(0, activity.camera.getParameters().getZoom());
        activity.camerasSwitchButton.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, activity.camera.getParameters().getZoom());
    }

    @Test
    public void flashUsesTheTorchOnTheBackAndThePanelOnTheFront() {
        // On the back camera, flash means torch mode. The front camera starts with flash off, and
        // turning it on lights the panel. The back torch is still on after switching back.
        activity.flashSwitchButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
        activity.camerasSwitchButton.performClick();
        assertFalse(activity.frontFlash.isShown());
        activity.flashSwitchButton.performClick();
        assertTrue(activity.frontFlash.isShown());
        activity.camerasSwitchButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
    }

    @Test
    public void orientationTurnsTheIconsUnlessLocked() {
        // A reading of 100 degrees turns the icons to -90. Once locked, a reading of 180 leaves
        // previousOrientation at 90.
        activity.orientationListener.onOrientationChanged(100);
        assertEquals(-90f, activity.captureButton.getRotation(), 0f);
        activity.orientationLocked = true;
        activity.orientationListener.onOrientationChanged(180);
        assertEquals(90, activity.previousOrientation);
    }

    @Test
    public void recreationKeepsCameraZoomFlashAndOrientation() {
        // Front camera, zoom 1, flash on and a 270 reading must all survive recreate, ending with
        // icons turned to -270.
        activity.camerasSwitchButton.performClick();
        activity.plusButton.performClick();
        activity.flashSwitchButton.performClick();
        activity.orientationListener.onOrientationChanged(270);
        activity = controller.recreate().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, activity.zoomSeekBar.getProgress());
        assertTrue(activity.frontFlash.isShown());
        assertEquals(-270f, activity.flashSwitchButton.getRotation(), 0f);
    }

    @Test
    public void preferenceUpdateShowsTheShotsButtonWhichOpensTheHelpLink() {
        // The button appears only once its preference is written and the prefs-update broadcast is
        // delivered. Clicking it starts an intent whose data is the help URL.
        assertFalse(activity.shotsButton.isShown());
        activity.uiPrefs.getShotsButtonPrefs().getShotsButtonValue().put(true).apply();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.android.vhs.api.DeviceService.ACTION_PREFS_UPDATE_FINISHED"));
        shadowOf(Looper.getMainLooper()).idle();
        activity.shotsButton.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.help_url), view.getDataString());
    }

    @Test
    public void alertShowsItsText() {
        // EXTRA_TEXT becomes the alert dialog's message.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.android.vhs.api.DeviceService.ACTION_ALERT_RECEIVED").putExtra(Intent.EXTRA_TEXT, "Low battery"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Low battery", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
