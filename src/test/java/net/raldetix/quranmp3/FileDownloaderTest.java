/*
 * Checks that failed downloads end in an ERROR broadcast and leave no file behind. download()
 * calls FileDownloader's onHandleIntent directly on the test thread. It then idles the main
 * looper, so LocalBroadcastManager delivers what was sent to the receiver the test registered, and
 * returns the last such broadcast. The failures tried are an HTTP 404 from the stub server, a
 * connection to an address nothing listens on, and an empty URI.
 */
package net.raldetix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order by the receiver registered in the test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Runs one download request and returns the last broadcast it sent. */
    private Intent download(String uri, File to) {
        Intent request = new Intent(context, FileDownloader.class)
                .putExtra("net.raldetix.quranmp3.extra.FROM_URI", uri)
                .putExtra("net.raldetix.quranmp3.extra.TO_PATH", to.getPath())
                .putExtra("net.raldetix.quranmp3.extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        // Runs synchronously, so the download has ended when this returns.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        // LocalBroadcastManager delivers through the main looper, so the broadcasts reach the list
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String message(Intent error) {
        // Every failure must come back as ERROR and echo the cache file name it was given.
        assertEquals("net.raldetix.quranmp3.FileDownloader.broadcast.ERROR", error.getAction());
        assertEquals("audio_cache.dat", error.getStringExtra("net.raldetix.quranmp3.extra.AUDIO_CACHE_FILENAME"));
        return error.getStringExtra("net.raldetix.quranmp3.extra.ERROR_MESSAGE");
    }

    @Test
    public void failedDownloadsEndInErrorAndLeaveNoFile() throws Exception {
        IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.FileDownloader.broadcast.ERROR");
        filter.addAction("net.raldetix.quranmp3.FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        File to = new File(context.getExternalCacheDir(), "audio/a.mp3");

        try (StubServer server = new StubServer()) {
            String missing = server.base + "/Podcast37190/missing.mp3";
            Intent error = download(missing, to);
            // The message starts with the HTTP status code.
            assertTrue(message(error).startsWith("HTTP 404 "));
            assertEquals(missing, error.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI"));
        }
        // Neither the target nor its .part file may be left after the 404.
        assertFalse(to.exists() || new File(to.getPath() + ".part").exists());

        // Nothing listens there: the I/O error's message is passed on, and the part file is gone.
        assertTrue(message(download("http://127.0.0.1:9/a.mp3", to)).length() > 0);
        assertFalse(to.exists() || new File(to.getPath() + ".part").exists());

        // An empty URI still ends in ERROR, here with an empty message.
        assertEquals("", message(download("", to)));
    }
}
