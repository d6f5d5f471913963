/*
 * Drives MainActivity end to end through Phone. Each test gets a fresh Phone that start() has
 * already launched. It then taps the title row at ROW and its x constants, or plays synthetic
 * tones into the microphone, and checks the MySerfaceView tuner's fields, MainActivity.preid,
 * started intents and dialogs. Phone.play returns only after the tuner has taken every sample, so
 * fields read afterwards reflect that tone.
 */
package minerva.products.tuner.gb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tuner's jobs, through MainActivity as Phone starts it on Robolectric's 320x470 screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    // Window positions of the title row's buttons (y 75-115).
    static final float ROW = 95, QUIT = 20, SHARE = 120, HZ = 200, GB = 280;
    /**
     * JUnit builds a new test instance per method, so every test runs on its own activity and
     * tuner.
     */
    Phone phone = new Phone();

    /**
     * Two seconds of a sine at 44100 Hz, which is 88200 samples. The amplitude 12000 stays under
     * the short limit of 32767, so the cast never wraps.
     */
    static short[] tone(double hz) {
        short[] samples = new short[2 * 44100];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (12000 * Math.sin(2 * Math.PI * hz * i / 44100));
        }
        return samples;
    }

    @Before
    public void start() throws InterruptedException {
        phone.start();
    }

    @Test
    public void launchesWithAdAndSurface() {
        assertNotNull(phone.activity.findViewById(R.id.adView));
        assertNotNull(phone.tuner);
    }

    @Test
    public void guitarLowEInTune() throws InterruptedException {
        // 82.41 Hz is the guitar's low E, so both gauges should sit at the centre value 50, within
        // one unit, and both lights should be on.
        phone.play(tone(82.41));
        MySerfaceView t = phone.tuner;
        assertTrue(t.input_flag);
        assertEquals(6, t.string_number);
        assertEquals(7, t.scale_number_12);
        assertEquals(2, t.scale_ontei);
        assertEquals(50, t.x_posi_ue, 1);
        assertEquals(50, t.x_posi_shita, 1);
        assertTrue(t.ue_light && t.shita_light);
    }

    @Test
    public void bassLowE() throws InterruptedException {
        phone.tap(GB, ROW);
        // 41.2 Hz should read as string 4 in octave 1, which is expected only once the GB tap has
        // switched to bass.
        phone.play(tone(41.2));
        assertEquals(4, phone.tuner.string_number);
        assertEquals(1, phone.tuner.scale_ontei);
    }

    @Test
    public void referencePitch442() throws InterruptedException {
        phone.play(tone(442));
        // Against the default reference, 442 Hz is 1200 × log2(442/440) ≈ 7.85 cents sharp. After
        // the HZ tap sets hz1, the same tone must read 0, so the reference itself has moved to
        // 442.
        assertEquals(7.85, phone.tuner.cents_mean, 1.5);
        phone.tap(HZ, ROW);
        assertTrue(MainActivity.preid.getBoolean("hz1", false));
        phone.play(tone(442));
        assertEquals(0, phone.tuner.cents_mean, 1.5);
    }

    @Test
    public void guitarBassTapToggles() {
        phone.tap(GB, ROW);
        assertTrue(MainActivity.preid.getBoolean("gb1", false));
        phone.tap(GB, ROW);
        // The default true means this passes only if the second tap stored false, not if it
        // removed the key.
        assertFalse(MainActivity.preid.getBoolean("gb1", true));
    }

    @Test
    public void settingsKeptForNewActivity() throws InterruptedException {
        phone.tap(HZ, ROW);
        phone.tap(GB, ROW);
        // The first activity and its audio thread stop before a second Phone takes over the
        // microphone source, so the flags checked next belong to a newly created tuner.
        phone.end();
        Phone next = new Phone();
        next.start();
        assertTrue(next.tuner.hz_change);
        assertTrue(next.tuner.gb_change);
    }

    @Test
    public void shareOncePerResume() {
        phone.tap(SHARE, ROW);
        Intent share = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Guitar&Bass Tuner Free/Google Play App", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://play.google.com/store/apps/details?id=minerva.products.tuner.gb.kk",
                share.getStringExtra(Intent.EXTRA_TEXT));
        phone.tap(SHARE, ROW);
        // getNextStartedActivity removes the intent it returns, so null here means the second tap
        // started nothing.
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
    }

    @Test
    public void quitAsksNoKeepsYesFinishes() {
        phone.tap(QUIT, ROW);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to quit this application?", shadowOf(first).getMessage());
        phone.press("No");
        assertFalse(phone.activity.isFinishing());
        phone.tap(QUIT, ROW);
        // No closes the first dialog without finishing. A second tap must build a new dialog, and
        // its Yes finishes the activity.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        phone.press("Yes");
        assertTrue(phone.activity.isFinishing());
    }

    @Test
    public void tapOutsideTitleAndSilenceChangeNothing() throws InterruptedException {
        phone.tap(160, 300);
        // y 300 is below the title row's band, so no setting, dialog or share may follow the tap.
        assertFalse(MainActivity.preid.contains("hz1") || MainActivity.preid.contains("gb1"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
        phone.play(new short[2 * 44100]);
        assertFalse(phone.tuner.input_flag);
    }

    @Test
    public void screenGoneReleasesMicrophone() throws InterruptedException {
        phone.end();
        // end() joins the fft thread, and the microphone must also be released, which leaves its
        // state uninitialized.
        assertFalse(phone.tuner.fft.isAlive());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, phone.tuner.audioRec.getState());
    }
}
