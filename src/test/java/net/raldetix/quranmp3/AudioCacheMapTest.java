/*
 * Robolectric tests of AudioCacheMap that check four behaviours. Eviction prefers entries without
 * a cached file. Reading the JSON cache file requeues downloads and caps the entry count. Cache
 * file names are built from the uri. Merging keeps existing values.
 */
package net.raldetix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * The application context's private file area is where readFile looks for "audio_cache.dat".
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates an empty file at the path the map assigns to the uri, so a test can check whether
     * eviction deletes it.
     */
    private static File fileOf(AudioCacheMap map, String uri) throws IOException {
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    private void writeCacheFile(String json) throws IOException {
        // MODE_PRIVATE replaces any earlier content, so each call leaves only the given JSON.
        try (FileOutputStream out = context.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    @Test
    public void evictionDropsTheLeastRecentlyUsedEntryWithoutAFileBeforeAnyFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The capacity is 2. The listener records each deletion as "key success" so the test can
        // check which entries went.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        map.setMerged("http://h/a.mp3", true);
        File a = fileOf(map, "http://h/a.mp3");
        // b has only a progress value and no file; inserting c overflows the capacity of 2.
        map.setProgress("http://h/b.mp3", 10);
        map.setStatus("http://h/c.mp3", CacheItem.CacheState.QUEUED);
        // b goes, though a is older: a has a file.
        assertFalse(map.isAvailable("http://h/b.mp3"));
        assertTrue(map.isAvailable("http://h/a.mp3"));
        assertTrue(a.exists());

        // Only merged, queued and downloading entries are left: the oldest merged one goes, file too.
        map.setStatus("http://h/d.mp3", CacheItem.CacheState.DOWNLOADING);
        assertFalse(map.isAvailable("http://h/a.mp3"));
        assertFalse(a.exists());
        assertEquals("[http://h/a.mp3 true]", deleted.toString());
        assertTrue(map.isAvailable("http://h/c.mp3") && map.isAvailable("http://h/d.mp3"));

        // A read counts as a use.
        AudioCacheMap lru = new AudioCacheMap(2, null);
        lru.setProgress("http://h/x.mp3", 1);
        lru.setProgress("http://h/y.mp3", 1);
        // Reading x makes y the least recent, so z pushes out y.
        lru.getProgress("http://h/x.mp3");
        lru.setProgress("http://h/z.mp3", 1);
        assertTrue(lru.isAvailable("http://h/x.mp3"));
        assertFalse(lru.isAvailable("http://h/y.mp3"));
    }

    @Test
    public void readingACacheFile() throws IOException {
        // A missing file yields null rather than an exception.
        assertNull(AudioCacheMap.readFile(context, "audio_cache.dat"));

        // Three entries test three rules: an empty uri, a download in progress, and a merged entry
        // in the state LOST.
        writeCacheFile("{\"version\":1,\"items\":[{\"uri\":\"\",\"state\":\"DOWNLOADED\"},"
                + "{\"uri\":\"http://h/1.mp3\",\"state\":\"DOWNLOADING\",\"progress\":5},"
                + "{\"uri\":\"http://h/2.mp3\",\"state\":\"LOST\",\"merged\":true,\"progress\":7000}]}");
        AudioCacheMap map = AudioCacheMap.readFile(context, "audio_cache.dat");
        assertFalse(map.isAvailable(""));
        // No download outlives the process: it is queued again.
        assertEquals(CacheItem.CacheState.QUEUED, map.getItemStatus("http://h/1.mp3"));
        assertEquals(5, map.getProgress("http://h/1.mp3"));
        CacheItem two = map.getCacheItem("http://h/2.mp3");
        // LOST comes back as NONE, while merged, progress and the file path survive.
        assertEquals(CacheItem.CacheState.NONE, two.state);
        assertTrue(two.merged);
        assertEquals(7000, two.progress);
        assertEquals(map.getFilePath("http://h/2.mp3"), two.filePath);

        // At most getMaxCacheSize() items, the newest; the dropped one keeps its file.
        StringBuilder json = new StringBuilder("{\"items\":[");
        for (int i = 0; i <= AudioCacheService.getMaxCacheSize(); i++) {
            json.append(i > 0 ? "," : "").append("{\"uri\":\"http://h/").append(i).append("\",\"merged\":true}");
        }
        writeCacheFile(json.append("]}").toString());
        File first = fileOf(map, "http://h/0");
        map = AudioCacheMap.readFile(context, "audio_cache.dat");
        assertFalse(map.isAvailable("http://h/0"));
        assertTrue(map.isAvailable("http://h/1") && map.isAvailable("http://h/1024"));
        assertTrue(first.exists());

        // The JSON is cut off, so readFile must throw an IOException.
        writeCacheFile("{\"items\":[");
        try {
            AudioCacheMap.readFile(context, "audio_cache.dat");
            throw new AssertionError("bad JSON read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void filePathRules() {
        AudioCacheMap map = new AudioCacheMap(0, null);
        String dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.raldetix.quranmp3/cache/audio").getAbsolutePath();
        String uri = "http://h/a/001.mp3?x=1#t";
        // The file name is 8 hex digits of the uri's hashCode, "_", and the last segment without
        // query or fragment.
        assertEquals(dir + "/" + String.format("%08x", uri.hashCode()) + "_001.mp3", map.getFilePath(uri));
        assertEquals(map.getFilePath(uri) + ".part", map.createPartialPath(uri));
        assertFalse(map.isAvailable(uri));
        assertEquals("", map.getFilePath(null));
        assertEquals("", map.getFilePath(""));
        assertEquals("/sdcard/x.mp3", map.getFilePath("/sdcard/x.mp3"));
        // The space and '%' both become '_'.
        assertTrue(map.getFilePath("http://h/b c%20d.mp3").endsWith("_b_c_20d.mp3"));
        // A uri ending in "/" has no last segment, so "audio" is used.
        assertTrue(map.getFilePath("http://h/dir/").endsWith("_audio"));
        String name = new File(map.getFilePath("http://h/" + new String(new char[100]).replace('\0', 'n'))).getName();
        // 100 characters are cut to 64, plus 9 for the hash and underscore, giving 73.
        assertEquals(9 + 64, name.length());
        // The hash covers the whole uri, so the same name on two hosts gives two paths.
        assertNotEquals(map.getFilePath("http://h/001.mp3"), map.getFilePath("http://g/001.mp3"));
    }

    @Test
    public void mergingAnotherMap() {
        AudioCacheMap ours = new AudioCacheMap(0, null);
        ours.setProgressAndStatus("http://h/a.mp3", 100, CacheItem.CacheState.PAUSED);
        ours.setPartialPath("http://h/a.mp3", "/p");
        ours.setStatus("http://h/b.mp3", CacheItem.CacheState.READY);
        AudioCacheMap theirs = new AudioCacheMap(0, null);
        theirs.setMerged("http://h/a.mp3", true);
        theirs.setProgressAndStatus("http://h/b.mp3", 2000, CacheItem.CacheState.DOWNLOADED);
        theirs.setStatus("http://h/c.mp3", CacheItem.CacheState.QUEUED);

        // a keeps PAUSED, 100 and "/p" from ours and gains merged; b takes theirs' DOWNLOADED and
        // 2000; c is added.
        ours.mergeFrom(theirs);
        // An empty value of theirs keeps ours; merged only ever turns on.
        CacheItem a = ours.getCacheItem("http://h/a.mp3");
        assertTrue(a.merged);
        assertEquals(CacheItem.CacheState.PAUSED, a.state);
        assertEquals(100, a.progress);
        assertEquals("/p", a.partialPath);
        assertEquals(CacheItem.CacheState.DOWNLOADED, ours.getItemStatus("http://h/b.mp3"));
        assertEquals(2000, ours.getProgress("http://h/b.mp3"));
        // A new entry is a copy.
        theirs.setStatus("http://h/c.mp3", CacheItem.CacheState.ERROR);
        assertEquals(CacheItem.CacheState.QUEUED, ours.getItemStatus("http://h/c.mp3"));
    }
}
