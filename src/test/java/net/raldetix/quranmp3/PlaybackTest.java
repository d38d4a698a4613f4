/*
 * Drives AudioService through the audio-player screen and checks the player state, the screen's
 * texts and the STATE_CHANGED broadcasts it sends. openScreen makes a new Host, opens the screen
 * and runs Host, and only then registers the receiver, so states holds just what each test's own
 * actions cause. Every action goes through tapRow, click or elapse, which end with host.run, so
 * started services are handled before the asserts. elapse also moves the main looper's clock,
 * which lets tracks play on and complete.
 */
package net.raldetix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback as the audio-player screen drives AudioService: rows, control buttons, menu and seek
 * bar. Every track lasts 65 s and prepares at once, unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Each broadcast STATE extra in order, such as Preparing, Playing or Paused.
     */
    private final List<String> states = new ArrayList<>();
    private Host host;
    private Audio528643 screen;
    private AudioService service;

    @Before
    public void openScreen() {
        // Every source lasts 65000 ms and prepares with no delay; some tests replace this
        // provider.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(65000, 0));
        host = new Host();
        screen = Robolectric.buildActivity(Audio528643.class).setup().get();
        host.run();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after host.run, on the LocalBroadcastManager the new Host reset, so startup
        // states are not recorded.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("net.raldetix.quranmp3.extra.STATE"));
            }
        }, filter);
    }

    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Lays the list out first, so the row has a view holder to click.
        LaunchScreensTest.rowTitle(list, position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void elapse(long ms) {
        // Advancing the looper clock lets playback progress and completion callbacks fire before
        // Host runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // Robolectric's clock creeps a few ms while the looper idles.
    private void assertPosition(int ms) {
        // Positions are checked to within 500 ms.
        assertEquals(ms, service.getCurrentPosition(), 500);
    }

    private void assertTrack(int index, String state) {
        assertEquals(index, service.currentTrackIndex);
        assertEquals(state, service.getPlayerState().name());
    }

    @Test
    public void tappedTrackPlaysAndShowsItsTitleAndLength() {
        tapRow(1);
        // A tap sends exactly Preparing, then Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Track 2", text(R.id.track_title));
        // 65000 ms is 1 min 5 s.
        assertEquals("1:05", text(R.id.time_total));
    }

    @Test
    public void pauseThenPlayResumesWherePaused() {
        tapRow(0);
        elapse(10000);
        click(R.id.pause);
        // Five seconds paused must not move the position.
        elapse(5000);
        assertTrack(0, "Paused");
        click(R.id.play);
        assertTrack(0, "Playing");
        // Resumes at the 10 s reached before the pause.
        assertPosition(10000);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheTitle() {
        tapRow(0);
        elapse(10000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrack(0, "Stopped");
        assertEquals("", text(R.id.track_title));
        // Stop resets the shown current time to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveTheCurrentTrack() {
        tapRow(0);
        click(R.id.next);
        assertTrack(1, "Playing");
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertTrack(0, "Playing");
        assertEquals("Track 1", text(R.id.track_title));
    }

    @Test
    public void completionAdvancesRepeatsOneOrStopsAtTheEnd() {
        // Row 2 plays to its end and moves on to row 3; row 3 is the last of four, so its end
        // stops playback.
        tapRow(2);
        elapse(65000);
        assertTrack(3, "Playing");
        elapse(65000);
        assertTrack(3, "Stopped");

        click(R.id.indicator_repeat); // repeat off -> repeat one
        tapRow(0);
        // With repeat one, the end of track 0 restarts track 0 from 0.
        elapse(65000);
        assertTrack(0, "Playing");
        assertPosition(0);
    }

    @Test
    public void draggingTheSeekBarMovesThePosition() {
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Called with fromUser true, as a user drag would be; 30000 ms shows as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertPosition(30000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void sourceThatFailsReportsTheErrorOnScreen() {
        String stream = screen.getString(R.string.Audio528643_stream_url);
        // Using the live-stream row's URL as a data source throws this IOException, so the tap
        // ends Stopped and the message is shown after "Error: ".
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream), new IOException("Connection refused"));
        tapRow(3);
        assertEquals("Stopped", service.getPlayerState().name());
        assertEquals("Error: Connection refused", text(R.id.track_title));
    }

    // Error paths: a player error while playing stops, and the message stays after the Stopped.
    @Test
    public void playerErrorWhilePlayingStopsAndShowsTheMessage() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            MediaInfo info = new MediaInfo(65000, 0);
            // An error with what 1 and extra -1004 fires 5 s into playback; elapse(6000) passes
            // it, and the title shows the two numbers joined by a slash.
            info.scheduleErrorAtOffset(5000, 1, -1004);
            return info;
        });
        tapRow(0);
        elapse(6000);
        assertEquals("Stopped", service.getPlayerState().name());
        assertEquals("Error: 1/-1004", text(R.id.track_title));
    }

    // PLAY rules: the playing track is not restarted, a stopped one restarts at 0, a PAUSE given
    // while preparing holds the prepared track, and a later PLAY of that track overrules it.
    @Test
    public void playResumesOrRestartsByState() {
        tapRow(0);
        elapse(10000);
        // Tapping the track already playing keeps its position and sends no new states.
        tapRow(0);
        assertPosition(10000);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);

        shadowOf(screen).clickMenuItem(R.id.stop);
        // After a stop, the same tap restarts the track at 0.
        tapRow(0);
        assertTrack(0, "Playing");
        assertPosition(0);

        // From here on, sources take 1000 ms to prepare, so a pause can land while the track is
        // preparing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(65000, 1000));
        tapRow(1);
        click(R.id.pause);
        elapse(1000);
        // The pause given while preparing leaves track 1 paused once it is prepared.
        assertTrack(1, "Paused");

        tapRow(2);
        click(R.id.pause);
        // A second tap on the same track before it is prepared overrules the pending pause.
        tapRow(2);
        elapse(1000);
        assertTrack(2, "Playing");
    }

    // Seek rules: a drag while the track prepares is applied once it is prepared.
    @Test
    public void seekWhilePreparingAppliesWhenPrepared() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(65000, 1000));
        tapRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The drag to 20000 ms comes before the track is prepared.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        elapse(1000);
        assertTrack(0, "Playing");
        assertPosition(20000);
    }

    @Test
    public void timeFormatterRules() {
        // -1 shows 0:00, and partial seconds are dropped: 999 ms is 0:00 and 59999 ms is 0:59.
        assertEquals("0:00", TimeFormatter.formatMillis(-1));
        assertEquals("0:00", TimeFormatter.formatMillis(999));
        assertEquals("0:59", TimeFormatter.formatMillis(59999));
        assertEquals("59:59", TimeFormatter.formatMillis(3599000));
        // Hours appear from 3600000 ms; 3725000 ms is 1 h 2 min 5 s, shown as 1:02:05.
        assertEquals("1:00:00", TimeFormatter.formatMillis(3600000));
        assertEquals("1:02:05", TimeFormatter.formatMillis(3725000));
        // 3000000 s is 833 h 20 min; the hours are not capped.
        assertEquals("833:20:00", TimeFormatter.formatSeconds(3000000));
        // scaleBytes turns -5 into 0 and 2048 bytes into 2, and Long.MAX_VALUE comes out as
        // Integer.MAX_VALUE.
        assertEquals(0, TimeFormatter.scaleBytes(-5));
        assertEquals(2, TimeFormatter.scaleBytes(2048));
        assertEquals(Integer.MAX_VALUE, TimeFormatter.scaleBytes(Long.MAX_VALUE));
    }
}
