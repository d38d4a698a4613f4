/*
 * Checks two UI rules shared by the app's screens: which screens show the Up arrow and a
 * Preferences item, and how an episode row shows cache status and saved play position. The first
 * test opens the audio, podcast and episode screens, the episode one from the intent a podcast row
 * click starts, and compares them through two static helpers. The second drives AudioCacheService
 * through each cache state for one episode uri and rebinds the list after each change to read the
 * row. Stopping the screen at the end shows that status and position vanish once it is no longer
 * bound to the cache.
 */
package net.raldetix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UiShellRulesTest {

    static boolean showsUp(AndromoActivity screen) {
        // True only when the DISPLAY_HOME_AS_UP bit is set in the action bar's display options.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    static boolean hasPreferences(AndromoActivity screen) {
        // Looks the item up in the toolbar's menu; a null result means the screen added no
        // Preferences item.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.preferences) != null;
    }

    @Test
    public void onlyTheEpisodeScreenShowsUpAndUpClosesIt() throws Exception {
        Host host = new Host();
        Audio528643 audio = Robolectric.buildActivity(Audio528643.class).setup().get();
        Podcast37190 podcast = UiShellTest.podcastScreen(host).get();
        UiShellTest.row(podcast.findViewById(R.id.recycler), 0).performClick();
        // The episode screen is built from the intent the row click started, so it gets the same
        // extras.
        Podcast37190_Episode episode = Robolectric.buildActivity(Podcast37190_Episode.class,
                shadowOf(podcast).getNextStartedActivity()).setup().get();
        host.run();
        assertEquals(false, showsUp(audio));
        assertEquals(false, showsUp(podcast));
        assertEquals(true, showsUp(episode));
        // The boolean of onCreateOptionsMenu: the audio screen adds no Preferences item.
        assertEquals(false, hasPreferences(audio));
        assertEquals(true, hasPreferences(podcast));
        assertEquals(true, hasPreferences(episode));
        // clickMenuItem returns true when the home item is handled, and handling it must finish
        // the screen.
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        assertTrue(episode.isFinishing());
    }

    @Test
    public void episodeRowsShowCacheStatusAndSavedPosition() throws Exception {
        Host host = new Host();
        ActivityController<Podcast37190> screen = UiShellTest.podcastScreen(host);
        Podcast37190 podcast = screen.get();
        RecyclerView list = podcast.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = adapter.getItem(0).uri;
        // One pass per CacheState, all with position 1500 ms for row 0's uri.
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            cache.setProgressAndStatus(uri, 1500, state);
            host.run();
            // Rebinding is needed because changing the cache alone does not redraw the row.
            adapter.notifyDataSetChanged();
            TextView status = UiShellTest.row(list, 0).findViewById(R.id.row_status);
            // NONE, STOPPED and READY hide the status view; each other state shows its own label.
            boolean hidden = state == CacheItem.CacheState.NONE || state == CacheItem.CacheState.STOPPED
                    || state == CacheItem.CacheState.READY;
            // The state name is the failure message, naming the state that broke.
            assertEquals(state.name(), hidden ? View.GONE : View.VISIBLE, status.getVisibility());
            if (!hidden) {
                assertEquals(state.getLabel(podcast), status.getText().toString());
            }
        }
        // Saved position 1500 ms of a 2 s episode; none saved on the next row.
        cache.setProgressAndStatus(adapter.getItem(1).uri, 0, CacheItem.CacheState.DOWNLOADING);
        adapter.notifyDataSetChanged();
        ProgressBar played = UiShellTest.row(list, 0).findViewById(R.id.row_progress);
        assertEquals(View.VISIBLE, played.getVisibility());
        assertEquals(2000, played.getMax());
        assertEquals(1500, played.getProgress());
        assertEquals(View.GONE, UiShellTest.row(list, 1).findViewById(R.id.row_progress).getVisibility());
        // Once the screen stops it unbinds the cache: no status and no position are shown.
        screen.pause().stop();
        assertEquals(View.GONE, UiShellTest.row(list, 1).findViewById(R.id.row_status).getVisibility());
        assertEquals(View.GONE, UiShellTest.row(list, 0).findViewById(R.id.row_progress).getVisibility());
    }
}
