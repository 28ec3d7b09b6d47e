/*
 * Extends ShotCaptureActivity with view binding, broadcast wiring and state persistence. onCreate
 * installs eventHelper as the current notifier. initialize then registers this activity as its
 * listener, builds the helpers, restores the Bundle and registers two local receivers, all before
 * super.onCreate. Any setContentView call notifies eventHelper, and onViewChanged then looks up
 * the layout's views, attaches click listeners that forward into activity methods, and calls
 * initViews. onSaveInstanceState and restoreState use the same fifteen keys. stopEncoding and
 * saveVideo hand the superclass work to BackgroundExecutor.
 */
package com.android.vhs.camera;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vhs.DeviceHelper;
import com.android.vhs.media.GalleryVideo;
import com.android.vhs.media.MediaHelper;
import com.android.vhs.prefs.UiPrefs;
import com.android.vhs.ui.CaptureControls;
import com.shahvilla.vhs.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds views and click listeners, saves and restores state, and routes stopEncoding and saveVideo
 * through BackgroundExecutor.execute.
 */
public final class RecordingActivity_ extends ShotCaptureActivity implements HasViews, OnViewChangedListener {
  /**
   * Notifier that every setContentView variant calls; onCreate makes it the current one so the
   * registration in initialize attaches onViewChanged to it.
   */
  private final OnViewChangedNotifier eventHelper = new OnViewChangedNotifier();

  /**
   * Filter for the alert action added in initialize; its receiver forwards the intent to
   * onAlertReceived.
   */
  private final IntentFilter alertFilter = new IntentFilter();
  private final BroadcastReceiver alertReceiver = new AlertReceiver(this);

  /**
   * Filter for the prefs-update-finished action; its receiver calls refreshShotsState.
   */
  private final IntentFilter prefsFilter = new IntentFilter();
  private final BroadcastReceiver prefsReceiver = new PrefsUpdateReceiver(this);

  /**
   * Order matters here. Listener registration must happen while eventHelper is installed.
   * requestWindowFeature must run before any content view is set, which Android requires of window
   * features.
   */
  private void initialize(Bundle savedInstanceState) {
      uiPrefs = new UiPrefs(this);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
      deviceHelper = DeviceHelper.getInstance(this);
      displayHelper = DisplayHelper.getInstance(this);
      mediaHelper = MediaHelper.getInstance(this);
      restoreState(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      // Both receivers go through LocalBroadcastManager, so only broadcasts sent through it in
      // this process reach them; onDestroy unregisters each one.
      alertFilter.addAction("com.android.vhs.api.DeviceService.ACTION_ALERT_RECEIVED");
      LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, alertFilter);
      prefsFilter.addAction("com.android.vhs.api.DeviceService.ACTION_PREFS_UPDATE_FINISHED");
      LocalBroadcastManager.getInstance(this).registerReceiver(prefsReceiver, prefsFilter);
  }

