/*
 * Runs a timed 15 m shuttle run on one Android screen. The start button moves a shared isRunning
 * flag from idle (0) to running (2) to results (1) and back to idle. Each shuttle is a
 * CountDownTimer built in startRun; its onFinish counts the shuttle, then either beeps or moves to
 * the next level using the speed and shuttle tables, and calls startRun again. The chain ends
 * after level 17 or when stopRun cancels the timers, releases the wake lock, sensor listener and
 * player, and shows level, VO2max and calories. Cues come from a SoundPool loaded in the
 * background or from chosen ringtones, while preferences, volume, dialogs, screenshots and
 * accelerometer auto-stop work through the same shared fields.
 */
package rudy.android.beepukp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Handles clicks for its four buttons and accelerometer events for auto-stop itself, so both kinds
 * of callback arrive on this activity and share its fields directly.
 */
public class BeepTestActivity extends Activity implements View.OnClickListener, SensorEventListener {
    /**
     * Looked up once in connect_interface. After a run, showBeepSecs/showBeepLabel and
     * showLevelSecs/showLevelLabel are reused for VO2max and calories instead of beep and level
     * times, and init_display_text puts their normal labels back.
     */
    protected TextView runLevelLabel, distanceLabel, runTimeLabel, showLevelSecs, showLevelLabel, levelSecsLabel, showSpeed,
            showBeepSecs, showBeepLabel, beepSecsLabel, levelresult,tv_auto_stop;
    /**
     * Times are milliseconds. runLevel_mSecs is the time left in the current level and drops by
     * one beep interval per finished shuttle. runLevel_TotmSecs is the full level length used for
     * the progress bar. runSpeed holds km/h × 1000, like uk_police_speed.
     */
    protected long start_millis, run_time, run_mSecsbetwnBeeps, runLevel_mSecs, runLevel_TotmSecs, shuttles_done, launch_count, runSpeed;
    /**
     * runLevel is 1-based and indexes the tables as runLevel - 1. level_shuttles counts shuttles
     * finished in the current level and is zeroed at each level change, after its last value is
     * copied to prev_level_max_shuttles for the result label.
     */
    protected int runLevel, level_shuttles, start_button_color = 0xff888888, stop_button_color = 0xff888888, 
    result_color = 0xffffff00, prev_level_max_shuttles = 0;
    protected CountDownTimer runBeepDownTimer, leadinTimer, moveTimer;
    protected ImageButton hamburger, startimg, show_standards, screenshot;
    private ProgressBar levelProgress;
    /**
     * The shuttle timer ticks every 100 ms, the lead-in ticks every 200 ms over 5 s, and a
     * ringtone cue plays for 1 s. With MIN_VO2MAX_DISTANCE at 0, one finished shuttle is enough to
     * offer the standards and screenshot buttons.
     */
    final int COUNTDOWN_INTERVAL = 100, LEAD_IN_COUNTDOWN_INTERVAL = 200, NOTIFICATION_TIME = 1000, 
            LEAD_IN_TIME = 5000, MIN_VO2MAX_DISTANCE = 0;
    /**
     * Run state read by onClick, onResume, onKeyDown, onDestroy and show_standards: 0 idle, 2
     * running (lead-in countdown included), 1 stopped with results shown. Only onClick sets 2,
     * only stopRun sets 1, and only init_display sets 0.
     */
    protected int isRunning = 0;
    /**
     * Mostly copies of preferences read in init_display. hasStarted turns true only in start_up,
     * after any lead-in, and gates the volume-key block in onKeyDown.
     */
    boolean do_vibrate, quoteShown = false, built_in_beep, blockVolumeChange, lead_in, rateme, show_quote,
            stop_run_dialog, hasStarted = false, enhanced_bluetooth;
    final int VIBRATE_TIME = 200;
    PowerManager.WakeLock wl;
    AudioManager am;
    PowerManager pm;
    Vibrator my_vibrator;
    protected Ringtone shuttle_rt, level_rt;
    DBAdapterQuote dbquote;
    /**
     * SoundPool ids filled by LoadSounds. Slots 0 to 20 hold the levelN clips, so
     * play_soundpool(runLevel, 0) voices the level number. The rest are 21 beep2, 22 bluetooth, 23
     * auto_stop, 24 beep and 25 beep_halfway. A slot not yet filled holds 0.
     */
    private int[] soundID = new int[26];
    /**
     * UK POLICE VO2Max CALCULATION VARIABLES
     */
    protected static String TAG = "BeepUKP:Test";
    /**
     * Shuttle length in metres, used for distance and calories. A shuttle at S m/h (km/h × 1000)
     * takes 15 × 3,600,000 / S ms, which is the 54,000,000 / speed used for every beep interval.
     */
    static final int SHUTTLEDISTANCE = 15;
    // Speed in km/h × 1000
    static final int[] uk_police_speed = {7910, 8438, 8878, 9380, 9880, 10358, 10846, 11362, 11828, 12343, 12823,
            13336, 13830, 14290, 14814, 15265, 15819, 15819};
    /**
     * Shuttles per level, indexed level - 1 through calc_level_runs_ukp; level 1 has 7, so it
     * lasts 7 × 6,826 = 47,782 ms. Both tables hold 18 entries though a run ends after level 17,
     * which keeps uk_police_speed[runLevel] in range. The last two speeds are equal, so the VO2max
     * step at level 17 is zero.
     */
    static final int[] uk_police_shuttles = {7, 8, 8, 8, 9, 9, 10, 10, 10, 11, 11, 12, 12, 13, 13, 13, 14, 14};
    /**
     * Previous accelerometer reading per axis, compared with the next one in onSensorChanged.
     */
    private float mLastX, mLastY, mLastZ;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Largest change on one axis between two readings that still counts as standing still.
     * init_display overwrites it from the movement_sensitivity preference when auto-stop is on;
     * the default is 8.
     */
    private float MOVEMENT_SENSITIVITY = 8;
    /**
     * How long the stop-confirmation dialog stays open before onClick's delayed runnable closes
     * it, leaving the run going.
     */
    private final int STOP_BUTTON_TIME_OUT = 3000;
    /**
     * The activity itself, held in a final field so inner AsyncTasks and listeners can pass it as
     * a Context.
     */
    final Context app_context = this;
    /**
     * Weight of the old correction_factor against the newest level factor: new = (old × 3 + level
     * factor) / 4.
     */
    private static final int WEIGHT_PREVIOUS_RUNS = 3;
    AlertDialog mAlertDialog;
    /**
     * SoundPool volume from 0 to 1: music-stream level divided by its maximum. Set in onCreate and
     * refreshed by SettingsContentObserver.
     */
    private float myVolume;
    private SoundPool soundPool;
    /**
     * Ticks of the current shuttle timer, reset in startRun. At 100 ms each, ticks 6 and 8 fall
     * about 0.6 s and 0.8 s into a shuttle.
     */
    private int ticks;
    View mlayout;
    /**
     * Looping player started by is_bluetooth_connected when a run starts; stopRun stops and
     * releases it.
     */
    MediaPlayer mp;
    /**
     * Scales the table speed used for the beep interval and is clamped to 0.98..1.02 after each
     * level. Only onFinish assigns it, so its value carries from one run to the next while this
     * activity lives.
     */
    private float correction_factor = 1;
    /**
     * Boxed Booleans, so each must be assigned before it is unboxed: auto_stop in init_display,
     * mInitialized in start_up before the sensor listener is registered, and movement_detected in
     * check_movement.
     */
    private Boolean auto_stop, movement_detected, autoStopped, mInitialized;
    /**
     * Keeps myVolume in step with system volume changes; registered in onCreate and unregistered
     * in onDestroy.
     */
    private SettingsContentObserver mSettingsContentObserver;
    /**
     * Main-thread handler whose only posted work is the stop-dialog timeout, so
     * removeCallbacksAndMessages(null) in onClick clears just that.
     */
    Handler myHandler = new Handler();
    String WRITE_EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Request code shared by checkPermissions and onRequestPermissionsResult on the screenshot
     * path.
     */
    public static final int INT_SCREENSHOT = 2;
    /**
     * Speed of the last completed level, in km/h × 1000. show_previous_level_speed shows it when a
     * run stops right at the start of a level.
     */
    protected long prev_level_speed = 0;

