/*
 * A guitar and bass tuner view. A worker thread reads 16-bit mono microphone audio at 44100 Hz and
 * measures the spacing in samples between successive waveform peaks. Spacings that agree are
 * turned into a frequency and then into a cents offset from a 440 Hz or 442 Hz reference.
 * surfaceCreated starts run() on mLooper, which opens the recorder and starts the worker in
 * syori(). For each period the worker calls hz_syori, q_syori1 and q_440442, and once per buffer
 * it calls heikinka, saisyuu and doDraw, passing results through shared fields such as cents,
 * cents_mean, string_number, x_posi_ue, x_posi_shita and the light flags. gamensize must run
 * before drawing or touch handling, because it builds the grid and every Rect they read.
 */
package minerva.products.tuner.gb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implements Runnable so that the surface callbacks can start this view as the setup thread
 * mLooper; the per-buffer work runs on a second thread created in syori.
 */
class MySerfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private SurfaceHolder holder;
    /**
     * Works as a run flag: the worker loop and doDraw both stop once mLooper is null.
     */
    private Thread mLooper;

    // 画面サイズ
    int surface_width = 0, surface_height = 0, display_width = 0, display_height = 0,
            offset_x = 0, offset_y = 0, touch_x, touch_y,
            x8, y8, kaishi_x, kaishi_y, syuuryou_x, syuuryou_y;
    /**
     * Grid lines of the 8x8 layout, filled by gamensize as start plus cell size times index.
     */
    int[] y = new int[9], x = new int[9];
    /**
     * Left edges for the one-column-wide triangle markers, indexed by a position from 0 to 100.
     */
    int[] x100 = new int[101];
    /**
     * Marker positions from 0 to 100. The upper one shows the deviation from the chosen string,
     * the lower one the deviation from the nearest semitone, and 50 is centred.
     */
    int x_posi_ue = 50, x_posi_shita = 50;
    /**
     * ouka_flag1 blocks repeat button hits until ACTION_UP. hz_change selects the 442 Hz reference
     * instead of 440 Hz, and gb_change selects the bass tables instead of the guitar ones.
     */
    boolean sharp = false, ue_light = false, ue_light_1 = false,
            shita_light = false, ouka_flag1 = false, hz_change, gb_change,
            input_flag = false;
    /**
     * Counts buffers since the last completed set of six periods; hz_syori zeroes it. Starting at
     * 20 keeps the note display hidden until the first detection.
     */
    short input_flag_count = 20;

		/*---------------------------
	 * 画像
	 */

    // 弦
    Bitmap a_1 = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.kazu1);
    Bitmap a_2 = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.kazu2);
    Bitmap a_3 = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.kazu3);
    Bitmap a_4 = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.kazu4);
    Bitmap a_5 = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.kazu5);
    Bitmap a_6 = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.kazu6);
    Bitmap sankaku = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sankakuki);

    // 音階
    Bitmap sh_as = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_as);
    Bitmap sh_bs = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_bs);
    Bitmap sh_cs = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_cs);
    Bitmap sh_ds = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_ds);
    Bitmap sh_es = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_es);
    Bitmap sh_fs = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_fs);
    Bitmap sh_gs = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_gs);
    Bitmap sh_sps = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_sps);
    /**
     * Indexed by semitones above A, from 0 to 11. Indices 1, 4, 6, 9 and 11 reuse the bitmap of
     * the index below, and doDraw overlays sh_sps on them. Index 12 is never reached because
     * scale_number stays below 1200.
     */
    Bitmap[] sh_onkai = {sh_as, sh_as, sh_bs, sh_cs, sh_cs, sh_ds, sh_ds,
            sh_es, sh_fs, sh_fs, sh_gs, sh_gs, sh_as};
    Bitmap sh_1s = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_1s);
    Bitmap sh_2s = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_2s);
    Bitmap sh_3s = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_3s);
    Bitmap sh_4s = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_4s);
    Bitmap sh_5s = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_5s);
    Bitmap sh_6s = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_6s);
    Bitmap sh_7s = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_7s);
    Bitmap sh_8s = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_8s);
    Bitmap sh_9s = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_9s);
    Bitmap sh_0s = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.sh_0s);
    /**
     * Digit bitmaps indexed by the octave band scale_ontei, from 0 to 6.
     */
    Bitmap[] sh_ontei = {sh_0s, sh_1s, sh_2s, sh_3s, sh_4s, sh_5s, sh_6s,
            sh_7s, sh_8s, sh_9s};

    // タイトル
    Bitmap titleb = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.titlebass);
    Bitmap titleg = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.titleguitar);
    Bitmap title440g = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.title440g);
    Bitmap title440b = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.title440b);
    Bitmap title442g = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.title442g);
    Bitmap title442b = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.title442b);

    // ライト
    Bitmap light = BitmapFactory.decodeResource(this.getResources(),
            R.drawable.light1);

    // Rect
    Rect title_src, a_src, cod_src, sankaku_src, shita_light_dst, ue_light_dst,
            size64x64_src, size60x60_src, size480x420_src, title_dst, a_left_dst,
            a_right_dst, cod_dst, sankaku_dst, sankaku_dst1, scale_dst,
            scale_dst1, titles_dst, string_dst, m_cent_dst, p_cent_dst,
            sharp_dst, sh120x60_dst, sh120x60_src;

    /**
     *
     * Audio Recordのための変数
     */
    int SAMPLING_RATE = 44100;
    /**
     * Created in run, read in the worker loop, and stopped and released when that loop ends.
     */
    AudioRecord audioRec = null;
    Thread fft;
    boolean bIsRecording = false;
    /**
     * doDraw only paints while this is true, which is between surfaceCreated or surfaceChanged and
     * surfaceDestroyed.
     */
    boolean isSurfaceStandby = false;
    /**
     * Set by xy on the exit and share buttons; nothing in this class clears them.
     */
    boolean syuuryou = false, share1 = false;

    /**
     * 音処理の変数変数
     */
    double cents = 0, cents_mean = 0;
    /**
     * Held maximum and minimum of the waveform. A new peak counts once a sample climbs back above
     * 75% of the held maximum after falling below 75% of the held minimum.
     */
    double peakpoint = 0, peakpointdown = 0,
            oto_toutatsu1 = 0.75, oto_toutatsu2 = 0.75;
    /**
     * peakpoint_1 is the sample index of the latest maximum, peakpoint_2 the previous one, and
     * peakpoint_3 their spacing. The counters track how long the current rising or falling state
     * has lasted.
     */
    int peakpoint_1 = 0, peakpoint_2 = 0, peakpoint_3 = 0,
            peakpoint_count1 = 0, peakpoint_count2 = 0;
    boolean peakpoint_frag1 = false;
    /**
     * Floors for the held extremes: samples within ±1 never set a peak or a trough.
     */
    double peak_up = 1, peak_down = -1;

    // 周波数
    int sai_q = 6, sai_q1[] = new int[sai_q];
    /**
     * Next free slot in sai_q1; 0 means a new set starts.
     */
    short sai1_s = 0;
    double oto_hz1 = 0;
    int oto_hz1_count = 0;

    // 平均化処理
    double sqrt_num = 1.1, sqrt_num_u = 0, sqrt_num_d = 0,
            sqrt_num1 = 1.01, sqrt_num1_u = 0, sqrt_num1_d = 0, sqrt_num1_total = 0;
    short heikinka_count = 0, heikinka_count_c = 4;
    double[] heikin_hairetsu = new double[heikinka_count_c];

    //弦合わせの変数
    short[] guitar_string_array = {0, -500, -1000, -1400, -1900, -2400, -2900},
            guitar_string_array_c = {-750, -1200, -1650, -2150, -2650},
            bass_string_array = {0, -2600, -3100, -3600, -4100},
            bass_string_array_c = {-2850, -3350, -3850};
    /**
     * Outputs of saisyuu: octave band, cents within the octave (0 to 1199), semitone index, and
     * chosen string (1 to 6 on guitar, 1 to 4 on bass).
     */
    int scale_ontei = 0,//標準値からの音程
            scale_number = 0,
            saisyuu_short = 0, string_number = 0, scale_number_12 = 0;//オクターブから見た音程
    /**
     * Samples per read, which is half of bufSize because each sample takes two bytes.
     */
    int FFT_SIZE;

    int bufSize;

    // ピーク間隔の下限と上限
    short up = 10, down = 3000;
    Paint paint = new Paint();

    // 音程表示の境界（8番目と9番目は表示範囲の下限と上限）
    short[] scale_ontei_array = {-4550, -3350, -2150, -950, 250, 1450, 2650, 3850, -5750, 1950};

    // 初期化
    public MySerfaceView(Context context, SurfaceView sv) {
        super(context);
        holder = sv.getHolder();
        holder.addCallback(this);

    }

    /*
     * タッチ処理
     */
    public void xy(int action, float xyx, float xyy) {

        touch_x = (int) xyx;
        touch_y = (int) xyy;

        // Shifts screen coordinates into surface coordinates, using the offset that gamensize
        // derives from the display size minus the surface size.
        touch_y -= offset_y;
        touch_x -= offset_x;

        // Buttons fire on DOWN or MOVE, so a finger sliding onto a button triggers it; ouka_flag1
        // then ignores the rest of that press.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {


            // 終了ボタン
            if (touch_y >= y[0] && touch_y <= y[1] && touch_x > x[0] && touch_x < x[1] && (!syuuryou) && (!ouka_flag1)) {
                syuuryou = true;
                ouka_flag1 = true;
            }
            // 設定１
            if (touch_y >= y[0] && touch_y <= y[1] && touch_x > x[4] && touch_x < x[6] && (!ouka_flag1)) {
                // Toggles the reference pitch and saves it under hz1; commit writes synchronously
                // on the calling thread.
                if (hz_change) hz_change = false;
                else hz_change = true;
				
				SharedPreferences.Editor e1 = MainActivity.preid.edit();
				e1.putBoolean("hz1", hz_change);
				e1.commit();
				
                ouka_flag1 = true;
            }
            // 設定２
            if (touch_y >= y[0] && touch_y <= y[1] && touch_x > x[6] && touch_x < x[8] && (!ouka_flag1)) {
                // Toggles guitar or bass mode and saves it under gb1; saisyuu and doDraw read the
                // new value on the next buffer.
                if (gb_change) gb_change = false;
                else gb_change = true;
                
				SharedPreferences.Editor e1 = MainActivity.preid.edit();
				e1.putBoolean("gb1", gb_change);
				e1.commit();
				
                ouka_flag1 = true;
            }
            // シェア
            if (touch_y >= y[0] && touch_y <= y[1] && touch_x > x[2] && touch_x < x[4] && (!share1) && (!ouka_flag1)) {
                share1 = true;
                ouka_flag1 = true;
            }
        }
        // Lifting the finger re-arms the buttons.
        if (action == MotionEvent.ACTION_UP)
            ouka_flag1 = false;
    }

    /**
     * When the surface is taller than wide, the layout is a square of side surface_width centred
     * vertically. Otherwise it uses the full width and height, so the cells are not square.
     */
    public void gamensize(int x_g, int y_g, int x_g1, int y_g1) {
        surface_width = x_g;
        surface_height = y_g;
        display_width = x_g1;
        display_height = y_g1;

        offset_x = display_width - surface_width;
        offset_y = display_height - surface_height;

        kaishi_x = 0;
        syuuryou_x = surface_width;
        if (surface_height < surface_width) {
            kaishi_y = 0;
            syuuryou_y = surface_height;
        } else {
            // For example, a 720x1100 surface gives kaishi_y 190 and syuuryou_y 910.
            kaishi_y = (surface_height - surface_width) / 2;
            syuuryou_y = kaishi_y + surface_width;
        }

        // Integer division can leave a few unused pixels: a width of 730 gives x8 91 and x[8] 728.
        y8 = (syuuryou_y - kaishi_y) / 8;
        x8 = surface_width / 8;

        for (int z = 0; z < 9; z++) {
            y[z] = kaishi_y + y8 * z;
            x[z] = kaishi_x + x8 * z;
        }
        // Spans x[0] to x[7] in 100 steps, so a marker one column wide at position 100 ends at
        // x[8]. For example, width 800 gives x100[50] = 350 and a marker from 350 to 450, centred
        // on 400.
        for (int z1 = 1; z1 < 101; z1++)
            x100[z1] = (x[7] - x[0]) * z1 / 100;
        x100[0] = kaishi_x;

        size64x64_src = new Rect(0, 0, 64, 64);

        ue_light_dst = new Rect(x[2], y[2], x[6], y[4]);
        shita_light_dst = new Rect(x[2], y[6], x[6], y[7]);

        size60x60_src = new Rect(0, 0, 60, 60);

        sh120x60_src = new Rect(0, 0, 120, 60);
        sh120x60_dst = new Rect(x[3], y[6], x[5], y[7]);

        // The right half of sh120x60_dst; doDraw paints both the sharp sign and the octave digit
        // here.
        sharp_dst = new Rect(x[4], y[6], x[5], y[7]);

        size480x420_src = new Rect(0, 0, 480, 420);
        title_src = new Rect(0, 0, 480, 60);
        a_src = new Rect(0, 0, 240, 60);
        cod_src = new Rect(0, 0, 420, 210);
        sankaku_src = new Rect(0, 0, 60, 60);


        title_dst = new Rect(x[0], y[0], x[8], y[1]);
        titles_dst = new Rect(x[0], y[1], x[8], y[8]);

        a_left_dst = new Rect(x[0], y[1], x[4], y[2]);
        a_right_dst = new Rect(x[4], y[1], x[8], y[2]);
        cod_dst = new Rect(x[2], y[2], x[6], y[4]);

        sankaku_dst = new Rect(x100[50], y[4], (x100[50] + x8), y[5]);
        sankaku_dst1 = new Rect(x100[50], y[7], (x100[50] + x8), y[8]);

        string_dst = new Rect(x[3], y[2], x[5], y[3]);

        scale_dst = new Rect(x[3], y[5], x[5], y[6]);
        scale_dst1 = new Rect(x[3], y[6], x[5], y[7]);

        m_cent_dst = new Rect(x[0], y[6], x[1], y[7]);
        p_cent_dst = new Rect(x[7], y[6], x[8], y[7]);

    }

    /**
     * Reads the saved settings, opens the recorder, posts an empty frame and starts the worker. It
     * then sleeps 300 ms and returns, so mLooper ends while the worker keeps running.
     */
    @Override
    public void run() {

        hz_change = MainActivity.share_hz;
        gb_change = MainActivity.share_gb;
        /*
         * Audio Recordの取得
         */
        bufSize = AudioRecord.getMinBufferSize(SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 2;

        if (bufSize < 8192) {
            bufSize = 8192;
        }
        audioRec = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize);

        // Also the wrap length used when a peak spacing crosses from one buffer into the next.
        FFT_SIZE = bufSize / 2;

        audioRec.startRecording();  // 録音開始
        // 録音中...

        bIsRecording = true; // 録音フラグ
		
        heikai_1 = FFT_SIZE / 2;
        // 描画処理
        syoki();
        syori();

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
    }

    double heikai_1;

    /**
     * コールバックメソッド
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceStandby = true;

        this.holder = holder;

        // The thread is started only once; surfaceChanged has the same guard in case it arrives
        // first.
        if (mLooper == null) {
            mLooper = new Thread(this);
            mLooper.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        if (mLooper == null) {
            mLooper = new Thread(this);
            mLooper.start();
        }
        isSurfaceStandby = true;
        bIsRecording = true;

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        // Waits for run() to return after its 300 ms sleep, and retries if interrupted; the worker
        // loop is not what is awaited here.
        boolean retry = true;

        while (retry) {
            try {
                mLooper.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }

        isSurfaceStandby = false;

        // 終了待ち
        while (mLooper != null && mLooper.isAlive()) {
            ;
        }

        // Clearing both flags ends the worker loop, which then stops and releases the recorder;
        // doDraw also returns early from now on.
        mLooper = null;
        bIsRecording = false;

    }

    //初期化
    private void syoki() {

        // Posts one frame without drawing on it.
        Canvas canvas = holder.lockCanvas();

        holder.unlockCanvasAndPost(canvas);

    }

    //描画処理
    private void doDraw() {
        if (mLooper == null) {
            return;
        }

        Canvas canvas = holder.lockCanvas();

        // The canvas is released even when nothing is drawn, so the holder is not left locked.
        if (canvas == null || !isSurfaceStandby) {
            if (canvas != null) holder.unlockCanvasAndPost(canvas);
            return;
        }

        // タイトル
        if (!hz_change)
            if (!gb_change)
                canvas.drawBitmap(title440g, title_src, title_dst, paint);
            else
                canvas.drawBitmap(title440b, title_src, title_dst, paint);

        if (hz_change)
            if (!gb_change)
                canvas.drawBitmap(title442g, title_src, title_dst, paint);
            else
                canvas.drawBitmap(title442b, title_src, title_dst, paint);

        // This background covers rows 1 to 8, so together with the title it repaints the whole
        // grid and erases the previous frame's markers.
        if (!gb_change) {
            canvas.drawBitmap(titleg, size480x420_src, titles_dst, paint);
        } else {
            canvas.drawBitmap(titleb, size480x420_src, titles_dst, paint);
        }

        // The note display shows only while a set of periods was completed within the last 20
        // buffers.
        if (input_flag) {

            // ライト
            if (ue_light)
                canvas.drawBitmap(light, size64x64_src, ue_light_dst, paint);
            if (shita_light)
                canvas.drawBitmap(light, size64x64_src, shita_light_dst, paint);

            // 弦と音程の表示
            if (string_number == 1)
                canvas.drawBitmap(a_1, cod_src, cod_dst, paint);
            if (string_number == 2)
                canvas.drawBitmap(a_2, cod_src, cod_dst, paint);
            if (string_number == 3)
                canvas.drawBitmap(a_3, cod_src, cod_dst, paint);
            if (string_number == 4)
                canvas.drawBitmap(a_4, cod_src, cod_dst, paint);
            if (string_number == 5)
                canvas.drawBitmap(a_5, cod_src, cod_dst, paint);
            if (string_number == 6)
                canvas.drawBitmap(a_6, cod_src, cod_dst, paint);

            canvas.drawBitmap(sh_onkai[scale_number_12], sh120x60_src, sh120x60_dst, paint);

            if (sharp) {
                canvas.drawBitmap(sh_sps, size60x60_src, sharp_dst, paint);
            }

            // Drawn after the sharp sign, in the same cell.
            canvas.drawBitmap(sh_ontei[scale_ontei], size60x60_src, sharp_dst, paint);

			/*
             * 弦合わせ状態の画像表示
				 */
            canvas.drawBitmap(sankaku, size60x60_src, new Rect(x100[x_posi_ue], y[4], (x100[x_posi_ue] + x8), y[5]), paint);
            canvas.drawBitmap(sankaku, size60x60_src, new Rect(x100[x_posi_shita], y[7], (x100[x_posi_shita] + x8), y[8]), paint);
        }

        holder.unlockCanvasAndPost(canvas);

    }

    /*
     * FFTスレッド処理
	 */
    private void syori() {

        // The worker finds the period in the time domain by peak picking and runs until
        // bIsRecording is false or mLooper is null.
        fft = new Thread(new Runnable() {
            @Override
            public void run() {

                int i;

                byte buf[] = new byte[bufSize];

                double r[] = new double[(bufSize / 2) + 2];


                while (bIsRecording && mLooper != null) {
                    audioRec.startRecording();
                    audioRec.read(buf, 0, buf.length);

                    ByteBuffer bf = ByteBuffer.wrap(buf);
                    bf.order(ByteOrder.LITTLE_ENDIAN);

                    // Decodes each byte pair as a signed little-endian 16-bit sample, filling r[0]
                    // to r[FFT_SIZE-1].
                    for (i = bf.position(); i < bf.capacity() / 2; i++) {
                        r[i] = bf.getShort();
                    }

                    //ピークホールド処理
                    for (short k = 0; k < FFT_SIZE; k++) {
                        if (r[k] > peakpoint && r[k] > peak_up) {
                            peakpoint = r[k];
                            peakpoint_1 = k;
                            peakpoint_frag1 = true;
                        }

                        if (r[k] < peakpointdown && r[k] < peak_down) {
                            peakpointdown = r[k];
                            peakpoint_frag1 = false;
                        }

                        // A fall below 75% of the held trough ends the rising state and re-holds
                        // the trough at this sample.
                        if (r[k] < peakpointdown * oto_toutatsu2 && peakpoint_frag1 == true) {
                            peakpoint_frag1 = false;
                            peakpointdown = r[k];
                        }

                        // This is a rise back above 75% of the held peak. For example, peaks at
                        // index 3900 and then at 60 in the next 4096-sample buffer give 4096 -
                        // 3900 + 60 = 256 samples, about 172 Hz.
                        if (r[k] > peakpoint * oto_toutatsu1 && peakpoint_frag1 == false) {
                            peakpoint_3 = peakpoint_1 - peakpoint_2;

                            if (peakpoint_3 < 0)
                                peakpoint_3 = FFT_SIZE - peakpoint_2 + peakpoint_1;

                            // The previous index moves on even when the spacing is rejected below.
                            peakpoint_2 = peakpoint_1;

                            if (peakpoint_3 > up && peakpoint_3 < down) {
                                hz_syori(peakpoint_3);
                                // Restarting the held peak here lets the next maximum register
                                // even if it is lower than this one.
                                peakpoint = r[k];
                            }
                            peakpoint_frag1 = true;
                        }
						
						
                        if (peakpoint_frag1) {
                            peakpoint_count1++;
                            peakpoint_count2 = 0;
                        }

                        if (!peakpoint_frag1) {
                            peakpoint_count2++;
                            peakpoint_count1 = 0;
                        }

                        // 4410 samples is 0.1 s; a state held that long resets the extremes to ±1,
                        // so a quieter signal can be tracked again.
                        if (peakpoint_count1 > 4410) {
                            peakpointdown = peak_down;
                            peakpoint = peak_up;
                            peakpoint_count1 = 4410;
                        }

                        if (peakpoint_count2 > 4410) {
                            peakpoint = peak_up;
                            peakpointdown = peak_down;
                            peakpoint_count2 = 4410;
                        }
                    }
					
                     
                    heikinka(cents);
                    input_flag_count++;
                    // Twenty buffers without a completed set (about 1.9 s with 8192-byte reads)
                    // hide the display; the cap keeps the short from growing.
                    if (input_flag_count >= 20) {
                        input_flag_count = 20;
                        input_flag = false;
                    } else input_flag = true;

                    saisyuu(cents_mean);

                    doDraw();
                }//while
                // The recorder is released only after the loop exits.
                audioRec.stop();
                audioRec.release();

            }
        });
        fft.start();
    }


    /*------------------------------
     * チューニング処理
	 */
    public void saisyuu(double posi) {

        // Truncates toward zero; every later step uses this integer.
        saisyuu_short = (int) posi;

        if (saisyuu_short < scale_ontei_array[0]) {
            scale_ontei = 0;
        }

        if (saisyuu_short >= scale_ontei_array[0] && saisyuu_short < scale_ontei_array[1]) {
            scale_ontei = 1;
        }

        if (saisyuu_short >= scale_ontei_array[1] && saisyuu_short < scale_ontei_array[2]) {
            scale_ontei = 2;
        }

        if (saisyuu_short >= scale_ontei_array[2] && saisyuu_short < scale_ontei_array[3]) {
            scale_ontei = 3;
        }
        if (saisyuu_short >= scale_ontei_array[3] && saisyuu_short < scale_ontei_array[4]) {
            scale_ontei = 4;
        }
        if (saisyuu_short >= scale_ontei_array[4] && saisyuu_short < scale_ontei_array[5]) {
            scale_ontei = 5;
        }
        if (saisyuu_short >= scale_ontei_array[5]) {
            scale_ontei = 6;
        }

        // Adding 50 makes each semitone's bucket run from 50 cents below it to 49 above. Java's %
        // keeps the sign, so negative results are lifted by 1200. For example, -1200 cents gives
        // 50, which is semitone 0 with the marker centred, and +30 cents gives 80.
        scale_number = (saisyuu_short + 50) % 1200;
        if (scale_number < 0) scale_number = 1200 + scale_number;


        scale_number_12 = scale_number / 100;

        if (scale_number_12 == 1 || scale_number_12 == 4 || scale_number_12 == 6 || scale_number_12 == 9 || scale_number_12 == 11)
            sharp = true;
        else
            sharp = false;

        // Offset within the semitone bucket, from 0 to 99, where 50 is in tune.
        x_posi_shita = scale_number % 100;
        if (x_posi_shita <= 0) x_posi_shita = 0;
        if (x_posi_shita >= 100) x_posi_shita = 100;


        if (!gb_change) {

            // The _c thresholds sit midway between neighbouring targets in guitar_string_array
            // (for example, -750 lies between -500 and -1000), so the nearest string wins.
            if (saisyuu_short > guitar_string_array_c[0]) {
                string_number = 1;
            }
            if (saisyuu_short > guitar_string_array_c[1] && saisyuu_short <= guitar_string_array_c[0]) {
                string_number = 2;
            }
            if (saisyuu_short > guitar_string_array_c[2] && saisyuu_short <= guitar_string_array_c[1]) {
                string_number = 3;
            }
            if (saisyuu_short > guitar_string_array_c[3] && saisyuu_short <= guitar_string_array_c[2]) {
                string_number = 4;
            }
            if (saisyuu_short > guitar_string_array_c[4] && saisyuu_short <= guitar_string_array_c[3]) {
                string_number = 5;
            }
            if (saisyuu_short <= guitar_string_array_c[4]) {
                string_number = 6;
            }

            if (string_number == 1) x_posi_ue = saisyuu_short - guitar_string_array[1];
            if (string_number == 2) x_posi_ue = saisyuu_short - guitar_string_array[2];
            if (string_number == 3) x_posi_ue = saisyuu_short - guitar_string_array[3];
            if (string_number == 4) x_posi_ue = saisyuu_short - guitar_string_array[4];
            if (string_number == 5) x_posi_ue = saisyuu_short - guitar_string_array[5];
            if (string_number == 6) x_posi_ue = saisyuu_short - guitar_string_array[6];


            // Scales the deviation at 4 cents per step around 50, so ±200 cents covers the scale.
            // For example, -990 cents picks string 2 (target -1000) and 10/4 = 2 gives 52.
            x_posi_ue = x_posi_ue / 4 + 50;

            if (x_posi_ue <= 0) x_posi_ue = 0;
            if (x_posi_ue >= 100) x_posi_ue = 100;
        } else {

            // Bass uses four targets with midway thresholds and the same scaling.
            if (saisyuu_short > bass_string_array_c[0]) {
                string_number = 1;
            }
            if (saisyuu_short > bass_string_array_c[1] && saisyuu_short <= bass_string_array_c[0]) {
                string_number = 2;
            }
            if (saisyuu_short > bass_string_array_c[2] && saisyuu_short <= bass_string_array_c[1]) {
                string_number = 3;
            }
            if (saisyuu_short <= bass_string_array_c[2]) {
                string_number = 4;
            }

            if (string_number == 1) x_posi_ue = saisyuu_short - bass_string_array[1];
            if (string_number == 2) x_posi_ue = saisyuu_short - bass_string_array[2];
            if (string_number == 3) x_posi_ue = saisyuu_short - bass_string_array[3];
            if (string_number == 4) x_posi_ue = saisyuu_short - bass_string_array[4];

            x_posi_ue = x_posi_ue / 4 + 50;

            if (x_posi_ue <= 0) x_posi_ue = 0;
            if (x_posi_ue >= 100) x_posi_ue = 100;
        }


        // Because of integer division, 49 to 51 covers deviations from -7 to +7 cents.
        if (x_posi_ue >= 49 && x_posi_ue <= 51) {
            ue_light_1 = true;
        } else {
            ue_light_1 = false;
        }

        if (x_posi_shita >= 45 && x_posi_shita <= 55) {
            shita_light = true;
        } else {
            shita_light = false;
        }

        // The upper light needs both conditions; ue_light_1 is cleared when they fail.
        if (ue_light_1 && shita_light) {
            ue_light = true;
        } else {
            ue_light = false;
            ue_light_1 = false;
        }

        // Outside the shown range, the lower marker is pinned to an end and the fixed sh_onkai[3]
        // or sh_onkai[7] is shown without a sharp or the lower light; the upper marker still
        // follows the reading.
        if (saisyuu_short <= scale_ontei_array[8]) {
            x_posi_shita = 0;
            scale_number_12 = 3;
            shita_light = false;
            sharp = false;
        }

        if (saisyuu_short >= scale_ontei_array[9]) {
            x_posi_shita = 100;
            scale_number_12 = 7;
            shita_light = false;
            sharp = false;
        }

    }

    /*
     * 平均化処理
     */
    public void heikinka(double hei) {

        // This is a moving mean of the last 4 cent values. The slots start at 0, so a first value
        // of 20 cents reads 5. It runs on every buffer, so the last cents value is counted again
        // until a new pitch replaces it.
        cents_mean = 0;

        heikin_hairetsu[heikinka_count] = hei;
        heikinka_count++;

        // The index cycles from 0 to 3, overwriting the oldest slot.
        if (heikinka_count > (heikinka_count_c - 1)) heikinka_count = 0;
        for (int he = 0; he < heikinka_count_c; he++) {
            cents_mean = cents_mean + heikin_hairetsu[he];
        }
        cents_mean = cents_mean / heikinka_count_c;

    }

    /**
     * 周波数解析、平均化処理
     */
    public void hz_syori(int hz_s) {

        // hz_s is a peak spacing in samples, not a frequency.
        sqrt_num_u = hz_s * sqrt_num;
        sqrt_num_d = hz_s / sqrt_num;
        if (sai1_s != 0) {
            // A spacing joins the set when it is within a factor of 1.1 of the first one. For
            // example, first 100 then 95: 104.5 > 100 and 86.4 < 100, so it is accepted. Then 80:
            // 88 is not above 100, so the set restarts.
            if (sqrt_num_u > sai_q1[0] && sqrt_num_d < sai_q1[0]) {
                sai_q1[sai1_s] = hz_s;
                sai1_s++;
            } else {
                // The block below then makes this spacing the first entry of the new set.
                sai1_s = 0;
            }
        }

        if (sai1_s == 0) {
            sai_q1[sai1_s] = hz_s;
            sai1_s++;
        }

        // Six agreeing spacings complete a set; zeroing input_flag_count keeps the display
        // visible.
        if (sai1_s > sai_q - 1) {
            sai1_s = 0;
            q_syori1();
            oto_hz1_count++;
            input_flag_count = 0;
        }
    }

    public void q_syori1() {

        oto_hz1 = 0;
        for (int n = 0; n < sai_q; n++)
            oto_hz1 += sai_q1[n];
        oto_hz1 = oto_hz1 / sai_q;

        // Shorter periods gather more averages before output: 2000 divided by the period, clamped
        // to 1 to 64. For example, 100 samples waits for 20 and 400 samples waits for 5.
        kaisuu_d = 2000 / oto_hz1;

        if (kaisuu_d <= 1) kaisuu_d = 1;
        if (kaisuu_d >= 64) kaisuu_d = 64;

        kaisuu_i = (int) kaisuu_d;

        // The stored index stays below 64 because the check below fires once the count reaches
        // kaisuu_i, which is at most 64.
        heikin_array64[kaisuu_count] = oto_hz1;

        kaisuu_count++;

        if (kaisuu_count >= kaisuu_i) {

            kaisuu_total = 0;

            for (int y1 = 0; y1 < kaisuu_count; y1++)
                kaisuu_total += heikin_array64[y1];

            kaisuu_total = kaisuu_total / kaisuu_count;

            // A new mean within a factor of 1.01 of the blended period is averaged with it;
            // otherwise it replaces it. Both bounds start at 0, so the first mean always replaces.
            if (sqrt_num1_u > kaisuu_total && sqrt_num1_d < kaisuu_total) {

                kaisuu_total = (kaisuu_total + sqrt_num1_total) / 2;
                sqrt_num1_total = kaisuu_total;
                sqrt_num1_u = kaisuu_total * sqrt_num1;
                sqrt_num1_d = kaisuu_total / sqrt_num1;

            } else {
                sqrt_num1_total = kaisuu_total;
                sqrt_num1_u = kaisuu_total * sqrt_num1;
                sqrt_num1_d = kaisuu_total / sqrt_num1;
            }
            // Converts a period in samples to Hz: 100.227 samples gives 440 Hz.
            kaisuu_total = SAMPLING_RATE / kaisuu_total;
            q_440442(kaisuu_total, hz_change);
            // The batch restarts, while the blended period carries over.
            kaisuu_total = 0;
            kaisuu_count = 0;
        }
    }


    // 基準音(440Hz/442Hz)からのセント値
    public void q_440442(double otohz, boolean hzchange) {
        if (hzchange == false) {
            // Computes 1200 * log2(f / ref). For example, 220 Hz against 440 gives -1200, and 440
            // Hz against 442 gives about -7.85.
            cents = Math.log(otohz / 440) / Math.log(2) * 1200;
        }
        if (hzchange == true) {
            cents = Math.log(otohz / 442) / Math.log(2) * 1200;
        }

    }

    /**
     * 平均数用配列
     */
    double kaisuu_d = 0;
    double kaisuu_total = 0;
    int kaisuu_i = 0;
    int kaisuu_count = 0;
    double[] heikin_array64 = new double[66];

}
