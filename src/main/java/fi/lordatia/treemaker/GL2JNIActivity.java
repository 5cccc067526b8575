/*
 * Hosts the native game: the static block loads FMOD, the Qt libraries and gl2jni, and onCreate
 * either starts the GL view at once or first copies every root asset to a fixed external-storage
 * folder in a background task. The game starts only when treemaker-jsbinding.dat in that folder
 * has exactly ASSETS_SIZE bytes. If the copy leaves any other size, the process kills itself.
 * Lifecycle callbacks pause and resume the view, start and stop the audio device, and open and
 * close the analytics session. The public methods openUrl and showAd move their work onto the UI
 * thread, and a phone-state listener relaunches the app after a call that rang while it was in the
 * foreground.
 */
package fi.lordatia.treemaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.fmod.FMODAudioDevice;

public class GL2JNIActivity extends Activity implements  AdListener {
    private static String TAG = "Treemaker-Activity";
    /**
     * Feature switches compared against zero or one: ENABLE_ADS gates banner creation and showAd,
     * ENABLE_KOREA makes openUrl show an error dialog instead of opening anything, and
     * ENABLE_METACONNECT_WEBSITE picks alternate share text and landing page.
     */
    public static int ENABLE_RECORD_SERVER = 0;
    public static int ENABLE_KOREA = 0;
    public static int ENABLE_ADS = 0;
    public static int ENABLE_METACONNECT_WEBSITE = 0;
    /**
     * Written by openUrl and read, possibly rewritten, by its UI-thread runnable, so a second call
     * before the runnable runs changes what the first one opens.
     */
    private String m_url;

    private PhoneCallListener phoneStateListener;

    private FMODAudioDevice mFMODAudioDevice = new FMODAudioDevice();
    private GL2JNIView mView = null;
    private AdView adView = null;
    private RelativeLayout rl;
    /**
     * Expected byte length of the copied treemaker-jsbinding.dat; any other length, including 0
     * for a missing file, triggers the copy in onCreate and the process kill after it.
     */
    private long ASSETS_SIZE = 23489953L;
    /**
     * Kept so inner tasks and runnables can pass the activity as dialog and analytics context.
     */
    private Activity m_activity = null;
    private ProgressDialog progressDialog = null;

    private boolean m_showAd = false;
    /**
     * Remembers a call that rang while the activity was in the foreground, so the app can be
     * brought back when that call ends.
     */
    private class PhoneCallListener extends PhoneStateListener {

        /**
         * Set true in onResume and false in onPause.
         */
        public boolean isForeground = false;

        private boolean isPhoneCalling = false;

        String TAG = "PhoneCallListener";

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // phone ringing
                Log.i(TAG, "RINGING, number: " + incomingNumber);

                // Only rings seen while in the foreground are remembered; a call arriving while
                // the app is in the background never leads to a relaunch.
                if (isForeground) {
                    // remember the call so the app is brought back when it ends
                    isPhoneCalling = true;
                }
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // active
                Log.i(TAG, "OFFHOOK");
            }