    /**
     * Shuttle count for a 1-based level. Level 0 or a level above 18 throws
     * ArrayIndexOutOfBoundsException.
     */
    static public long calc_level_runs_ukp(int level) {
        return uk_police_shuttles[level - 1];
    }

    /**
     * Example: music volume 9 of 15 gives 0.6, used for both channels in play_soundpool. Float
     * operands keep the division from truncating to 0.
     */
    private void set_MyVolume() {
        float curr_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        myVolume = (curr_volume / max_volume);
    }

    /**
     * Must run after setContentView and before setup_listeners, init_display or any label update,
     * since all of them dereference these view fields.
     */
    private void connect_interface() {
        /** CALLS THIS FUNCTION IN THE ONCREATE Fxn. This connects the Java Objects
         * with the UI Objects created on the XML
         */
        hamburger = findViewById(R.id.hamburger);
        startimg = findViewById(R.id.startimg);
        show_standards = findViewById(R.id.show_standards);
        // text labels
        runLevelLabel = findViewById(R.id.level_count_label);
        distanceLabel = findViewById(R.id.distance_label);
        runTimeLabel = findViewById(R.id.run_time_label);
        showLevelSecs = findViewById(R.id.show_level_secs);
        showLevelLabel = findViewById(R.id.level_label);
        levelSecsLabel = findViewById(R.id.secs_label);
        showSpeed = findViewById(R.id.current_speed);
        showBeepSecs = findViewById(R.id.show_beep_secs);
        showBeepLabel = findViewById(R.id.textView3);
        beepSecsLabel = findViewById(R.id.textView4);
        levelresult = findViewById(R.id.level_result);
        levelProgress = findViewById(R.id.levelProgress);
        tv_auto_stop = findViewById(R.id.auto_stop);
        // Image Buttons
        screenshot = findViewById(R.id.screenshot);
    }

    /**
     * Needs the views from connect_interface. The swipe handlers read am only when a swipe
     * happens, by which time init_sounds has set it.
     */
    private void setup_listeners() {
        /** CALL IT IN THE ONCREATE FUNCTION: SETS-UP ALL BUTTON CLICKS ***/
        startimg.setOnClickListener(this);
        hamburger.setOnClickListener(this);
        show_standards.setOnClickListener(this);
        screenshot.setOnClickListener(this);
        swipe_listener(true);
    }

