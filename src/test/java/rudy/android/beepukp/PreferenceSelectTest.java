/*
 * Opens the PreferenceSelect screen under Robolectric and checks how it depends on the device and
 * on stored values. Tone summaries are built from MediaStore audio rows inserted by tone. The
 * movement sensitivity summary ends with its value in brackets. The auto-stop settings and vibrate
 * depend on an accelerometer and a vibrator. Anything the screen reads when it opens, such as
 * stored preferences, sensors or the vibrator flag, must be set before open is called.
 */
package rudy.android.beepukp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PreferenceSelectTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private PreferenceSelect open() {
        // setup takes the activity through resume, so the preference summaries and listeners are
        // ready when this returns.
        return Robolectric.buildActivity(PreferenceSelect.class).setup().get();
    }

    private void addAccelerometer() {
        // Must run before open, because the screen removes the auto-stop settings when no
        // accelerometer is found.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private Uri tone(String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title + ".ogg");
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Returns the content URI of the new audio row, whose stored string is what the tone
        // preferences hold.
        return app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void summariesShowTheToneTitlesAndTheSensitivityInBrackets() {
        addAccelerometer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Stored before the screen opens, so the summary is built from the row's title when the
        // screen loads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("level_tone", tone("Chime").toString()).commit();
        PreferenceSelect settings = open();
        assertEquals("Chime", settings.findPreference("level_tone").getSummary());
        Preference shuttle = settings.findPreference("shuttle_tone");
        // Calling the listener directly shows that it sets the summary itself and returns true so
        // the value is accepted.
        assertTrue(shuttle.getOnPreferenceChangeListener().onPreferenceChange(shuttle, tone("Whistle").toString()));
        assertEquals("Whistle", shuttle.getSummary());
        EditTextPreference sensitivity = (EditTextPreference) settings.findPreference("movement_sensitivity");
        // With nothing stored, the summary shows the default 5 in brackets.
        assertTrue(sensitivity.getSummary().toString().endsWith("Default 5. Increase if 'Stop' is not being triggered [5]"));
        assertTrue(sensitivity.getOnPreferenceChangeListener().onPreferenceChange(sensitivity, "7"));
        assertTrue(sensitivity.getSummary().toString().endsWith(" [7]"));
        // The listener was called directly, bypassing the framework's own saving, so the stored
        // "7" shows that the listener writes the value itself.
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(app).getString("movement_sensitivity", null));
        assertTrue(settings.findPreference("do_vibrate").isEnabled());
    }

    @Test
    public void aToneThatCannotBeFoundKeepsTheFallbackTitle() {
        Preference shuttle = open().findPreference("shuttle_tone");
        // With no stored tone, the summary keeps its fallback title.
        assertEquals("Unknown", shuttle.getSummary());
        // A null value cannot be looked up, so the summary shows the failure text.
        shuttle.getOnPreferenceChangeListener().onPreferenceChange(shuttle, null);
        assertEquals("Failed to retrieve ringtone name", shuttle.getSummary());
    }

    @Test
    public void withoutAnAccelerometerTheAutoStopSettingsAreGone() {
        PreferenceSelect settings = open();
        assertNull(settings.findPreference("auto_stop"));
        assertNull(settings.findPreference("movement_sensitivity"));
        // Only the auto-stop settings are removed, and other settings stay.
        assertNotNull(settings.findPreference("lead_in"));
    }

    @Test
    public void withoutAVibratorVibrateIsOffAndDisabled() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("do_vibrate", true).commit();
        // Set before opening, so the screen sees a device with no vibrator.
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        CheckBoxPreference vibrate = (CheckBoxPreference) open().findPreference("do_vibrate");
        assertFalse(vibrate.isEnabled());
        assertFalse(vibrate.isChecked());
        assertEquals("This device has no vibrator", vibrate.getSummary());
        // The stored true is overwritten with false, not just hidden by the disabled box.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("do_vibrate", true));
    }
}
