/*
 * Builds the settings screen from the preferences XML, then removes entries that do not apply to
 * the current mode, native audio support, low-latency path or Android version. Each removal looks
 * up a preference and its parent group by key and sits in its own try, so a missing key or group
 * does not stop the steps after it. The static instance points at the live activity from the end
 * of onCreate until onDestroy.
 */
package com.draravio.SoundWire;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

public class PreferencesFromXml extends PreferenceActivity {
	
	static PreferencesFromXml instance = null;

	@SuppressWarnings("deprecation")
	@Override
    protected
    void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        
        // This has to run first, because every findPreference below searches the hierarchy it
        // inflates.
        addPreferencesFromResource (R.xml.preferences);

        Preference pref;

        try {
	        pref = findPreference("do_reliable");
	        PreferenceGroup pCat = 
	        		(PreferenceGroup) findPreference("category_comm_preferences");
	        pCat.removePreference (pref);
        }
        catch (Exception e) {
        }

        try {
	        pref = findPreference("category_full_version_preferences");
	        PreferenceGroup pCat = (PreferenceGroup) findPreference("all_preferences");
	        pCat.removePreference (pref);
        }
        catch (Exception e) {
        }
        
        if (!SoundWire.proMode) try {
	        pref = findPreference("do_latencysteer");
	        PreferenceGroup pCat = 
	        		(PreferenceGroup) findPreference("category_comm_preferences");
	        pCat.removePreference (pref);
        }
        catch (Exception e) {
        }

        // Exactly one buffer-size preference remains: in pro mode do_buffersize is removed and
        // do_buffersize_ms stays; otherwise do_buffersize_ms is removed.
        try {
        	pref = 
        			SoundWire.proMode ?
	        		findPreference("do_buffersize") :
	        		findPreference("do_buffersize_ms");
	        PreferenceGroup pCat = 
	        		(PreferenceGroup) findPreference("category_comm_preferences");
	        pCat.removePreference (pref);
        }
        catch (Exception e) {
        }
        
        if (! SoundWire.nativeLoaded) try {
	        pref = findPreference("do_nativeaudio");
	        PreferenceGroup pCat = 
	        		(PreferenceGroup) findPreference("category_device_preferences");
	        pCat.removePreference (pref);
        }
        catch (Exception e) {
        }

        if (! SoundWire.lowLatencyPath) try {
	        pref = findPreference("do_disablefastpath");
	        PreferenceGroup pCat = 
	        		(PreferenceGroup) findPreference("category_device_preferences");
	        pCat.removePreference (pref);
        }
        catch (Exception e) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) try { // Android 8 or more advanced
            pref = findPreference("do_muteaudiooncalls");
            PreferenceGroup pCat =
                    (PreferenceGroup) findPreference("category_device_preferences");
            pCat.removePreference(pref);
        }
        catch (Exception e) {
        }

        // This is set last, so instance is only published once all removals have run.
        instance = this;
    }

	@Override
	public
    void onDestroy () {
		super.onDestroy ();
    	// Clearing it stops the static field from referencing a destroyed activity.
    	instance = null;
	}
}
