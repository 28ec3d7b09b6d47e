package com.android.vhs.prefs;

import android.content.Context;

import b.a.a.b.f;
import b.a.a.b.h;

public final class UpdatePrefs extends h {
    public UpdatePrefs(Context cxt) {
        super(cxt.getSharedPreferences("UpdatePrefs", 0));
    }

    public f getLastUpdateTime() {
        // Reads 0 until an update time has been stored.
        return a("lastUpdateTime", 0L);
    }
}
