/*
 * Puts the native game engine on screen and feeds it input: touches, pinches, key presses and
 * pauses become static GL2JNILib calls. The nested Renderer is created here and drives the engine
 * from GLSurfaceView's callbacks. onSurfaceCreated hands the engine the renderer and starts the
 * frame clock, onSurfaceChanged passes the surface size to init, and each onDrawFrame passes the
 * milliseconds since the previous frame to step. The engine can call back through the renderer to
 * open a web address or show an ad in the activity.
 */
package fi.lordatia.treemaker;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GL2JNIView extends GLSurfaceView {
    private ScaleGestureDetector mScaleDetector;

    public GL2JNIView(Context context, GL2JNIActivity activity) {
        super(context);
        // Must come before setRenderer, because GLSurfaceView refuses a client version change once
        // a renderer is set.
        setEGLContextClientVersion(2);
        setRenderer(new Renderer(activity));
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, not to the gesture's start:
                // a span growing from 400 to 500 gives 1.25.
                GL2JNILib.zoomed(detector.getScaleFactor());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, including the second finger's, while the switch below
        // passes on only down, move and up with the first pointer's coordinates truncated to int.
        mScaleDetector.onTouchEvent(event);
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                GL2JNILib.mousePressed(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                GL2JNILib.mouseMoved(x, y);
                break;
            case MotionEvent.ACTION_UP:
                GL2JNILib.mouseReleased(x, y);
                break;
        }
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the engine returns false, the key goes on to the default handling.
        if (GL2JNILib.keyPressed(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        GL2JNILib.stopSound();
    }

    // handed to the engine, which calls back through it
    static class Renderer implements GLSurfaceView.Renderer {
        private GL2JNIActivity m_activity;
        private long m_lastFrame;

        Renderer(GL2JNIActivity activity) {
            m_activity = activity;
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Records the start time so that the first frame's step gets the time since surface
            // creation.
            GL2JNILib.initCallbackEnv(this);
            m_lastFrame = SystemClock.uptimeMillis();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GL2JNILib.init(width, height);
        }

        public void onDrawFrame(GL10 gl) {
            long now = SystemClock.uptimeMillis();
            // Frames drawn at 1000 and 1016 ms give step(16).
            GL2JNILib.step((int) (now - m_lastFrame));
            m_lastFrame = now;
        }

        public void openUrl(String url) {
            m_activity.openUrl(url);
        }

        public void showAd(String show) {
            m_activity.showAd(show);
        }
    }
}
