/*
 * Drives the podcast and audioplayer playlist managers only through intents and checks the
 * broadcasts they send, the status they record and the playlist file they save. A local broadcast
 * receiver turns each broadcast into a short entry in heard, and the tests compare heard as an
 * ordered list. Network access goes either to StubServer, which serves the feed at the address
 * named by the feed URL resource, or through routeTo, which sends every HTTP request to a local
 * port that refuses or never answers. openPodcastScreen must clear heard and register the receiver
 * before the activity is built, so that the broadcasts sent during setup are caught.
 */
package net.raldetix.quranmp3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The playlist managers' jobs through their intents, sent by the podcast screen wherever the app sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Action prefix of the podcast manager: its actions are PODCAST + "action." + name and its
     * broadcasts PODCAST + "broadcast." + name.
     */
    private static final String PODCAST = "net.raldetix.quranmp3.Podcast37190.PlaylistManager.";
    /**
     * Extra-key prefix that both managers read, so the audioplayer intents use it as well.
     */
    private static final String EXTRA = "net.raldetix.quranmp3.PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * Entries look like "PLAYLIST_NOT_LOADED NOT_FOUND", or just "PLAYLIST_EXPANDED" when the
     * broadcast carries no status extra.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            String action = intent.getAction();
            // Keeps only the action's last dotted segment, so the prefix drops out; for example
            // "...broadcast.ERROR" with status ERROR_EXPANDING is stored as "ERROR
            // ERROR_EXPANDING".
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
    };
    /**
     * Captured when the test instance is built, before any routeTo call, so tearDown can restore
     * it and later tests are not routed to a closed port.
     */
    private final ProxySelector direct = ProxySelector.getDefault();
    private ActivityController<Podcast37190> screen;

    @After
    public void tearDown() {
        // The selector is restored before the screen closes, so any save done on stop does not go
        // through a dead proxy.
        ProxySelector.setDefault(direct);
        closeScreen();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent's categories must all be in the filter, so broadcasts that carry the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager adds a new record on each register, so unregistering first stops a
        // second listen call from recording every broadcast twice.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    /** Opens the podcast screen (closing the one before), records what its manager broadcasts. */
    private void openPodcastScreen() {
        // Closing first lets the old screen's stop-time broadcasts arrive before heard is cleared,
        // so they never reach the new screen's list.
        closeScreen();
        heard.clear();
        listen(PODCAST);
        screen = Robolectric.buildActivity(Podcast37190.class).setup();
        host.run();
    }

    private void closeScreen() {
        if (screen != null) {
            // host.run lets the stop-time save finish before any test reads or edits the saved
            // file.
            screen.pause().stop().destroy(); // it saves its list on stop
            host.run();
            screen = null;
        }
    }

    /** Sends every HTTP request to this local port, as if the feed's host were there. */
    private static void routeTo(int port) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private File savedFile() {
        return new File(host.app.getFilesDir(), Podcast37190.PLAYLIST_FILENAME);
    }

    @Test
    public void podcastFeedIsExpandedIntoEpisodesBroadcastAndSaved() throws Exception {
        // The server has to be up before the screen opens, because the screen's setup already
        // triggers the feed fetch.
        try (StubServer server = new StubServer()) {
            openPodcastScreen();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
            JSONObject saved = new JSONObject(Files.readAllLines(savedFile().toPath(), UTF_8).get(1));
            assertEquals("Stub Podcast", saved.getString("title"));
            JSONArray items = saved.getJSONArray("items");
            assertEquals(3, items.length());
            JSONObject first = items.getJSONObject(0);
            assertEquals(server.base + "/Podcast37190/ep3.mp3", first.getString("uri"));
            assertEquals(2, first.getInt("duration"));
        }
    }

    @Test
    public void savedPlaylistIsLoadedFreshAndReexpandedWhenStale() throws Exception {
        try (StubServer server = new StubServer()) {
            openPodcastScreen();
        }
        // The first screen was closed inside the first try block, so the file it saved is in place
        // for this load.
        openPodcastScreen(); // no feed now: the list comes from the file
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertEquals(3, Podcast37190_PlaylistManager.getCachedPlaylist().size());
        // The screen saves on stop, so it is closed before the header is edited; otherwise that
        // save would overwrite the edit.
        closeScreen();
        List<String> lines = Files.readAllLines(savedFile().toPath(), UTF_8);
        // 25 * 3600 * 1000L is 90,000,000 ms, a day and an hour. The long factor comes last, but
        // 25 * 3600 = 90,000 still fits in an int.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        lines.set(0, "{\"format\":1,\"savedAt\":" + dayAndHourAgo + "}");
        Files.write(savedFile().toPath(), lines, UTF_8);
        try (StubServer server = new StubServer()) {
            openPodcastScreen();
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        String header = Files.readAllLines(savedFile().toPath(), UTF_8).get(0);
        // A savedAt more than an hour past the faked value shows the re-expansion stamped a fresh
        // time rather than keeping the stale one.
        assertTrue(new JSONObject(header).getLong("savedAt") > dayAndHourAgo + 3600 * 1000L);
    }

    @Test
    public void unreachableFeedIsReportedErrorExpanding() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket leaves it refusing connections,
        // so the fetch fails straight away.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        routeTo(closedPort);
        openPodcastScreen();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING"), heard);
        // The failure is also persisted, so readStatus can report it after the broadcast, and no
        // file is written.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast37190_PlaylistManager.readStatus(host.app));
        assertFalse(savedFile().exists());
    }

    @Test
    public void cancelDuringExpandIsReportedCancelledExpanding() throws Exception {
        listen(PODCAST);
        // As the screen's expandPlaylist does: a stub playlist cached, then EXPAND with the arrays.
        Podcast37190_PlaylistManager.setCachedPlaylist(
                new Playlist.PlaylistExpander("Podcast37190/podcast_playlist_3", null).build());
        Intent expand = new Intent(PODCAST + "action.EXPAND", null, host.app, Podcast37190_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast37190_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast37190_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast37190_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast37190_track_types);
        // The service is created but not started: onHandleIntent runs on a separate thread, so
        // this thread can deliver CANCEL through onStartCommand while the expand is blocked.
        Podcast37190_PlaylistManager manager = Robolectric.buildService(Podcast37190_PlaylistManager.class).create().get();
        try (ServerSocket silent = new ServerSocket(0)) {
            // The timeout keeps accept from waiting forever if the worker never connects.
            silent.setSoTimeout(10000);
            routeTo(silent.getLocalPort());
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            try (Socket feed = silent.accept()) {
                // Reading the request bytes proves the expand is now waiting on a response that
                // never comes, so the cancel lands mid-fetch.
                assertTrue(feed.getInputStream().read(new byte[4096]) > 0); // asked; no answer comes
                manager.onStartCommand(new Intent(PODCAST + "action.CANCEL", null, host.app,
                        Podcast37190_PlaylistManager.class), 0, 2);
                // The join runs while the feed socket is still open, so the worker is expected to
                // end because of the cancel rather than because the connection closed.
                worker.join(10000);
            }
            assertFalse(worker.isAlive());
        }
        manager.onDestroy();
        // Local broadcasts are delivered through the main looper, so it is idled before heard is
        // checked. Only the error appears because no LOAD was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast37190_PlaylistManager.readStatus(host.app));
    }

    private Intent audioplayer(String action) {
        // Every audioplayer intent names the same file, l.json, so the later LOAD reads what SAVE
        // wrote.
        return new Intent(Audioplayer_1599142557_58ab40cf7e_PlaylistManager.getActionPrefix() + "action." + action,
                null, host.app, Audioplayer_1599142557_58ab40cf7e_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "l.json");
    }

    @Test
    public void audioplayerManagerExpandsSavesAndLoadsByIntent() {
        listen(Audioplayer_1599142557_58ab40cf7e_PlaylistManager.getActionPrefix());
        // The current playlist must be set before EXPAND, as the podcast test does with its cached
        // playlist.
        Audioplayer_1599142557_58ab40cf7e_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audioplayer/1", "Tracks").build());
        host.app.startService(audioplayer("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio528643_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio528643_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio528643_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio528643_track_types));
        // EXPAND and SAVE are both queued before one host.run, and the broadcast order shows they
        // ran in the order sent.
        host.app.startService(audioplayer("SAVE"));
        host.run();
        Playlist expanded = Audioplayer_1599142557_58ab40cf7e_PlaylistManager.getCurrentPlaylist();
        host.app.startService(audioplayer("LOAD"));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        Playlist loaded = Audioplayer_1599142557_58ab40cf7e_PlaylistManager.getCurrentPlaylist();
        // LOAD replaces the current playlist with a new object read from the file, which must
        // still match the expanded one in content.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals(4, loaded.size());
        assertTrue(loaded.getItem(3).source.isStream());
    }
}
