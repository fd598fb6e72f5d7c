/*
 * Displays decoded camera video with OpenGL ES 2.0, drawing only on demand. onSurfaceCreated
 * builds an external texture, a shader program and a SurfaceTexture, then tells the state
 * listener, after which getSurfaceTexture is non-null. Each new frame calls requestRender, and
 * onDrawFrame latches that frame and draws it as a full-screen quad transformed by the texture's
 * matrix. takeScreenshot sets a flag from any thread, and the next draw reads the framebuffer into
 * a flipped Bitmap for the listener. The renderer callbacks and both listeners run on the GL
 * thread.
 */
package com.garrevan.garrevan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the camera picture: the video decoder renders into a SurfaceTexture bound to an external
 * texture, which is drawn each time a new frame is available. A screenshot reads back the frame
 * drawn next.
 */
public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {

    public interface ScreenshotListener {
        void onScreenshot(Bitmap bitmap);
    }

    public interface SurfaceStateListener {
        void onSurfaceCreated();
    }

    /**
     * Passes the corner position through and transforms the texture coordinate by the
     * SurfaceTexture's matrix, which corrects the frame's orientation and cropping.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    /**
     * Samples the external texture. GL_OES_EGL_image_external must be enabled to use
     * samplerExternalOES.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    /** x, y, s, t of the four corners, drawn as a triangle strip. */
    private static final float[] QUAD = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

    /**
     * Four bytes per float, in native byte order for a client-side vertex array: 16 floats take 64
     * bytes.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    private final float[] texMatrix = new float[16];
    private SurfaceTexture surfaceTexture;
    private int program;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Volatile because takeScreenshot writes it on the caller's thread and onDrawFrame reads it on
     * the GL thread.
     */
    private volatile boolean screenshotRequested = false;
    private ScreenshotListener screenshotListener;
    private SurfaceStateListener surfaceStateListener;

    public CameraGLSurfaceView(Context context) {
        this(context, null);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rewinds after put so GL reads the vertices from the start.
        quad.put(QUAD).position(0);
        // The client version must be set before setRenderer and the render mode after it. With
        // WHEN_DIRTY nothing is drawn until requestRender is called.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setScreenshotListener(ScreenshotListener listener) {
        screenshotListener = listener;
    }

    public void setSurfaceStateListener(SurfaceStateListener listener) {
        surfaceStateListener = listener;
    }

    /** The texture the decoder renders into; null until the surface is created. */
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /** The next drawn frame goes to the screenshot listener. */
    public void takeScreenshot() {
        screenshotRequested = true;
        // Forces a draw even if no new video frame arrives, so the request is served from the
        // frame already latched.
        requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // A SurfaceTexture needs an external OES texture. Linear filtering and edge clamping are
        // set on that target.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);

        // The surface can be created again after the EGL context is lost. The old SurfaceTexture
        // is tied to a texture of the lost context, so it is released before a new one replaces
        // it.
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        // Runs on the GL thread once surfaceTexture is ready.
        if (surfaceStateListener != null) {
            surfaceStateListener.onSurfaceCreated();
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Kept for the screenshot, which reads exactly the viewport's size.
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (surfaceTexture != null) {
            // Latches the newest decoder frame into the texture. This needs the GL context to be
            // current, which holds inside onDrawFrame.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
            GLES20.glUseProgram(program);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            quad.position(0);
            // A stride of 16 bytes is one vertex of 4 floats. Position reads floats 0-1 of each
            // vertex; moving the buffer to float 2 makes the texture coordinate read floats 2-3.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(position);
            quad.position(2);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(texCoord);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
            // Four vertices in strip order make two triangles that cover the whole viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        // While the size is still zero the request is kept, and a later draw serves it once
        // onSurfaceChanged has run.
        if (screenshotRequested && surfaceWidth > 0 && surfaceHeight > 0) {
            screenshotRequested = false;
            if (screenshotListener != null) {
                // Called on the GL thread with a newly made Bitmap.
                screenshotListener.onScreenshot(readPixels());
            }
        }
    }

    /** The drawn picture; GL's rows run bottom-up, so it is flipped. */
    private Bitmap readPixels() {
        // Four bytes per pixel: a 1280 x 720 surface reads 3,686,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(surfaceWidth * surfaceHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        // The RGBA bytes match the memory layout of ARGB_8888, so the copy needs no conversion.
        bitmap.copyPixelsFromBuffer(pixels);
        Matrix flip = new Matrix();
        flip.preScale(1f, -1f);
        // createBitmap with the matrix makes a second, flipped Bitmap; the first serves only as
        // its source.
        return Bitmap.createBitmap(bitmap, 0, 0, surfaceWidth, surfaceHeight, flip, false);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // May be called on any thread. requestRender only schedules a draw on the GL thread.
        requestRender();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (surfaceTexture != null) {
            // Released on the UI thread when the view leaves the window. After this, onDrawFrame
            // and getSurfaceTexture see null until the surface is created again.
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
