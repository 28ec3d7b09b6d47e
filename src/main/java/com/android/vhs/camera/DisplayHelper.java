/*
 * Decides whether immersive full-screen mode is available, and applies it by hiding the status and
 * navigation bars on a window's decor view.
 */
package com.android.vhs.camera;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;

class DisplayHelper {
    private static final DisplayHelper instance = new DisplayHelper();

    static DisplayHelper getInstance(Context context) {
        return instance;
    }

    boolean hasImmersiveMode() {
        // The immersive sticky flag exists from KitKat on, so older versions keep their system
        // bars.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    void hideSystemBars(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
