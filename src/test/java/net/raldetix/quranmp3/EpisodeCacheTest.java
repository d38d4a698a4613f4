/*
 * Exercises the episode screen's download, cancel, delete, saved-position and cache-map behaviour
 * under Robolectric, with a StubServer supplying the feed and audio and Host running each service
 * the screens start. setUp resets the static cache registry, mounts external storage and makes
 * every media source 2000 ms long, so each test starts from an empty cache. openEpisode opens the
 * podcast list once, clicks a row and builds the episode screen from the intent the list started.
 * Each user action is followed by host.run, so the downloads and player commands it queued finish
 * before the asserts.
 */
package net.raldetix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The episode screen's cache jobs; the episode is opened as the podcast screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeCacheTest {
    /**
     * Ids of context-menu items, passed to onContextItemSelected in the cancel and delete tests.
     */
    private static final int CANCEL = 13;
    private static final int DELETE = 19;

    private StubServer server;
    private Host host;
    /**
     * Built lazily by openEpisode and reused for later episodes; the save-and-load test sets it
     * back to null so it is rebuilt under a new Host.
     */
    private ActivityController<Podcast37190> podcast;
    /**
     * The audio URL of the third episode, which the podcast list shows at position 0, so
     * openEpisode(0, ...) acts on this URL.
     */
    private String uri;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted external storage;
        // aDownloadThatQueuesNothingDropsTheForegroundNotification later switches it to unmounted
        // to make a download refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(2000, 0): every source lasts 2000 ms and prepares with no delay, which keeps
        // the position checked in aSavedPositionIsKeptPerEpisodeAndUsedOnPlay below 2000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The registry is static, as in one process; each test starts with an empty one.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server = new StubServer();
        host = new Host();
        uri = server.base + "/Podcast37190/ep3.mp3";
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ActivityController<Podcast37190_Episode> openEpisode(int position, PlayMode mode) {
        // The play mode is committed synchronously before the row is clicked, so the preference is
        // in place when the episode screen is built.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", mode.name()).commit();
        if (podcast == null) {
            // The list is built and Host run only once per test, so later calls open further
            // episodes from the same list.
            podcast = Robolectric.buildActivity(Podcast37190.class).setup();
            host.run();
        }
        podcast.get().onItemClick(position);
        // The row click starts the episode screen by intent; the test builds the screen from that
        // same intent.
        Intent intent = shadowOf(podcast.get()).getNextStartedActivity();
        ActivityController<Podcast37190_Episode> episode =
                Robolectric.buildActivity(Podcast37190_Episode.class, intent).setup();
        // Runs the looper and every service the new screen started before the caller inspects it.
        host.run();
        return episode;
    }

    /** Opens the first episode in play mode DOWNLOAD and presses Play. */
    private ActivityController<Podcast37190_Episode> playInDownloadMode() {
        ActivityController<Podcast37190_Episode> episode = openEpisode(0, PlayMode.DOWNLOAD);
        episode.get().findViewById(R.id.play).performClick();
        host.run();
        return episode;
    }

    /**
     * Host keeps one instance per service class, so this is the same AudioCacheService whose
     * binder the screens are bound to.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private static String status(Podcast37190_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /** Idles the main looper until the condition holds (work on other threads is awaited). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of a 10 ms sleep, about 10 s, each followed by idling the main
        // looper so broadcasts from the downloader thread are delivered; the final assert fails
        // once the rounds run out.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void playInDownloadModeDownloadsThenPlayAgainPlaysFromTheCache() {
        // In DOWNLOAD mode the first Play only downloads: the file is cached and the player stays
        // idle.
        Podcast37190_Episode episode = playInDownloadMode().get();
        assertTrue(new File(cache().getFilePath(uri)).isFile());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItemStatus(uri));
        assertEquals("Downloaded", status(episode));
        assertFalse(host.service(AudioService.class).isPlaying());

        // The second Play on a downloaded episode plays it, and from the cached file.
        episode.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(host.service(AudioService.class).isPlaying());
        assertTrue(host.service(AudioService.class).isPlayingFromCache());
    }

    @Test
    public void aDownloadThatQueuesNothingDropsTheForegroundNotification() {
        playInDownloadMode();
        // Already in the cache: nothing is downloaded.
        assertTrue(cache().startDownload(uri, false, false, null));
        // startDownload returned true with nothing queued, and the service still leaves the
        // foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // With storage unmounted download() refuses and returns false, again without staying in
        // the foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache().download(server.base + "/Podcast37190/ep2.mp3", false));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void theUnnamedCacheIsMergedIntoTheFirstFileSwitchedTo() {
        // The status is set before any switchCache, so it lives in the unnamed cache the registry
        // starts with.
        cache().setStatus(uri, CacheItem.CacheState.QUEUED);
        cache().switchCache("audio_cache.dat");
        host.run();
        // After switching to the named file, the QUEUED entry is still there, merged in.
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItemStatus(uri));
    }

    @Test
    public void aTrackShownWhileAnotherIsPausedKeepsItsOwnPositionAndStillTime() {
        // The second episode, in STREAM mode, so playing it leaves the first episode's URL
        // untouched.
        ActivityController<Podcast37190_Episode> controller = openEpisode(1, PlayMode.STREAM);
        Podcast37190_Episode episode = controller.get();
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        seekBar.setProgress(1500);
        // setProgress alone reports fromUser false; calling the listener with true stands in for a
        // user drag to 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        episode.findViewById(R.id.play).performClick();
        host.run();
        episode.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(host.service(AudioService.class).isPaused());

        // The first episode, never played, is shown while the second one stays paused.
        controller.newIntent(new Intent().putExtra("TRACK_INDEX", 0));
        host.run();
        // The newly shown episode starts at 0, not at the paused track's 1500.
        assertEquals(0, seekBar.getProgress());
        // After half a second of looper time, the current-time view is still visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        host.run();
        // The download from the options menu acts on the shown first episode, and the progress
        // saved for it stays below the other episode's 1500.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItemStatus(uri));
        assertTrue(cache().getProgress(uri) < 1500);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        Podcast37190_Episode episode = openEpisode(0, PlayMode.DOWNLOAD).get();
        // The latch is set as the server's hold before Play and counted down only after the
        // cancel.
        server.hold = new CountDownLatch(1);
        // No host.run here: the download request stays queued, so the test can hand it to a
        // downloader it holds.
        episode.findViewById(R.id.play).performClick();

        // The downloader works on its own thread, as on a device, so a cancel can reach it.
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(download, 0, 1);
        // Waits until the download is under way before cancelling, so the cancel meets a running
        // job.
        await(() -> cache().getItemStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        episode.onContextItemSelected(new RoboMenuItem(CANCEL));
        // The next service start, made by the cancel, goes to the same downloader instance with
        // start id 2.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        server.hold.countDown();
        await(() -> cache().getItemStatus(uri) == CacheItem.CacheState.CANCELLED);
        // Neither the finished file nor its .part file may remain after a cancel.
        assertFalse(new File(cache().getFilePath(uri)).exists());
        assertFalse(new File(cache().getFilePath(uri) + ".part").exists());
        assertEquals("Download cancelled", status(episode));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        Podcast37190_Episode episode = playInDownloadMode().get();
        File file = new File(cache().getFilePath(uri));
        assertTrue(file.isFile());

        // Delete from the context menu on a downloaded episode.
        episode.onContextItemSelected(new RoboMenuItem(DELETE));
        host.run();
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
        assertEquals("Deleted", status(episode));
        assertEquals("Downloaded file deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheMapIsSavedOnStopAndLoadedBackWithItsItems() {
        // Stopping the episode screen writes the cache map to the app's files directory.
        playInDownloadMode().pause().stop();
        host.run();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").isFile());

        // A new process: a fresh service with an empty registry loads the file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // A new Host drops the old one's receivers, as a new process would.
        host = new Host();
        // Forces openEpisode to build a fresh podcast screen under the new Host.
        podcast = null;
        openEpisode(0, PlayMode.DOWNLOAD);
        CacheItem item = cache().getCacheItem(uri);
        // Items read back from the file carry the merged flag and keep their DOWNLOADED state.
        assertTrue(item.merged);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void aSavedPositionIsKeptPerEpisodeAndUsedOnPlay() {
        ActivityController<Podcast37190_Episode> first = openEpisode(0, PlayMode.STREAM);
        SeekBar seekBar = first.get().findViewById(R.id.seekbar);
        seekBar.setProgress(1500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        first.pause().stop();
        ActivityController<Podcast37190_Episode> second = openEpisode(1, PlayMode.STREAM);
        // The second episode has no saved position and opens at 0.
        assertEquals(0, ((SeekBar) second.get().findViewById(R.id.seekbar)).getProgress());
        second.pause().stop();

        Podcast37190_Episode again = openEpisode(0, PlayMode.STREAM).get();
        // Reopening the first episode restores its own 1500 ms.
        assertEquals(1500, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
        again.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(host.service(AudioService.class).isPlaying());
        int position = host.service(AudioService.class).getCurrentPosition();
        // Play starts at the saved position; with 2000 ms tracks, the position must lie in [1500,
        // 2000).
        assertTrue("position " + position, position >= 1500 && position < 2000);
    }

    @Test
    public void aDownloadAnsweredWithHtmlEndsInErrorWithItsMessageShown() {
        Podcast37190_Episode episode = openEpisode(0, PlayMode.DOWNLOAD).get();
        // The server answers with an HTML content type, which the download rejects.
        server.contentType = "text/html";
        episode.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, cache().getItemStatus(uri));
        assertFalse(new File(cache().getFilePath(uri)).exists());
        // The status line shows the error message the downloader reported.
        assertEquals("Error: Unexpected content type: text/html", status(episode));
    }
}
