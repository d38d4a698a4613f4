/*
 * Runs a background Android service that keeps a download cache of audio files, backed by one
 * active AudioCacheMap that belongs to currentFileName and by a static registry of maps keyed by
 * cache file name. Downloads, saves, loads and updates to other cache files are handed to separate
 * services through intents. Their results come back as local broadcasts, which four inner
 * receivers turn into map status changes, re-broadcasts under AudioCache actions, and changes to
 * the download count that keeps the foreground notification up. Status changes stamp
 * lastChangeTime, and a save is started whenever the last download ends, the service is destroyed,
 * or a caller asks for one. Receivers are registered in onCreate and unregistered in onDestroy, so
 * broadcasts are only handled between those two calls.
 */
package net.raldetix.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Capacity handed to every AudioCacheMap this service creates, and returned to other code by
     * getMaxCacheSize.
     */
    private final static int MAX_CACHE_SIZE = 1024;
    /**
     * Also the name of the SharedPreferences file that holds the not-found markers written by
     * markNotFound.
     */
    private final static String TAG = "AudioCacheService";
    /**
     * Id of the low-importance channel that onCreate creates on Android O and later; the
     * notification builder posts to it.
     */
    private final static String DOWNLOAD_CHANNEL_ID = "audio_cache";
    /**
     * Registry of cache maps by file name, shared by every service instance and kept after
     * onDestroy. registerCacheMap creates it on first use, so it can be null before then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file the active map belongs to. Empty means the map is not yet tied to a file,
     * which switchCache treats as a map to merge rather than save. The name is stamped on each
     * download intent so that replies can be matched back to it.
     */
    private String currentFileName = "";
    /**
     * When this holds a name at the end of a save, whether the save succeeded, was cancelled or
     * failed, that file is loaded and the field is cleared. loadCache also clears it when it
     * starts the same file.
     */
    private String queuedFileName = "";
    /**
     * Set in onCreate. Every send and receiver registration goes through it, so all of these
     * broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates only change the text
     * and the bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty. startSaver will not start a second save for the same
     * name, and the saver receiver ignores broadcasts that name any other file.
     */
    private String savingFileName;
    private long lastSaveTime;
    /**
     * A save is needed while lastChangeTime > lastSaveTime. Example: a change at 1000, a save
     * started at 1200, another change at 1300; SAVED sets lastSaveTime to 1200, and 1300 > 1200
     * keeps the cache unsaved.
     */
    private long lastChangeTime;
    /** When startSaver started the running save; SAVED moves lastSaveTime to it. */
    private long saveStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty. loadCache skips a repeat of that name, and the loader
     * receiver matches CANCELLED and errors against it.
     */
    private String loadingFileName;
    /**
     * Count of holders of the foreground notification. Each release lowers it, and at zero or
     * below it is reset to 0, the cache is saved if changed, and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Uris that this service has queued or seen start downloading. The set is made null whenever
     * its last entry is removed, so every check allows for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Non-null only between onCreate and onDestroy; the null test in onCreate keeps it from being
     * registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Every call raises activeDownloads. startDownload calls it before its checks, and calls
     * hideForeground when it then returns without queueing anything.
     */
    private void showForeground(final Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes one showForeground. When no download is left, the cache is saved if it changed and
     * the notification goes.
     */
    private void hideForeground() {
        --activeDownloads;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Lets other code size its own AudioCacheMap the same way as the maps made here.
     */
    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Turns each file deletion reported by a map into a DELETED broadcast, or into an error that
     * carries the path. Every map this service creates or makes active gets this listener.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map in use while no named cache has been selected. Its statusListener is set in
     * onCreate, because cacheStatusListener is declared after this field and is still null when
     * this line runs.
     */
    private AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
    /**
     * Each status change in the active map stamps lastChangeTime, which marks the cache as
     * unsaved, and sends STATUS_CHANGE with the status name and uri. The external listener, if one
     * is set, is then told of the change.
     */
    private AudioCacheApi.AudioCacheStatusListener cacheStatusListener = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("net.raldetix.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.raldetix.quranmp3.extra.STATUS", status.name());
            intent.putExtra("net.raldetix.quranmp3.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Optional extra listener. When non-null it gets each status change after the broadcast has
     * been sent.
     */
    private AudioCacheApi.AudioCacheStatusListener listener;

    /**
     * Handles FileDownloader broadcasts. It updates the active map, forwards results for other
     * cache files to AudioCacheUpdater, and releases foreground counts when downloads end.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("net.raldetix.quranmp3.extra.AUDIO_CACHE_FILENAME");
            // True when the broadcast names no cache file or a file other than the current one.
            // Example: a download started under "a" reports back after the switch to "b". Such
            // broadcasts still touch the active map when the uri is available in it.
            boolean inactive = audioCacheFilename == null || !audioCacheFilename.equals(currentFileName);

            if ("net.raldetix.quranmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");

                // Marks the item DOWNLOADING and adds it to pendingDownloads. A download started
                // elsewhere is counted here, since its finish lowers activeDownloads.
                if (uri != null && uri.length() > 0 && (!inactive || cache.isAvailable(uri))) {
                    String path = intent.getStringExtra("net.raldetix.quranmp3.extra.TO_PATH");
                    // The status change goes through cacheStatusListener, which sends
                    // STATUS_CHANGE and marks the cache unsaved.
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // startDownload has already counted uris that it queued itself, so only
                    // downloads this service is not yet tracking raise the count here.
                    if (!isDownloading(uri)) {
                        ++activeDownloads;
                    }
                    addPendingDownload(uri);
                    Intent downloading = new Intent();
                    downloading.setAction("net.raldetix.quranmp3.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("net.raldetix.quranmp3.extra.FROM_URI", uri);
                    downloading.putExtra("net.raldetix.quranmp3.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            if ("net.raldetix.quranmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (!inactive || cache.isAvailable(uri))) {
                    String path = intent.getStringExtra("net.raldetix.quranmp3.extra.TO_PATH");
                    // The item is marked merged and then DOWNLOADED, and each step runs through
                    // the map's status handling.
                    cache.setMerged(uri, true);
                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                    // Starts playback through the caller's PendingIntent. A cancelled
                    // PendingIntent is ignored and the rest of the handling goes on.
                    if (intent.getBooleanExtra("net.raldetix.quranmp3.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("net.raldetix.quranmp3.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // discard this
                            }
                        }
                    }
                    // Read before the uri leaves pendingDownloads, since removing it first would
                    // make isDownloading false. It decides whether this completion releases a
                    // foreground count.
                    boolean downloading = !inactive || isDownloading(uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, path);

                    // For the active cache a count is always released; for another cache file,
                    // only when the uri was pending here.
                    if (downloading) {
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // the download belongs to another cache file: let the updater record it there
                if (inactive) {
                    String path = intent.getStringExtra("net.raldetix.quranmp3.extra.TO_PATH");

                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            path != null && !path.isEmpty()
                    ) {
                        // Carries every extra of the downloader's broadcast, plus the cache file
                        // name, KEY and PATH. The updater's SAVED, CANCELLED or ERROR reply
                        // arrives at AudioCacheUpdaterReceiver.
                        Intent updater = new Intent("net.raldetix.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);

                        if (intent != null) {
                            updater.putExtras(intent.getExtras());
                        }
                        updater.putExtra("net.raldetix.quranmp3.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updater.putExtra("net.raldetix.quranmp3.extra.KEY", uri);
                        updater.putExtra("net.raldetix.quranmp3.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updater);
                    }
                }
            }
            if ("net.raldetix.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (!inactive || cache.isAvailable(uri))) {
                    long progress = intent.getLongExtra("net.raldetix.quranmp3.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("net.raldetix.quranmp3.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("net.raldetix.quranmp3.extra.TO_PATH");
                    // The notification shows the file name after the last '/' or, failing that,
                    // the last '\'. Example: "/a/b/001.mp3" gives "001.mp3", and a path with no
                    // separator is shown whole.
                    String name = "";
                    if (path != null) {
                        int n = path.lastIndexOf('/');

                        if (n < 0) {
                            n = path.lastIndexOf('\\');
                        }
                        if (n >= 0) {
                            name = path.substring(n + 1);
                        } else {
                            name = path;
                        }
                    }
                    Notification notification = getNotificationBuilder().setContentText(name)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // replaced in place rather than a second one being added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("net.raldetix.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (!inactive || cache.isAvailable(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);

                    // A cancel for another cache file that this service was not tracking has no
                    // foreground count to release.
                    if (inactive && !isDownloading(uri)) {
                        return;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // From here on, a cancel for the active cache always releases a count.
                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("net.raldetix.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (!inactive || cache.isAvailable(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("net.raldetix.quranmp3.extra.ERROR_MESSAGE");

                    // A non-empty downloader message is sent in the ERROR_MESSAGE extra, with the
                    // item's uri in FILE. Without a message the generic empty error is sent.
                    if (message != null && message.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("net.raldetix.quranmp3.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("net.raldetix.quranmp3.extra.ERROR_MESSAGE", message).putExtra("net.raldetix.quranmp3.extra.FILE", uri);
                        broadcastManager.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }

                    // As with CANCELLED, an error for an untracked download of another cache file
                    // changes only the status.
                    if (inactive && !isDownloading(uri)) {
                        return;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save named by savingFileName only. Every outcome
     * clears that name and then starts the queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.raldetix.quranmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    // Changes made while the save ran are later than its start, so they stay
                    // unsaved.
                    lastSaveTime = saveStartTime;
                    // Tells other listeners that the file was saved, under this service's own
                    // SAVED action.
                    Intent saved = new Intent();
                    saved.setAction("net.raldetix.quranmp3.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("net.raldetix.quranmp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                    // Clearing the name lets startSaver start another save of the same file.
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("net.raldetix.quranmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime is left alone, so the changes stay unsaved and the next
                    // saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("net.raldetix.quranmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    // As with a cancel, lastSaveTime does not move and the changes remain unsaved.
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE replies come from mergeAndDeleteCache;
     * all others come from loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.raldetix.quranmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");

                // The loaded file is another cache. Its registered map takes over from the active
                // map, receives the active map's entries, and becomes the map for currentFileName.
                // The file itself is then deleted.
                if (intent.getBooleanExtra("net.raldetix.quranmp3.extra.MERGE_AND_DELETE", false)) {
                    boolean deleteFile = false;

                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                        AudioCacheMap map = getCacheMap(filename);

                        if (map != null) {
                            if (map != null) {
                                // The adopted map gets this service's listeners, so its deletes
                                // and status changes are reported like the old map's.
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheStatusListener;

                                if (map != cache && cache != null) {
                                    map.mergeFrom(cache);
                                }
                                cache = map;
                                // registerCacheMap ignores an empty name, so while currentFileName
                                // is empty the merged map is only held in cache.
                                registerCacheMap(currentFileName, cache);
                            }
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();

                            if (file.exists()) {
                                // The delete runs in the background and its result is ignored; the
                                // cache file is gone from the registry either way.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                });
                                task.execute(path);
                            }
                            // The marker makes mergeAndDeleteCache skip this file from now on.
                            markNotFound(AudioCacheService.this, filename);
                            registerCacheMap(filename, null);
                            deleteFile = true;
                        }
                    }
                    // Only a merge that found a registered map marks the cache unsaved and sends
                    // LOADED.
                    if (deleteFile) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
                        // Makes the map now registered under this name the active one, and merges
                        // the previously active map into it when the two are different objects.
                        selectCache(filename, true);

                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marks the cache unsaved so that the merged result is written on the next
                        // save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            if ("net.raldetix.quranmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");

                // Only the load in flight is reported; a cancel for any other file is ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if ("net.raldetix.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");

                // A merge source that no longer exists is marked so that it is not tried again. A
                // missing file for a normal load is reported as an error only when it is the load
                // in flight.
                if (intent.getBooleanExtra("net.raldetix.quranmp3.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("net.raldetix.quranmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");

                // Errors in merge jobs are dropped without a broadcast.
                if (!intent.getBooleanExtra("net.raldetix.quranmp3.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. Foreground counts are released only for uris that are pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.raldetix.quranmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("net.raldetix.quranmp3.extra.PATH");

                    if (intent.getBooleanExtra("net.raldetix.quranmp3.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("net.raldetix.quranmp3.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // discard this
                            }
                        }
                    }
                    // Read before removal from pendingDownloads, for the same reason as in the
                    // DOWNLOADED handler.
                    boolean downloading = isDownloading(uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is sent in both branches; only a download pending here also
                    // releases a foreground count.
                    if (downloading) {
                        broadcastDownloaded(uri, path);
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            if ("net.raldetix.quranmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    // A cancelled update releases a count only when the uri is pending, and sends
                    // no broadcast.
                    if (isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("net.raldetix.quranmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    // Same rule as CANCELLED: only a pending uri releases a count, with no
                    // broadcast.
                    if (isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance and call its AudioCacheApi methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, because the receivers registered below and every broadcast sent by
        // this service use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is low importance and
        // hidden on the lock screen, with no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null or shared EMPTY map is replaced by a new one, so the listener attached next
        // belongs to this service's own map.
        if (cache == null || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered once, for its component's actions with CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.raldetix.quranmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.raldetix.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.raldetix.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.raldetix.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.raldetix.quranmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.raldetix.quranmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.raldetix.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.raldetix.quranmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.raldetix.quranmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.raldetix.quranmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.raldetix.quranmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so that no broadcast arrives while the cache is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Has to run while cache is still set, because startSaver needs the map.
        saveIfChanged();

        if (cache != null) {
            // The map can outlive this service in the static registry, so its listeners are
            // detached and it no longer calls back into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
            cache = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action returns START_NOT_STICKY, so the system does not restart the service with a
        // null intent after killing it.
        final String action = intent.getAction();

        // START and SET_ITEM only bring the service up; the intent itself does nothing else.
        if (action.equals("net.raldetix.quranmp3.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("net.raldetix.quranmp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");

            // A missing or empty file name falls back to the current one. When both are empty,
            // startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // requestCacheSave sets this flag; with no unsaved change the request ends here.
            if (intent.getBooleanExtra("net.raldetix.quranmp3.extra.ONLY_IF_CHANGED", false)) {
                if (!hasUnsavedChanges()) {
                    return Service.START_NOT_STICKY;
                }
            }
            saveFile(filename);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("net.raldetix.quranmp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");

            // Same fallback as SAVE_CACHE, and loadCache ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("net.raldetix.quranmp3.AudioCache.action.SET_ITEM")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("net.raldetix.quranmp3.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.raldetix.quranmp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.raldetix.quranmp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.raldetix.quranmp3.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("net.raldetix.quranmp3.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");
            deleteCachedFile(uri);
            return Service.START_NOT_STICKY;
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Makes the map for filename the active cache. If no map is registered yet, a fresh one is
     * registered and the file is loaded into it. When mergeOldToNew is set, the old map is merged
     * into the new one in both cases.
     */
    private void selectCache(String filename, boolean mergeOldToNew) {
        AudioCacheMap newCache = getCacheMap(filename);
        // Recorded before newCache is replaced, because only a map made here is registered and
        // loaded.
        final boolean registerMap = newCache == null;

        if (newCache == null) {
            newCache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
            newCache.statusListener = cacheStatusListener;

            // The load started below merges this map into the loaded one, entries and all.
            if (mergeOldToNew && cache != null) {
                newCache.mergeFrom(cache);
            }
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;

            // The identity check keeps the active map from being merged into itself.
            if (mergeOldToNew && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
        }
        // The map and name are set before the load starts, so the loader receiver's match against
        // currentFileName succeeds.
        cache = newCache;
        currentFileName = filename;

        if (registerMap) {
            registerCacheMap(filename, cache);
            loadCache(filename);
        }
    }

    /**
     * Writes the flag as "notfound_" plus the file name, and apply stores it asynchronously. A
     * null or empty name is ignored.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name and for any name without a flag.
     */
    private static boolean isMarkedNotFound(Context context, final String filename) {
        boolean notFound = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * With a running instance the save check happens directly. Otherwise the service gets
     * SAVE_CACHE with ONLY_IF_CHANGED and no file name, so it saves under its own current name
     * only if it has unsaved changes.
     */
    static void requestCacheSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("net.raldetix.quranmp3.AudioCache.action.SAVE_CACHE",
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra("net.raldetix.quranmp3.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * The active map is registered under the current name and then saved through saveFile.
     */
    private void saveCurrentCache() {
        registerCacheMap(currentFileName, cache);
        saveFile(currentFileName);
    }

    /**
     * Saves under currentFileName only when there are unsaved changes; startSaver then rejects an
     * empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Strictly greater: a change stamped at the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Needs a name and a map, and will not start the same file while it is being saved. A save of
     * a different file may start, and it then takes over savingFileName.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 &&
                map != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name that the saver receives, so it can be found by
            // that name.
            registerCacheMap(filename, map);
            intent.putExtra("net.raldetix.quranmp3.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            // Starts the saver as a foreground service, which newer Android versions require for a
            // service started from the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores empty names and a repeat of the load in flight. The reply arrives at
     * AudioCacheLoaderReceiver.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.raldetix.quranmp3.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    // loads the given cache file in the background to merge it into the current cache and delete it
    public void mergeAndDeleteCache(String filename) {
        // Skips the current file and any file marked not found. The result comes back with
        // MERGE_AND_DELETE set, so the loader receiver takes its merge branch.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.raldetix.quranmp3.extra.FILENAME", filename);
            intent.putExtra("net.raldetix.quranmp3.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    // an unnamed current cache is merged into the new one, a named one is saved first
    public void switchCache(String filename) {
        // An empty name is ignored, and reselecting the current file does nothing.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                // A named current cache is registered and saved, and then the new file is selected
                // without a merge.
                saveCurrentCache();
            }
            selectCache(filename, false);
        }
    }

    /**
     * The ALREADY_IN_CACHE, LOADED, DOWNLOADED, CANCELLED and DELETED broadcasts below each carry
     * their values as extras and use CATEGORY_DEFAULT to match the filters in use.
     */
    private void broadcastAlreadyInCache(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("net.raldetix.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", uri);
        intent.putExtra("net.raldetix.quranmp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("net.raldetix.quranmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.raldetix.quranmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("net.raldetix.quranmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", uri);
        intent.putExtra("net.raldetix.quranmp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("net.raldetix.quranmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.raldetix.quranmp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String uri, final String path) {
        Intent intent = new Intent();
        intent.setAction("net.raldetix.quranmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", uri);
        intent.putExtra("net.raldetix.quranmp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty FILE, while broadcastErrorMessage sends both the file and
     * the message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.raldetix.quranmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.raldetix.quranmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(final String file, String message) {
        Intent intent = new Intent();
        intent.setAction("net.raldetix.quranmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.raldetix.quranmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.raldetix.quranmp3.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built on first use. It is ongoing, alerts only once so that repeated progress updates stay
     * silent, and shows no time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DOWNLOAD_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An empty name is ignored, and a null map removes the entry instead of storing it, since
     * ConcurrentHashMap accepts no null values.
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Null for an empty name, before the registry exists, or when nothing is registered under the
     * name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ?
                cacheMaps.get(filename) : null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again.
        return true;
    }

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * This and the accessors below act on the active map and do nothing once onDestroy has cleared
     * it.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    public boolean isAvailable(String uri) {
        return cache != null ? cache.isAvailable(uri) : false;
    }

    public boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    public String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    public String getPartialPath(String uri) {
        return cache != null ? cache.getPartialPath(uri) : "";
    }

    @Override
    public int getProgress(String uri) {
        // -1 stands for no progress when there is no active map.
        return cache != null ? cache.getProgress(uri) : -1;
    }

    public CacheItem getCacheItem(String uri) {
        // With no active map the caller gets CacheItem.empty() rather than null.
        return cache != null ? cache.getCacheItem(uri) : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheState getItemStatus(String uri) {
        return cache != null ? cache.getItemStatus(uri) : CacheItem.CacheState.NONE;
    }

    public void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public void setMerged(String uri, boolean merged) {
        if (cache != null) {
            cache.setMerged(uri, merged);
        }
    }

    /**
     * ArraySet keeps a single entry for each uri, so a repeated add is still counted only once.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    boolean isDownloading(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Downloads without overwrite and without a PendingIntent for autoplay.
     */
    public boolean download(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri that is already pending returns true without raising the count again.
        if (isDownloading(uri)) {
            return true;
        }
        // The shared builder's text is cleared, so the previous file name is not shown.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForeground(notification);

        if (cache != null && uri != null && uri.length() > 0) {
            // Returns early when a cached file is still on disk, lowering the foreground count
            // raised above.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                File file = new File(path);

                if (file.exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    hideForeground();
                    return true;
                }
            }
            // When the cache cannot be written, nothing is queued and the method returns false
            // below.
            if (NetworkPrefs.canWriteCache()) {
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                new File(cache.getCacheDir()).mkdirs();
                // The partial path is made and stored in the map, while the downloader is given
                // the final file path.
                String path = cache.createPartialPath(uri);
                cache.setPartialPath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", uri);
                intent.putExtra("net.raldetix.quranmp3.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("net.raldetix.quranmp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY", autoplay);
                // The current name lets the receiver later tell whether the reply belongs to the
                // active cache.
                intent.putExtra("net.raldetix.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("net.raldetix.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("net.raldetix.quranmp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("net.raldetix.quranmp3.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);
                // Marking the uri pending keeps the DOWNLOADING broadcast from counting it a
                // second time.
                addPendingDownload(uri);
                return true;
            }
        }
        // Nothing was queued, so the foreground count raised above is lowered again.
        hideForeground();
        return false;
    }

    public void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState status = cache.getItemStatus(uri);

            // Only queued or downloading items are cancelled. The count is released when the
            // downloader's CANCELLED broadcast arrives, not here.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("net.raldetix.quranmp3.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", uri);
                intent.putExtra("net.raldetix.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.raldetix.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    public String getAudioCacheDir() {
        return cache != null ? cache.getCacheDir() : "";
    }

    /**
     * Returns true once the request is accepted, even though an on-disk delete can still fail
     * later. Returns false if there is no map, no uri, no write permission, or no cached entry.
     */
    public boolean deleteCachedFile(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && NetworkPrefs.canWriteCache()
                && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // The callback runs later, maybe after onDestroy has set the
                                // cache field to null, which these two methods check.
                                setMerged(uri, false);
                                setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // With the file already gone, the item is reset at once and no DELETED
                    // broadcast is sent.
                    cache.setMerged(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
        } else {
            return false;
        }
        return true;
    }
}
