/*
 * Runs GL2JNIActivity in Robolectric through TreemakerStart.launch and checks what it does from
 * outside. It covers the first-launch copy of the data file, the sound device, the analytics
 * session, returning after a phone call, opening web addresses and the ad banner. The per-test
 * setup clears the records ShadowGL2JNILib keeps and the Flurry session flag. The feature flags
 * are static, so they are set back to 0 after each test. Engine callbacks are made through the
 * renderer the engine was handed, as the engine itself would make them.
 */
package fi.lordatia.treemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdView;

import java.io.File;
import java.io.RandomAccessFile;

import org.fmod.FMODAudioDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GL2JNIActivityTest {
    private static final String PAGE = "http://www.studio.example/games/treemaker/";
    /**
     * Tests delete or truncate this file to make the activity copy it again.
     */
    private final File data = new File("/sdcard/LordatiaTreemaker100/treemaker-jsbinding.dat");
    /**
     * Holds the controller of the most recent launch(), which later steps pause, stop or destroy.
     */
    private ActivityController<GL2JNIActivity> controller;

    @Before
    public void reset() {
        ShadowGL2JNILib.reset();
        FlurryAgent.sessionOpen = false;
    }

    @After
    public void resetFlags() {
        // These are static, so a flag left at 1 would change how every later test's activity
        // behaves.
        GL2JNIActivity.ENABLE_ADS = 0;
        GL2JNIActivity.ENABLE_KOREA = 0;
        GL2JNIActivity.ENABLE_METACONNECT_WEBSITE = 0;
    }

    private ShadowActivity launch() throws InterruptedException {
        controller = TreemakerStart.launch();
        assertNotNull(TreemakerStart.gameView(controller.get()));
        return shadowOf(controller.get());
    }

    // the renderer as the engine was handed it
    private GL2JNIView.Renderer renderer() {
        // Zero frames runs only the surface callbacks, so initCallbackEnv records the renderer and
        // no step is made.
        TreemakerStart.drawFrames(TreemakerStart.gameView(controller.get()), 0);
        return (GL2JNIView.Renderer) ShadowGL2JNILib.renderer;
    }

    @Test
    public void firstLaunchCopiesTheDataFileAndShowsTheGameView() throws Exception {
        // With no data file, launch takes the first-launch path that shows the progress spinner.
        data.delete();
        launch();
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Initializing Treemaker on first launch. Please wait..", shadowOf(spinner).getMessage());
        // After the spinner is gone the copy must be complete, at the full length.
        assertEquals(23489953L, data.length());
    }

    @Test
    public void laterLaunchStartsAtOnceAndCopiesATruncatedDataFileAnew() throws Exception {
        launch();
        // Clears the first launch's dialog, so a null dialog below means the second launch showed
        // none.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        try (RandomAccessFile file = new RandomAccessFile(data, "rw")) {
            // A file of the wrong length counts as incomplete: the next launch shows the spinner
            // and copies the full file again.
            file.setLength(1000);
        }
        launch();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(23489953L, data.length());
    }

    @Test
    public void soundRunsFromStartToStop() throws Exception {
        launch();
        // The device is held in a private field, so it is read by reflection.
        FMODAudioDevice device = ReflectionHelpers.getField(controller.get(), "mFMODAudioDevice");
        assertTrue(device.running);
        controller.pause().stop();
        assertFalse(device.running);
    }

    @Test
    public void pauseEndsTheSessionAndStopsTheGameSoundAndResumeStartsIt() throws Exception {
        launch();
        assertTrue(FlurryAgent.sessionOpen);
        controller.pause();
        assertFalse(FlurryAgent.sessionOpen);
        // One count means the pause reached the engine's stopSound exactly once.
        assertEquals(1, ShadowGL2JNILib.soundStops);
        controller.resume();
        assertTrue(FlurryAgent.sessionOpen);
    }

    @Test
    public void callEndedBringsTheGameBackOnlyWhenItRangInFront() throws Exception {
        ShadowActivity activity = launch();
        ShadowTelephonyManager telephony = shadowOf(controller.get().getSystemService(TelephonyManager.class));
        // A ring and then idle while the game is in front must start the activity again. Only the
        // three required flags are compared, so other flags may be set as well.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        Intent intent = activity.getNextStartedActivity();
        assertEquals(GL2JNIActivity.class.getName(), intent.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, intent.getFlags() & flags);

        // The same call sequence after a pause must start nothing.
        controller.pause();
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertNull(activity.getNextStartedActivity());

        controller.stop().destroy();
        ShadowLog.clear();
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        // After destroy, a call state change logs nothing under the listener's tag, so the
        // listener no longer reacts.
        assertTrue(ShadowLog.getLogsForTag("PhoneCallListener").isEmpty());
    }

    @Test
    public void engineOpensWebAddressesAndSharesMailto() throws Exception {
        ShadowActivity activity = launch();
        renderer().openUrl(PAGE);
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PAGE, view.getDataString());

        // "mailto:" does not open a mail app; it opens a chooser that wraps a SEND intent with a
        // subject and text.
        renderer().openUrl("mailto:");
        Intent chooser = activity.getNextStartedActivity();
        assertEquals("Share using:", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Check out Treemaker!", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/games/treemaker\n"));
    }

    @Test
    public void metaconnectSwapsTheStudioPageAndKoreaShowsAnAlert() throws Exception {
        ShadowActivity activity = launch();
        // The flag is set after launch and is still honoured, so it is read when openUrl is
        // called.
        GL2JNIActivity.ENABLE_METACONNECT_WEBSITE = 1;
        renderer().openUrl(PAGE);
        assertEquals(PAGE + "index_im.html", activity.getNextStartedActivity().getDataString());
        renderer().openUrl("mailto:");
        Intent send = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("index_im.html\n"));

        // With the Korea flag also set, no web address is opened and an alert is shown instead.
        GL2JNIActivity.ENABLE_KOREA = 1;
        renderer().openUrl(PAGE);
        assertEquals("Sorry! Web connections are not available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void bannerIsLoadedShownByTheEngineAndTakenOffOnPause() throws Exception {
        // Set before launch, because the banner is loaded while the activity starts.
        GL2JNIActivity.ENABLE_ADS = 1;
        launch();
        // The AdView's loadAd tells its listener the ad was received at once, so the log entry is
        // there as soon as launch returns.
        assertTrue(ShadowLog.getLogsForTag("Treemaker-Activity").stream().anyMatch(log -> log.msg.equals("ad received")));
        RelativeLayout layout = (RelativeLayout) TreemakerStart.gameView(controller.get()).getParent();

        renderer().showAd("true");
        // The shown banner is the second child of the layout that holds the game view, and it is
        // aligned to the bottom.
        AdView ad = (AdView) layout.getChildAt(1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        renderer().showAd("false");
        // Hiding the banner leaves only the game view.
        assertEquals(1, layout.getChildCount());

        renderer().showAd("true");
        controller.pause();
        // A pause takes a shown banner off; destroying the activity destroys the AdView.
        assertEquals(1, layout.getChildCount());
        controller.stop().destroy();
        assertTrue(ad.destroyed);
    }
}
