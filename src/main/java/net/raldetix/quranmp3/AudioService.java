package net.raldetix.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. Screens bind to it for direct calls and
 * drive it with intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT); it reports back only through local
 * broadcasts. While a track is preparing or playing it runs in the foreground with a notification
 * that opens the screen that owns the player type.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {
    private final static String CHANNEL_ID = "audio_player";

    /**
     * Receivers call valueOf on the STATE extra, so the constant names must stay exactly as they
     * are.
     */
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * The screen that drives the player: 0 the audio-player screen, 2 the podcast screens. It is
     * echoed in STATE_CHANGED and picks the screen the notification opens.
     */
    public int playerType;
    /**
     * Index in the playlist of the track loaded into the player, -1 for none. It is kept after
     * stop.
     */
    public int currentTrackIndex = -1;

    /**
     * Set in onCreate and cleared in onDestroy, so the playlist managers' hooks can reach the
     * running service.
     */
    private static volatile AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The item last given to the player.
     */
    private AudioItem loadedItem;
    private PlayerState state = PlayerState.Stopped;
    private boolean cacheEnabled;
    private boolean streaming;
    private boolean fromCache;
    private boolean pauseWhenPrepared;
    /**
     * Position in ms to seek to once the player is prepared.
     */
    private int pendingSeek;
    private AudioCacheService cacheService;
    private LocalBroadcastManager lbm;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A PLAY for a playlist this service does not hold waits here until the playlist manager has
     * loaded it. pendingPlaylistId is null when nothing waits.
     */
    private String pendingPlaylistId;
    private String pendingTitle;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private BroadcastReceiver pendingLoadReceiver;

    /**
     * Called on the playlist manager's worker thread after a fresh load; p is null when the load
     * was cancelled. The work is done on the main thread. A waiting PLAY for this playlist starts
     * now; a stopped service holding the same list takes the fresh instance; an active service
     * keeps its own, which the screens hand over themselves.
     */
    static void onPlaylistLoaded(final Playlist p) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;

                if (service == null || p == null) {
                    return;
                }
                service.playlistLoaded(p);
            }
        });
    }

    /**
     * Called on the playlist manager's worker thread with the expanded playlist. A stopped service
     * drops its stale instance of that playlist, so a screen hands over the expanded one. An
     * active service keeps playing its instance.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;

                if (service != null && service.state == PlayerState.Stopped
                        && service.playlist != null && service.playlist.isSameAs(expanded)) {
                    service.playlist = null;
                    service.currentTrackIndex = -1;
                    service.loadedItem = null;
                }
            }
        });
    }

    private void playlistLoaded(Playlist p) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id)) {
            int index = pendingTrackIndex;
            int seekTo = pendingSeekTo;

            clearPendingLoad();
            setPlaylist(p);
            playTrack(index, seekTo);
        } else if (state == PlayerState.Stopped && p.isSameAs(playlist)) {
            setPlaylist(p);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * While a track is active, another instance of the same list is adopted without a break when
     * it holds the loaded item. Its own current index is not trusted: the index follows the
     * loaded item. Any other list stops the player and is taken with no track loaded.
     */
    void setPlaylist(Playlist p) {
        if (p == playlist) {
            return;
        }
        boolean active = state != PlayerState.Stopped;

        if (active && p != null && p.isSameAs(playlist)) {
            int index = p.indexOf(loadedItem);

            if (index >= 0) {
                playlist = p;
                currentTrackIndex = index;
                p.setCurrentIndex(index);
                p.state = state;
                return;
            }
        }
        if (active) {
            stopPlayback();
        }
        playlist = p;
        currentTrackIndex = -1;
        loadedItem = null;

        if (p != null) {
            p.state = PlayerState.Stopped;
        }
    }

    /**
     * Lets remote tracks play from the AudioCacheService file when one exists. It takes effect
     * at the next prepare.
     */
    void setCacheEnabled(boolean on) {
        cacheEnabled = on;
    }

    PlayerState getPlayerState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isIdle() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when a prepared track is loaded, so duration and position are valid.
     */
    boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    boolean isStreaming() {
        return state != PlayerState.Stopped && streaming;
    }

    boolean isPlayingFromCache() {
        return state != PlayerState.Stopped && fromCache;
    }

    /**
     * Never null: without a loaded item it gives the empty item.
     */
    AudioItem getCurrentItem() {
        return loadedItem != null ? loadedItem : AudioItem.empty();
    }

    /**
     * The waiting PLAY's title while a playlist load is pending, otherwise the loaded item's
     * title. Never null.
     */
    String getTrackTitle() {
        if (pendingPlaylistId != null) {
            return pendingTitle != null ? pendingTitle : "";
        }
        if (loadedItem != null && loadedItem.title != null) {
            return loadedItem.title;
        }
        return "";
    }

    /**
     * In ms, -1 when no prepared track is loaded.
     */
    int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms, -1 when no prepared track is loaded. The player itself gives -1 for live streams.
     */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * A seek while preparing is applied once the track is prepared; a seek while stopped is
     * ignored.
     */
    void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
        } else if (state == PlayerState.Preparing) {
            pendingSeek = ms;
        }
    }

    String getPlayAction() {
        return "net.raldetix.quranmp3.audio.action.PLAY";
    }

    String getPauseAction() {
        return "net.raldetix.quranmp3.audio.action.PAUSE";
    }

    String getStopAction() {
        return "net.raldetix.quranmp3.audio.action.STOP";
    }

    String getPreviousAction() {
        return "net.raldetix.quranmp3.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "net.raldetix.quranmp3.audio.action.NEXT";
    }

    /**
     * The modes live in the playlist; without one the defaults are reported and a set is lost.
     */
    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        lbm = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        // Notification channels exist only from API 26. This one is the player's own; the
        // download channel belongs to AudioCacheService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The bind intent's extras are not read: onBind runs once per intent filter, so they are
        // unreliable.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        final String action = intent.getAction();

        if (intent.hasExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE")) {
            playerType = intent.getIntExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", 0);
        }
        if ("net.raldetix.quranmp3.audio.action.PLAY".equals(action)) {
            play(intent);
        } else if ("net.raldetix.quranmp3.audio.action.PAUSE".equals(action)) {
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
                sendPosition(player.getCurrentPosition());
            } else if (state == PlayerState.Preparing) {
                pauseWhenPrepared = true;
            }
        } else if ("net.raldetix.quranmp3.audio.action.STOP".equals(action)) {
            clearPendingLoad();
            stopPlayback();
        } else if ("net.raldetix.quranmp3.audio.action.PREVIOUS".equals(action)) {
            if (playlist == null) {
                sendError(getString(R.string.error_no_playlist));
            } else {
                playlist.moveToPrevious();
                playTrack(playlist.getCurrentIndex(), 0);
            }
        } else if ("net.raldetix.quranmp3.audio.action.NEXT".equals(action)) {
            if (playlist == null) {
                sendError(getString(R.string.error_no_playlist));
            } else if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), 0);
            } else {
                stopPlayback();
            }
        }
        // START only carries the player type, which is read above.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for another playlist waits for that playlist to load. The same track resumes when
     * paused and is left alone when playing or preparing; any other track starts at SEEK_TO.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra("net.raldetix.quranmp3.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : -1);
        int seekTo = intent.getIntExtra("net.raldetix.quranmp3.extra.SEEK_TO", 0);
        String playlistId = intent.getStringExtra("net.raldetix.quranmp3.extra.PLAYLIST_ID");

        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra("net.raldetix.quranmp3.extra.PLAYLIST_LOAD_INTENT");

            if (loadIntent != null) {
                startPendingLoad(playlistId, index, seekTo,
                        intent.getStringExtra("net.raldetix.quranmp3.extra.TITLE"),
                        intent.getStringExtra("net.raldetix.quranmp3.extra.PLAYLIST_MANAGER_PREFIX"),
                        loadIntent);
            } else {
                sendError(getString(R.string.error_no_playlist));
            }
        } else if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
        } else if (index == currentTrackIndex && state == PlayerState.Paused) {
            // The paused position wins over SEEK_TO: seeks while paused already reached seekTo.
            player.start();
            setState(PlayerState.Playing);
        } else if (index == currentTrackIndex && state != PlayerState.Stopped) {
            // Playing or preparing this track already. A PAUSE given while preparing is
            // overruled by this PLAY.
            pauseWhenPrepared = false;
        } else {
            playTrack(index, seekTo);
        }
    }

    /**
     * Remembers the PLAY and has the playlist manager load the playlist. onPlaylistLoaded plays
     * it; a PLAYLIST_NOT_LOADED or ERROR broadcast of that manager, or a cancelled load intent,
     * ends the wait with an error.
     */
    private void startPendingLoad(String playlistId, int index, int seekTo, String title,
            String prefix, PendingIntent loadIntent) {
        clearPendingLoad();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingSeekTo = seekTo;
        pendingTitle = title;
        Intent text = new Intent("net.raldetix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("net.raldetix.quranmp3.extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcast(text);

        // The managers' broadcasts carry CATEGORY_DEFAULT, so the filter must list it to match.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pendingLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pendingLoadFailed();
            }
        };
        lbm.registerReceiver(pendingLoadReceiver, filter);

        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException ex) {
            pendingLoadFailed();
        }
    }

    private void pendingLoadFailed() {
        clearPendingLoad();
        sendError(getString(R.string.error_no_playlist));
    }

    private void clearPendingLoad() {
        if (pendingLoadReceiver != null) {
            lbm.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
        pendingPlaylistId = null;
        pendingTitle = null;
        pendingTrackIndex = 0;
        pendingSeekTo = 0;
    }

    /**
     * Loads the item at index (a negative index means 0) and prepares it asynchronously. A
     * missing item is reported and leaves the current playback untouched.
     */
    private void playTrack(int index, int startMs) {
        if (index < 0) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);

        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        boolean changed = index != currentTrackIndex;
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        loadedItem = item;
        pendingSeek = Math.max(0, startMs);
        pauseWhenPrepared = false;

        try {
            player.reset();
            streaming = false;
            fromCache = false;
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
            fail(getString(R.string.error_message, e.getMessage()));
            return;
        }
        setState(PlayerState.Preparing);

        if (changed) {
            Intent track = new Intent("net.raldetix.quranmp3.broadcast.TRACK_CHANGED");
            track.putExtra("net.raldetix.quranmp3.extra.TRACK_INDEX", currentTrackIndex);
            broadcast(track);
        }
        Intent text = new Intent("net.raldetix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("net.raldetix.quranmp3.extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcast(text);
    }

    /**
     * Assets open relative to the playlist's folder. A remote item plays from the cache file when
     * the cache is enabled and holds it, and is streamed otherwise. Anything else is a path or a
     * file: or content: uri.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } else if (item.isRemote()) {
            String uri = item.uri;

            if (cacheEnabled && cacheService != null && cacheService.isCached(uri)
                    && new File(cacheService.getFilePath(uri)).exists()) {
                player.setDataSource(getApplicationContext(), Uri.parse(cacheService.getFilePath(uri)));
                fromCache = true;
            } else {
                player.setDataSource(getApplicationContext(), Uri.parse(uri));
                streaming = true;
            }
        } else {
            player.setDataSource(getApplicationContext(), Uri.parse(item.uri));
        }
    }

    /**
     * Resets the player and goes to Stopped. A bound service stays alive after stopSelf.
     */
    private void stopPlayback() {
        player.reset();
        streaming = false;
        fromCache = false;
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Copies the state into the playlist, where the screens also read it, broadcasts it and
     * updates the notification.
     */
    private void setState(PlayerState s) {
        state = s;

        if (playlist != null) {
            playlist.state = s;
        }
        Intent intent = new Intent("net.raldetix.quranmp3.broadcast.STATE_CHANGED");
        intent.putExtra("net.raldetix.quranmp3.extra.STATE", s.name());
        intent.putExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", playerType);
        intent.putExtra("net.raldetix.quranmp3.extra.CURRENT_ITEM", getCurrentItem());
        broadcast(intent);
        updateNotification(s);
    }

    /**
     * Foreground while preparing or playing. A paused track keeps a notification that can be
     * dismissed; a stopped one has none.
     */
    private void updateNotification(PlayerState s) {
        if (s == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        boolean ongoing = s != PlayerState.Paused;
        String title = getTrackTitle();

        if (title.length() == 0) {
            title = getString(R.string.no_track);
        }
        Intent open = new Intent(this, playerType == 2 ? Podcast37190.class : Audio528643.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(ongoing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(ongoing)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();

        if (ongoing) {
            startForeground(R.id.audio_player_notification, notification);
        } else {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_player_notification, notification);
        }
    }

    /**
     * For request errors: the playing track is not touched. A stopped service ends itself.
     */
    private void sendError(String message) {
        Intent intent = new Intent("net.raldetix.quranmp3.broadcast.ERROR");
        intent.putExtra("net.raldetix.quranmp3.extra.ERROR_MESSAGE", message);
        broadcast(intent);

        if (state == PlayerState.Stopped) {
            stopSelf();
        }
    }

    /**
     * For player errors. The ERROR goes out after the stop, because the screens blank their status
     * on Stopped and the message must stay visible.
     */
    private void fail(String message) {
        stopPlayback();
        sendError(message);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent("net.raldetix.quranmp3.broadcast.POSITION_CHANGED");
        intent.putExtra("net.raldetix.quranmp3.extra.SEEK_POSITION", position);
        intent.putExtra("net.raldetix.quranmp3.extra.FILE", getCurrentItem().uri);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        if (pauseWhenPrepared) {
            setState(PlayerState.Paused);
        } else {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * Position 0 is sent for the finished item first, so its stored progress is reset. Then the
     * playlist decides: the next track, the same one under repeat ONE_TRACK, or a stop at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        sendPosition(0);

        if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_message, what + "/" + extra));
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendPosition(getCurrentPosition());
    }

    @Override
    public void onDestroy() {
        player.release();
        unbindService(cacheConnection);
        clearPendingLoad();
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

}
