/*
 * Hosts MainActivity under Robolectric as a device would. start() launches it, hands the tuner's
 * surface callback a holder whose canvas paints into screen, and registers this object as
 * ShadowAudioRecord's source, so every microphone read lands in readInByteArray. The test thread
 * and the tuner's audio thread meet on this object's monitor: play sets sound and waits, while the
 * reader hands out samples and flags listening when it returns for more. end sets ended, so reads
 * give silence and the audio thread can finish. Calls go start, then any taps, presses and plays,
 * then end, and run() scripts the same steps from system properties.
 */
package minerva.products.tuner.gb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.Button;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's part for MainActivity under Robolectric, which is the host here: it gives the
 * SurfaceView a surface that draws into a bitmap and plays sound into the microphone. Not a test
 * (Surefire's default includes skip its name); run it as
 * {@code mvn test -Dtest=Phone -Dwav=e2.wav -Dtaps="200,95 280,95" -Dpng=screen.png}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone implements ShadowAudioRecord.AudioRecordSource {
    MainActivity activity;
    MySerfaceView tuner;
    Bitmap screen;
    /**
     * Kept so that end can pass the same holder to surfaceDestroyed.
     */
    private ShadowSurfaceView.FakeSurfaceHolder surface;
    /**
     * Empty at first, so the audio thread's reads block until play supplies samples.
     */
    private short[] sound = new short[0];
    private int played;
    /**
     * listening is true while the audio thread waits inside a read. ended makes reads return
     * silence instead of waiting.
     */
    private boolean listening, ended;

    @Test
    public void run() throws Exception {
        start();
        System.out.println("screen " + tuner.display_width + "x" + tuner.display_height + ", surface " + tuner.surface_width + "x" + tuner.surface_height);
        String taps = System.getProperty("taps", "").trim();
        // An unset or blank property gives no taps, rather than the single empty token that split
        // would return.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\s+")) {
            // Remembered so that a dialog already showing is not reported again for this tap.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            if (tap.equals("Yes") || tap.equals("No")) {
                press(tap);
            } else {
                String[] xy = tap.split(",");
                tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            }
            System.out.println("tap " + tap);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started " + started.getAction() + ": " + started.getStringExtra(Intent.EXTRA_SUBJECT)
                        + " / " + started.getStringExtra(Intent.EXTRA_TEXT));
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != before) {
                System.out.println("  dialog: " + shadowOf(dialog).getMessage());
            }
            if (activity.isFinishing()) {
                System.out.println("  the activity is finishing");
            }
        }
        String wav = System.getProperty("wav");
        if (wav != null) {
            byte[] file = Files.readAllBytes(Paths.get(wav));
            ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            // After the 12-byte RIFF header, each chunk is an id, a byte length and the data. A
            // 16-byte chunk at offset 12 therefore moves the walk to 36.
            int at = 12;
            while (in.getInt(at) != 0x61746164) { // "data"
                at += 8 + in.getInt(at + 4);
            }
            // The data length is in bytes and the samples are used as they are, so the file has to
            // be 16-bit mono at 44100 Hz for pitches to read right.
            short[] samples = new short[in.getInt(at + 4) / 2];
            ((ByteBuffer) in.position(at + 8)).asShortBuffer().get(samples);
            play(samples);
        }
        String png = System.getProperty("png");
        if (png != null) {
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + png);
        }
        end();
    }

    /** Launches MainActivity, gives it focus and starts its surface, as a phone does. */
    void start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        controller.windowFocusChanged(true);
        SurfaceView view = activity.findViewById(R.id.SurfaceViewMain);
        // The tuner is taken as the first callback registered on the view's Robolectric holder.
        // surfaceCreated is then called with the bitmap-backed holder instead.
        tuner = (MySerfaceView) ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks().iterator().next();
        screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        surface = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(screen);
            }
        };
        // Set before surfaceCreated so that the reads which follow come to readInByteArray.
        ShadowAudioRecord.setSource(this);
        tuner.surfaceCreated(surface);
        synchronized (this) {
            // start returns only once the audio thread sits in its first read, so the tuner is
            // listening before any tap or play.
            while (!listening) {
                wait();
            }
        }
    }

    /** An ACTION_DOWN then an ACTION_UP at window x, y. */
    void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Presses the button of the latest dialog whose text is the given word. */
    void press(String word) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button.getText().toString().equals(word)) {
                button.performClick();
            }
        }
        // Runs the main looper's queued work, so a dismiss or finish caused by the click has
        // happened by the time press returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays 16-bit samples at 44100 Hz into the microphone and returns once the tuner has drawn the last of them. */
    synchronized void play(short[] samples) throws InterruptedException {
        sound = samples;
        played = 0;
        notifyAll();
        // Waits until every sample has been handed out and the reader is back in a read, which
        // means the tuner has finished with the last buffer.
        while (played < sound.length || !listening) {
            wait();
        }
    }

    /** The screen goes: surfaceDestroyed, then the microphone answers with silence until the audio loop ends. */
    void end() throws InterruptedException {
        tuner.surfaceDestroyed(surface);
        synchronized (this) {
            // Set after surfaceDestroyed. A reader blocked on an empty sound then wakes, gets
            // zeros and never blocks again, so the loop can end before join.
            ended = true;
            notifyAll();
        }
        tuner.fft.join();
    }

    @Override
    public synchronized int readInByteArray(byte[] buf, int offset, int size, boolean isBlocking) {
        listening = true;
        notifyAll();
        try {
            // Blocks while nothing is left to play and the screen is not gone. An interrupt
            // returns 0 bytes read.
            while (played >= sound.length && !ended) {
                wait();
            }
        } catch (InterruptedException e) {
            return 0;
        }
        // Cleared before filling, so play keeps waiting until the tuner has processed this buffer
        // and reads again.
        listening = false;
        ShortBuffer out = ByteBuffer.wrap(buf, offset, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        while (out.hasRemaining()) {
            // Fills the whole buffer with the leftover samples, then zeros. For example, 100
            // samples left and a 512-byte buffer give 100 samples and 156 zeros, and size is still
            // returned.
            out.put(played < sound.length ? sound[played++] : 0);
        }
        return size;
    }
}
