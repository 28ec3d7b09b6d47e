/*
 * Calls RecordingActivity_.refreshShotsState on every broadcast it gets, ignoring the intent;
 * registered for the prefs-update-finished action via LocalBroadcastManager.
 */
package com.android.vhs.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PrefsUpdateReceiver extends BroadcastReceiver {
    final RecordingActivity_ activity;

    PrefsUpdateReceiver(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.refreshShotsState();
    }
}
