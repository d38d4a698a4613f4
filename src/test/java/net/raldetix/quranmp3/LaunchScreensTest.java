/*
 * Checks that each launcher screen, once Host has run its startup work, lists its rows: four
 * tracks on the audio screen and three feed episodes on the podcast screen.
 */
package net.raldetix.quranmp3;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreensTest {

    static String rowTitle(RecyclerView list, int position) {
        // Measuring and laying out into a 1080 by 4000 area makes the RecyclerView bind holders
        // for its rows; without it findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void audioPlayerListsTheTracksOfItsArrays() {
        // Host is made first, so the screen's service binds are wired up.
        Host host = new Host();
        Audio528643 screen = Robolectric.buildActivity(Audio528643.class).setup().get();
        host.run();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track 1", rowTitle(list, 0));
        assertEquals("Live stream", rowTitle(list, 3));
    }

    @Test
    public void podcastScreenListsTheEpisodesOfItsFeed() throws Exception {
        try (StubServer server = new StubServer()) {
            Host host = new Host();
            Podcast37190 screen = Robolectric.buildActivity(Podcast37190.class).setup().get();
            host.run();
            RecyclerView list = screen.findViewById(R.id.recycler);
            assertEquals(3, list.getAdapter().getItemCount());
            // Row 0 is Episode 3, the episode EpisodeCacheTest reaches at position 0.
            assertEquals("Episode 3", rowTitle(list, 0));
        }
    }
}