    private void init_sounds() {
        // initialise audio objects
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // Loading runs off the main thread while a non-cancellable progress dialog covers the
        // screen.
        new LoadSounds().execute();
        try {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    "Caution: Error with audio control - setVolumeControlStream. You may need to turn off other music or video apps.",
                    Toast.LENGTH_LONG).show();
        }
        // am is first assigned here, so set_MyVolume and check_volume_min_80 must run after this
        // point.
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        try {
            // If forcing normal ringer mode fails, a toast is shown and start-up continues.
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    "Caution: Error with audio control - ringermode. You may need to turn off other music or video apps.",
                    Toast.LENGTH_LONG).show();
        }
        // check_80 defaults to true, so the low-volume warning appears unless the preference is
        // turned off.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("check_80", true)) {
            check_volume_min_80();
        }
    }

    // Async Task to load sounds
    private class LoadSounds extends AsyncTask<String, String, String> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, both on the main thread.
         */
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            // load sounds in the background
            try {
                // This slot order is the index map that every play_soundpool call relies on. If
                // one load throws, the remaining loads are skipped and their slots stay 0.
                soundID[0] = soundPool.load(app_context, R.raw.level0, 1);
                soundID[1] = soundPool.load(app_context, R.raw.level1, 1);
                soundID[2] = soundPool.load(app_context, R.raw.level2, 1);
                soundID[3] = soundPool.load(app_context, R.raw.level3, 1);
                soundID[4] = soundPool.load(app_context, R.raw.level4, 1);
                soundID[5] = soundPool.load(app_context, R.raw.level5, 1);
                soundID[6] = soundPool.load(app_context, R.raw.level6, 1);
                soundID[7] = soundPool.load(app_context, R.raw.level7, 1);
                soundID[8] = soundPool.load(app_context, R.raw.level8, 1);
                soundID[9] = soundPool.load(app_context, R.raw.level9, 1);
                soundID[10] = soundPool.load(app_context, R.raw.level10, 1);
                soundID[11] = soundPool.load(app_context, R.raw.level11, 1);
                soundID[12] = soundPool.load(app_context, R.raw.level12, 1);
                soundID[13] = soundPool.load(app_context, R.raw.level13, 1);
                soundID[14] = soundPool.load(app_context, R.raw.level14, 1);
                soundID[15] = soundPool.load(app_context, R.raw.level15, 1);
                soundID[16] = soundPool.load(app_context, R.raw.level16, 1);
                soundID[17] = soundPool.load(app_context, R.raw.level17, 1);
                soundID[18] = soundPool.load(app_context, R.raw.level18, 1);
                soundID[19] = soundPool.load(app_context, R.raw.level19, 1);
                soundID[20] = soundPool.load(app_context, R.raw.level20, 1);
                soundID[21] = soundPool.load(app_context, R.raw.beep2, 1);
                soundID[22] = soundPool.load(app_context, R.raw.bluetooth, 1);
                soundID[23] = soundPool.load(app_context, R.raw.auto_stop, 1);
                soundID[24] = soundPool.load(app_context, R.raw.beep,1);
                soundID[25] = soundPool.load(app_context, R.raw.beep_halfway,1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Done";
        }

        /**
         * Closes the loading dialog once doInBackground has returned.
         */
        protected void onPostExecute(String strFromDoInBg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            // display progress bar
            try {
                if (progressDialog != null) {
                    progressDialog.cancel();
                }
            } catch (Exception e) {
            }
            // Set non-cancellable so the screen stays blocked until doInBackground returns.
            progressDialog = ProgressDialog.show(app_context, "Loading Sounds",
                    "Please wait...", true, true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Plays the clip in slot sound at myVolume on both channels. Loop 0 plays it once; loop 2,
     * used for auto-stop, repeats it twice more. Any error shows a short toast and the run carries
     * on.
     */
    public void play_soundpool(int sound, int loop) {
        try {
            soundPool.play(soundID[sound], myVolume, myVolume, 1, loop, 1f);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Caution: Error while trying to beep", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ringtone cue used when built_in_beep is off: parameter "1" plays the shuttle tone, anything
     * else the level tone, each for NOTIFICATION_TIME before stopping. Running on a background
     * thread keeps the one-second sleep off the timers' thread. A null ringtone throws
     * NullPointerException, which the generic catch absorbs.
     */
    private class SoundBeep extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                // beep only for 1 second
                if (Integer.parseInt(params[0]) == 1) {
                    BeepTestActivity.this.shuttle_rt.play();
                    Thread.sleep(NOTIFICATION_TIME);
                    BeepTestActivity.this.shuttle_rt.stop();
                } else {
                    BeepTestActivity.this.level_rt.play();
                    Thread.sleep(NOTIFICATION_TIME);
                    BeepTestActivity.this.level_rt.stop();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Done";
        }

        protected void onPreExecute() {

        }

        protected void onPostExecute(String strFromDoInBg) {

        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Called at the start of every shuttle. It clears movement_detected and paints the label red;
     * after 2 s it stops the run with the auto-stop clip unless onSensorChanged saw movement in
     * that window.
     */
    private void check_movement() {
        movement_detected = false;
        tv_auto_stop.setTextColor(Color.RED);
        // At every 100 ms interval check for movement for a 2 sec duration
        moveTimer = new CountDownTimer(2000, COUNTDOWN_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (auto_stop && !movement_detected) {
                    play_soundpool(23, 2);
                    autoStopped = true;
                    stopRun();
                }
            }

        };
        moveTimer.start();
    }

    /**
     * Warns when music volume is under 80 % of maximum: 11 of 15 (0.73) shows the dialog, 12 of 15
     * (0.80) does not.
     */
    public void check_volume_min_80() {
        float curr_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if ((curr_volume / max_volume) < 0.80) {
            show_dialog(getResources().getString(R.string.lowvolumehdr),
                    getResources().getString(R.string.lowvolumesummary), 3, false);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beep);
        // Get layout and color background
        mlayout = findViewById(R.id.main_layout);
        mlayout.setBackgroundResource(R.drawable.pacer_bg);
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running but not the screen. onClick acquires it when a
        // run starts and stopRun releases it; the screen is kept on separately with
        // FLAG_KEEP_SCREEN_ON.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        try {
            // If the service or sensor is missing, mAccelerometer stays null and init_display
            // switches auto-stop off.
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Views come first because setup_listeners and everything after it use them.
        connect_interface();

        setup_listeners();
        // Display Version Number
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView textVersion = findViewById(R.id.textVersion);
            textVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        // This will read in default preferences on first-run ONLY
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        //play sounds and do other database manipulations
        init_sounds();
        // database handling for quotes
        dbquote = new DBAdapterQuote(this, getString(R.string.dbadapter_db_name), Integer.parseInt(getString(R.string.dbadapter_db_version)));
        caution_airplane_mode();
        // To detect Volume change
        mSettingsContentObserver = new SettingsContentObserver(new Handler());
        // notifyForDescendants is true, so a change under any Settings.System URI, volume settings
        // included, reaches onChange.
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mSettingsContentObserver);
        // Placed after init_sounds, which assigns am.
        set_MyVolume();
    }


    /**
     * Caution Airplane mode if OFF and the preference is active
     */
    private void caution_airplane_mode() {
        // check_airplane defaults to false, so this warning is opt-in; it appears only while
        // airplane mode is off.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean airplane_check = SP.getBoolean("check_airplane", false);
        if (airplane_check) {
            boolean isEnabled = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
            if (!isEnabled) {
                show_dialog(getResources().getString(R.string.airplanehdr),
                        getResources().getString(R.string.airplanemsg), 3, false);
            }
        }
    }

    @Override
    public void onResume() {
        // init_display rereads preferences and resets every run field, so it runs only when idle:
        // results stay on screen after a stop, and nothing is reset mid-run. Returning from the
        // settings screen while idle picks up changed preferences this way.
        super.onResume();
        // dummy init_display after screen rotation. This isnt require if
        // screen rotation isnt allowed
        if (isRunning == 0) {
            init_display();
        }
    }
    
    @Override
    public void onDestroy() {
        // A run still going when the screen closes is stopped, which cancels its timers and
        // releases the wake lock, sensor listener and media player.
        if (isRunning == 2) {
            stopRun();
        }
        // Released only after any run has been stopped, so no timer callback can play on a
        // released pool.
        soundPool.release();
        super.onDestroy();
        getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
    }

    /**
     * OBTAINS PREFERENCES: shuttle and level tones and the level voice cue, from SharedPreferences
     */
    public void get_preferences() {
        // Called at each start from onClick, so tone changes apply to the next run. A tone that
        // cannot be resolved leaves its ringtone null.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        /** GETS INPUT FROM PREFERENCE ACTIVITY **/
        // Get selected tones for Shuttle & Level Beep
        String str = prefs.getString("shuttle_tone", "DEFAULT_SOUND");
        Uri shuttle = Uri.parse(str);
        shuttle_rt = RingtoneManager.getRingtone(getApplicationContext(), shuttle);
        if (shuttle_rt != null) {
            shuttle_rt.setStreamType(AudioManager.STREAM_MUSIC);
        }
        // Voice cue instead of sound?
        level_voice_cue = prefs.getBoolean("level_voice_cue", true);
        str = prefs.getString("level_tone", "DEFAULT_SOUND");
        Uri level = Uri.parse(str);
        level_rt = RingtoneManager.getRingtone(getApplicationContext(), level);
        if (level_rt != null) {
            level_rt.setStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Set in get_preferences, so it holds the value from the last start; defaults to true.
     */
    boolean level_voice_cue;

    /**
     * DISPLAYS/OUTPUT: DISPLAYS A BUNCH OF TEXT OR INTIALISES THEM into their default values as soon as the app starts
     */
    public void init_display() {
        long mSecsbetwnBeeps;
        String summary, title;
        // Resets to level 1 values. Speed 7910 gives 54,000,000 / 7910 = 6,826 ms per shuttle and
        // 7 × 6,826 = 47,782 ms for the level, shown as 6.8 and 47.8 s.
        runSpeed = uk_police_speed[0];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        built_in_beep = prefs.getBoolean("built_in_beep", false);
        do_vibrate = prefs.getBoolean("do_vibrate", false);
        if (do_vibrate) {
            // The vibrator is fetched only when vibration is on; every vibrateIt call is guarded
            // by do_vibrate.
            my_vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        blockVolumeChange = prefs.getBoolean("blockVolumeChange", false);
        lead_in = prefs.getBoolean("lead_in", false);
        stop_run_dialog = prefs.getBoolean("stop_run_dialog", false);
        halfway_sound = prefs.getBoolean("halfway_sound", false);
        enhanced_bluetooth = prefs.getBoolean("enhanced_bluetooth", false);
        show_quote = prefs.getBoolean("show_quote", true);
        launch_count = prefs.getLong("launch_count", 0);
        // A count of 0 means first use: the caution dialog shows once and the count is stored as
        // 1. After that, the reset branch in onClick increments it.
        if (launch_count == 0) {
            //launch caution
            summary = getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.cautionmsg);
            title = getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.cautiononce);
            show_dialog(title, summary, AlertDialog.THEME_HOLO_LIGHT, false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("launch_count", 1L);
            editor.commit();
        }
        // AutoStop
        if (mAccelerometer != null) {
            // Auto-stop needs an accelerometer; without one it is forced off whatever the
            // preference says. An empty sensitivity string falls back to 8, and any other text is
            // parsed as a float.
            auto_stop = prefs.getBoolean("auto_stop", false);
            if (auto_stop) {
                String sensitivity = prefs.getString("movement_sensitivity", "8");
                if (sensitivity.length() == 0) // Assign default value if string is empty
                    MOVEMENT_SENSITIVITY = 8;
                else
                    MOVEMENT_SENSITIVITY = Float.parseFloat(sensitivity);
            }
        } else {
            auto_stop = false;
        }
        // Gone / Visible
        if (auto_stop) {
            // The label shows only while auto-stop is active; check_movement and onSensorChanged
            // recolour it during a run.
            tv_auto_stop.setVisibility(View.VISIBLE);
        } else {
            tv_auto_stop.setVisibility(View.GONE);
        }
        // Full reset for a new run at level 1. correction_factor is not among the fields reset
        // here.
        runLevel = 1;
        mSecsbetwnBeeps = (3600L * 15000L) / uk_police_speed[0];
        run_mSecsbetwnBeeps = mSecsbetwnBeeps;
        shuttles_done = 0;
        run_time = 0;
        isRunning = 0;
        level_shuttles = 0;
        prev_level_speed = 0;
        prev_level_max_shuttles = 0;
        runLevel_mSecs = runLevel_TotmSecs = calc_level_runs_ukp(runLevel) * mSecsbetwnBeeps;
        init_display_text();
        show_level_result(false);
        levelProgress.setVisibility(View.GONE);
        if (prefs.getBoolean("screen_visibility_check", true)) {
            //don't go ahead till the UI has been drawn, call a runnable on the layout
            mlayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!isViewFullyVisible(hamburger)) {
                        String message = getResources().getString(R.string.fontsizemsg);
                        String header = getResources().getString(R.string.fontsizetoolarge);
                        show_dialog(header, message, 0, false);
                    }
                }
            });
        }
        // Display a quote on every 5th launch, once
        if (launch_count % 5 == 3 && show_quote && !quoteShown) {
            // launch_count % 5 == 3 selects counts 3, 8, 13 and so on. quoteShown stops repeated
            // init_display calls from onResume showing it twice at one count, and onClick clears
            // it when the count rises.
            show_quote();
            quoteShown = true;
        }
    }

    // To detect if the view is fully visible on screen on various screens
    private boolean isViewFullyVisible(View view) {
        // Example: screen height 1920 px, view top at 1850 and height 100 gives 1920 - 1950 = -30,
        // so the view counts as cut off. Only the bottom edge is tested.
        int screen_height = getResources().getDisplayMetrics().heightPixels;
        // height of the view
        int[] viewXY = {0, 0};
        view.getLocationOnScreen(viewXY);
        return (screen_height - (viewXY[1] + view.getHeight()) >= 0);
    }

    public void init_display_text() {
        /** USED IN init_display: SETS OR OUTPUT HEADERS/LABELS FOR TEXT ON THE UI USING XML AND java **/
        display_beep_time(run_mSecsbetwnBeeps);
        display_level_time(runLevel_mSecs);
        showLevelCount(runLevel, 0);
        showSpeed.setText(getResources().getString(R.string.speed) + " "
                + String.format(Locale.US,"%.1f", runSpeed / 1000.0) + " " + getResources().getString(R.string.kph));
        showLevelLabel.setText(getResources().getString(R.string.nextlevel) + " ");
        // Adding colours to labels
        showLevelLabel.setTextColor(getResources().getColor(R.color.default_text_color));
        showLevelSecs.setTextColor(getResources().getColor(R.color.default_text_color));
        showBeepLabel.setTextColor(getResources().getColor(R.color.default_text_color));
        showBeepSecs.setTextColor(getResources().getColor(R.color.default_text_color));
        levelSecsLabel.setText(" " + getResources().getString(R.string.secs));
        showBeepLabel.setText(getResources().getString(R.string.beep) + " ");
        beepSecsLabel.setText(" " + getResources().getString(R.string.secs));
        display_run_time(0);
        display_distance_run();
        // Restores the idle buttons: start and menu visible, standards and screenshot hidden until
        // a run ends.
        startimg.setVisibility(View.VISIBLE);
        hamburger.setVisibility(View.VISIBLE);
        show_standards.setVisibility(View.GONE);
        screenshot.setVisibility(View.GONE);
   
    }

    public void display_beep_time(long time) {
        /** ONLY FRONT/UI STUFF HERE: This Fxn, used it seperately to make easier access for this one particular line of code */
        if (time > 0) {
            // Shows milliseconds as seconds to one decimal, 6826 becoming "6.8". display_results
            // also passes VO2max in thousandths, so 16801 shows "16.8". Zero or below shows N/A,
            // which is what a zero VO2max produces.
            float disp_beep = (float) (1.0 * time / 1000.0);
            showBeepSecs.setText(String.format(Locale.US,"%.1f", disp_beep));
        } else {
            showBeepSecs.setText("N/A");
        }
    }

    public void display_level_time(long time) {
        /*** ONLY FRONT/UI STUFF HERE: This Fxn shows the level time clock
         * This Fxn, used it seperately to make easier access for this one particular line of code */
        if (time < 0)
            time = 0;
        // Negative times are clamped to 0 before display. The bar then shows the elapsed share of
        // runLevel_TotmSecs: a total of 47,782 with 23,891 left gives 50. display_results also
        // passes calories here while the bar is hidden, and the catch stops a zero total's
        // ArithmeticException from escaping.
        float disp_level = (float) (1.0 * time / 1000.0);
        showLevelSecs.setText(String.format(Locale.US,"%.1f", disp_level));
        try {
            levelProgress.setProgress((int) ((runLevel_TotmSecs - time) * 100 / runLevel_TotmSecs));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void display_run_time(long time) {
        // Display run time in minutes : 1000 mSecs per second
        long runSecs = time / 1000;
        // Example: 65,432 ms is 65 s, which is 1 min and 5 s; seconds under 10 get a leading zero,
        // so the label reads "1:05".
        long runMins = runSecs / 60;
        long run_seconds = runSecs - (runMins * 60);
        if (run_seconds < 10) {
            runTimeLabel.setText(getResources().getString(R.string.time) + " : " + String.valueOf(runMins) + ":0" + String.valueOf(run_seconds));
        } else {
            runTimeLabel.setText(getResources().getString(R.string.time) + " : " + String.valueOf(runMins) + ":" + String.valueOf(run_seconds));
        }
    }

    public void display_distance_run() {
        // Example: 12 shuttles show as "180 m [12]".
        long meters = shuttles_done * SHUTTLEDISTANCE;
        distanceLabel.setText(getResources().getString(R.string.distance) + " : " +
                String.valueOf(meters) + " m [" + String.valueOf(shuttles_done) + "]");
    }

    public void showLevelCount(int level, int shuttle) {
        // Shown as level.shuttle, so "3.4" means four shuttles done in level 3.
        runLevelLabel.setText(getResources().getString(R.string.level) + " : " + level + "." + shuttle);
    }

    boolean halfway_sound;

    /**
     * Starts the timed run, either straight from onClick or when the lead-in ends. It turns off
     * swipe gestures and plays the level-change cue (slot 21 or the level ringtone). It registers
     * the accelerometer with a fresh baseline, then sets start_millis before the first shuttle.
     */
    public void start_up() {
        // disable swipe volume control while running
        swipe_listener(false);
        if (built_in_beep) {
            play_soundpool(21, 0);
        } else {
            new SoundBeep().execute("0");
        }
        if (auto_stop) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            mInitialized = false;
        }
        hasStarted = true;
        // start_millis is set just before the first shuttle so run_time and the correction factor
        // both measure from the moment its timer starts.
        start_millis = System.currentTimeMillis();
        startRun();
        levelProgress.setVisibility(View.VISIBLE);
        levelProgress.setProgressTintList(ColorStateList.valueOf(Color.YELLOW));
        levelProgress.setMax(100);
    }

    /**
     * Schedules a single shuttle. onFinish calls startRun again, so each shuttle gets a new
     * CountDownTimer using run_mSecsbetwnBeeps as the previous one left it. ticks restarts so the
     * tick-based cues fall at the same point in every shuttle.
     */
    public void startRun() {
        long mSecsbetwnBeeps = run_mSecsbetwnBeeps;
        ticks = 0;
        if (do_vibrate) {
            vibrateIt(VIBRATE_TIME);
        }
        if (auto_stop) {
            check_movement();
        }
        runBeepDownTimer = new CountDownTimer(mSecsbetwnBeeps, COUNTDOWN_INTERVAL) {
            // Half this shuttle's interval. The halfway cue fires on the first tick with less than
            // this left, for example below 3,413 ms of 6,826.
            long halfMilliSecs = mSecsbetwnBeeps/2;
            boolean halfway_played = false;

            public void onTick(long millisUntilFinished) {
                ticks++;
                display_beep_time(millisUntilFinished);
                // Level time left is the time after this shuttle (runLevel_mSecs minus one
                // interval) plus what remains of this one. For example, 47,782 - 6,826 + 3,000 =
                // 43,956 ms on level 1's first shuttle with 3 s to go.
                display_level_time(runLevel_mSecs - run_mSecsbetwnBeeps + millisUntilFinished);
                // run_time moves on by the tick interval for display and is reset to wall-clock
                // time in onFinish, so error between ticks does not build up.
                run_time += COUNTDOWN_INTERVAL;
                display_run_time(run_time);
                // check if halfway
                if (halfway_sound && !halfway_played && halfMilliSecs > millisUntilFinished) {
                    halfway_played = true;
                    if (do_vibrate) {
                        vibrateIt(100);
                    }
                    play_soundpool(25, 0);
                }
                // Voices the level number about 0.8 s into a level's first shuttle. Level 1 is
                // skipped when the lead-in ran, because the lead-in has just played the level
                // clips 5 down to 1.
                if (level_voice_cue && level_shuttles == 0 && (runLevel > 1 || !lead_in) && ticks == 8) {
                    play_soundpool(runLevel, 0);
                }
                // Level-start vibration at tick 6, only on API 26 and above.
                if (level_shuttles == 0 && do_vibrate && ticks == 6 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrateIt(VIBRATE_TIME);
                }
            }

            public void onFinish() {
                // Counts the shuttle, sets run_time to real elapsed time, and takes one interval
                // off the level time.
                level_shuttles++;
                run_time = System.currentTimeMillis() - start_millis;
                display_run_time(run_time);
                runLevel_mSecs -= run_mSecsbetwnBeeps;
                shuttles_done++;
                showLevelCount(runLevel, level_shuttles);
                display_distance_run();
                /** NEXT SHUTTLE ALERT */
                // Check if to proceed to the next level
                if (runLevel_mSecs >= run_mSecsbetwnBeeps) {
                    // The level goes on while at least one full interval remains. Level 1 starts
                    // with 7 intervals: after the 6th shuttle one remains, and after the 7th none
                    // remain, so the level ends.
                    if (built_in_beep) {
                        play_soundpool(24, 0);
                    } else {
                        new SoundBeep().execute("1");
                    }
                } else {
                    // The finished level's speed and shuttle count are saved for a result taken
                    // right at a level change. Level 17 is the last, so the run stops here and no
                    // further shuttle is started.
                    prev_level_speed = runSpeed;
                    prev_level_max_shuttles = level_shuttles;
                    if (runLevel == 17) {
                        stopRun();
                        return;
                    }
                    // The table is 0-based and runLevel still names the finished level, so this
                    // index gives the next level's speed.
                    runSpeed = uk_police_speed[runLevel];
                    showSpeed.setText(getResources().getString(R.string.speed) + " "
                            + String.format(Locale.US,"%.1f", runSpeed / 1000.0) + " " + getResources().getString(R.string.kph));
                    //***** FUDGE *****
                    // start with what is expected and increament or decreament it
                    double expected_total_millis = (System.currentTimeMillis() - start_millis);
                    expected_total_millis += 0;
                    double time_adjustment = expected_total_millis / calc_cumulative_millis(runLevel);
                    float levelSpeedFactor = runLevel * 2;
                    // to correct for small samples, weight the level speed_factor to run_time
                    double level_factor = Math.pow((float) time_adjustment, levelSpeedFactor);
                    correction_factor = (correction_factor * WEIGHT_PREVIOUS_RUNS + (float) level_factor) / (WEIGHT_PREVIOUS_RUNS+1);
                    // Adjust the correction factor - without accruing too much errors - Very important step - fine tuned for UKP
                    if (correction_factor < 0.98f) // Assign min 2% slower
                        correction_factor = 0.98f;
                    if (correction_factor > 1.02f) // Assign max 2% faster
                        correction_factor = 1.02f;
                    //**** END FUDGE *****
                    runLevel++;
                    // runLevel now names the new level. Its interval uses the corrected speed,
                    // while the speed label and VO2max use the plain table value in runSpeed.
                    run_mSecsbetwnBeeps = (3600L * 15000L) / (long) (runSpeed * correction_factor);
                    runLevel_mSecs = runLevel_TotmSecs = calc_level_runs_ukp(runLevel) * run_mSecsbetwnBeeps;
                    display_beep_time(run_mSecsbetwnBeeps);
                    display_level_time(runLevel_mSecs);
                    // Zeroed only after its value was saved above; the level-change cue follows.
                    level_shuttles = 0;
                    showLevelCount(runLevel, level_shuttles);
                    if (built_in_beep) {
                        play_soundpool(21, 0);
                    } else {
                        new SoundBeep().execute("0");
                    }
                }
                // Every path except the level 17 stop continues into the next shuttle.
                startRun();
            }
        }.start();
    }

    private void vibrateIt(int time) {
        // On API 26 and above, vibrates with a one-shot effect and alarm audio attributes; older
        // versions use the millisecond overload. my_vibrator is only set when do_vibrate was on in
        // init_display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                my_vibrator.vibrate(vibrationEffect, audioAttributes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            my_vibrator.vibrate(time);
        }
    }

    /**
     * Nominal time for levels 1 to level, adding 54,000,000 × shuttles / speed per level. Level 1
     * gives 378,000,000 / 7910 = 47,787, and level 2 adds 432,000,000 / 8438 = 51,196, for 98,983
     * in total. This is slightly more than 7 × 6,826 = 47,782, because rounding happens once per
     * level rather than per shuttle.
     */
    public long calc_cumulative_millis(int level) {
        long millis = 0;
        for (int i = 1; i <= level; i++) {
            millis += (54000000 * calc_level_runs_ukp(i) / uk_police_speed[i - 1]);
        }
        return millis;
    }

    /**
     * Reached from the stop button, the stop dialog, auto-stop, the level 17 finish and onDestroy.
     * Cancelling all three timers ends the shuttle chain. It then sets isRunning to 1, swaps in
     * the reset image, shows results, releases the wake lock and unregisters the sensor.
     */
    public void stopRun() {
        try {
            // The player is stopped and released only if it is still playing; mp keeps its
            // reference either way.
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        swipe_listener(true);
        if (runBeepDownTimer != null) {
            runBeepDownTimer.cancel();
        }
        if (leadinTimer != null) {
            leadinTimer.cancel();
        }
        if (moveTimer != null) {
            moveTimer.cancel();
        }
        levelProgress.setVisibility(View.GONE);
        isRunning = 1;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startimg.setImageResource(R.drawable.reset);
        // MIN_VO2MAX_DISTANCE is 0, so one finished 15 m shuttle is enough to offer standards and
        // screenshot.
        if (shuttles_done * SHUTTLEDISTANCE > MIN_VO2MAX_DISTANCE) {
            show_standards.setVisibility(View.VISIBLE);
            screenshot.setVisibility(View.VISIBLE);
        }
        // Results come from runSpeed, runLevel and level_shuttles as the last finished shuttle
        // left them.
        display_results();
        // release Wakelock if held
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        if (auto_stop) {
            tv_auto_stop.setTextColor(Color.YELLOW);
            mSensorManager.unregisterListener(this);
        }
        if (shuttles_done * SHUTTLEDISTANCE > MIN_VO2MAX_DISTANCE) {
            show_standards.setVisibility(View.VISIBLE);
            screenshot.setVisibility(View.VISIBLE);
        }
        hasStarted = false;
    }

    /**
     * Reuses the two read-outs. The beep one shows VO2max in thousandths through
     * display_beep_time, and the level one shows calories through display_level_time; both are
     * divided by 1000 for display. The speed step is the rise to the next table entry, which is
     * zero at level 17.
     */
    public void display_results() {
        /***
         * ONLY FRONT/UI STUFF HERE: DISPLAYS THE RESULTS: VO2MAX and TOTAL CALORIES BURNT AFTER THE RUN IS OVER
         */
        display_beep_time(calc_vo2_max(runSpeed,
                level_shuttles, uk_police_speed[runLevel] - uk_police_speed[runLevel - 1],
                runLevel));
        showBeepLabel.setText(getResources().getString(R.string.estvo2max) + " : ");
        showBeepSecs.setTextColor(result_color);
        showBeepLabel.setTextColor(result_color);
        beepSecsLabel.setText("");
        display_level_time(calc_calories(shuttles_done, SHUTTLEDISTANCE));
        showLevelSecs.setTextColor(result_color);
        showLevelLabel.setTextColor(result_color);
        showLevelLabel.setText(getResources().getString(R.string.estcalories) + " : ");
        levelSecsLabel.setText("");
        show_level_result(true);
        // Stopped at the very start of a level, so the speed line shows the last completed level's
        // speed instead of the new level's.
        if (level_shuttles == 0) {
            show_previous_level_speed();
        }
    }

    // show previous level's max speed obtained
    private void show_previous_level_speed() {
        // Example: 8438 shows as "8.4", then the kph label and "[15m]".
        showSpeed.setText(String.format(Locale.US,"%.1f", prev_level_speed / 1000.0) + " "
                + getResources().getString(R.string.kph) + " [" + SHUTTLEDISTANCE + "m]");
    }

    /**
     * When level_shuttles is 0 the score belongs to the previous level: stopping at the start of
     * level 4, after 8 shuttles of level 3, shows "3.8".
     */
    public void show_level_result(Boolean show) {
        if (show) {
            runLevelLabel.setVisibility(View.GONE);
            levelresult.setVisibility(View.VISIBLE);
            levelresult.setTextColor(result_color);
            if (level_shuttles > 0) {
                levelresult.setText(getResources().getString(R.string.level) + " : " + runLevel + "." + level_shuttles);
            } else {
                levelresult.setText(getResources().getString(R.string.level) + " : " + (runLevel - 1)
                        + "." + prev_level_max_shuttles);
            }
        } else {
            runLevelLabel.setVisibility(View.VISIBLE);
            levelresult.setVisibility(View.GONE);
        }
    }

    /**
     * VO2max in thousandths, interpolated linearly from the current level's speed toward the next.
     * speed_step is the rise in speed to the next level, and shuttle is taken as a fraction of
     * level's shuttle count.
     */
    public static long calc_vo2_max(long speed, int shuttle, long speed_step, int level) {
        // Example at level 1 with speed 7910, step 528 and 3 shuttles: old = 7910 × 6.65 - 35800 =
        // 16,801, new = 8438 × 6.65 - 35800 = 20,312, and 16,801 + 3,511 × 3 / 7 = 18,305, shown
        // as 18.3. The long division truncates the interpolated part.
        long vo2max_old, vo2max_new, vo2max;
        // Zero speed returns 0, which display_beep_time shows as N/A.
        if (speed == 0)
            return 0;
        vo2max_old = (long) ((speed) * 6.65 - 35800);
        vo2max_new = (long) ((speed + speed_step) * 6.65 - 35800);
        vo2max = vo2max_old + (vo2max_new - vo2max_old) * shuttle / calc_level_runs_ukp(level);
        return vo2max;
    }

    public static long calc_calories(long shuttle, int shuttle_distance) {
        // Linear in distance, with a higher multiplier past 117 shuttles. For 10 shuttles, 10 × 15
        // × 97.5 = 14,625, shown as 14.6. For 120, 171,112.5 + 3 × 15 × 113 = 176,197 after
        // truncation.
        if (shuttle < 117) {
            return (long) (shuttle * shuttle_distance * 97.5);
        } else {
            return (long) (117 * shuttle_distance * 97.5 + (shuttle - 117) * shuttle_distance * 113L);
        }
    }

    private float get_font_factor() {
        // Masks screenLayout down to its size class; small and normal screens fall to the default.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return 1.5f;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return 2;
            default:
                return 1;
        }
    }

    @Override
    public void onClick(View v) {
        /** WHAT TO DO ONCLICK: PROGRAMME'S BRAIN, RUNS EVERYTHING HERE WHEN A BUTTON IS CLICKED OR SOMETHING HAPPENS
         * Leads on to other functions as needed but onClick() is king!
         */
        switch (v.getId()) {
            case R.id.hamburger:
                show_actions();
                break;
            case R.id.show_standards:
                show_standards();
                break;
            case R.id.screenshot:
                // Check permission
                if (!checkPermissions(WRITE_EXTERNAL_STORAGE_PERMISSION, INT_SCREENSHOT)) {
                    Toast.makeText(BeepTestActivity.this, getResources().getString(R.string.permissionnotgranted),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Take screenshot
                    takeScreenshot();
                }
                break;
            // The start button cycles isRunning: 2 stops the run, 1 resets to idle, and 0 starts a
            // run.
            case R.id.startimg:
            	if (isRunning == 2) {
                    if (stop_run_dialog) {
                        try {
                            // Drops any dismiss left pending from an earlier press so it cannot
                            // close this new dialog early.
                            myHandler.removeCallbacksAndMessages(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        stopRunDialog();
                        // cancel the dialog if it is open after 3 secs
                        myHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mAlertDialog.isShowing()) {
                                    try {
                                        mAlertDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, STOP_BUTTON_TIME_OUT);
                    } else {
                        stopRun();
                    }
            	} else if (isRunning == 1) {
                    // init_display reads launch_count before it is incremented below, so its quote
                    // check uses the old count. The new count is checked the next time
                    // init_display runs, for example from onResume.
                    init_display();
                    // Increment Launch Count
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext()).edit();
                    launch_count++;
                    editor.putLong("launch_count", launch_count);
                    editor.commit();
                    // increment and show quotes
                    quoteShown = false;
                    startimg.setImageResource(R.drawable.startimg);
                    // Show Rate MyApp check for the last item to click
                    rateMyApp(this);
            	} else {
                    // Wakelock - keep the CPU on
                    wl.acquire();
                    // start bluetooth sound, if bluetooth is enabled
                    is_bluetooth_connected();
                    // The screen is kept on for the run and stopRun clears the flag. Menu and
                    // standards stay hidden until the run ends.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    show_standards.setVisibility(View.GONE);
                    hamburger.setVisibility(View.GONE);
                    startimg.setImageResource(R.drawable.stopimg);
                    // call preferences
                    get_preferences();
                    // Reset for the new run. Only the auto-stop path in check_movement sets it
                    // true.
                    autoStopped = false;
                    // 2 mean-> started. 0 means didnt start. 1 means stops
                    isRunning = 2;
                    // isRunning is already 2 during the lead-in, so a stop press goes through
                    // stopRun, which cancels leadinTimer. The timer's own isRunning checks also
                    // keep it from starting the run.
                    if (lead_in) {
                        // Over 5 s at 200 ms ticks, every fifth tick (about once a second) plays
                        // the level clip for 5, 4, 3, 2, then 1 as a countdown. Once number
                        // reaches 0 nothing more plays.
                        leadinTimer = new CountDownTimer(LEAD_IN_TIME, LEAD_IN_COUNTDOWN_INTERVAL) {
                            int count = 0; // play every 1 sec
                            int number = 5;

                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (isRunning == 2) {
                                    if (count % 5 == 0) {
                                        if (number > 0)
                                            play_soundpool(number, 0);
                                        number--;
                                    }
                                    count++;
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (isRunning == 2)
                                    start_up();
                            }
                        };
                        leadinTimer.start();
                    } else {
                        start_up();
                    }
                }
            	// Applies after every start-button path, so a double tap cannot start and stop a
            	// run at once.
            	disable_button_for_a_moment();
                break;
            default:
                break;
        }
    }

    /**
     * Item positions match the switch cases below. The last item, Cancel, has no case of its own
     * and only closes the list.
     */
    public void show_actions() {
        final CharSequence[] items = {this.getString(R.string.settings), this.getString(R.string.instructions), this.getString(
                R.string.vo2max_discussion_title), this.getString(R.string.testnorms), this.getString(
                R.string.lapstable), this.getString(R.string.haveaquery), this.getString(R.string.shareapp),
                this.getString(R.string.proapp), getResources().getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                switch (pos) {
                    case 0:
                        Intent settingsIntent = new Intent(getBaseContext(), PreferenceSelect.class);
                        // Settings open with request code 555; changes are picked up when onResume
                        // calls init_display while idle.
                        startActivityForResult(settingsIntent, 555);
                        break;
                    case 1:
                        show_info();
                        break;
                    case 2:
                        show_vo2MaxDialog(getResources().getString(R.string.vo2max_discussion_title),
                                getResources().getString(R.string.vo2max_discussion_summary), AlertDialog.THEME_HOLO_LIGHT);
                        break;
                    case 3:
                        show_standards();
                        break;
                    case 4:
                        showLapsTable();
                        break;
                    case 5:
                        have_a_query();
                        break;
                    case 6:
                        share_app();
                        break;
                    case 7:
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=rudy.android.bleepUKPPro"));
                        startActivity(i);
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Non-cancellable message dialog whose only button closes it.
     */
    private void show_vo2MaxDialog(String title, String summary, int dialog_theme) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialog_theme);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(summary);
        builder.setPositiveButton(getResources().getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for confirmation first; the message names the Pictures/<app name> folder the file will
     * go to.
     */
    private void takeScreenshot() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
        builder.setIcon(R.drawable.screenshot);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.takescreenshothdr));
        builder.setMessage(getResources().getString(R.string.takescreenshotmsg)+" /"+Environment.DIRECTORY_PICTURES+"/"+getResources().getString(R.string.app_name));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    take_the_Screenshot();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void take_the_Screenshot() {
        // Names have minute resolution, following the pattern <app name>-yyyy-MM-dd--HH-mm.jpg, so
        // two shots within one minute share a name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd--HH-mm", Locale.US);
        String date = dateFormat.format(new Date());
        String filename = getResources().getString(R.string.app_name) + "-" + date + ".jpg";
        try {
            // Captures the whole window from its drawing cache, copying the bitmap before the
            // cache is switched off.
            View v = getWindow().getDecorView().getRootView();
            v.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
            saveImage(bitmap, filename);
            // don't show the screenshot icon again
            screenshot.setVisibility(View.GONE);
        } catch (Throwable e) {
            // Several errors may come out with file handling
            e.printStackTrace();
            // Catching Throwable also covers OutOfMemoryError from the bitmap and the
            // NullPointerException from saveImage when MediaStore returns no URI. The message is
            // shown to the user.
            show_dialog("FAILED","Error: "+e.getMessage(),AlertDialog.THEME_HOLO_LIGHT,false);
        }
    }

    private void saveImage(Bitmap bitmap, String filename) throws IOException {
        OutputStream stream;
        // API 29 and above write through MediaStore into Pictures/<app name> with no storage
        // permission. Older versions write the file directly, which needs the write permission
        // checked in onClick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Save the image using MediaStore
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.app_name));

            stream = resolver.openOutputStream(Objects.requireNonNull(
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)));
        } else {
            // read-write-external-storage permission is needed for API 28 and below devices.
            String picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File storageDir = new File(picturesDir, getResources().getString(R.string.app_name));
            // Create sub-folder for the app and save screenshots
            if (!storageDir.exists() && !storageDir.mkdirs()) {
                // If the folder cannot be made, this returns after the toast and skips the success
                // dialog; the caller still hides the screenshot button.
                Toast.makeText(this, "Can't create sub-directory " + storageDir.getAbsolutePath() +
                        " to save image.", Toast.LENGTH_LONG).show();
                return;
            }
            File resFile = new File(storageDir, filename);
            stream = new FileOutputStream(resFile);
        }
        try {
            // JPEG quality 100. The finally block closes the stream even when compression throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } finally {
            stream.close();
        }
        show_dialog(getResources().getString(R.string.screenshotsavedhdr), filename + ":" +
                        getResources().getString(R.string.screenshotsavedmsg) + " /" +
                        Environment.DIRECTORY_PICTURES + "/" + getResources().getString(R.string.app_name),
                AlertDialog.THEME_HOLO_LIGHT, false);
    }

    /**
     * Help dialog; its neutral and negative buttons lead to the standards image and the laps
     * table.
     */
    private void show_info() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.howtohdr));
        builder.setMessage(getResources().getString(R.string.howto));
        builder.setNeutralButton(getResources().getString(R.string.standards),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        show_standards();
                    }
                });
        builder.setPositiveButton(getResources().getString(R.string.close), null);
        builder.setNegativeButton(getResources().getString(R.string.lapstable),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLapsTable();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Full-screen, title-less dialog holding only the laps-table image.
     */
    public void showLapsTable() {
        ImageView laps_table_image = new ImageView(this);
        laps_table_image.setImageResource(R.drawable.ukplapstable);
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(laps_table_image);
        dialog.show();
    }

    private void show_quote() {
        // open must come before getQuote; both branches below close the cursor and then the
        // database.
        dbquote.open();
        Cursor c = dbquote.getQuote();
        // Only the first row is used, and the cursor and database are closed on both branches.
        if (c.moveToFirst()) {
            String quote = c.getString(c.getColumnIndex("quote"));
            c.close();
            dbquote.close();
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(null)
                    .setMessage(quote).setPositiveButton(getString(R.string.close), null)
                    .show();
        } else {
            c.close();
            dbquote.close();
        }
    }

    /**
     * Kept in mAlertDialog so onClick's timeout runnable can test and dismiss it. Yes calls
     * stopRun; Cancel leaves the run going.
     */
    private void stopRunDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.stoprun));
        builder.setMessage(getResources().getString(R.string.areyousure));
        builder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        stopRun();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * After confirmation, shares plain text with the Play Store listing built from this package
     * name. Any failure, including having no share target, is swallowed.
     */
    public void share_app() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getResources().getString(R.string.shareapp));
        builder.setMessage(getResources().getString(R.string.shareappmsg));
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent Email = new Intent(Intent.ACTION_SEND);
                            Email.setType("text/plain");
                            Email.putExtra(Intent.EXTRA_SUBJECT,
                                    getResources().getString(R.string.app_name));
                            String msg = "\n" + getResources().getString(R.string.share) + "\n\n";
                            Email.putExtra(Intent.EXTRA_TEXT,
                                    msg + "https://play.google.com/store/apps/details?id="
                                            + app_context.getPackageName() + "\n\n");
                            startActivity(Intent.createChooser(Email, "Choose One"));
                        } catch (Exception e) {
                            // Fail silently
                        }
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The mail body leaves room for the user's text above a divider, then appends device and app
     * details and every preference from get_all_preferences.
     */
    public void have_a_query() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getResources().getString(R.string.haveaquery));
        builder.setMessage(getResources().getString(R.string.queryinfo));
        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        call_email_client(
                                getResources().getString(R.string.app_name) + " "
                                        + getResources().getString(R.string.querysubject),
                                "\n\n\n________________________\n" +
                                        getResources().getString(R.string.writeabove) + "\n\n" +
                                        get_all_preferences());
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * TreeSet sorts the keys, so the report lists them alphabetically. trim() on each pass strips
     * whitespace at both ends of the report so far, including any at the end of the previous
     * value.
     */
    private String get_all_preferences() {
        String newline = "\n";
        String report = "The following information will help the developer diagnose" +
                " issues:" + newline + newline;
        report = report + get_app_os_info();
        report = report + newline + newline + "App Settings";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Map<String, ?> keys = prefs.getAll();
        for (String key : new TreeSet<>(keys.keySet())) {
            report = report.trim() + newline + key + ": " + keys.get(key);
        }
        return report;
    }

    /**
     * Build.VERSION.SDK is the API level as a string. The version string stays empty if the
     * package lookup fails.
     */
    private String get_app_os_info() {
        String info = "Basic App/Device Information";
        // App Information
        info = info + "\nDevice: " + Build.BRAND + "-" + Build.MODEL + "-" + Build.MANUFACTURER;
        String app_version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            app_version = pInfo.versionName + "-" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        info = info + "\nAPI-SDK: " + Build.VERSION.SDK + "\nApp. Version: " + app_version;
        return info;
    }

    /**
     * Sends through a chooser with the given subject and body to a fixed recipient, then finishes
     * this activity once the chooser starts. If no activity can handle it, a toast says so and the
     * activity stays open.
     */
    public void call_email_client(String subject, String message) {
        final Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setData(Uri.parse("mailto:"));
        mailIntent.setType("text/html");
        String emailAddr[] = {"developer@mail.example"};
        mailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddr);
        mailIntent.putExtra(Intent.EXTRA_TEXT, message);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            startActivity(Intent.createChooser(mailIntent,
                    getResources().getString(R.string.sendingmail)));
            finish();
        } catch (ActivityNotFoundException ex) {
            try {
                Toast.makeText(this, getResources().getString(R.string.sorryemailclient),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.emailfailed),
                        Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Non-cancellable message dialog. With exit true, Ok also finishes the activity; every caller
     * here passes false.
     */
    private void show_dialog(String title, String summary, int dialog_theme, Boolean exit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, dialog_theme);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(summary);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int num) {
                if (exit) {
                    finish();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Disables the start button for 500 ms. java.util.Timer fires on its own thread, so
     * re-enabling goes through runOnUiThread.
     */
    public void disable_button_for_a_moment() {
        /*** To disable the start/stop button for a while */
        startimg.setEnabled(false);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startimg.setEnabled(true);
                    }
                });
            }
        }, 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While running, Back shows a toast and returns false without passing the key to super.
        // Volume keys are swallowed only once start_up has set hasStarted, so they still work
        // during the lead-in.
        if (isRunning == 2) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                //Disable back button while running
                Toast.makeText(this, getResources().getString(R.string.backbuttondisabled), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        if (blockVolumeChange && hasStarted) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Recomputes myVolume on every settings change so SoundPool clips follow the music-stream
     * volume. The selfChange flag is not examined.
     */
    public class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            float curr_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            float max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            myVolume = (curr_volume / max_volume);
        }
    }

    public void show_standards() {
        // Create ImageView
        ImageView standards_image = new ImageView(this);
        standards_image.setImageResource(R.drawable.ukpolicestandards);
        // UI changes for Title
        TextView standards_title_view = new TextView(this);
        // After a run, the title shows the score as level:shuttles, as the result label shows it.
        if (isRunning == 1) {
            standards_title_view.setText(getResources().getString(R.string.youscored)+ " " + (level_shuttles > 0
                    ? runLevel + ":" + level_shuttles : (runLevel - 1) + ":" + prev_level_max_shuttles));
        } else {
            standards_title_view.setText(getResources().getString(R.string.typicalscores));
        }
        standards_title_view.setTextColor(Color.GREEN);
        standards_title_view.setPadding(0, 20, 0, 20);
        standards_title_view.setGravity(Gravity.CENTER);
        float font = get_font_factor();
        // Base size 25 scaled by get_font_factor: 37.5 on large screens, 50 on xlarge.
        standards_title_view.setTextSize(25 * font);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(standards_title_view);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setView(standards_image);
        builder.create().show();
    }

    /**
     * Loops a clip for the whole run when a Bluetooth adapter exists and is enabled: ticktock when
     * enhanced_bluetooth is on, otherwise the bluetooth clip. stopRun stops and releases the
     * player.
     */
    private void is_bluetooth_connected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                //now start beep according to selected option by user
                if (enhanced_bluetooth) {
                    mp = MediaPlayer.create(BeepTestActivity.this, R.raw.ticktock);
                } else {
                    mp = MediaPlayer.create(BeepTestActivity.this, R.raw.bluetooth);
                }
                mp.setLooping(true);
                mp.start(); // no need to call prepare(); create() does that for you
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];
        // The first reading after start_up only sets the baseline. After that, a change above
        // MOVEMENT_SENSITIVITY on any one axis between readings marks movement: x going from 0.5
        // to 9.0 changes by 8.5, which is above the default 8.
        if (!mInitialized) {
            // sensor is used for the first time, initialize the last readings
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        } else {
            float deltaX = Math.abs(mLastX - x);
            float deltaY = Math.abs(mLastY - y);
            float deltaZ = Math.abs(mLastZ - z);
            if (deltaX > MOVEMENT_SENSITIVITY || deltaY > MOVEMENT_SENSITIVITY || deltaZ > MOVEMENT_SENSITIVITY) {
                movement_detected = true;
                // Yellow marks movement seen in the current 2 s window; check_movement turns the
                // label red again at the next shuttle.
                tv_auto_stop.setTextColor(Color.YELLOW);
            }
            mLastX = x;
            mLastY = y;
            mLastZ = z;
        }
    }

    //ignore this - not used
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
    
    /**
     * Swipe up raises music volume by 15 % of maximum and swipe down lowers it by 10 %, each then
     * playing the shuttle beep at the new level. start_up switches the gestures off for the run
     * and stopRun switches them back on.
     */
    public void swipe_listener(Boolean val) {
        /*
         * Enable/Disable Gesture listener
         */
        if (!val) {
            mlayout.setOnTouchListener(null);
        } else {
            mlayout.setOnTouchListener(new OnSwipeTouchListener(this.getBaseContext()) {
                @Override
                public void onSwipeUp() {
                    float curr_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float normal_volume = curr_volume / max_volume;
                    if (normal_volume < 1) {
                        try {
                            // Example with maximum 15 at volume 9: 15 × (0.6 + 0.15) = 11.25,
                            // truncated to 11.
                            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                                    (int) (max_volume * (normal_volume + 0.15f)), AudioManager.FLAG_SHOW_UI);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.volumemax), Toast.LENGTH_SHORT).show();
                    }
                    play_soundpool(24, 0);
                }

                @Override
                public void onSwipeDown() {
                    float curr_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    float normal_volume = curr_volume / max_volume;
                    if (normal_volume > 0.1) {
                        try {
                            // Example: 15 × (0.6 - 0.1) = 7.5, truncated to 7. At or below 10 %
                            // only the minimum toast shows.
                            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                                    (int) (max_volume * (normal_volume - 0.1f)), AudioManager.FLAG_SHOW_UI);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.volumemin), Toast.LENGTH_SHORT).show();
                    }
                    play_soundpool(24, 0);
                }
            });
        }
    }

    /***********************************************************************************
     *  Rate My App Code Snippet
     **********************************************************************************/
    public void rateMyApp(Context mContext) {
        // Stored in its own apprater preferences file, apart from the default preferences. Each
        // reset press counts once. The prompt appears when the count reaches
        // apprater_launches_until_prompt and apprater_days_until_prompt days (86,400,000 ms each)
        // have passed since the first counted press.
        final SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("apprator_launch_count", 0) + 1;
        editor.putLong("apprator_launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // The first counted press records its time as the start of the waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Launch criteria has been met, show AppRate dialog
        if (launch_count >= Integer.parseInt(mContext.getString(R.string.apprater_launches_until_prompt))) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    Integer.parseInt(mContext.getString(R.string.apprater_days_until_prompt)) * 86400000) {
                myNewRateDialog(mContext, editor);
            }

        }
        // Commits the count and date even while the dialog is open; the dialog's choice later
        // commits again through the same editor.
        editor.commit();
    }

    /**
     * Choice 0 opens this app's store page and stops future prompts; choice 1 restarts both the
     * count and the waiting period.
     */
    private void myNewRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getResources().getString(R.string.apprater_title) + " " + getResources().getString(R.string.app_name) + '?');
        String[] items = {getResources().getString(R.string.apprater_sure),getResources().getString(R.string.apprater_later)};
        builder.setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + mContext.getApplicationContext().getPackageName())));
                                editor.putBoolean("dontshowagain", true);
                                break;
                            case 1:
                                // Remind me later
                                editor.putLong("apprator_launch_count", 0);
                                editor.putLong("date_firstlaunch", System.currentTimeMillis());
                                break;
                            case 2:
                                editor.putBoolean("dontshowagain", true);
                                break;
                        }
                        editor.commit();
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * @param permission The expected permission
     * @param request_code The request code used if the permission has to be requested
     * @return true if the permission is granted and false if not
     */
    private boolean checkPermissions(String permission, int request_code) {
        // No permission verification before M (23)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        // Check permission for Android 13 devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The comparison is with the WRITE_EXTERNAL_STORAGE_PERMISSION field itself, which is
            // what onClick passes, so on API 33 and above the screenshot path skips the request.
            if (permission == WRITE_EXTERNAL_STORAGE_PERMISSION) {
                return true;
            }
        }
        // Now use the permission by requesting it if not avaiable or else automatically
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Requests the permission and returns false. The answer arrives in
            // onRequestPermissionsResult, which continues to the screenshot when it is granted.
            ActivityCompat.requestPermissions(this, new String[]{permission}, request_code);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // A denial shows an explanation. A grant, or an empty result array from an interrupted
            // request, goes on to the confirmation dialog.
            if (requestCode == INT_SCREENSHOT) {

                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // explain the scenario, the user has denied the permission
                    String summary = getResources().getString(R.string.nowritesdmsg);
                    String title = getResources().getString(R.string.nowritesd);
                    show_dialog(title, summary, AlertDialog.THEME_HOLO_LIGHT, false);
                } else {
                    // Take screenshot
                    takeScreenshot();
                }
            }
        }
    }
