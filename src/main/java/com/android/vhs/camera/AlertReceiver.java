/*
 * Passes every broadcast it receives, intent included, to RecordingActivity_.onAlertReceived; that
 * activity registers it for the alert action through LocalBroadcastManager.
 */
package com.android.vhs.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AlertReceiver extends BroadcastReceiver {
    final RecordingActivity_ activity;

    AlertReceiver(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.onAlertReceived(intent);
    }
}
