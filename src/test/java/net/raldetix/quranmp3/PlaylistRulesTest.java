/*
 * Checks Playlist's rules directly, without the managers: advancing and moving back under each
 * repeat and shuffle mode, index lookups, identity against equality, how Source.of classifies a
 * track, expanding a podcast feed served by a local HttpServer, saving and reloading through
 * PlaylistFileHandler with defaults for bad content, and DateParser's accepted formats. Most tests
 * build their lists with the list helper, which makes asset tracks whose titles are their URIs.
 * Only the save test uses the application context, which Robolectric supplies.
 */
package net.raldetix.quranmp3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import net.raldetix.quranmp3.AudioItem.Source;
import net.raldetix.quranmp3.Playlist.AdvanceReason;
import net.raldetix.quranmp3.Playlist.PlaylistExpander;
import net.raldetix.quranmp3.Playlist.PlaylistFileHandler;
import net.raldetix.quranmp3.Playlist.RepeatMode;
import net.raldetix.quranmp3.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static final AdvanceReason COMPLETED = AdvanceReason.COMPLETED;
    private static final AdvanceReason MANUAL = AdvanceReason.MANUAL;

    /** A list of asset tracks titled by their uris (no types, no descriptions: shorter arrays). */
    private static Playlist list(String id, String... uris) {
        // The same array serves as files and titles. With no URIs the result is an empty list, as
        // list("e") shows in the tests below.
        return new PlaylistExpander(id, null).addTracks(uris, uris, new String[0], new String[0]).build();
    }

    @Test
    public void advanceAndMoveToPreviousFollowTheRepeatMode() {
        Playlist p = list("x", "a", "b", "c");
        p.setCurrentIndex(2);
        // Under the default repeat mode, a completed last track returns false and the index stays
        // on it, while MANUAL wraps from 2 to 0.
        assertFalse(p.advance(COMPLETED)); // end of the list: stays on the last
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(MANUAL)); // the next button wraps
        assertEquals(0, p.getCurrentIndex());
        // Moving back from index 0 wraps to the last index, 2.
        p.moveToPrevious();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK only affects completion: COMPLETED replays index 2 and returns true, but
        // MANUAL still moves on to 0.
        assertTrue(p.advance(COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps a completed last track from 2 back to 0.
        assertTrue(p.advance(COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        Playlist empty = list("e");
        assertFalse(empty.advance(MANUAL));
        empty.moveToPrevious();
        // An empty list keeps current index -1 through both calls, and advance reports false.
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = list("x", "a", "b", "c", "d", "e");
        p.setCurrentIndex(3);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        // The shuffle starts from the current track, 3, so that track counts as already played.
        List<Integer> played = new ArrayList<>(Arrays.asList(3));
        for (int i = 0; i < 4; i++) {
            assertTrue(p.advance(COMPLETED));
            played.add(p.getCurrentIndex());
        }
        // Four completions reach the other four indices once each, so the five indices seen are
        // exactly 0 to 4.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(played));
        // Once every track has played, completion returns false and stays on the last shuffled
        // track.
        assertFalse(p.advance(COMPLETED));
        assertEquals(played.get(4).intValue(), p.getCurrentIndex());
        p.moveToPrevious();
        // moveToPrevious follows the shuffled history back to the track played before, not to
        // index minus one.
        assertEquals(played.get(3).intValue(), p.getCurrentIndex());
    }

    @Test
    public void indexRules() {
        Playlist p = list("x", "a", "", "b"); // an empty file is skipped
        // The empty URI is dropped, so three inputs give two items, and "b" moves to index 1.
        assertEquals(2, p.size());
        assertNull(p.getItem(-1));
        // Out-of-range reads, below 0 or at size, give null rather than throwing.
        assertNull(p.uriAt(2));
        p.setCurrentIndex(5);
        // An index past the end, 5 in a list of 2, is replaced by 0.
        assertEquals(0, p.getCurrentIndex());
        // On an empty list the current index is -1, yet isCurrentIndex(-1) is still false.
        assertFalse(list("e").isCurrentIndex(-1));
        assertEquals(1, p.indexOfUri("b"));
        assertEquals(-1, p.indexOfUri(null));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
    }

    @Test
    public void sameListAndIdenticalCopy() {
        Playlist p = list("Podcast37190/podcast_playlist_3", "a", "b");
        Playlist copy = list("Podcast37190/podcast_playlist_3", "a", "b");
        Playlist other = list("Podcast37190/podcast_playlist_3", "a", "c");
        // isSameAs compares only the id: same id with different tracks is the same list, while
        // isEqualTo also compares tracks and current index.
        assertTrue(p.isSameAs(other));
        assertFalse(p.isEqualTo(other));
        assertTrue(p.isEqualTo(copy));
        copy.setCurrentIndex(1);
        assertFalse(p.isEqualTo(copy));
        assertFalse(p.isSameAs(list("Audio528643", "a", "b")));
        assertFalse(p.isSameAs(null));
        assertFalse(p.isEqualTo(null));
        Playlist noId = list(null, "a");
        // A list without an id is not the same even as itself.
        assertFalse(noId.isSameAs(noId));
        // ownerTag is the id's part before '/'; with no id it is "/".
        assertEquals("Podcast37190", p.ownerTag);
        assertEquals("/", noId.ownerTag);
    }

    @Test
    public void sourceOfTypeWordAndUri() {
        // A recognised type word wins over the URI, so "podcast" and "asset" hold even for http
        // URIs.
        assertEquals(Source.PODCAST, Source.of("podcast", "http://h/feed.xml"));
        assertEquals(Source.ASSET, Source.of("asset", "http://h/a.mp3"));
        assertEquals(Source.URL, Source.of("", "https://h/a.mp3"));
        // Only the lower-case words are recognised; with "URL" unrecognised, the relative path
        // falls back to ASSET, and null input does too.
        assertEquals(Source.ASSET, Source.of("URL", "playlist_0/001.mp3")); // the words are lower case
        assertEquals(Source.ASSET, Source.of(null, null));
    }

    private static HttpServer serve(String feed) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /old answers 301 to /show/feed.xml, which serves the feed, and anything else gets 404. A
        // response length of -1 sends headers with no body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = feed.getBytes(UTF_8);
            if (path.equals("/old")) {
                exchange.getResponseHeaders().set("Location", "/show/feed.xml");
                exchange.sendResponseHeaders(301, -1);
            } else if (path.equals("/show/feed.xml")) {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void feedItemsBecomeEpisodes() throws Exception {
        HttpServer server = serve("<rss xmlns:itunes='http://www.itunes.com/dtds/podcast-1.0.dtd'><channel>"
                + "<title>Show</title><managingEditor>ed@example</managingEditor>"
                + "<itunes:category text='Talk'/><itunes:image href='cover.jpg'/>"
                + "<item><title>One</title><description>&lt;p&gt;Hi &lt;b&gt;there&lt;/b&gt;&lt;/p&gt;</description>"
                + "<itunes:duration>1:02:03</itunes:duration><enclosure url='audio/1.mp3'/></item>"
                + "<item><title>No audio</title><itunes:duration>9</itunes:duration></item>"
                + "<item><title>Two</title><itunes:summary>Sum</itunes:summary><itunes:author>Guest</itunes:author>"
                + "<itunes:duration>02:03</itunes:duration><enclosure url='https://cdn.example/2.mp3'/></item>"
                + "<item><title>Three</title><itunes:duration>95</itunes:duration><enclosure url='/3.mp3'/></item>"
                + "<item><title>Four</title><itunes:duration>n/a</itunes:duration><enclosure url='4.mp3'/></item>"
                + "</channel></rss>");
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // One podcast entry and one asset entry, "x.mp3" with an empty type. The feed's item
            // without an enclosure is dropped, so 4 episodes plus the asset make 5 items.
            Playlist p = new PlaylistExpander("id", "Mine").addTracks(new String[] {base + "/old", "x.mp3"},
                    new String[] {"feed", "X"}, new String[0], new String[] {"podcast", ""}).build();
            assertEquals(5, p.size());
            // Relative enclosures resolve against the redirected /show/feed.xml: "audio/1.mp3"
            // gives /show/audio/1.mp3, "/3.mp3" the server root and "4.mp3" /show/4.mp3. Absolute
            // URLs are kept.
            String[] uris = {base + "/show/audio/1.mp3", "https://cdn.example/2.mp3", base + "/3.mp3",
                    base + "/show/4.mp3", "x.mp3"};
            // "1:02:03" is 3600 + 120 + 3 = 3723 s, "02:03" is 123 s and "95" is 95 s. The
            // unparseable "n/a" and the asset both give 0.
            int[] durations = {3723, 123, 95, 0, 0};
            for (int i = 0; i < 5; i++) {
                assertEquals(uris[i], p.uriAt(i));
                assertEquals(durations[i], p.getItem(i).duration);
            }
            AudioItem one = p.getItem(0);
            AudioItem two = p.getItem(1);
            // The escaped HTML description is unescaped and its tags stripped. Without
            // itunes:author the artist falls back to managingEditor, itunes:summary becomes the
            // description, and the channel title becomes the album.
            assertEquals(Arrays.asList("Hi there", "ed@example", "Sum", "Guest", "Show"),
                    Arrays.asList(one.description, one.artist, two.description, two.artist, two.album));
            assertEquals(Arrays.asList("Mine", "ed@example", "Talk", "cover.jpg"), Arrays.asList(p.title, p.author,
                    p.category, p.imageUrl)); // the channel fills only empty header fields

            String[] podcast = {"podcast"};
            // When the only entry is a podcast whose feed 404s, build returns null rather than an
            // empty list.
            assertNull(new PlaylistExpander("id", null).addTracks(new String[] {base + "/gone"}, podcast, podcast, podcast).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void savedFileKeepsTheBuildTimeAndDefaultsBadContent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist p = list("Podcast37190/podcast_playlist_3", "a", "b", "c");
        p.folder = "Audio528643/playlist_0";
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        // Every field set above except the player state survives the round trip; the state comes
        // back Stopped.
        p.state = AudioService.PlayerState.Playing;
        new PlaylistFileHandler(p).save(app, "p.json");
        PlaylistFileHandler reader = new PlaylistFileHandler();
        reader.readHeader(app, "p.json");
        Playlist loaded = reader.createPlaylist(app);
        assertTrue(loaded.isEqualTo(p));
        assertEquals(Arrays.asList("Audio528643/playlist_0", RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE,
                AudioService.PlayerState.Stopped), Arrays.asList(loaded.folder, loaded.repeatMode, loaded.shuffleMode, loaded.state));
        // The pause lets a re-save that stamped the current time differ visibly, so equal
        // timestamps show the build time was carried over.
        Thread.sleep(20);
        new PlaylistFileHandler(loaded).save(app, "again.json"); // a re-save keeps the build time
        PlaylistFileHandler again = new PlaylistFileHandler();
        again.readHeader(app, "again.json");
        assertEquals(reader.timestamp, again.timestamp);

        Path file = new File(app.getFilesDir(), "odd.json").toPath();
        // Header with format 1, then a body with an unknown repeat mode, a current index of 7 for
        // a single item, and an item with no type.
        Files.write(file, Arrays.asList("{\"format\":1,\"savedAt\":5}",
                "{\"repeatMode\":\"LOOP\",\"currentIndex\":7,\"items\":[{\"uri\":\"http://h/a.mp3\"}]}"), UTF_8);
        PlaylistFileHandler odd = new PlaylistFileHandler();
        odd.readHeader(app, "odd.json");
        Playlist defaulted = odd.createPlaylist(app);
        // "LOOP" falls back to OFF, index 7 of one item falls back to 0, and an http URI with no
        // type is classified as URL.
        assertEquals(Arrays.asList(RepeatMode.OFF, 0, Source.URL),
                Arrays.asList(defaulted.repeatMode, defaulted.getCurrentIndex(), defaulted.getItem(0).source));

        Files.write(file, Arrays.asList("not a header"), UTF_8);
        PlaylistFileHandler bad = new PlaylistFileHandler();
        try {
            bad.readHeader(app, "odd.json");
            // Reaching fail means no IOException was thrown; a bad header must throw and also
            // leave the handler marked failed.
            fail();
        } catch (IOException expected) {
            assertTrue(bad.isFailed());
        }
    }

    @Test
    public void dateParserPatterns() {
        long nineUtc = 1614762000000L; // 2021-03-03T09:00:00Z
        // Each string names the same instant as nineUtc in a different form: 10:00 at +0100, 04:00
        // EST five hours behind with extra spaces, 11:00 at +02:00, and ISO with Z.
        String[] dates = {"Wed, 03 Mar 2021 09:00:00 GMT", "Wed, 03 Mar 2021 10:00:00 +0100",
                "Wed, 03 Mar 2021 09:00 +0000", " 03 Mar 2021 04:00:00 EST ",
                "2021-03-03T11:00:00+02:00", "2021-03-03T09:00:00Z"};
        for (String date : dates) {
            assertEquals(date, nineUtc, DateParser.parse(date).getTime());
        }
        // A bare date parses to local midnight; GregorianCalendar months count from 0, so 2 is the
        // third month.
        assertEquals(new GregorianCalendar(2021, 2, 3).getTime(), DateParser.parse("2021-03-03"));
        assertNull(DateParser.parse(null));
        assertNull(DateParser.parse(""));
        assertNull(DateParser.parse("soon"));
    }
}
