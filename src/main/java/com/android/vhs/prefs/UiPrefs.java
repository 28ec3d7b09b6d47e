/*
 * Reads and edits the private UIPrefs preferences file. getShotsButtonEnabled reads
 * isShotsButtonEnabled with a default of false, and getShotsButtonPrefs returns an editor for the
 * same key.
 */
package com.android.vhs.prefs;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class UiPrefs extends SharedPreferencesHelper {
    public UiPrefs(Context cxt) {
        super(cxt.getSharedPreferences("UIPrefs", Context.MODE_PRIVATE));
    }

    public ShotsButtonPrefs getShotsButtonPrefs() {
        return new ShotsButtonPrefs(getSharedPreferences());
    }

    public BooleanPrefField getShotsButtonEnabled() {
        return booleanField("isShotsButtonEnabled", false);
    }
}
