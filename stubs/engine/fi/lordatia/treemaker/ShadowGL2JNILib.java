/*
 * Stand-in for the native game engine (libgl2jni with FMOD and Qt), which is not part of
 * this project: a Robolectric shadow of GL2JNILib, named in robolectric.properties, that
 * takes the natives' calls and keeps what it was handed. It draws and plays nothing.
 */
package fi.lordatia.treemaker;

import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GL2JNILib.class)
public class ShadowGL2JNILib {
    public static GLSurfaceView.Renderer renderer;
    public static int width;
    public static int height;
    public static List<Integer> steps = new ArrayList<>();
    public static List<String> mouse = new ArrayList<>();
    public static List<Float> zooms = new ArrayList<>();
    public static List<Integer> keys = new ArrayList<>();
    public static int soundStops;

    public static void reset() {
        renderer = null;
        width = 0;
        height = 0;
        steps.clear();
        mouse.clear();
        zooms.clear();
        keys.clear();
        soundStops = 0;
    }

    @Implementation
    public static void initCallbackEnv(GLSurfaceView.Renderer r) {
        renderer = r;
    }

    @Implementation
    public static void init(int w, int h) {
        width = w;
        height = h;
    }

    @Implementation
    public static void step(int delta) {
        steps.add(delta);
    }

    @Implementation
    public static void stopSound() {
        soundStops++;
    }

    @Implementation
    public static boolean keyPressed(int keyCode) {
        keys.add(keyCode);
        return false;
    }

    @Implementation
    public static void mousePressed(int x, int y) {
        mouse.add("pressed " + x + "," + y);
    }

    @Implementation
    public static void mouseMoved(int x, int y) {
        mouse.add("moved " + x + "," + y);
    }

    @Implementation
    public static void mouseReleased(int x, int y) {
        mouse.add("released " + x + "," + y);
    }

    @Implementation
    public static void zoomed(float amount) {
        zooms.add(amount);
    }
}
