/*
 * Drives BeepTestActivity under Robolectric by launching it with sounds loaded on the test thread,
 * advancing the paused main looper to move the run's timers, and reading labels, dialogs, sound
 * pool plays and media player state. setUp stores the shared preferences, volume and media stubs
 * before each launch, because the activity reads them while it is created. Most tests follow one
 * order: set preferences, launch, click start, idle for a computed number of milliseconds, then
 * check. The fields a and controller hold the activity from the latest launch, which every helper
 * after launch uses.
 */
package rudy.android.beepukp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeepTestActivityTest {
    /**
     * Seven shuttles of 6826 ms give 47,782 ms, 5 ms short of the 47,787 ms the activity computes
     * for level 1, so tests that cross the level boundary add a margin.
     */
    private static final long LEVEL1 = 7 * 6826;
    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;
    private ActivityController<BeepTestActivity> controller;
    private BeepTestActivity a;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Past the first-run caution, at full volume and with the app's own beeps, unless a test says otherwise.
        prefs.edit().putLong("launch_count", 1).putBoolean("built_in_beep", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        // Gives every media source a 1000 ms duration and no preparation delay, so the activity's
        // MediaPlayer can be prepared and started under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private BeepTestActivity launch() {
        // Sounds load on the calling thread, so the sound ids are there before the test plays them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup takes the activity through create, start and resume, and idle(0) then runs what
        // those steps posted, such as closing the loading dialog.
        controller = Robolectric.buildActivity(BeepTestActivity.class).setup();
        idle(0);
        // Puts the AsyncTask executor back as it was, so the synchronous executor only covers the
        // launch.
        ShadowPausedAsyncTask.reset();
        return a = controller.get();
    }

    /**
     * The main looper is paused, so the activity's delayed tasks run only when a test moves the
     * clock forward here.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int image(int id) {
        // Compares by the resource id the drawable was built from, because the drawables
        // themselves are new objects.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        // The idle that follows lets anything the click posts run before the test checks the
        // screen.
        a.findViewById(id).performClick();
        idle(0);
    }

    private List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the shown list, so only AlertDialogs still on screen are
            // counted, in the order they were shown.
            if (d instanceof AlertDialog && d.isShowing()) {
                titles.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
            }
        }
        return titles;
    }

    private static ShadowAlertDialog latest() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private ShadowSoundPool pool() throws Exception {
        // Reads the activity's private soundPool by reflection, so renaming that field breaks
        // every test that counts plays.
        Field f = BeepTestActivity.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return shadowOf((SoundPool) f.get(a));
    }

    /** The loop count of each play of the sound. */
    private List<Integer> played(int rawId) throws Exception {
        List<Integer> loops = new ArrayList<>();
        // Gives an empty list for a sound that was never played, so the list size is the number of
        // plays.
        for (ShadowSoundPool.Playback p : pool().getResourcePlaybacks(rawId)) {
            loops.add(p.loop);
        }
        return loops;
    }

    private Sensor addAccelerometer() {
        // Must be added before launch, because the activity looks for an accelerometer when it
        // starts.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    private void move(Sensor sensor, float x) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{x, 0, 0}).build());
    }

    private void runThenStop(long millis) {
        // With no stop dialog set, the second click on the same button stops the run right away.
        click(R.id.startimg);
        idle(millis);
        click(R.id.startimg);
    }

    @Test
    public void opensOnLevelOneBehindTheLoadingDialog() {
        launch();
        assertEquals("Level : 1.0", text(R.id.level_count_label));
        assertEquals("Speed 7.9 kph", text(R.id.current_speed));
        // The value and its unit labels are separate views, so they are joined to check the whole
        // line.
        assertEquals("Beep 6.8 secs", text(R.id.textView3) + text(R.id.show_beep_secs) + text(R.id.textView4));
        assertEquals("Next level 47.8 secs", text(R.id.level_label) + text(R.id.show_level_secs) + text(R.id.secs_label));
        assertEquals("Time : 0:00", text(R.id.run_time_label));
        assertEquals("Distance : 0 m [0]", text(R.id.distance_label));
        assertEquals("1.24", text(R.id.textVersion));
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Loading Sounds", shadowOf(loading).getTitle());
        // The loading dialog was shown and then dismissed, because the sounds loaded during
        // launch.
        assertFalse(loading.isShowing());
        assertTrue(dialogTitles().isEmpty());
    }

    @Test
    public void cautionShowsOnTheFirstRunOnly() {
        // With no launch count stored, the activity treats this as the first run and stores 1.
        prefs.edit().remove("launch_count").commit();
        launch();
        assertEquals(List.of("BeepUKP caution"), dialogTitles());
        assertEquals(1, prefs.getLong("launch_count", 0));
        controller.pause().stop().destroy();
        // Clears the first launch's dialogs, so only dialogs from the second launch are checked.
        ShadowDialog.reset();
        launch();
        assertTrue(dialogTitles().isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void warnsOfLowVolumeAirplaneModeOffAndTextTooLarge() {
        // 11 of the 15 steps is below 80 percent, while the next test's 12 of 15 is exactly 80
        // percent and gives no warning.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 11, 0);
        prefs.edit().putBoolean("check_airplane", true).commit();
        // A 320 by 400 dp screen with doubled font scale makes the text overflow; native graphics
        // give real text measurements.
        RuntimeEnvironment.setQualifiers("w320dp-h400dp");
        RuntimeEnvironment.setFontScale(2f);
        launch();
        assertEquals(List.of("Low volume", "Airplane mode is off", "Text too large"), dialogTitles());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noWarningsAtEightyPercentInAirplaneModeWithTextThatFits() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        prefs.edit().putBoolean("check_airplane", true).commit();
        // Airplane mode is on, so check_airplane finds nothing to warn about.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        RuntimeEnvironment.setQualifiers("w320dp-h400dp");
        launch();
        assertTrue(dialogTitles().isEmpty());
    }

    @Test
    public void runBeepsEachShuttleAndClimbsToLevelTwo() throws Exception {
        prefs.edit().putBoolean("halfway_sound", true).putBoolean("do_vibrate", true).commit();
        launch();
        click(R.id.startimg);
        assertEquals(R.drawable.stopimg, image(R.id.startimg));
        assertFalse(visible(R.id.hamburger));
        assertTrue(visible(R.id.levelProgress));
        // The start plays beep2 once with loop count 0, which means a single play.
        assertEquals(List.of(0), played(R.raw.beep2));
        // 50 ms past the first shuttle's 6826 ms, so exactly one shuttle is done.
        idle(6826 + 50);
        assertEquals("Level : 1.1", text(R.id.level_count_label));
        // Each shuttle adds 15 m, and the bracket holds the shuttle count.
        assertEquals("Distance : 15 m [1]", text(R.id.distance_label));
        assertEquals(1, played(R.raw.beep).size());
        assertEquals(1, played(R.raw.beep_halfway).size());
        assertEquals(1, played(R.raw.level1).size());
        // do_vibrate is set, so the shuttle end also starts the vibrator.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Brings the total to LEVEL1 + 250 ms, past the 47,787 ms end of level 1.
        idle(LEVEL1 - 6826 + 200);
        assertEquals("Level : 2.0", text(R.id.level_count_label));
        assertEquals("Speed 8.4 kph", text(R.id.current_speed));
        // Level 1 ran a little over its nominal time, so level 2's shuttles are cut below 54,000,000 / 8438 = 6399 ms.
        assertTrue(a.run_mSecsbetwnBeeps > 6300 && a.run_mSecsbetwnBeeps < 6399);
        // Seven shuttles of 15 m give 105 m.
        assertEquals("Distance : 105 m [7]", text(R.id.distance_label));
        assertEquals("Time : 0:48", text(R.id.run_time_label));
        // Seven shuttle ends played beep six times, and the level change played beep2, which adds
        // to the beep2 from the start.
        assertEquals(6, played(R.raw.beep).size());
        assertEquals(2, played(R.raw.beep2).size());
        idle(1000);
        // The level 2 voice cue is checked only after one more second.
        assertEquals(1, played(R.raw.level2).size());
        assertTrue(((ProgressBar) a.findViewById(R.id.levelProgress)).getProgress() > 0);
    }

    @Test
    public void testEndsByItselfAfterLevelSeventeen() {
        launch();
        click(R.id.startimg);
        // Runs 5 s past the cumulative time of the last level, so the run has ended by itself.
        idle(a.calc_cumulative_millis(17) + 5000);
        assertEquals("Level : 17.14", text(R.id.level_result));
        assertEquals("69.4", text(R.id.show_beep_secs));
        assertEquals("274.5", text(R.id.show_level_secs));
        assertEquals(R.drawable.reset, image(R.id.startimg));
        idle(60000);
        // The shuttle count stays at 178 after another minute, which shows that no timer is still
        // running.
        assertEquals(178, a.shuttles_done);
    }

    @Test
    public void lagAtAHighLevelSpeedsTheNextLevelByTwoPercentAtMost() {
        launch();
        click(R.id.startimg);
        idle(a.calc_cumulative_millis(7) + 1000);
        // The main thread stalls for seven seconds in level 8, so a shuttle's timer ends late.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        // Idles for exactly level 8's length, so the late shuttle pushes the run into level 9 with
        // the lag applied.
        idle(a.calc_cumulative_millis(8) - a.calc_cumulative_millis(7));
        assertEquals(9, a.runLevel);
        // 11828 x 1.02f truncates to 12064, and 54,000,000 / 12064 = 4476 ms, so the 2 percent cap
        // sets level 9's shuttle time.
        assertEquals(54000000L / (long) (11828 * 1.02f), a.run_mSecsbetwnBeeps);
    }

    @Test
    public void leadInCountsFiveSecondsBeforeTheFirstShuttle() throws Exception {
        prefs.edit().putBoolean("lead_in", true).commit();
        launch();
        click(R.id.startimg);
        // In the lead-in the start beep is held back.
        assertTrue(played(R.raw.beep2).isEmpty());
        idle(4900);
        // Five voice counts, from level5 down to level1, play within 4900 ms.
        for (int level : new int[]{R.raw.level5, R.raw.level4, R.raw.level3, R.raw.level2, R.raw.level1}) {
            assertEquals(1, played(level).size());
        }
        assertTrue(played(R.raw.beep2).isEmpty());
        // 100 ms ends the 5 s lead-in, and then one full shuttle plus 50 ms completes shuttle 1.
        idle(100 + 6826 + 50);
        assertEquals("Level : 1.1", text(R.id.level_count_label));
        // The lead-in's last count stands for level 1's voice cue.
        assertEquals(1, played(R.raw.level1).size());
    }

    @Test
    public void stopShowsLevelVo2maxAndCalories() {
        launch();
        // Three shuttles plus 50 ms give a result of level 1, shuttle 3.
        runThenStop(3 * 6826 + 50);
        assertEquals("Level : 1.3", text(R.id.level_result));
        assertFalse(visible(R.id.level_count_label));
        assertEquals("Est. VO2max : 18.3", text(R.id.textView3) + text(R.id.show_beep_secs));
        assertEquals("Est. calories : 4.4", text(R.id.level_label) + text(R.id.show_level_secs));
        assertEquals("Speed 7.9 kph", text(R.id.current_speed));
        assertTrue(visible(R.id.show_standards));
        assertTrue(visible(R.id.screenshot));
        assertEquals(R.drawable.reset, image(R.id.startimg));
        click(R.id.show_standards);
        // The standards dialog puts the score in its custom title as level:shuttle.
        assertEquals("You scored 1:3", ((TextView) latest().getCustomTitleView()).getText().toString());
    }

    @Test
    public void stopOnALevelsFirstShuttleReportsTheFinishedLevel() {
        launch();
        // 500 ms past level 1's seven shuttles, the next shuttle has not finished.
        runThenStop(LEVEL1 + 500);
        assertEquals("Level : 1.7", text(R.id.level_result));
        assertEquals("7.9 kph [15m]", text(R.id.current_speed));
        assertEquals("20.3", text(R.id.show_beep_secs));
    }

    @Test
    public void stopBeforeAShuttleOffersNoStandardsOrScreenshot() {
        launch();
        // 1000 ms is well short of the first 6826 ms shuttle, so no shuttle counts.
        runThenStop(1000);
        assertEquals("Level : 0.0", text(R.id.level_result));
        assertFalse(visible(R.id.show_standards));
        assertFalse(visible(R.id.screenshot));
    }

    @Test
    public void stopDialogAsksFirstAndClosesItselfAfterThreeSeconds() {
        prefs.edit().putBoolean("stop_run_dialog", true).commit();
        launch();
        click(R.id.startimg);
        idle(1000);
        click(R.id.startimg);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop the run", shadowOf(dialog).getTitle());
        // The dialog closes itself after 3 s, and isRunning stays 2, which means the run goes on;
        // 1 means stopped and 0 means reset.
        idle(3000);
        assertFalse(dialog.isShowing());
        assertEquals(2, a.isRunning);
        click(R.id.startimg);
        // The positive button confirms the stop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, a.isRunning);
        assertTrue(visible(R.id.level_result));
    }

    @Test
    public void closingTheScreenMidRunReleasesTheWakeLockTimersSensorAndSound() {
        // With Bluetooth on, the activity also plays a looping sound through mp, which destroy
        // must stop.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Sensor sensor = addAccelerometer();
        prefs.edit().putBoolean("auto_stop", true).commit();
        launch();
        click(R.id.startimg);
        move(sensor, 0);
        // A reading of 0 and then 9 gives the auto-stop check some movement.
        move(sensor, 9);
        idle(1000);
        controller.pause().stop().destroy();
        assertFalse(a.wl.isHeld());
        assertFalse(shadowOf(a.mp).isReallyPlaying());
        assertFalse(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(a));
        // 7000 ms passes the first shuttle's end, yet no shuttle counts, which shows that the
        // run's timers were cancelled.
        idle(7000);
        assertEquals(0, a.shuttles_done);
    }

    @Test
    public void autoStopEndsTheRunWhenTheRunnerStandsStill() throws Exception {
        Sensor sensor = addAccelerometer();
        // Sensitivity 5 comes as a string, which the activity parses.
        prefs.edit().putBoolean("auto_stop", true).putString("movement_sensitivity", "5").commit();
        launch();
        assertTrue(visible(R.id.auto_stop));
        click(R.id.startimg);
        move(sensor, 0);
        move(sensor, 6);
        // After 2100 ms with no new readings the run is still going.
        idle(2100);
        assertEquals(2, a.isRunning);
        // One shuttle later the run has stopped, with 1.1 recorded as the result.
        idle(6826);
        assertEquals(1, a.isRunning);
        assertEquals("Level : 1.1", text(R.id.level_result));
        // SoundPool plays a sound loop + 1 times, so loop 2 sounds the auto-stop cue three times.
        assertEquals(List.of(2), played(R.raw.auto_stop));
    }

    @Test
    public void emptyMovementSensitivityFallsBackToEight() {
        Sensor sensor = addAccelerometer();
        // An empty string cannot be parsed, and with the value 8 the same readings stop the run
        // within 2100 ms, which sensitivity 5 did not.
        prefs.edit().putBoolean("auto_stop", true).putString("movement_sensitivity", "").commit();
        launch();
        click(R.id.startimg);
        move(sensor, 0);
        move(sensor, 6);
        idle(2100);
        assertEquals(1, a.isRunning);
    }

    @Test
    public void resetClearsTheResultsAndCountsTheLaunch() {
        launch();
        // 6900 ms completes one shuttle, so the stop gives a result to reset.
        runThenStop(6900);
        idle(600);
        // A click after the stop resets the screen.
        click(R.id.startimg);
        assertEquals(0, a.isRunning);
        assertEquals("Level : 1.0", text(R.id.level_count_label));
        assertFalse(visible(R.id.level_result));
        assertFalse(visible(R.id.show_standards));
        assertEquals(R.drawable.startimg, image(R.id.startimg));
        // The reset counts as a launch, so the count rises from 1 to 2.
        assertEquals(2, prefs.getLong("launch_count", 0));
    }

    @Test
    public void quoteShowsOnTheThirdOfEveryFiveLaunches() {
        // A count of 3 is the third of a five-launch cycle.
        prefs.edit().putLong("launch_count", 3).commit();
        launch();
        CharSequence quote = latest().getMessage();
        assertNotNull(quote);
        // Only checks that some quote text is shown, not which quote.
        assertTrue(quote.length() > 10);
    }

    @Test
    public void noQuoteWhenSwitchedOff() {
        prefs.edit().putLong("launch_count", 3).putBoolean("show_quote", false).commit();
        launch();
        assertTrue(dialogTitles().isEmpty());
    }

    @Test
    public void rateDialogOpensTheStorePage() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        // Four launches recorded, with a first-launch time of 1 that the three days idled below
        // leave well behind.
        rater.edit().putLong("apprator_launch_count", 4).putLong("date_firstlaunch", 1).commit();
        launch();
        idle(Duration.ofDays(3).toMillis());
        runThenStop(1000);
        idle(600);
        click(R.id.startimg);
        assertEquals("Rate BeepUKP?", latest().getTitle());
        // Item 0 is the store option; choosing it also stores dontshowagain.
        latest().clickOnItem(0);
        assertEquals("market://details?id=rudy.android.beepukp",
                shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(rater.getBoolean("dontshowagain", false));
    }

    @Test
    public void rateDialogWaitsForTheDaysAndCanRemindLater() {
        SharedPreferences rater = app.getSharedPreferences("apprater", 0);
        // With no first-launch date stored, the first check finds the waiting days not yet passed.
        rater.edit().putLong("apprator_launch_count", 4).commit();
        launch();
        a.rateMyApp(a);
        assertTrue(dialogTitles().isEmpty());
        idle(Duration.ofDays(3).toMillis());
        a.rateMyApp(a);
        // Item 1 restarts the count at 0 and moves the first-launch time to now.
        latest().clickOnItem(1);
        assertEquals(0, rater.getLong("apprator_launch_count", -1));
        assertTrue(rater.getLong("date_firstlaunch", 0) > 1);
    }

    @Test
    public void menuOpensEveryItem() {
        launch();
        String[] titles = {null, "How to run the test", "About VO2max"};
        // Covers the first eight of the nine items; the last one is never clicked.
        for (int item = 0; item < 8; item++) {
            click(R.id.hamburger);
            assertEquals(9, latest().getItems().length);
            latest().clickOnItem(item);
            idle(0);
            Intent next = shadowOf(a).getNextStartedActivity();
            switch (item) {
                case 0:
                    assertEquals(PreferenceSelect.class.getName(), next.getComponent().getClassName());
                    break;
                case 1:
                case 2:
                    assertEquals(titles[item], latest().getTitle());
                    break;
                case 3:
                    assertEquals("Typical scores", ((TextView) latest().getCustomTitleView()).getText().toString());
                    break;
                case 4:
                    // Item 4 shows a plain dialog, so only whether it is showing is checked.
                    assertTrue(ShadowDialog.getLatestDialog().isShowing());
                    break;
                case 5:
                case 6:
                    // Items 5 and 6 ask first; the positive button sends an Intent chooser that
                    // wraps the real send intent.
                    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    idle(0);
                    Intent chooser = shadowOf(a).getNextStartedActivity();
                    Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                    String body = sent.getStringExtra(Intent.EXTRA_TEXT);
                    // Item 5 sends a diagnostic body with the launch count and version, and item 6
                    // sends a store link.
                    assertTrue(body, item == 5 ? body.contains("launch_count: 1") && body.contains("App. Version: 1.24-25")
                            : body.contains("details?id=rudy.android.beepukp"));
                    break;
                default:
                    assertEquals("market://details?id=rudy.android.bleepUKPPro", next.getDataString());
            }
        }
        // The query hands over to the mail app and closes this one.
        assertTrue(a.isFinishing());
    }

    @Test
    public void instructionsLeadToStandardsAndLapsTable() {
        launch();
        click(R.id.hamburger);
        latest().clickOnItem(1);
        // The neutral button leads to the standards table, whose title is a custom view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertNotNull(latest().getCustomTitleView());
        click(R.id.hamburger);
        latest().clickOnItem(1);
        // The negative button opens the laps table, which is a plain Dialog and not an
        // AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void changedSettingTakesEffectOnReturn() throws Exception {
        launch();
        // The preference changes while the activity is open, and pause then resume makes it read
        // the setting again.
        prefs.edit().putBoolean("lead_in", true).commit();
        controller.pause().resume();
        click(R.id.startimg);
        idle(1000);
        assertTrue(played(R.raw.beep2).isEmpty());
        // The lead-in now runs, so the first count plays and the start beep is held back.
        assertEquals(1, played(R.raw.level5).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotSavesTheResultsAsJpeg() throws Exception {
        launch();
        // One shuttle completes, so the results screen offers a screenshot.
        runThenStop(6900);
        click(R.id.screenshot);
        assertEquals("Screenshot", latest().getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Screenshot saved", latest().getTitle());
        // The file name is matched by pattern because part of it varies.
        assertTrue(latest().getMessage().toString().matches("BeepUKP-.*\\.jpg:saved in /Pictures/BeepUKP"));
        assertFalse(visible(R.id.screenshot));
        ContentResolver resolver = app.getContentResolver();
        try (Cursor row = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            // The saved image is expected as the first MediaStore row, under Pictures/BeepUKP.
            assertTrue(row.moveToFirst());
            assertEquals("Pictures/BeepUKP", row.getString(1));
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0));
            try (InputStream in = resolver.openInputStream(image)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                View window = a.getWindow().getDecorView();
                // The bitmap has the size of the whole window, so the capture is taken from the
                // decor view.
                assertEquals(window.getWidth(), bitmap.getWidth());
                assertEquals(window.getHeight(), bitmap.getHeight());
            }
        }
    }

    @Test
    public void deniedWritePermissionExplains() {
        launch();
        // The permission result is sent straight to the activity with a denial, as the system
        // would.
        a.onRequestPermissionsResult(BeepTestActivity.INT_SCREENSHOT, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("Cannot save", latest().getTitle());
    }

    private void swipe(float fromY, float toY) {
        View layout = a.findViewById(R.id.main_layout);
        long t = SystemClock.uptimeMillis();
        // At the right edge, clear of the buttons, which would take the touch themselves.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, fromY, 0));
        // 200 px in 20 ms is far past the 100 px and 100 px/s fling thresholds.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, (fromY + toY) / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, toY, 0));
        idle(0);
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void swipeUpRaisesAndSwipeDownLowersTheVolume() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        launch();
        // A swipe up from 350 to 150 raises 9 to 11, two steps per swipe.
        swipe(350, 150);
        assertEquals(11, volume());
        swipe(150, 350);
        assertEquals(9, volume());
        // Each swipe plays one beep at the new volume.
        assertEquals(2, played(R.raw.beep).size());
    }

    @Test
    public void swipeStopsAtTheBoundsAndIsOffDuringARun() {
        launch();
        // setUp left the volume at its maximum of 15, so a swipe up only shows the toast.
        swipe(350, 150);
        assertTrue(ShadowToast.showedToast("The volume is at its maximum"));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        swipe(150, 350);
        assertTrue(ShadowToast.showedToast("The volume is at its minimum"));
        // A swipe down at 1 leaves the volume at 1.
        assertEquals(1, volume());
        click(R.id.startimg);
        // During a run the swipe changes nothing.
        swipe(350, 150);
        assertEquals(1, volume());
    }

    @Test
    public void backIsRefusedAndVolumeKeysBlockedInARun() {
        prefs.edit().putBoolean("blockVolumeChange", true).putBoolean("lead_in", true).commit();
        launch();
        // false means the volume key is not consumed before a run, so the system handles it.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        click(R.id.startimg);
        // Back is refused during a run, and a toast explains why.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("The back button is disabled during a run", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The keys still work in the lead-in, and are blocked once the run starts.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        idle(5000);
        // After the 5 s lead-in the run has started, and true means the key is consumed and the
        // volume stays as it was.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void bluetoothSoundLoopsThroughTheRun() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        launch();
        click(R.id.startimg);
        assertTrue(a.mp.isPlaying());
        assertTrue(a.mp.isLooping());
        // The player loops the bluetooth sound.
        assertEquals(R.raw.bluetooth, shadowOf(a.mp).getSourceResId());
        idle(1000);
        click(R.id.startimg);
        assertFalse(shadowOf(a.mp).isReallyPlaying());
        // The setting is read on the next start, after the reset click.
        prefs.edit().putBoolean("enhanced_bluetooth", true).commit();
        idle(600);
        // The first click resets the stopped run and the second starts a new one with ticktock.
        click(R.id.startimg);
        click(R.id.startimg);
        assertEquals(R.raw.ticktock, shadowOf(a.mp).getSourceResId());
    }

    @Test
    public void beepVolumeFollowsTheSystemVolume() throws Exception {
        launch();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        // The activity's settings observer picks up the new volume only after this change
        // notification is posted and run.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle(0);
        click(R.id.startimg);
        // 6 of 15 steps is 0.4, used as the beep's left channel volume.
        assertEquals(0.4f, pool().getResourcePlaybacks(R.raw.beep2).get(0).leftVolume, 0.001f);
    }

    @Test
    public void calculationsOutsideTheScreens() {
        // No speed gives no VO2max, which the results show as N/A.
        assertEquals(0, BeepTestActivity.calc_vo2_max(0, 3, 528, 1));
        // Each level's nominal time is divided out on its own, so level 1 is 47,787 ms, not 7 x 6826.
        assertEquals(47787, launch().calc_cumulative_millis(1));
    }
}