            if (TelephonyManager.CALL_STATE_IDLE == state) {
                // phone call ended
                Log.i(TAG, "IDLE");

                // Example: RINGING while in the foreground sets the flag, OFFHOOK only logs, then
                // IDLE relaunches once and clears the flag, so a later IDLE does nothing.
                if (isPhoneCalling) {

                    Log.i(TAG, "restart app");

                    // restart app
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(
                                    getBaseContext().getPackageName());
                    // CLEAR_TOP with SINGLE_TOP brings back the existing activity instance instead
                    // of stacking a new one on top of it.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);

                    isPhoneCalling = false;
                }

            }
        }

    }

    static {
        // Runs once when the class is first loaded, before any native call; fmodex and the Qt
        // libraries are loaded ahead of gl2jni.
        System.loadLibrary("fmodex");
        System.loadLibrary("QtCore");
        System.loadLibrary("QtGui");
        System.loadLibrary("QtOpenGL");
        System.loadLibrary("QtScript");
        
        System.loadLibrary("gl2jni");
    }

    /**
     * Copies assets off the UI thread behind a spinner, then back on the UI thread checks the
     * copied size and either starts the game or ends the process.
     */
    private class InitializerTask extends AsyncTask<String, Void, Void> {
        private void copyAssets() {
            AssetManager assetManager = getAssets();
            String[] files = null;
            try {
                // Lists only names at the asset root; an entry that cannot be opened as a file
                // throws inside the loop, is logged, and is skipped.
                files = assetManager.list("");
            } catch (IOException e) {
                Log.e("tag", e.getMessage());
            }

            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open(filename);

                    // Each asset overwrites a same-named file in the folder that onCreate created.
                    out = new FileOutputStream("/sdcard/LordatiaTreemaker100/" + filename);
                    copyFile(in, out);
                    // Streams are set to null after a normal close so the finally block does not
                    // close them again; after a failure it closes whatever is still open.
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                } finally {
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    } catch (IOException e) {
                    }
                }
            }
            // the data file is shipped as png and renamed after copying
            File from      = new File("/sdcard/LordatiaTreemaker100/treemaker-jsbinding.png");
            // The renamed .dat file is the one that onCreate and onPostExecute measure against
            // ASSETS_SIZE.
            File to        = new File("/sdcard/LordatiaTreemaker100/treemaker-jsbinding.dat");
            from.renameTo(to);
        }
        private void copyFile(InputStream in, OutputStream out) throws IOException {
            // Copies in 1024-byte chunks; read returns -1 at end of stream, and only the count
            // actually read is written, so a short last chunk is not padded.
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
        }
        protected void onPreExecute() {
            // Needs the activity context, which the inner task reaches through m_activity.
            progressDialog = new ProgressDialog(m_activity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Initializing Treemaker on first launch. Please wait..");
            // Not cancellable, so the user cannot dismiss it before the copy finishes.
            progressDialog.setCancelable(false);

            progressDialog.show();

        }

        protected Void doInBackground(String... params) {
            copyAssets();
            return null;
        }

        protected void onProgressUpdate(Void... unused) {

            super.onProgressUpdate(unused);

        }

        protected void onPostExecute(Void unused) {
            // Errors from dismissing are swallowed so the size check below still runs.
            try {
                progressDialog.dismiss();

                progressDialog = null;
            } catch (Exception e) {
            }
            File assetsData = new File("/sdcard/LordatiaTreemaker100/treemaker-jsbinding.dat");
            // Same length test as onCreate; a copy that came out short or long ends the process
            // rather than starting with that data.
            if (assetsData.length() != ASSETS_SIZE) {
                Log.e("Treemaker", "invalid assets");
                android.os.Process.killProcess(android.os.Process.myPid());
            }else
                startUp();
        }
    }

    /**
     * Wraps the GL view in a RelativeLayout and, when ads are on, creates a bottom-centred banner
     * with a 50-pixel bottom margin; the banner is loaded here but only put on screen by showAd.
     */
    private void startUp(){
        mView = new GL2JNIView(getApplication(), this);
        mView.requestFocus();
        mView.setFocusableInTouchMode(true);

        rl = new RelativeLayout(this);
        rl.addView(mView);

        if (ENABLE_ADS != 0){
            adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            adView.setAdListener(this);
            RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            par.addRule(RelativeLayout.CENTER_HORIZONTAL);
            par.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            par.setMargins(0, 0, 0, 50);
            adView.setLayoutParams(par);

            adView.loadAd(new AdRequest());
        }
        // Focus is requested again once the view is attached as content.
        setContentView(rl);
        mView.requestFocus();
        mView.setFocusableInTouchMode(true);
    }
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        m_activity = this;

        // Devices at GINGERBREAD or later get sensor landscape, which allows both landscape
        // directions; older ones get fixed landscape.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // copy the assets to external storage unless a complete copy is already there
        File assetsData = new File("/sdcard/LordatiaTreemaker100/treemaker-jsbinding.dat");
        if (assetsData.length() != ASSETS_SIZE) {

            // The folder must exist before the task writes files into it.
            File dir = new File("/sdcard/LordatiaTreemaker100");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            InitializerTask task = new InitializerTask();
            // Returns without waiting; startUp runs later from onPostExecute.
            task.execute("");
        }
        else
            startUp();

        // Created in every case because onPause and onResume touch it, but it only receives call
        // events when READ_PHONE_STATE is granted.
        phoneStateListener = new PhoneCallListener();

        int permission = getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", getPackageName());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tManager = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Audio runs from onStart to onStop, so it keeps playing while the activity is paused but
        // still visible.
        mFMODAudioDevice.start();
    }

    @Override
    public void onStop() {

        mFMODAudioDevice.stop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        phoneStateListener.isForeground = false;
        // mView stays null until startUp runs, for example while the first-launch copy is still in
        // progress.
        if (mView != null) {
            mView.onPause();
        }
        FlurryAgent.onEndSession(m_activity);
        if (ENABLE_ADS != 0 && adView != null) {
            // The banner is taken off screen on pause; it returns only through showAd.
            rl.removeView(adView);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        if (mView != null) {
            mView.onPause();
        }
        FlurryAgent.onEndSession(m_activity);
        super.onDestroy();

        int permission = getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", getPackageName());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tManager = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE unregisters the listener that onCreate registered under the same
            // permission check.
            tManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        phoneStateListener.isForeground = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }
        FlurryAgent.onStartSession(m_activity, "YOUR_FLURRY_API_KEY");

        if (mView != null) {
            mView.onResume();
        }
    }

    /**
     * On the UI thread, a URL containing "mailto" anywhere opens a share chooser with a fixed
     * subject and message rather than a mail link, and any other URL opens with ACTION_VIEW. With
     * ENABLE_METACONNECT_WEBSITE set, the site root URL is swapped for its index_im page.
     */
    public void openUrl(final String url) {
        m_url = url;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ENABLE_KOREA == 1) {
                    AlertDialog alertDialog = new AlertDialog.Builder(m_activity).create();
                    alertDialog.setTitle("Treemaker");
                    alertDialog.setMessage("Sorry! Web connections are not available.");

                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }else {

                    if (m_url.contains("mailto")){
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_SUBJECT, "Check out Treemaker!");
                        if (ENABLE_METACONNECT_WEBSITE == 1) {
                            i.putExtra(Intent.EXTRA_TEXT, "Hi, \nI just played this Treemaker game on my phone, you might like to try it also: http://www.studio.example/games/treemaker/index_im.html\n");
                        }else {
                            i.putExtra(Intent.EXTRA_TEXT, "Hi, \nI just played this Treemaker game on my phone, you might like to try it also: http://www.studio.example/games/treemaker\n");
                        }
                        try {
                            // If no app can take the share intent, the exception is swallowed and
                            // nothing is shown.
                            startActivity(Intent.createChooser(i, "Share using:"));
                        } catch (Exception ex) {
                            // if there is no email client
                        }
                    } else {
                        if (ENABLE_METACONNECT_WEBSITE == 1 ) {
                            if (m_url.equals("http://www.studio.example/games/treemaker/")) {
                                m_url = "http://www.studio.example/games/treemaker/index_im.html";
                            }
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(m_url));
                        startActivity(intent);
                    }

                }
            }
        });


    }
    /**
     * Any string containing "true" shows the banner and anything else hides it; nothing happens
     * when ads are off or no banner was built.
     */
    public void showAd(final String show){
        if (ENABLE_ADS != 0) {
            m_showAd = show.contains("true");
            if (adView != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!m_showAd) {
                                rl.removeView(adView);
                                // Focus goes back to the GL view when the banner is hidden.
                                mView.requestFocus();
                                mView.setFocusableInTouchMode(true);
                            } else {
                                // Removing before adding stops the banner from being added twice,
                                // which would throw because a view can have only one parent.
                                rl.removeView(adView);
                                rl.addView(adView);
                                adView.requestFocus();
                                adView.setFocusableInTouchMode(true);
                            }
                        } catch (Exception e) {
                        }
                    }
                });

            }
        }
    }
    /**
     * The remaining ad callbacks only log or do nothing.
     */
    @Override
    public void onDismissScreen(final Ad ad) {

    }

    @Override
    public void onFailedToReceiveAd(final Ad ad, final AdRequest.ErrorCode errorCode) {
        Log.w(TAG, "ad receive failed");
    }

    @Override
    public void onLeaveApplication(final Ad ad) {

    }

    @Override
    public void onPresentScreen(final Ad ad) {
        Log.w(TAG, "ad present screen");
    }

    @Override
    public void onReceiveAd(final Ad ad) {
        Log.w(TAG, "ad received");
    }
}
