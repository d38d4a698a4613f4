package net.raldetix.quranmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment 
extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference playModePreference;
	
	/**
	 * Sets the preference screen from XML and only then looks up DEFAULT_PLAY_MODE, because the
	 * preference exists only once the screen is built.
	 */
	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
		// Has to run after super.onCreate has set up the preference manager.
		addPreferencesFromResource(R.xml.podcast_preferences);
        // Only after loading the preference, retrieve the pointer to the playMode preference object
        // from the created screen object
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Shows the current entry of the play mode list when the screen opens; this relies on onCreatePreferences()
        // having found the preference.
        playModePreference.setSummary(playModePreference.getEntry());
		SharedPreferences sharedPref = 
				PreferenceManager.getDefaultSharedPreferences(this.getActivity());
    	// The listener is registered in onResume and removed in onPause, so it only gets changes
    	// while the screen is visible.
    	if (sharedPref != null) {
    		sharedPref.registerOnSharedPreferenceChangeListener(this);
    	}
    }
    
    @Override
    public void onPause() {
        super.onPause();
		SharedPreferences sharedPref = 
				PreferenceManager.getDefaultSharedPreferences(this.getActivity());
    	if (sharedPref != null) {
    		sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    	}
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        // Only list preferences of this screen update the text they show; other keys are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
