/*
 * Drives the "track info" item of the audio screen's row context menu and checks the dialog it
 * opens, plus the ShoutcastTask behind the live-stream case. Each dialog test builds the audio
 * screen, runs the Host, long-presses a row through choose, runs the Host again and reads the
 * newest dialog's text views. Metadata for a bundled asset is seeded in Robolectric's shadow
 * retriever under a key built the same way the descriptor transform names it. A live stream is
 * answered by a StubServer for the length of the test. The last test points ShoutcastTask at a
 * local HttpServer whose page changes between calls and records the code and name each call
 * reports.
 */
package net.raldetix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info items of the audio player's row menu, as a user long-presses a row and picks one. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Long-presses the row at position and chooses the menu item titled by textId. */
    static void choose(Audio528643 screen, int position, int textId) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Its return value is discarded; only the call's effect on the list is relied on before
        // the view holder is looked up.
        LaunchScreensTest.rowTitle(list, position);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the builder with the same items a long-press on the row would create.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are compared with the resource string, so the first item whose title matches
            // is the one selected.
            if (item.getTitle().toString().equals(screen.getString(textId))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Reached only when no item in the built menu has the wanted title, which fails the test.
        throw new AssertionError("no menu item " + screen.getString(textId));
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A GONE or INVISIBLE view yields null, so the tests can check that a field is hidden with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Audio528643 screen(Host host) {
        Audio528643 screen = Robolectric.buildActivity(Audio528643.class).setup().get();
        // Runs the Host once after setup, before the tests touch the screen.
        host.run();
        return screen;
    }

    private static Dialog trackInfo(Host host, Audio528643 screen, int position) {
        choose(screen, position, R.string.audio_context_menu_track_info);
        host.run();
        // Only the newest dialog is checked, so the Host must have run first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Robolectric names a descriptor by its object; an asset is named here by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source;
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio528643/playlist_0/002.mp3")) {
            // The same string the transform will produce when the app opens this asset, so the
            // metadata added below is found under the key the retriever looks up;
            // try-with-resources closes the descriptor.
            source = "asset@" + asset.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Recitations");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Host host = new Host();
        // Position 1 is the second row, which the dialog titles "Track 2".
        Dialog dialog = trackInfo(host, screen(host), 1);
        assertEquals("Track 2", text(dialog, R.id.title_text));
        assertEquals("Reciter", text(dialog, R.id.artist_text));
        assertEquals("Recitations", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws Exception {
        try (StubServer server = new StubServer()) {
            Host host = new Host();
            // Position 3 is the live-stream row; the StubServer stays open until the dialog's text
            // has been read.
            Dialog dialog = trackInfo(host, screen(host), 3);
            // Lines in both expected texts are joined with the platform separator, and a blank
            // line separates "Live stream" from the now-playing name.
            String nl = System.lineSeparator();
            assertEquals("Live stream" + nl + nl + "Stub Radio - Test Song", text(dialog, R.id.title_text));
            assertEquals("Stream is online" + nl + "Listeners: 2 (3 unique)" + nl + "Peak listeners: 5" + nl
                    + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleOnly() {
        Host host = new Host();
        Audio528643 screen = screen(host);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The track names an asset the package does not hold.
        ((AudioListAdapter) list.getAdapter()).getItem(0).uri = "missing.mp3";
        Dialog dialog = trackInfo(host, screen, 0);
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("The first bundled recitation.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    /** Runs a ShoutcastTask for the stream uri; gives its status code and the metadata's name, or null for none. */
    private static String shoutcast(String uri) {
        // An array lets the anonymous listener store results that shoutcast reads after the task.
        String[] result = new String[2];
        new ShoutcastTask(new ShoutcastTask.Listener() {
            @Override
            public void onStatus(String message, int code) {
                assertEquals(uri, message);
                result[0] = String.valueOf(code);
            }

            @Override
            public void onMetadata(ShoutcastMetadata metadata) {
                // Identity comparison: only the shared empty instance counts as no metadata and
                // becomes null.
                result[1] = metadata == ShoutcastMetadata.empty() ? null : metadata.getName();
            }
        }).execute(uri);
        // Idling the main looper delivers the task's callbacks before result is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Code and name joined by a space, e.g. "0 Song, Part 2 & 3", or "-1 null" when no
        // metadata came.
        return result[0] + " " + result[1];
    }

    @Test
    public void shoutcastTaskParsesThePageAndReportsFailures() throws Exception {
        new Host(); // AsyncTask work at once
        String[] page = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A v1 server answers only a browser with the page; an Icecast server has none (null).
            boolean asked = exchange.getRequestURI().getPath().equals("/7.html")
                    && exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/");
            // Any other path or User-Agent gets "Not found" with 404, so the "0" result below also
            // shows the task asked for /7.html as a browser.
            byte[] body = (asked && page[0] != null ? page[0] : "Not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(asked && page[0] != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            // Seven comma fields; the last keeps its comma and its &amp; is decoded to &.
            page[0] = "<html><body>1,1,1,1,1,64,Song, Part 2 &amp; 3</body></html>";
            assertEquals("0 Song, Part 2 & 3", shoutcast(stream));
            // Only six fields give -1 and no name.
            page[0] = "<html><body>1,1,1,1,1,Song</body></html>";
            assertEquals("-1 null", shoutcast(stream));
            // A non-number where a number is expected also gives -1.
            page[0] = "<html><body>1,1,1,max,1,64,Song</body></html>";
            assertEquals("-1 null", shoutcast(stream));
            // A 404 page yields the same -1 as a page that cannot be parsed.
            page[0] = null;
            assertEquals("-1 null", shoutcast(stream));
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, and the task reports -3.
        assertEquals("-3 null", shoutcast(stream));
        // A non-HTTP scheme is reported as -2 with no metadata.
        assertEquals("-2 null", shoutcast("rtsp://127.0.0.1/stream"));
    }
}
