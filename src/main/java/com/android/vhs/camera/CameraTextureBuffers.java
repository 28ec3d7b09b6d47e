/*
 * Holds one shared pair of coordinate buffers for drawing a textured quad: fixed vertex positions,
 * and texture coordinates that follow the current rotation and flip settings. setTextureOptions
 * stores the flip flags and builds coordinates for the given rotation. setRotation maps degrees to
 * a Rotation and reuses the stored flips, so calling it after setTextureOptions keeps any
 * mirroring. Fetch getTextureBuffer again after a setter, since each setter reassigns the field.
 */
package com.android.vhs.camera;

import com.android.vhs.render.Rotation;
import com.android.vhs.render.TextureCoords;
import com.android.vhs.util.GlBuffers;

import java.nio.FloatBuffer;

public class CameraTextureBuffers {
    private static final float[] VERTEX_COORDS = new float[] {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, };

    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share the same flip state.
     */
    private static CameraTextureBuffers instance = new CameraTextureBuffers();

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private boolean flipVertical;
    private boolean flipHorizontal;

    public static CameraTextureBuffers getInstance() {
        return instance;
    }

    private CameraTextureBuffers() {
        vertexBuffer = GlBuffers.createFloatBuffer(VERTEX_COORDS);
        textureBuffer = GlBuffers.createFloatBuffer(TextureCoords.forRotation(Rotation.NORMAL, false, false));
    }

    /**
     * Only 90, 180 and 270 change the rotation; 0 and any other value, such as 45 or -90, map to
     * NORMAL.
     */
    public void setRotation(int rotation) {
        Rotation vhsRotation;
        switch (rotation) {
            case 90:
                vhsRotation = Rotation.ROTATION_90;
                break;
            case 180:
                vhsRotation = Rotation.ROTATION_180;
                break;
            case 270:
                vhsRotation = Rotation.ROTATION_270;
                break;
            case 0:
            default:
                vhsRotation = Rotation.NORMAL;
                break;
        }
        textureBuffer = GlBuffers.createFloatBuffer(TextureCoords.forRotation(vhsRotation, flipHorizontal, flipVertical));
    }

    /**
     * The rotation argument is not stored; only the flips persist for later setRotation calls.
     */
    public void setTextureOptions(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.flipVertical = flipVertical;
        this.flipHorizontal = flipHorizontal;
        textureBuffer = GlBuffers.createFloatBuffer(TextureCoords.forRotation(rotation, flipHorizontal, flipVertical));
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public FloatBuffer getTextureBuffer() {
        return textureBuffer;
    }
}
