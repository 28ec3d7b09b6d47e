package com.android.vhs.prefs;

import android.content.SharedPreferences;

import b.a.a.b.c;
import b.a.a.b.e;

public final class ShotsButtonPrefs extends e {
    ShotsButtonPrefs(SharedPreferences editor) {
        super(editor);
    }

    public c getShotsButtonValue() {
        // Same key that UiPrefs.getShotsButtonEnabled reads.
        return a("isShotsButtonEnabled");
    }
}
