/*
 * Drives the capture screen as a small state machine with the states camera, recording, processing
 * and finished, plus gallery while a pick is open. The camera opens on resume, and the renderer's
 * texture arrives through the handler in handleTextureCreated; whichever of the two comes second
 * starts the preview. Stopping a recording or importing a video moves the screen to processing,
 * where stopEncoding or saveVideo writes the file and reports back through the handler to
 * handleShareResult, which then shows the finished screen or returns to the camera. showState
 * derives every view's visibility from state, backCamera and the flash flags, so each change to
 * these is followed by a call to it.
 */
package com.android.vhs.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vhs.DeviceHelper;
import com.android.vhs.media.GalleryVideo;
import com.android.vhs.media.MediaHelper;
import com.android.vhs.media.MediaUtils;
import com.android.vhs.prefs.UiPrefs;
import com.android.vhs.render.CameraRenderer;
import com.android.vhs.ui.CaptureControls;
import com.shahvilla.vhs.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The camera screen: records, imports from the gallery, saves and shares videos. RecordingActivity_
 * binds its views and keeps its state.
 */
public class ShotCaptureActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Request code that marks gallery pick results in onActivityResult.
     */
    static final int PICK_VIDEO = 1;

    UiPrefs uiPrefs;
    WindowManager windowManager;
    DeviceHelper deviceHelper;
    DisplayHelper displayHelper;
    MediaHelper mediaHelper;

    Uri shareUri;
    GalleryVideo videoInfo;
    String filePath;
    /**
     * Screen state. onResume, onMainButtonClick and showState all branch on it.
     */
    RecordingState state = RecordingState.camera;
    boolean backCamera = true;
    /**
     * Flash and zoom are kept separately for each camera, so switching back restores them; the
     * front flash is the white panel, not a torch.
     */
    boolean flashOnModeBack, flashOnModeFront, flashSwitchEnabled, camerasSwitchEnabled;
    /**
     * orientationLocked holds the icon rotation and the recording hint fixed from the start of a
     * take until the save result arrives; activityDisabled is set when the camera fails to open.
     */
    boolean orientationLocked, activityDisabled, hasImmersiveExperience;
    /**
     * previousOrientation is the last device orientation, in degrees, taken by
     * handleOrientationChange.
     */
    int previousOrientation, backCameraZoom, frontCameraZoom;

    View container, cameraPlaceholder, veil, cameraReverseIndicator, recordingIndicator, recordingPoint;
    View zoomContainer, minusButton, plusButton, shareContainer, videoContainer;
    ViewGroup camerasContainer;
    GLSurfaceView cameraTexture, videoTexture;
    CaptureControls frontFlash;
    TextView cameraRecLabel, recordingTime, praiseText;
    LinearLayout switchesContainer, bottomButtonsContainer;
    ImageButton camerasSwitchButton, flashSwitchButton, importButton, captureButton, shotsButton;
    SeekBar zoomSeekBar;
    ProgressBar processingProgress;

    RecordingHandler handler;
    OrientationListener orientationListener;
    CameraRenderer renderer;
    Camera camera;
    SurfaceTexture surfaceTexture;
    private long recordingStart;

    /**
     * Refreshes the elapsed time once a second, and stops scheduling itself once state leaves
     * recording.
     */
    private final Runnable recordingTimer = new Runnable() {
        @Override
        public void run() {
            if (state == RecordingState.recording) {
                long seconds = (SystemClock.elapsedRealtime() - recordingStart) / 1000;
                // For example, 125 seconds gives 125 / 60 = 2 and 125 % 60 = 5, shown as 02:05.
                recordingTime.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new RecordingHandler(this);
        orientationListener = new OrientationListener(this);
        setContentView(R.layout.activity_recording);
    }

    /**
     * Declared here so that RecordingActivity_ can implement HasViews.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Must run after the helpers and views are bound. The capture button stays disabled until
     * enableMainButton is called.
     */
    void initViews() {
        hasImmersiveExperience = displayHelper.hasImmersiveMode();
        camerasSwitchEnabled = deviceHelper.getNumberOfCameras() > 1;
        // The renderer hands its texture to the handler, which leads to handleTextureCreated.
        renderer = new CameraRenderer(handler);
        cameraTexture.setEGLContextClientVersion(2);
        cameraTexture.setRenderer(renderer);
        zoomSeekBar.setOnSeekBarChangeListener(this);
        // Plus and minus step the bar by one zoom level. SeekBar clamps the value to 0..max, and
        // onProgressChanged applies it to the camera.
        plusButton.setOnClickListener(view -> zoomSeekBar.setProgress(zoomSeekBar.getProgress() + 1));
        minusButton.setOnClickListener(view -> zoomSeekBar.setProgress(zoomSeekBar.getProgress() - 1));
        captureButton.setEnabled(false);
        refreshShotsState();
        rotateIcons();
        showState();
    }

    void showState() {
        boolean inCamera = state == RecordingState.camera;
        boolean recording = state == RecordingState.recording;
        boolean finished = state == RecordingState.finished;
        show(camerasContainer, !finished);
        show(cameraReverseIndicator, !backCamera);
        show(frontFlash, !backCamera && flashOnModeFront && !finished);
        show(recordingIndicator, recording);
        // Zoom controls need an open camera that supports zoom, and they hide while processing or
        // finished.
        show(zoomContainer, (inCamera || recording) && camera != null && camera.getParameters().isZoomSupported());
        show(switchesContainer, inCamera);
        show(camerasSwitchButton, camerasSwitchEnabled);
        show(flashSwitchButton, flashSwitchEnabled);
        show(bottomButtonsContainer, !finished);
        show(importButton, inCamera);
        show(processingProgress, state == RecordingState.processing);
        show(shareContainer, finished);
        show(videoContainer, finished);
        captureButton.setImageResource(recording ? R.drawable.capture_stop : R.drawable.capture_record);
        // The icon shows the flash mode of whichever camera is current.
        boolean flashOn = backCamera ? flashOnModeBack : flashOnModeFront;
        flashSwitchButton.setImageResource(flashOn ? R.drawable.flash_on : R.drawable.flash_off);
    }

    private static void show(View view, boolean shown) {
        view.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraTexture.onResume();
        orientationListener.enable();
        // Only the camera state reopens the camera; in the other states the screen is showing a
        // result or waiting on a save or a pick.
        if (state == RecordingState.camera) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // A take in progress is stopped and saved before the camera is released, just as if the
        // button had been pressed.
        if (state == RecordingState.recording) {
            onMainButtonClick();
        }
        orientationListener.disable();
        releaseCamera();
        cameraTexture.onPause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog, applies the hidden bars again.
        if (hasFocus && hasImmersiveExperience) {
            displayHelper.hideSystemBars(getWindow());
        }
    }

    /**
     * Opens the chosen camera with its zoom and flash mode, previewing once the texture exists.
     */
    void openCamera() {
        // An open camera is kept as it is, so repeated resumes don't open it twice.
        if (camera != null) {
            return;
        }
        try {
            camera = deviceHelper.openCamera(backCamera);
        } catch (RuntimeException e) {
            activityDisabled = true;
            cameraPlaceholder.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        activityDisabled = false;
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            zoomSeekBar.setMax(parameters.getMaxZoom());
            // Restores the zoom last chosen for this camera. setProgress then moves the bar, and
            // its listener writes the same value back.
            parameters.setZoom(backCamera ? backCameraZoom : frontCameraZoom);
            zoomSeekBar.setProgress(parameters.getZoom());
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        // The front camera always gets a switch because its flash is the white panel; the back
        // camera gets one only with torch support.
        flashSwitchEnabled = !backCamera || (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH));
        if (backCamera && flashSwitchEnabled) {
            parameters.setFlashMode(flashOnModeBack ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.setParameters(parameters);
        // Without a texture yet, handleTextureCreated starts the preview once the texture arrives.
        if (surfaceTexture != null) {
            startPreview();
        }
        showState();
    }

    void releaseCamera() {
        if (camera != null) {
            // The frame callback is removed first, so no frame reaches the encoder while the
            // camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Needs both a camera and a texture. It hides the placeholder and veil, then posts an update
     * message through the handler.
     */
    private void startPreview() {
        // A texture made after a pause replaces the one the preview runs on.
        camera.stopPreview();
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            // An IOException becomes unchecked here, so it is not caught by this class.
            throw new RuntimeException(e);
        }
        camera.startPreview();
        onCameraReady();
        handler.sendUpdateMessage();
    }

    void handleTextureCreated(SurfaceTexture texture) {
        surfaceTexture = texture;
        if (camera != null) {
            startPreview();
        }
    }

    void onCameraReady() {
        cameraPlaceholder.setVisibility(View.GONE);
        veil.setVisibility(View.GONE);
    }

    void enableMainButton() {
        captureButton.setEnabled(true);
    }

    /**
     * Ignored while processing, finished or in the gallery, and whenever no camera is usable.
     */
    void onMainButtonClick() {
        if (state == RecordingState.camera && !activityDisabled && camera != null) {
            startRecording();
        } else if (state == RecordingState.recording) {
            // Frames stop reaching the encoder before it is shut down.
            camera.setPreviewCallback(null);
            captureButton.setEnabled(false);
            state = RecordingState.processing;
            showState();
            stopEncoding();
        }
    }

    private void startRecording() {
        int sensor = deviceHelper.getSensorOrientation();
        // Back camera: a sensor of 90 with the device at 270 gives (90 + 270) % 360 = 0. The front
        // camera counts the device turn the other way: a sensor of 270 with the device at 90 gives
        // (270 - 90 + 360) % 360 = 180, and adding 360 keeps the result non-negative.
        int hint = backCamera ? (sensor + previousOrientation) % 360 : (sensor - previousOrientation + 360) % 360;
        try {
            mediaHelper.startRecording(camera, hint);
        } catch (IOException e) {
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        state = RecordingState.recording;
        orientationLocked = true;
        recordingStart = SystemClock.elapsedRealtime();
        // Runs once right away to show 00:00 and schedule the next tick.
        recordingTimer.run();
        showState();
    }

    /**
     * Runs in the background: ends the recording, then saves it.
     */
    public void stopEncoding() {
        mediaHelper.stopRecording();
        handler.sendUpdateMessage();
        saveVideo();
    }

    /**
     * Runs in the background: re-encodes a gallery video first, then joins video and sound into a
     * timestamped file and adds it to the media store.
     */
    public void saveVideo() {
        // For a recording, the sound comes from the microphone file. For an imported video, the
        // gallery file itself serves as the audio source, and its video track is re-encoded into
        // the video file.
        File audio = MediaUtils.audioFile();
        try {
            if (videoInfo != null) {
                audio = new File(videoInfo.path);
                mediaHelper.transcode(audio, processingProgress);
            }
        } catch (IOException e) {
            // A failed re-encode is reported as a failed save, and the muxing below is skipped.
            handler.sendSaveResult(false);
            return;
        }
        File output = MediaUtils.defaultTimestampFile();
        MediaUtils.muxAudioVideo(audio, MediaUtils.videoFile(), output);
        filePath = output.getPath();
        shareUri = MediaUtils.insertIntoMediaStore(this, filePath);
        // Success means the media store returned a URI, which shareVideo then sends.
        handler.sendSaveResult(shareUri != null);
    }

    void handleShareResult(boolean saved) {
        orientationLocked = false;
        if (saved) {
            state = RecordingState.finished;
            showState();
        } else {
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
            // On failure the screen goes straight back to the camera.
            onResultDismissed();
        }
    }

    void onResultDismissed() {
        // Clears the imported video, so the next save uses the microphone recording again.
        videoInfo = null;
        state = RecordingState.camera;
        showState();
        openCamera();
    }

    void shareVideo() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, shareUri);
        startActivity(Intent.createChooser(send, getString(R.string.share)));
    }

    void startGalleryPick() {
        // The gallery state hides the camera-only controls while the picker is open, and onResume
        // won't reopen the camera in this state.
        state = RecordingState.gallery;
        showState();
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), PICK_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_VIDEO) {
            return;
        }
        // A cancelled or empty pick returns to the camera.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            onResultDismissed();
            return;
        }
        try {
            videoInfo = mediaHelper.importVideo(this, data.getData());
        } catch (IOException e) {
            // A failed copy is handled the same way as a failed save.
            handleShareResult(false);
            return;
        }
        // The camera stays closed until the screen returns to the camera state.
        releaseCamera();
        state = RecordingState.processing;
        orientationLocked = true;
        showState();
        saveVideo();
    }

    void switchCamera() {
        // The flag is flipped first, so openCamera picks the other camera along with its own zoom
        // and flash.
        backCamera = !backCamera;
        releaseCamera();
        openCamera();
    }

    void toggleFlash() {
        // Only the back camera has a torch to set; the front flag just switches the white panel
        // through showState.
        if (backCamera) {
            flashOnModeBack = !flashOnModeBack;
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(flashOnModeBack ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        } else {
            flashOnModeFront = !flashOnModeFront;
        }
        showState();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Stored per camera, so the value comes back when that camera reopens.
        if (backCamera) {
            backCameraZoom = progress;
        } else {
            frontCameraZoom = progress;
        }
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setZoom(progress);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    void handleOrientationChange(int degrees) {
        // Does nothing while locked or when the orientation is unchanged.
        if (orientationLocked || degrees == previousOrientation) {
            return;
        }
        previousOrientation = degrees;
        rotateIcons();
    }

    private void rotateIcons() {
        // The display's own turn counts too, for a device whose natural orientation is landscape.
        int displayDegrees = windowManager.getDefaultDisplay().getRotation() * 90;
        // For example, a device at 90 with display rotation 1 (90 degrees) gives -(180 % 360) =
        // -180.
        float angle = -((previousOrientation + displayDegrees) % 360);
        for (View icon : new View[] {captureButton, importButton, shotsButton, camerasSwitchButton, flashSwitchButton}) {
            icon.setRotation(angle);
        }
    }

    void refreshShotsState() {
        // The shots button follows its preference each time this runs.
        show(shotsButton, uiPrefs.getShotsButtonEnabled().get());
    }

    void openHelpLink() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url))));
    }

    void onAlertReceived(Intent intent) {
        new AlertDialog.Builder(this).setMessage(intent.getStringExtra(Intent.EXTRA_TEXT))
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
