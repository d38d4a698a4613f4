package net.raldetix.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file on a worker thread and registers the map with AudioCacheService under the
 * file's name, then reports LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is echoed, so the
 * service can tell merge loads from normal ones.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("net.raldetix.quranmp3.extra.MERGE_AND_DELETE", false);

        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.readFile(this, filename);

            if (map == null) {
                broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                broadcast("LOADED", filename, mergeAndDelete);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", filename, mergeAndDelete);
        }
    }

    private void broadcast(String name, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent();
        intent.setAction("net.raldetix.quranmp3.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.raldetix.quranmp3.extra.FILENAME", filename);
        intent.putExtra("net.raldetix.quranmp3.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
