/*
 * Builds texture coordinates for a four-corner quad, so the camera picture is turned and mirrored
 * by how it is sampled rather than by moving pixels.
 */
package com.android.vhs.render;

public class TextureCoords {
    /**
     * Texture x,y pairs for the corners bottom-left, bottom-right, top-left, top-right, turned by
     * the rotation and then mirrored.
     */
    public static float[] forRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords = new float[] {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
        for (int turn = 0; turn < rotation.ordinal(); turn++) {
            for (int i = 0; i < coords.length; i += 2) {
                // Each corner samples the point a quarter turn back, so the picture turns clockwise.
                float x = coords[i];
                // (0,0) becomes (1,0) and (1,0) becomes (1,1), so ROTATION_90 gives 1,0, 1,1, 0,0,
                // 0,1.
                coords[i] = 1f - coords[i + 1];
                coords[i + 1] = x;
            }
        }
        for (int i = 0; i < coords.length; i += 2) {
            // Mirroring happens after turning, so a mirrored ROTATION_90 starts at 0,0 instead of
            // 1,0.
            if (flipHorizontal) {
                coords[i] = 1f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1f - coords[i + 1];
            }
        }
        return coords;
    }
}
