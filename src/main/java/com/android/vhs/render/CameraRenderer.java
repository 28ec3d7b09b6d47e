/*
 * Draws the camera picture on a GLSurfaceView with OpenGL ES 2.0. When the surface is created, it
 * builds an external texture and a program that samples it, wraps the texture in a SurfaceTexture
 * and sends that to the handler, so the camera can preview into it. Every frame latches the newest
 * camera image and draws a four-corner strip whose positions and texture coordinates come from
 * CameraTextureBuffers, so the rotation and mirroring set when a camera opens take effect here.
 */
package com.android.vhs.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.android.vhs.camera.CameraTextureBuffers;
import com.android.vhs.camera.RecordingHandler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the VHS picture renderer, which is not part of this code: it shows the camera
 * texture as it comes, through CameraTextureBuffers, with no picture effects.
 */
public class CameraRenderer implements GLSurfaceView.Renderer {
    /**
     * Passes each vertex through unchanged and hands its texture coordinate to the fragment
     * shader.
     */
    private static final String VERTEX_SHADER = "attribute vec4 position; attribute vec2 inputCoord; varying vec2 coord;"
            + " void main() { gl_Position = position; coord = inputCoord; }";
    /**
     * Camera images need samplerExternalOES, which the extension line enables.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; varying vec2 coord; uniform samplerExternalOES texture;"
            + " void main() { gl_FragColor = texture2D(texture, coord); }";

    private final RecordingHandler handler;
    private SurfaceTexture surfaceTexture;
    private int program;

    public CameraRenderer(RecordingHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // Created on the GL thread from the texture just generated; updateTexImage in onDrawFrame
        // runs on the same thread.
        surfaceTexture = new SurfaceTexture(textures[0]);
        handler.sendSurfaceTexture(surfaceTexture);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Latches the newest camera frame into the texture before drawing.
        surfaceTexture.updateTexImage();
        GLES20.glUseProgram(program);
        CameraTextureBuffers buffers = CameraTextureBuffers.getInstance();
        int position = GLES20.glGetAttribLocation(program, "position");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, buffers.getVertexBuffer());
        int inputCoord = GLES20.glGetAttribLocation(program, "inputCoord");
        GLES20.glEnableVertexAttribArray(inputCoord);
        GLES20.glVertexAttribPointer(inputCoord, 2, GLES20.GL_FLOAT, false, 0, buffers.getTextureBuffer());
        // Four vertices drawn as a strip make the two triangles of a quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
