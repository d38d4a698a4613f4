/*
 * Marks one key as downloaded in a named cache file. Only the SET_DOWNLOADED action is handled;
 * any other action is dropped with no broadcast. A map is taken from AudioCacheService, else read
 * from disk, else made new with the service's maximum size. The key is set merged and DOWNLOADED,
 * and the whole map is written back. Success broadcasts SAVED and passes on the request's KEY,
 * PATH, AUTOPLAY and, when present, AUTOPLAY_INTENT, so the receiver can carry on. A bad request
 * or an I/O failure broadcasts ERROR with only the key.
 */
package net.raldetix.quranmp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one, as a foreground
 * service. The registered map for the file is used if there is one, else the file is read (or a
 * new map made); a map read from disk is not registered.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"net.raldetix.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.raldetix.quranmp3.extra.KEY");

        // The ERROR broadcast carries the key as received, which may itself be null or empty here.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0) {
            broadcastError(key);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null) {
                map = AudioCacheMap.readFile(this, filename);
            }
            // readFile can give null; a new map then starts the file with just this key.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
            // Both marks are set before the single write, so this one write stores them together.
            map.setMerged(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeFile(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(key);
            // Returning here means no SAVED follows an ERROR.
            return;
        }
        Intent saved = new Intent();
        saved.setAction("net.raldetix.quranmp3.AudioCacheUpdater.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("net.raldetix.quranmp3.extra.KEY", key);
        // PATH is passed on as given and may be null; AUTOPLAY defaults to false when absent.
        saved.putExtra("net.raldetix.quranmp3.extra.PATH", intent.getStringExtra("net.raldetix.quranmp3.extra.PATH"));
        saved.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY", intent.getBooleanExtra("net.raldetix.quranmp3.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("net.raldetix.quranmp3.extra.AUTOPLAY_INTENT");

        if (autoplayIntent != null) {
            saved.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
    }

    private void broadcastError(String key) {
        Intent intent = new Intent();
        intent.setAction("net.raldetix.quranmp3.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.raldetix.quranmp3.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
