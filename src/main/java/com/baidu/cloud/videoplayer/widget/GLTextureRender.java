/*
 * Draws the video texture of a SurfaceTexture (or a 2D texture) as a full-view quad with OpenGL ES,
 * and holds the texture and framebuffer helpers GLSurfaceRenderView uses for the HDR pass.
 */
package com.baidu.cloud.videoplayer.widget;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLTextureRender {

    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    /** x, y, u, v for a triangle strip over the whole view. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final FloatBuffer mQuad;
    private final float[] mSTMatrix = new float[16];
    /**
     * For 2D textures the texture coordinates pass through the shader unchanged.
     */
    private final float[] mIdentity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    private int mProgramOes;
    private int mProgram2D;
    /**
     * Stays -1 until surfaceCreated runs on a thread with a current GL context.
     */
    private int mTextureId = -1;

    public GLTextureRender() {
        // 16 floats times 4 bytes gives 64 bytes of direct buffer in native order, which GL can
        // read from.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
    }

    public int getTextureId() {
        return mTextureId;
    }

    /**
     * Must run on the GL thread before any drawFrame. It builds both programs and the external
     * texture the SurfaceTexture feeds.
     */
    public void surfaceCreated() {
        mProgramOes = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES);
        mProgram2D = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    public void surfaceChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /** Draws the SurfaceTexture's latest frame into the framebuffer fboId (0 is the view). */
    public void drawFrame(SurfaceTexture surfaceTexture, int fboId) {
        // The caller latches frames with updateTexImage. This method only takes that frame's
        // transform and draws it.
        surfaceTexture.getTransformMatrix(mSTMatrix);
        draw(mProgramOes, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId, mSTMatrix, fboId);
    }

    /** Draws a 2D texture into the framebuffer fboId (0 is the view). */
    public void drawFrame(int textureId, int fboId) {
        draw(mProgram2D, GLES20.GL_TEXTURE_2D, textureId, mIdentity, fboId);
    }

    private void draw(int program, int target, int textureId, float[] matrix, int fboId) {
        // Binds the target framebuffer, clears it to opaque black and draws the four-vertex strip,
        // then rebinds framebuffer 0 so later GL calls hit the view.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int coord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        // Position reads floats 0 and 1 of each 16-byte vertex, and the coordinates read from
        // float 2, both with the same stride.
        mQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(coord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, matrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Reads the view's pixels back into a bitmap, flipped to top-down rows. */
    public Bitmap getBitmap(int width, int height) {
        // Takes 4 bytes per RGBA pixel; for example, 1280 by 720 needs 3,686,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap upsideDown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        upsideDown.copyPixelsFromBuffer(pixels);
        android.graphics.Matrix flip = new android.graphics.Matrix();
        // glReadPixels returns rows bottom-up, so scaling y by -1 turns them into a bitmap's
        // top-down order.
        flip.preScale(1f, -1f);
        return Bitmap.createBitmap(upsideDown, 0, 0, width, height, flip, false);
    }

    /**
     * Allocates RGBA storage of the given size with no pixel data, so its contents are undefined
     * until something renders into it. Clamping keeps edge samples from wrapping.
     */
    public static int createTextureObject(int target, int width, int height) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        return textures[0];
    }

    public static void destroyTextureObject(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    public static int createFrameBufferObject() {
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        return fbo[0];
    }

    /**
     * Attaches the texture as color attachment 0 of the framebuffer, then rebinds framebuffer 0.
     */
    public static void bindTextureToFBO(int textureId, int target, int fboId) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, target, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Returns the program id as linked; compile and link status are not read back here.
     */
    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
