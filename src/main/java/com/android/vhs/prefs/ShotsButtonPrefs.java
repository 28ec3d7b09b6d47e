/*
 * Editor wrapper over a SharedPreferences instance, handed out by UiPrefs, that exposes the
 * isShotsButtonEnabled boolean for writing through the AndroidAnnotations editor API.
 */
package com.android.vhs.prefs;

import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.EditorHelper;

public final class ShotsButtonPrefs extends EditorHelper<ShotsButtonPrefs> {
    ShotsButtonPrefs(SharedPreferences prefs) {
        super(prefs);
    }

    public BooleanPrefEditorField<ShotsButtonPrefs> getShotsButtonValue() {
        return booleanField("isShotsButtonEnabled");
    }
}
