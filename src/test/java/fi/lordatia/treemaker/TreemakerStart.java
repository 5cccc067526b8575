/*
 * Launches Treemaker in Robolectric and provides the helpers the other tests share. launch runs
 * the activity's full startup and then pumps the main looper while a dialog is showing, so it
 * returns only once a first-launch copy has dismissed its spinner. gameView digs the GL2JNIView
 * out of the content layout. drawFrames makes the renderer calls that the missing GL thread would
 * make, on the test thread with a simulated clock. The start test prints what a user would see:
 * whether a spinner appeared, the view tree with sizes, and the engine's surface size and frame
 * steps.
 */
package fi.lordatia.treemaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

// The start: launches Treemaker in Robolectric as a user does (mvn -q test -Dtest=TreemakerStart).
@RunWith(RobolectricTestRunner.class)
public class TreemakerStart {

    // launches GL2JNIActivity and waits until a first-launch copy has finished
    static ActivityController<GL2JNIActivity> launch() throws InterruptedException {
        // setup() runs create, start, resume and makes the activity visible, as a user's launch
        // would.
        ActivityController<GL2JNIActivity> controller = Robolectric.buildActivity(GL2JNIActivity.class).setup();
        while (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            Thread.sleep(10);
            // Sleeping lets the background copy progress, and idling runs main-thread tasks it
            // posted, such as dismissing the spinner. If no dialog was ever shown, the loop does
            // not run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    static GL2JNIView gameView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects content, then the first layout inside it, then the game view at index 0. Any
        // other layout fails the cast.
        return (GL2JNIView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    // plays the GL thread's part, which Robolectric lacks
    static GLSurfaceView.Renderer drawFrames(GL2JNIView view, int frames) {
        // setRenderer stores the renderer in GLSurfaceView's private mRenderer field, and
        // reflection reads it back.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        // The GL and config arguments are null; the renderer shown never reads them.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        for (int i = 0; i < frames; i++) {
            // The clock advances 16 ms before each frame, so every step receives 16, counted from
            // the time onSurfaceCreated recorded.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            renderer.onDrawFrame(null);
        }
        return renderer;
    }

    /**
     * Writes the view tree on one line as "Class WxH" followed by each child in brackets,
     * recursively.
     */
    private static String screen(View view) {
        String text = view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += " [" + screen(((ViewGroup) view).getChildAt(i)) + "]";
        }
        return text;
    }

    @Test
    public void start() throws InterruptedException {
        // Sends log output to standard output, so the run shows the activity's log lines.
        ShadowLog.stream = System.out;
        ActivityController<GL2JNIActivity> controller = launch();
        Dialog spinner = ShadowDialog.getLatestDialog();
        // A null dialog means the data file was already complete and launch did not copy it.
        System.out.println(spinner == null ? "no spinner: data file already there" : "spinner shown: " + shadowOf((ProgressDialog) spinner).getMessage());
        drawFrames(gameView(controller.get()), 3);
        System.out.println("screen: " + screen(controller.get().findViewById(android.R.id.content)));
        System.out.println("engine: surface " + ShadowGL2JNILib.width + "x" + ShadowGL2JNILib.height + ", frames stepped " + ShadowGL2JNILib.steps);
        // Takes the activity through pause, stop and destroy at the end of the run.
        controller.pause().stop().destroy();
    }
}
