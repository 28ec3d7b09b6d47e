/*
 * Wraps the private UpdatePrefs preferences file and exposes lastUpdateTime as a long field that
 * reads as 0 until a value is stored.
 */
package com.android.vhs.prefs;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class UpdatePrefs extends SharedPreferencesHelper {
    public UpdatePrefs(Context cxt) {
        super(cxt.getSharedPreferences("UpdatePrefs", Context.MODE_PRIVATE));
    }

    public LongPrefField getLastUpdateTime() {
        return longField("lastUpdateTime", 0L);
    }
}
