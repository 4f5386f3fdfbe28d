package com.quavimex.rlib;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's drawing surface: an OpenGL ES 2 surface whose renderer hands the surface to the
 * engine (JEngine.init with its size, JEngine.step each frame) and whose touches go to
 * JEngine.onTouch.
 */
public class JView extends GLSurfaceView {

    public JView(Context context, boolean translucent, int depth, int stencil) {
        super(context);
        setEGLContextClientVersion(2);
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
        setPreserveEGLContextOnPause(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setRenderer(new Renderer());
    }

    /**
     * The action and, per pointer, its x and y.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = event.getPointerCount();
        float[] xy = new float[count * 2];
        for (int i = 0; i < count; i++) {
            xy[i * 2] = event.getX(i);
            xy[i * 2 + 1] = event.getY(i);
        }
        JEngine.onTouch(event.getActionMasked(), xy);
        return true;
    }

    static class Renderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            JEngine.init(width, height, false);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            JEngine.step();
        }
    }
}
