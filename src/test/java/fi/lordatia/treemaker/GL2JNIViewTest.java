/*
 * Checks that GL2JNIView passes surface, frame, touch, pinch and key events to GL2JNILib. Each
 * test launches the activity, sends synthetic events to the game view, and then reads the calls
 * ShadowGL2JNILib recorded.
 */
package fi.lordatia.treemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GL2JNIViewTest {
    private GL2JNIView view;

    @Before
    public void launch() throws InterruptedException {
        // Reset comes before launch, so the records hold only what this test causes.
        ShadowGL2JNILib.reset();
        view = TreemakerStart.gameView(TreemakerStart.launch().get());
    }

    /**
     * Builds a MotionEvent from x,y pairs with pointer ids 0 to n-1. A lone trailing value is
     * dropped because n is half the length, rounded down.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state, device, edge flags, source and flags are all 0, and precision is 1,
        // so only the action and the points matter.
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void surfaceAndFramesReachInitAndStep() {
        // Two frames, with the clock advanced 16 ms before each, give steps of 16 and 16. The
        // 1280x720 size comes from drawFrames.
        Object renderer = TreemakerStart.drawFrames(view, 2);
        assertSame(renderer, ShadowGL2JNILib.renderer);
        assertEquals(1280, ShadowGL2JNILib.width);
        assertEquals(720, ShadowGL2JNILib.height);
        assertEquals(Arrays.asList(16, 16), ShadowGL2JNILib.steps);
    }

    @Test
    public void touchesReachTheEngineWithTheirPoints() {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 60));
        // The engine gets the events in order and with the exact points.
        assertEquals(Arrays.asList("pressed 10,20", "moved 30,40", "released 50,60"), ShadowGL2JNILib.mouse);
    }

    @Test
    public void pinchReachesZoomed() {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        // The pointer index 1 is ORed into ACTION_POINTER_DOWN, so this is the second finger going
        // down, giving a span of 300.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 400, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 450, 200));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 200, 500, 200));
        List<Float> zooms = ShadowGL2JNILib.zooms;
        // The span grows from 300 to 400 to 500, so the last factor is 500/400 = 1.25. The
        // tolerance allows for the detector's float arithmetic.
        assertEquals(1.25f, zooms.get(zooms.size() - 1), 0.01f);
    }

    @Test
    public void keyReachesKeyPressed() {
        // Sending the key from the root view takes it along the normal key path to the game view's
        // onKeyDown.
        view.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_DPAD_LEFT), ShadowGL2JNILib.keys);
    }
}
