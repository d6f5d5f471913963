/*
 * Hosts the tuner's main screen: it keeps the display awake, loads a banner ad, wraps the surface
 * view in MySerfaceView and forwards every touch to it through xy. After each touch it reads
 * MySerfaceView's share1 and syuuryou flags: share1 launches a plain-text send intent, and
 * syuuryou opens a quit confirmation. The sharetouch and endtouch fields stop either from firing
 * again while one is pending. Focus changes pass surface and display sizes on through gamensize.
 * onResume reloads two stored preference flags and re-arms sharing, while onPause and onDestroy
 * pause or release the ad.
 */
package minerva.products.tuner.gb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends AppCompatActivity {

    AdView adView;
    private MySerfaceView mainSurfaceView;
    int surfaceWidth = 0;
    int surfaceHeight = 0;
    int displayWidth = 0;
    int displayHeight = 0;
    private SurfaceView surfaceView;
    /**
     * True while the quit dialog is showing; either dialog button or onDestroy sets it back to
     * false.
     */
    boolean endtouch = false;
    /**
     * Set once a send intent is launched and cleared only in onResume, so repeated touches while
     * share1 stays true start one share.
     */
    boolean sharetouch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//画面消灯しないようにする設定
        // Static and assigned here, so it is set before onResume reads it.
        preid = PreferenceManager.getDefaultSharedPreferences(this);

        adView = findViewById(R.id.adView);
        adView.setBackgroundColor(Color.BLACK);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("D0E08EDBD00F33D6F8814A33795B2E2A")
                .addTestDevice("87289A26CFF8025AE4CBCA7384889882")
                .build();
        adView.loadAd(adRequest);

        surfaceView = findViewById(R.id.SurfaceViewMain);
        mainSurfaceView = new MySerfaceView(this, surfaceView);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        //タッチ位置取得
        int xy_action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // The flags are checked after xy, so any change xy makes to them is acted on in this same
        // touch event.
        mainSurfaceView.xy(xy_action, x, y);

        if (mainSurfaceView.share1 == true) {
            if (sharetouch == false) {
                sharetouch = true;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Guitar&Bass Tuner Free/Google Play App");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=minerva.products.tuner.gb.kk");
                // Launch failures, such as no app handling ACTION_SEND, are swallowed; sharetouch
                // stays true until the next onResume.
                try {
                    startActivity(sendIntent);
                } catch (Exception e) {
                    //do nothing
                }
            }
        }

        if (mainSurfaceView.syuuryou == true) {
            if (endtouch == false) {
                endtouch = true;
                // Not cancelable, so the dialog can only close through a button, and each button
                // resets endtouch. The positive button is labelled "No" and keeps the app running;
                // the negative one, "Yes", quits.
                AlertDialog mAlertDialog = new AlertDialog.Builder(this)
                        .setMessage("Are you sure you want to quit this application?")
                        .setPositiveButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface _dialog, int _which) {
                                mainSurfaceView.syuuryou = false;
                                mainSurfaceView.ouka_flag1 = false;
                                endtouch = false;
                            }
                        })
                        .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface _dialog, int _which) {
                                if (adView != null) {
                                    adView.destroy();
                                }
                                mainSurfaceView.syuuryou = false;
                                mainSurfaceView.ouka_flag1 = false;
                                endtouch = false;
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } else {
            // Only the non-quit path returns the superclass result; while syuuryou is true the
            // event is reported as handled, even if the dialog is already open.
            return super.onTouchEvent(event);
        }
        return true;
    }

    //画面サイズ取得
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reads the sizes on every focus change, whether gained or lost, so gamensize can receive
        // the same values more than once; before the first call the fields are 0.
        surfaceWidth = surfaceView.getWidth();
        surfaceHeight = surfaceView.getHeight();

        Display display = getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        mainSurfaceView.gamensize(surfaceWidth, surfaceHeight, displayWidth, displayHeight);
    }

    @Override
    public void onUserLeaveHint() {

    }


    static SharedPreferences preid;
    static boolean share_gb = false;
    static boolean share_hz = false;

    @Override
    protected void onResume() {
        if (adView != null) {
            try {
                // WebView timers are process-wide, so a throwaway instance is enough to resume
                // them for the ad's web content.
                WebView wv = new WebView(this);
                wv.resumeTimers();
            } catch (Exception e) {
                //do nothing
            }
            adView.resume();
        }
        // Both flags default to false when their keys were never stored.
        share_gb = preid.getBoolean("gb1", false);
        share_hz = preid.getBoolean("hz1", false);
        sharetouch = false;
        // Clearing share1 together with sharetouch means a share is only launched again once xy
        // sets share1 anew.
        mainSurfaceView.share1 = false;
        super.onResume();
    }

    @Override
    public void onPause() {

        if (adView != null) {
            adView.pause();
            try {
                WebView wv2 = new WebView(this);
                // Pauses the process-wide WebView timers so the ad's web content stops while the
                // activity is hidden.
                wv2.pauseTimers();
            } catch (Exception e) {
                //do nothing
            }
        }
        adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        // Clears the quit state so no stale request or dialog guard survives into a new instance.
        mainSurfaceView.syuuryou = false;
        mainSurfaceView.ouka_flag1 = false;
        endtouch = false;
        super.onDestroy();
        finish();
    }
}
