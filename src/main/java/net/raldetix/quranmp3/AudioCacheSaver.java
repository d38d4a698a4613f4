/*
 * Writes one cache map to disk on request and reports the outcome. The request's FILENAME extra
 * picks the map held by AudioCacheService, and writeFile stores it under that name. A local
 * broadcast whose action ends in SAVED or ERROR follows, carrying the same filename so listeners
 * can tell which file it was. onCreate goes to the foreground before any intent is handled, and
 * onDestroy drops the notification. showForeground is shared with AudioCacheUpdater, which passes
 * its own notification id.
 */
package net.raldetix.quranmp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file, as a
 * foreground service, then reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this, R.id.audio_cache_save_notification);
    }

    /**
     * Runs the saver or the updater in the foreground. The "audio_cache" channel is created by
     * AudioCacheService, the only starter of both.
     */
    static void showForeground(Service service, int id) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setOngoing(true)
                .build();
        service.startForeground(id, notification);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification once the queued intents are done and the service
        // stops.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        // The map is looked up before the filename is checked, so getCacheMap may be given a null
        // or empty name. Any of the three cases reports ERROR with the filename as received, which
        // may be null.
        if (filename == null || filename.length() == 0 || map == null) {
            broadcast("ERROR", filename);
            return;
        }
        try {
            map.writeFile(this, filename);
            broadcast("SAVED", filename);
        } catch (IOException e) {
            // A failed write is only logged and reported; it is not retried.
            e.printStackTrace();
            broadcast("ERROR", filename);
        }
    }

    private void broadcast(String name, String filename) {
        Intent intent = new Intent();
        intent.setAction("net.raldetix.quranmp3.AudioCacheSaver.broadcast." + name);
        // Receivers' filters must list CATEGORY_DEFAULT, or this intent will not match them.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.raldetix.quranmp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
