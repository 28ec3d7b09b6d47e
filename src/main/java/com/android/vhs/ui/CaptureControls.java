/*
 * A view that is entirely white. ShotCaptureActivity shows it while the front camera's flash is
 * on, so the screen itself lights the subject.
 */
package com.android.vhs.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/** The front camera's flash: a plain white panel that lights the face while it is shown. */
public class CaptureControls extends View {
    public CaptureControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
    }
}
