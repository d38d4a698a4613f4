/*
 * Shows the podcast preferences screen under an app toolbar and offers a static lookup of the
 * default play mode kept in the default shared preferences.
 */
package net.raldetix.quranmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;										 

	/**
	 * Returns STREAM when the preference has never been set; a stored string that is not a
	 * PlayMode name makes valueOf throw.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode mode = PlayMode.STREAM;
		SharedPreferences sharedPref = 
				PreferenceManager.getDefaultSharedPreferences(context);
    	if (sharedPref != null) {
    		mode = PlayMode.valueOf(sharedPref.getString(
    			"DEFAULT_PLAY_MODE", 
    			PlayMode.STREAM.name()));
    	}
    	return mode;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain podcast_pref_content, which the fragment replaces.
		setContentView(R.layout.podcast_preferences_layout);
		// Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
		.commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null){  
          setSupportActionBar(toolbar);
        }
        // Up navigation enabled here is handled in onOptionsItemSelected, which simply finishes
        // the activity.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) { 
          ab.setDisplayHomeAsUpEnabled(true);
          ab.setHomeButtonEnabled(true);
          ab.setTitle(R.string.options_menu_preferences);
        }
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
        // Reports the stop to AdManager after the framework's own handling.
        AdManager.onActivityStopped(this);
	}
}
