package net.raldetix.quranmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment 
extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference playModePreference;
	
	/**
	 * Sets the preference screen from XML and only then looks up DEFAULT_PLAY_MODE, because the
	 * preference exists only once the screen is built.
	 */
	@Override
	public final void a() {
		// Has to run after super.onCreate has set up the preference manager.
		if (this.a == null)
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		final PreferenceManager manager = this.a;
		final PreferenceScreen xmlRoot =
				this.a.a(d_3, b());
		final PreferenceScreen oldRoot = manager.c;
		boolean result = false;
		// A screen is replaced and rebound only when it really changed; the old screen gets l()
		// first.
		if (xmlRoot != oldRoot) {
			result = true;
			if (manager.c != null)
				manager.c.l();
			manager.c = xmlRoot;
		}
		if (result && xmlRoot != null) {
			b = true;
            if (c && !e.hasMessages(1))
            	e.obtainMessage(1).sendToTarget();
		}
        // Only after loading the preference, retrieve the pointer to the playMode preference object
        // from the created screen object
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Shows the current entry of the play mode list when the screen opens; this relies on a()
        // having found the preference.
        playModePreference.a((CharSequence) playModePreference.f().toString());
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
        Preference preference = a(key);
        // Only list preferences of this screen update the text they show; other keys are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.a(listPreference.f());
        }
    }
}
