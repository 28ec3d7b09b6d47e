package com.android.vhs.prefs;

import android.content.Context;

import b.a.a.b.d;
import b.a.a.b.h;

/**
 * Backed by the private shared preferences file "UIPrefs".
 */
public final class UiPrefs extends h {
    public UiPrefs(Context cxt) {
        super(cxt.getSharedPreferences("UIPrefs", 0));
    }

    public ShotsButtonPrefs getShotsButtonPrefs() {
        return new ShotsButtonPrefs(c());
    }

    public d getShotsButtonEnabled() {
        // Reads false until the key has been stored.
        return a("isShotsButtonEnabled", false);
    }
}
