/*
 * The four picture turns; TextureCoords applies as many quarter turns as the ordinal.
 */
package com.android.vhs.render;

/** Clockwise turns of the camera picture, in steps of 90 degrees. */
public enum Rotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270
}
