/*
 * Exercises the podcast screen, its episode screen and preferences, the repeat indicator, the
 * column grid and the scrim layouts under Robolectric. podcastScreen builds the podcast screen
 * while a StubServer is open and runs the Host so its feed is loaded, and most tests start from
 * it. row forces a measure and layout so a RecyclerView row exists before it is clicked or read.
 * Screens opened by a tap are rebuilt from the intent the tap started. The last two tests set up
 * views by hand: a RecyclerView on resources with an 80 px column width, and each scrim layout
 * drawn into a bitmap before and after insets are applied.
 */
package net.raldetix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UiShellTest {

    static View row(RecyclerView list, int position) {
        // A 0 spec is UNSPECIFIED; the fixed 1080 by 4000 layout then makes the list create
        // holders for the visible rows, since without a layout the lookup would find none.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The podcast screen with the episodes of the stub server's feed. */
    static ActivityController<Podcast37190> podcastScreen(Host host) throws Exception {
        // The screen is built and the Host run inside the try, so the feed is fetched before the
        // server closes.
        try (StubServer server = new StubServer()) {
            ActivityController<Podcast37190> podcast = Robolectric.buildActivity(Podcast37190.class).setup();
            host.run();
            return podcast;
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingAnEpisodeRowOpensItsEpisodeScreen() throws Exception {
        Host host = new Host();
        Podcast37190 podcast = podcastScreen(host).get();
        // Row 1 is the second episode, checked below as "Episode 2".
        row(podcast.findViewById(R.id.recycler), 1).performClick();
        Intent open = shadowOf(podcast).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(Podcast37190_Episode.class, open).setup().get();
        host.run();
        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertEquals("Feb 2, 2021", text(episode, R.id.date_text));
        assertEquals("The second episode of the stand-in feed.", text(episode, R.id.description_text));
    }

    @Test
    public void longPressingAnEpisodeRowShowsItsContextMenu() throws Exception {
        Host host = new Host();
        Podcast37190 podcast = podcastScreen(host).get();
        row(podcast.findViewById(R.id.recycler), 1).performLongClick();
        host.run();
        // The long-press menu is a framework dialog, not the support AlertDialog used in the
        // preferences test.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        assertEquals(1, items.getAdapter().getCount());
        MenuItem stream = (MenuItem) items.getAdapter().getItem(0);
        assertEquals("Stream", stream.getTitle().toString());
        // The single item's id is 1.
        assertEquals(1, stream.getItemId());
    }

    @Test
    public void preferencesItemOpensThePlayModeChoice() throws Exception {
        Host host = new Host();
        Podcast37190 podcast = podcastScreen(host).get();
        Toolbar toolbar = podcast.findViewById(R.id.toolbar);
        // Triggers the toolbar's Preferences item as a tap would.
        toolbar.getMenu().performIdentifierAction(R.id.preferences, 0);
        Intent open = shadowOf(podcast).getNextStartedActivity();
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, open).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        Preference mode = fragment.findPreference("DEFAULT_PLAY_MODE");
        // Before any choice the summary reads "Stream".
        assertEquals("Stream", mode.getSummary().toString());
        // Row 0 of the preferences list is the play-mode entry; clicking it opens a list dialog.
        row(fragment.getListView(), 0).performClick();
        host.run();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is "Download first", saved as PlayMode.DOWNLOAD and read back through
        // getDefaultPlayMode.
        choices.performItemClick(null, 1, 1);
        host.run();
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(podcast));
    }

    @Test
    public void theRepeatIndicatorCyclesOneTrackAllTracksOff() throws Exception {
        Podcast37190 podcast = podcastScreen(new Host()).get();
        // This screen's layout holds no controls; a view with the indicator's id stands for it.
        View repeat = new View(podcast);
        repeat.setId(R.id.indicator_repeat);
        // The preferences file the screen writes REPEAT_MODE to.
        SharedPreferences prefs = podcast.getSharedPreferences("net.samplepublisher.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        // Three clicks in turn must store ONE_TRACK, ALL_TRACKS, then OFF.
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            podcast.onClick(repeat);
            assertEquals(mode, prefs.getString("REPEAT_MODE", null));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void columnGridTakesItsSpanCountFromTheColumnWidth() {
        // The app's column_width is 0dp (no screen uses the grid); here it is 80 px: 320 / 80 = 4.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Resources base = activity.getResources();
        // Only column_width is overridden; every other dimension comes from the activity's
        // resources.
        Resources columns80px = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getDimensionPixelSize(int id) {
                return id == R.dimen.column_width ? 80 : super.getDimensionPixelSize(id);
            }
        };
        // The wrapper hands the 80 px resources to both the list and the layout manager.
        Context context = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return columns80px;
            }
        };
        RecyclerView list = new RecyclerView(context);
        // Starts with a span count of 1, which the layout must replace.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(context, 1);
        list.setLayoutManager(grid);
        activity.setContentView(list);
        // Idling lets the attach and layout pass run, after which the width is 320 px at mdpi.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(320, list.getWidth());
        assertEquals(4, grid.getSpanCount());
        // Attached again, it computes from its own count once more, not from the last result.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, grid.getSpanCount());
    }

    static Bitmap drawn(View view) {
        // A 100 by 100 ARGB bitmap begins all 0, so any pixel not painted reads 0.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimLayoutsPaintTheInsetStrips() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The inset foreground is opaque red, read by each layout from its attribute set.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        for (Class<?> type : new Class<?>[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class}) {
            // Each layout is built through its (Context, AttributeSet) constructor.
            ViewGroup scrim = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class)
                    .newInstance(app, attrs);
            FrameLayout parent = new FrameLayout(app);
            parent.addView(scrim);
            parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            parent.layout(0, 0, 100, 100);
            // Without insets no strip is painted.
            assertEquals(0, drawn(parent).getPixel(50, 5));

            scrim.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(4, 10, 6, 5)).build());
            Bitmap after = drawn(parent);
            String name = type.getSimpleName();
            // (50,5) lies in the 10 px top strip; (50,97) in the bottom strip from 95; (2,50) in
            // the left 4 px; (97,50) in the right strip from 94.
            assertEquals(name, Color.RED, after.getPixel(50, 5));
            assertEquals(name, Color.RED, after.getPixel(50, 97));
            assertEquals(name, Color.RED, after.getPixel(2, 50));
            assertEquals(name, Color.RED, after.getPixel(97, 50));
            assertEquals(name, 0, after.getPixel(50, 50));
            // (50,91) sits just above the bottom strip, so it stays 0 like the center.
            assertEquals(name, 0, after.getPixel(50, 91));
        }
    }
}
