/*
 * Turns float arrays into buffers that glVertexAttribPointer can read, such as vertex and texture
 * coordinates.
 */
package com.android.vhs.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlBuffers {
    /**
     * A direct buffer in native order, as OpenGL reads it, holding the values from position 0.
     */
    public static FloatBuffer createFloatBuffer(float[] values) {
        // Four bytes per float, so eight corner values take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
