/*
 * Static native entry points into the gl2jni library cover setup through init and initCallbackEnv
 * and the per-frame step. They also forward key, pointer and zoom input, exchange messages with a
 * server, and stop sound and release resources.
 */
package fi.lordatia.treemaker;

import android.opengl.GLSurfaceView;

public class GL2JNILib {

    public static native void init(int width, int height); 
    public static native void step(int delta);
    public static native void stopSound();
    public static native boolean keyPressed(int keyCode);
    public static native byte[] messageToServer();
    public static native void messageFromServer(String message);
    public static native void releaseAll();
    public static native void initCallbackEnv(GLSurfaceView.Renderer renderer);
    public static native void mousePressed(int x, int y);
    public static native void mouseMoved(int x, int y);
    public static native void mouseReleased(int x, int y);
    public static native void zoomed(float amount);
   }
