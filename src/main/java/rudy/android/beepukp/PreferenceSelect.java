/*
 * Builds a settings screen from the preferences XML and adjusts it to the device. Each of the two
 * ringtone preferences shows the title of its stored sound as its summary, and its listener
 * refreshes that title when a new tone is picked. The vibrate checkbox is disabled when there is
 * no vibrator. The two auto-stop options are removed when there is no accelerometer; otherwise the
 * sensitivity option shows its current value in brackets after a localized base summary. The
 * sensor callbacks do nothing.
 */
package rudy.android.beepukp;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

import java.util.Locale;

public class PreferenceSelect extends PreferenceActivity implements SensorEventListener {
	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        
        // Grab the user's beeps from the user preferences controls
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        
        // Now populate summary texts with user's ringtone names
        /* Set up a listener whenever a key changes             */
        final RingtonePreference rp_shuttle = (RingtonePreference) findPreference("shuttle_tone"); 
        // Sets the title of the stored tone when the screen opens; the listener below updates it
        // after later changes.
        rp_shuttle.setSummary(get_title(sp,"shuttle_tone"));

        rp_shuttle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newTone) {
            	// This fallback stays if getRingtone returns null or getTitle throws, because the
            	// catch swallows either failure.
            	String beep_title = "Failed to retrieve ringtone name";

    			try {
    				// Concatenating with "" turns the new value into a String; a null value
    				// becomes "null".
    				beep_title = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(newTone+"")).getTitle(getApplicationContext());
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
                
                rp_shuttle.setSummary(beep_title);
                // Returning true accepts the change, so the new URI is saved under the
                // "shuttle_tone" key.
                return true;
            }
        });
        
        

        final RingtonePreference rp_level = (RingtonePreference) findPreference("level_tone");
        rp_level.setSummary(get_title(sp, "level_tone")); 

        rp_level.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newTone) {
            	String beep_title = "Failed to retrieve ringtone name";
    			try {
    				beep_title = RingtoneManager.getRingtone(getApplicationContext(), 
    						Uri.parse(newTone+"")).getTitle(getApplicationContext());
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
                
                rp_level.setSummary(beep_title);
                return true;
            }
        });        		
				
        // The device has no vibrator so we just disable the option
        if (! ((Vibrator)getSystemService(VIBRATOR_SERVICE)).hasVibrator()){
            
            CheckBoxPreference myPref = (CheckBoxPreference) getPreferenceScreen().findPreference("do_vibrate");
            myPref.setEnabled(false);
            myPref.setSummary(getResources().getString(R.string.cb_vb_summary));
            // Unchecking also stores false under "do_vibrate", so an earlier true setting does not
            // remain in effect.
            myPref.setChecked(false);
            
            
        }
        
        // Can we access the accelerometer?
        Sensor accelerometer=null;
        try {
			// getDefaultSensor returns null when the device has no accelerometer; a thrown
			// exception also leaves the value null.
			accelerometer=((SensorManager)getSystemService(SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		} catch (Exception e) {
			e.printStackTrace();
		}

        // If not then we cannot use auto stop so remove these options
        if (accelerometer==null){
        	((PreferenceCategory)findPreference("test_preference")).removePreference(findPreference("auto_stop"));
        	((PreferenceCategory)findPreference("test_preference")).removePreference(findPreference("movement_sensitivity"));
        } else {
        
        	final EditTextPreference movement_sensitivity = (EditTextPreference) findPreference("movement_sensitivity"); 
        	final String movement_sensitivity_basesummary=get_basesummary();
        	// With stored text "5", the English summary ends in " [5]".
        	movement_sensitivity.setSummary(movement_sensitivity_basesummary+" ["+movement_sensitivity.getText()+"]");
        	movement_sensitivity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference pref, Object newSens) {
                // The text is set here so that getText() on the next line already returns the new
                // value, instead of the old one the preference still holds during the callback.
                movement_sensitivity.setText(newSens.toString());
           		pref.setSummary(movement_sensitivity_basesummary+" ["+movement_sensitivity.getText() +"]");
                return true;
            }
        });
        }
        
    }
	
	private String get_basesummary() {
		
		// Picks the summary by the two-letter language code. For example, "de" gives German, and
		// any unmatched code such as "fr" falls to the last branch.
		String      this_native_language = Locale.getDefault().getLanguage();

		if (this_native_language.equals("en")) {
		    return "Sensitivity to movement in 'Auto Stop' mode. Default 5. Increase if 'Stop' is not being triggered";
		} else if (this_native_language.equals("es")) {
			return "Sensibilidad al movimiento en 'Auto Stop' modo. Aumentar si 'Deténgase' no se activa";
		} else if (this_native_language.equals("de")) {
			return "Bewegung Empfindlichkeit im 'Auto Stop' Modus. Default 5. Erhöhe, wenn 'Stopp' nicht ausgelöst wird";
		} else if (this_native_language.equals("sv")) {
			return "Känslighet för rörelse i 'Auto Stop' läge. Default 5. Öka om 'Sluta' inte utlöses";
		} else {
			return "Sensitivity to movement - 'Auto Stop' mode. Default 5. Increase if 'Stop' is not being triggered";
		}
	}

	private String get_title(SharedPreferences sp, String tone_type) {
    	
    	// The "DEFAULT_SOUND" fallback applies only when the key was never stored, and it is
    	// parsed as a URI like any other value.
    	String uri=sp.getString(tone_type, "DEFAULT_SOUND");
    	Ringtone rt=null;
		try {
			rt = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(uri));
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// "Unknown" is returned when no ringtone was found or when getTitle threw.
    	String beep_title="Unknown";
    	
    	if (rt != null) {
    		try {
    		beep_title = rt.getTitle(this);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    	}
        
        return beep_title;
		
	}

	/**
	 * Empty, as is onSensorChanged; both exist only to satisfy SensorEventListener.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	public void onSensorChanged(SensorEvent event) {

	}
    

}