  /**
   * With a null Bundle every field keeps its current value. Keys must match onSaveInstanceState
   * exactly, including previousHandledOrientation for the previousOrientation field. A missing
   * boolean or int key reads as false or 0.
   */
  private void restoreState(Bundle savedState) {
    if(savedState != null) {
      this.shareUri = savedState.getParcelable("shareUri");
      this.flashOnModeBack = savedState.getBoolean("flashOnModeBack");
      // The casts assume videoInfo was saved as a GalleryVideo and state as a RecordingState; a
      // null saved value stays null.
      this.videoInfo = (GalleryVideo) savedState.getSerializable("videoInfo");
      this.flashSwitchEnabled = savedState.getBoolean("flashSwitchEnabled");
      this.camerasSwitchEnabled = savedState.getBoolean("camerasSwitchEnabled");
      this.flashOnModeFront = savedState.getBoolean("flashOnModeFront");
      this.previousOrientation = savedState.getInt("previousHandledOrientation");
      this.orientationLocked = savedState.getBoolean("orientationLocked");
      this.backCameraZoom = savedState.getInt("backCameraZoom");
      this.backCamera = savedState.getBoolean("backCamera");
      this.activityDisabled = savedState.getBoolean("activityDisabled");
      this.hasImmersiveExperience = savedState.getBoolean("hasImmersiveExperience");
      this.filePath = savedState.getString("filePath");
      this.frontCameraZoom = savedState.getInt("frontCameraZoom");
      this.state = (RecordingState) savedState.getSerializable("state");
    }
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Views are looked up by id in the current layout. A missing id yields null, and the casts
    // throw ClassCastException if a view has a different type.
    this.videoContainer = hasViews.findViewById(R.id.video_container);
    this.switchesContainer = (LinearLayout) hasViews.findViewById(R.id.switches_container);
    this.captureButton = (ImageButton) hasViews.findViewById(R.id.camera_capture_button);
    this.camerasContainer = (ViewGroup) hasViews.findViewById(R.id.cameras_container);
    this.recordingIndicator = hasViews.findViewById(R.id.recording_indicator);
    this.videoTexture = (GLSurfaceView) hasViews.findViewById(R.id.video_texture);
    this.zoomContainer = hasViews.findViewById(R.id.zoom_container);
    this.minusButton = hasViews.findViewById(R.id.minus);
    this.praiseText = (TextView) hasViews.findViewById(R.id.praise);
    this.bottomButtonsContainer = (LinearLayout) hasViews.findViewById(R.id.bottom_buttons_container);
    this.shotsButton = (ImageButton) hasViews.findViewById(R.id.shots_button);
    this.container = hasViews.findViewById(R.id.container);
    this.recordingPoint = hasViews.findViewById(R.id.recording_point);
    this.shareContainer = hasViews.findViewById(R.id.share_container);
    this.cameraRecLabel = (TextView) hasViews.findViewById(R.id.camera_rec_label);
    this.cameraPlaceholder = hasViews.findViewById(R.id.camera_placeholder);
    this.cameraReverseIndicator = hasViews.findViewById(R.id.camera_reverse_indicator);
    this.cameraTexture = (GLSurfaceView) hasViews.findViewById(R.id.camera_texture);
    this.veil = hasViews.findViewById(R.id.veil);
    this.recordingTime = (TextView) hasViews.findViewById(R.id.recording_time);
    this.plusButton = hasViews.findViewById(R.id.plus);
    this.frontFlash = (CaptureControls) hasViews.findViewById(R.id.front_flash);
    this.importButton = (ImageButton) hasViews.findViewById(R.id.import_from_gallery);
    this.processingProgress = (ProgressBar) hasViews.findViewById(R.id.processing_progress);
    this.camerasSwitchButton = (ImageButton) hasViews.findViewById(R.id.cameras_switch);
    this.flashSwitchButton = (ImageButton) hasViews.findViewById(R.id.flash_switch);
    this.zoomSeekBar = (SeekBar) hasViews.findViewById(R.id.zoom_value);
    // Each listener is attached only when its view exists, so a layout lacking one of these
    // buttons still binds.
    if (this.captureButton != null) {
      this.captureButton.setOnClickListener(new CaptureClickListener(this));
    }
    if (this.importButton != null) {
      this.importButton.setOnClickListener(new GalleryClickListener(this));
    }
    if (this.shotsButton != null) {
      this.shotsButton.setOnClickListener(new ShotsClickListener(this));
    }
    // new_video and share get listeners but are not kept in fields; the local view variable is
    // reused for both lookups.
    View view = hasViews.findViewById(R.id.new_video);
    if (view != null) {
      view.setOnClickListener(new NewVideoClickListener(this));
    }
    if (this.shareContainer != null) {
      this.shareContainer.setOnClickListener(new ShareClickListener(this));
    }
    view = hasViews.findViewById(R.id.share);
    if (view != null) {
      view.setOnClickListener(new ShareButtonClickListener(this));
    }
    if (this.camerasSwitchButton != null) {
      this.camerasSwitchButton.setOnClickListener(new CamerasSwitchClickListener(this));
    }
    if (this.flashSwitchButton != null) {
      this.flashSwitchButton.setOnClickListener(new FlashSwitchClickListener(this));
    }
    // initViews runs last, after every view field above has been assigned.
    initViews();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The value replaceNotifier returns is passed back to it after super.onCreate, so the eventHelper swap
    // covers both initialize and super.onCreate.
    OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(eventHelper);
    initialize(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousHelper);
  }

  @Override
  public void onDestroy(){
    // Removes the receivers registered in initialize before super.onDestroy, so no alert or prefs
    // broadcast reaches a destroyed activity.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.alertReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.prefsReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back key on platform versions below API level 5
    if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      onBackPressed();
    }
    // super.onKeyDown runs in every case, including after onBackPressed, and its result is what
    // this method returns.
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keys here must stay in step with restoreState; RecordingState and GalleryVideo are written
    // with putSerializable and read back by cast.
    super.onSaveInstanceState(outState);
    outState.putParcelable("shareUri", this.shareUri);
    outState.putBoolean("flashOnModeBack", this.flashOnModeBack);
    outState.putSerializable("videoInfo", this.videoInfo);
    outState.putBoolean("flashSwitchEnabled", this.flashSwitchEnabled);
    outState.putBoolean("camerasSwitchEnabled", this.camerasSwitchEnabled);
    outState.putBoolean("flashOnModeFront", this.flashOnModeFront);
    outState.putInt("previousHandledOrientation", this.previousOrientation);
    outState.putBoolean("orientationLocked", this.orientationLocked);
    outState.putInt("backCameraZoom", this.backCameraZoom);
    outState.putBoolean("backCamera", this.backCamera);
    outState.putBoolean("activityDisabled", this.activityDisabled);
    outState.putBoolean("hasImmersiveExperience", this.hasImmersiveExperience);
    outState.putString("filePath", this.filePath);
    outState.putInt("frontCameraZoom", this.frontCameraZoom);
    outState.putSerializable("state", this.state);
  }

  @Override
  public void stopEncoding() {
    // The superclass call runs inside Task.execute(). Any Throwable goes to the default uncaught handler
    // instead of propagating.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          RecordingActivity_.super.stopEncoding();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void saveVideo() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          RecordingActivity_.super.saveVideo();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void setContentView(int layoutResID) {
    // Each setContentView variant notifies eventHelper, which leads to onViewChanged binding the new
    // views.
    super.setContentView(layoutResID);
    this.eventHelper.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    // Same notification as the layout-id variant, so a view passed in directly is bound through
    // onViewChanged too.
    super.setContentView(view);
    this.eventHelper.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    this.eventHelper.notifyViewChanged(this);
  }
}
