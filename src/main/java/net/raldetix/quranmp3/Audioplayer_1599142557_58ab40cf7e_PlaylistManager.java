/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, one at a time. It reports each outcome as a local broadcast whose action starts with the
 * action prefix. The playlist in use is kept in a static field that load and expand replace and
 * that expand and save read. The current stage is kept in a field and also saved by name in shared
 * preferences, so other components can query it through the static helpers. A cancel request is
 * acted on in onStartCommand on the main thread, by flagging the file handler and the expander
 * that the worker thread is using.
 */
package net.raldetix.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audioplayer_1599142557_58ab40cf7e_PlaylistManager extends IntentService
{
    /**
     * Request actions built from this prefix; getActionPrefix also prefixes every broadcast action
     * sent back, such as broadcast.PLAYLIST_LOADED.
     */
    private static final String ACTION_PREFIX = "net.raldetix.quranmp3.Audioplayer_1599142557_58ab40cf7e.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    private static final String EXTRA_PREFIX = "net.raldetix.quranmp3.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which setStatus stores the status name, read back by
     * readStatus.
     */
    private static final String PREFS_NAME = "net.example.quranmp3.Audioplayer_1599142557_58ab40cf7e.PlaylistManager";
    private static final String PLAYLIST_STATUS = "STATUS";

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    /**
     * Tracks the playlist's status and is stored in shared preferences
     * across instances of this manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives any one service instance; replaced by handlePlaylistLoaded
     * and handlePlaylistExpanded, and read by the expand and save actions.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Assigned on the worker thread while a request runs and read on the main thread by
     * onStartCommand and onDestroy to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistFileHandler fileHandler;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set to true only in onStartCommand on a cancel request; after that, load and expand requests
     * handled by this instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1599142557_58ab40cf7e_PlaylistManager()
    {
        super("Audioplayer_1599142557_58ab40cf7e_PlaylistManager");
    }

    /**
     * A max age of 0 makes needsUpdate false in loadPlaylist, so the saved file is accepted
     * however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent in = new Intent(ACTION_LOAD, null, context, Audioplayer_1599142557_58ab40cf7e_PlaylistManager.class);
        in.putExtra(EXTRA_FILENAME, filename);
        in.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return in;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running load is stopped by marking the handler's state CANCELLED, but a save is left
        // to finish so a file is not left half-written.
        if (this.status != PlaylistStatus.SAVING) { // Don't cancel in-progress saving.
            // cancel loading
            if (fileHandler != null && (fileHandler.isStarted() || fileHandler.isRunning())) {
                fileHandler.state = Playlist.PlaylistFileHandler.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            // cancel expanding
            if ((expander.isStarted() || expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread. Requests
     * are queued and processed one at a time.
     *
     * @param intent the request; may be null if the service is restarted
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; intents from createLoadIntent carry 0,
                // which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A result is used only if no cancellation was flagged by any of the three routes:
                // the service flag, the file handler or the expander.
                if (! cancelled && (fileHandler == null || ! fileHandler.isCancelled())
                    && (expander == null || ! expander.isCancelled())) {
                    if (playlist != null) {
                        handlePlaylistLoaded(playlist, filename);
                    } else {
                        // Reached when loadPlaylist returned null without cancellation; the status
                        // sent is whatever it left, e.g. STALE, NOT_FOUND or ERROR_LOADING.
                        Intent bc = new Intent();
                        bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        bc.putExtra(EXTRA_STATUS, this.status.name());
                        bc.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bc);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from the current shared playlist, taken once so a concurrent
                // replacement does not change it mid-request.
                final Playlist p = currentPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = p.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                Playlist expanded = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a null filename this is still true when the flag is set, and savePlaylist
                // then reports ERROR_SAVING; an empty filename skips saving entirely.
                boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (p != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so onStartCommand or onDestroy can cancel it during
                        // addTracks; the original's metadata is copied over so the expanded
                        // playlist keeps it.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titleStrings = res.getStringArray(titlesResId);
                            final String[] descriptionStrings = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = p.description;
                            expander.author = p.author;
                            expander.album = p.album;
                            expander.imageUrl = p.imageUrl;

                            expanded = expander.addTracks(files, titleStrings,
                                descriptionStrings, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked after the build and wins over a successful result, so an
                // expanded playlist built after a cancel is discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    handlePlaylistExpanded(expanded, filename, saveAfterExpanding);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist checks for a null playlist or filename itself and broadcasts
                // ERROR_SAVING in that case.
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * AudioService gets the expanded playlist first; then it becomes the current playlist, its id
     * is broadcast, and it is saved if requested.
     */
    void handlePlaylistExpanded(Playlist expanded, String filename, boolean saveAfterExpanding)
    {
        // AudioService is given the expanded playlist before it replaces currentPlaylist.
        AudioService.onPlaylistExpanded(expanded);

        // broadcast new playlist
        if (expanded != null) {
            Intent bc = new Intent();
            bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            bc.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = expanded;
            bc.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcastManager.sendBroadcast(bc);
        }

        if (saveAfterExpanding) {
            savePlaylist(expanded, filename);
        }
    }

    /**
     * The current playlist is replaced before the broadcast, so receivers calling
     * getCurrentPlaylist see the loaded one.
     */
    void handlePlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null) {
            Intent bc = new Intent();
            bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            bc.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            bc.putExtra(EXTRA_FILENAME, filename);
            bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bc);
        }
    }

    /**
     * Writes through a new file handler stored in the field; onDestroy sees status SAVING and
     * leaves it running.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        fileHandler = new Playlist.PlaylistFileHandler(p);
        if (fileHandler != null) {
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads only the header first and builds the playlist only if the saved timestamp is fresh.
     * Example: maxAge one day (86,400,000 ms) and a file saved two days ago gives diff 172,800,000
     * > maxAge, so status is STALE and null is returned. A timestamp in the future (diff < 0) also
     * counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist p = null;

        fileHandler = new Playlist.PlaylistFileHandler();
        if (fileHandler != null) {
            try {
                long now = System.currentTimeMillis();
                fileHandler.readHeader(this, filename);
                // If the header read was cancelled or failed, null is returned and the status
                // stays LOADING.
                if (! fileHandler.isCancelled() && ! fileHandler.isFailed()) {
                    long savedAtMillis = fileHandler.timestamp;
                    long diff = now - savedAtMillis;
                    final boolean needsUpdate
                        = maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis);
                    if (needsUpdate) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = fileHandler.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before
                        // handlePlaylistLoaded makes it current.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * These static checks read the persisted status, so callers need only a context, not a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(PLAYLIST_STATUS)) {
            final String s = sharedPref.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts, and the persisted copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PLAYLIST_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bc = new Intent();
        bc.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bc);
    }

    /**
     * Filename and playlist id are added only when non-null; load errors pass a filename and
     * expand errors pass an id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bc = new Intent();
        bc.setAction(getActionPrefix() + "broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            bc.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bc);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued, so a request already running
        // on the worker sees the flags at once. The cancel intent is still passed to super and
        // later reaches onHandleIntent, where it does nothing.
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            // cancel loading
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistFileHandler.LoaderState.CANCELLED;
            }

            if (expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
