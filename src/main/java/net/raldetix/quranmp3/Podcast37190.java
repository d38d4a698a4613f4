/*
 * Drives a podcast episode list screen that shows a playlist in a RecyclerView and controls
 * playback through a bound audio service and a bound audio cache service. In onCreate the playlist
 * either comes from the playlist manager service, as a load or an expand whose result returns by
 * local broadcast, or is built at once from resource arrays. onStart binds both services and
 * registers four local receivers, and onStop saves, cancels the background cache sync, unbinds and
 * unregisters them. The playlist field, the adapter and the service's playlist are kept in step
 * whenever a playlist arrives or a service connects. Per-track context menu actions cover
 * download, stream, play, pause, stop, rewind, delete, share and ringtone setting; the ringtone
 * path chains write-settings and storage permission steps through pendingPermissionType and
 * pendingPermissionItem.
 */
package net.raldetix.quranmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener and the adapter's item-click and context-menu listener,
 * which is why refreshList passes this three times when it creates the PlaylistAdapter.
 */
public class Podcast37190 extends AndromoActivity implements View.OnClickListener, PlaylistListeners.ItemClickListener, PlaylistListeners.ItemContextMenuListener, PlaylistAdapter.AdapterItemClickListener, PlaylistAdapter.AdapterContextMenuListener {
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: id 3 is the
     * progress dialog whose preparation starts the metadata fetch, and id 2 is the result dialog
     * that the fetch callbacks open.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_GETTING = 3;
    /**
     * Passed to the playlist manager for every load, save and expand, so all three operations work
     * on the same stored playlist file.
     */
    static final String PLAYLIST_FILENAME = "Podcast37190_playlist.json";
    /**
     * Name of an older cache file that the cache service merges into AUDIO_CACHE_FILENAME and
     * deletes when connected; the LOADED broadcast handler accepts either name.
     */
    static final String CACHE_FILENAME = "Podcast37190_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Written into the audio service's playerType and into play intents each time this screen
     * hands a playlist to the service.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * The three ringtone kinds are passed unchanged to SetRingtoneService as RINGTONE_TYPE, and
     * getRingtoneTypeName maps them to display strings, throwing for any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Context menu group ids
    private static final int SET_RINGTONE_ITEM = 1;
    private static final int SET_NOTIFICATION_ITEM = 2;
    private static final int SET_ALARM_ITEM = 3;
    private static final int SHARE_ITEM = 4;
    /**
     * Handled apart from every other group in onContextItemSelected: the selected item is stored
     * in pendingAudioItem and the progress dialog is shown, which starts the metadata fetch.
     */
    private static final int TRACK_INFO_ITEM = 6;
    /**
     * Menus are built with these as group ids and the track position as the item id, so
     * onContextItemSelected switches on getGroupId for the action and reads getItemId as the
     * playlist index.
     */
    private static final int AUDIO_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int AUDIO_DOWNLOAD_ITEM = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int AUDIO_STREAM_ITEM = 14;
    private static final int AUDIO_PLAY_ITEM = 15;
    private static final int AUDIO_PAUSE_ITEM = 16;
    private static final int AUDIO_STOP_ITEM = 17;
    private static final int AUDIO_REWIND_ITEM = 18;
    private static final int AUDIO_DELETE_ITEM = 19;

    /**
     * These request codes double as the action kind stored in pendingPermissionType;
     * onRequestPermissionsResult matches the same codes to decide which ringtone kind to set.
     */
    private static final int PERMISSION_REQUEST_ACTION_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_ACTION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ACTION_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks it before
     * continuing the ringtone permission chain.
     */
    private static final int REQUEST_CODE_TURN_ON_WRITE_SETTINGS = 50;

    /**
     * Gates the download and download-and-play entries of the remote-track context menu; being
     * static, it is shared by every instance of this screen.
     */
    private static boolean downloadMenuEnabled;
    /**
     * A single static checker used by isParentReachable for all instances.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Kept so the error text shown in the title view survives recreation: onSaveInstanceState
     * stores it and onCreate passes it back to setStatusText.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is set by the cache connection callback, while cacheStarted is set when onStart
     * starts and binds the cache service; either one being true makes onStop unbind, so a bind
     * whose callback never arrived is still released.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced by every startCacheSync call and cancelled in onStop through this reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog for the track info dialog and read again by onPrepareDialog
     * to fill it and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Dialog content fields, saved in onSaveInstanceState and restored in onCreate so the track
     * info dialog can be refilled after the activity is recreated; an empty or null field hides
     * that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched; non-null on restore means a fetch was in
     * progress, which also makes onCreate load the playlist with a zero max age.
     */
    AudioItem pendingAudioItem;
    /**
     * Current metadata task, kept so cancelling the progress dialog or onDestroy can cancel it.
     */
    LoaderTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata request ended with a network error or bad page status;
     * it is written from the task listener and compared by hasNewHtml, so the same failing uri is
     * not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that needs expanding; it chooses between
     * the load path and the direct build in onCreate, guards saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false; when true, refreshList or the audio service connection plays
     * track 0 once and resets it.
     */
    private boolean playFirstOnLoad;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item; showRefreshSpinner records a request
     * in refreshInProgress while this is still null.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    /**
     * Decides whether the options menu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True between showing the track info dialog and its OK or cancel; it is saved across
     * recreation and makes onPrepareDialog refill the dialog.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen displays; when the service already holds the same playlist,
     * onServiceConnected replaces this with the service's instance so both share current index and
     * player state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheSnapshot;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;

    /**
     * -1 means not yet looked up; onCreate resolves it once, and the share paths pass it to
     * AppLabels.getLabel.
     */
    int defaultThemeId = -1;
    /**
     * -1 in both fields means no ringtone request is waiting; every path that ends a request,
     * granted or not, resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * One Toast is reused so repeated repeat-mode taps replace the shown text instead of queueing
     * new toasts.
     */
    private Toast toast = null;

    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound follows the connection callbacks; serviceBinding is set when bindService is
     * called, so onStart and playTrack do not bind twice before the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Capability flags that gate the ringtone, notification, alarm and share context actions and
     * the share action in the options menu; all start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareAction = false;

    /**
     * Flipped on each run of blinkRunnable; its value picks the visibility set on that run.
     */
    private boolean blinkState = false;

    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and the value is
     * reset to -1 after the first attempt to play it.
     */
    private int autoPlayTrack = -1;

    // -----------------------
    // AUDIO SERVICE CONNECTION
    // -----------------------
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service from the LocalBinder, then reconciles playlists: if the service holds
        // a non-empty playlist that isSameAs ours, this screen adopts the service's instance; if
        // the service holds none or an empty one, ours is handed over; a different non-empty
        // playlist in the service is left alone. After that a cache sync starts and any pending
        // autoplay runs. The menu is invalidated so the go-to-current-track item is recomputed.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            debugTraceEnabled();
            // Without a loaded playlist nothing is handed over here; the playlist manager receiver
            // does it later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    // Example: the service still plays this screen's playlist after the activity
                    // was recreated, so the service object replaces the freshly loaded copy and
                    // the adapter is pointed at it, showing the right current row.
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setCacheEnabled(usesAudioCache());
                        usesAudioCache();
                        // refresh playlist display if autoplaying
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives ours along with
                    // the player type and cache setting.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setCacheEnabled(usesAudioCache());
                }
                usesAudioCache();
                startCacheSync();
                // autoPlayTrack takes precedence over playFirstOnLoad; both are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    // ---------------------------------
    // AUDIO CACHE SERVICE CONNECTION
    // ---------------------------------
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the cache service from the LocalBinder, switches it to AUDIO_CACHE_FILENAME
            // and then merges and deletes CACHE_FILENAME, in that order.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCache(AUDIO_CACHE_FILENAME);
            cacheService.mergeAndDeleteCache(CACHE_FILENAME);
            usesAudioCache();
            // Caching is enabled on the audio service only while it holds this screen's playlist,
            // so another playlist's playback setting is not touched.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter reads per-row download and play states from the cache service.
                adapter.setCache(cacheService);
            }
            // A new sync pass now has a cache service to reconcile against.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter's cache is cleared so rows stop reading the disconnected service; the
            // cacheService field itself is cleared in onStop.
            cacheBound = false;
            cacheSnapshot = null;
            usesAudioCache();
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private TimedRunnable blinkRunnable = new TimedRunnable(new Runnable() {
        @Override
        public void run() {
            // blinkState starts false, so the first run hides the time text and the second shows
            // it again.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Shows the service's playback position on the seek bar and time text, then reposts itself
     * every 1000 ms only while the service reports playing, so the loop ends by itself on pause or
     * stop. A position of -1 means no position: the text shows 0:00 and the bar clamps -1 to its
     * minimum. Nothing happens without a seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(formatTime(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final int SEEK_UPDATE_INTERVAL = 1000;
                        seekBar.postDelayed(progressUpdater, SEEK_UPDATE_INTERVAL);
                    }
                    return;
                }
                debugTraceEnabled();
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent with no flags; since pending intents that
     * differ only in extras are treated as the same, callers pass a distinct requestCode so each
     * track's extras are kept.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService carrying track index, player type, playlist id if
     * there is a playlist, the playlist manager's action prefix, and the title only when
     * non-empty. It also nests a pending intent that starts the playlist manager's load of
     * PLAYLIST_FILENAME; UniqueIdGenerator.next() gives that pending intent its own request code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("net.raldetix.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.raldetix.quranmp3.extra.TRACK_INDEX", track);
        intent.putExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra("net.raldetix.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("net.raldetix.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast37190_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.raldetix.quranmp3.extra.TITLE", title);
        }
        Intent loadIntent = Podcast37190_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent loadPendingIntent = PendingIntent.getService(context, UniqueIdGenerator.next(), loadIntent, 0);
        intent.putExtra("net.raldetix.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds the share text from an item: the title, then in parentheses whichever of artist,
     * album and formatted publish date exist, then a space and the uri. Example: title Ep 1,
     * artist A, no album, a date gives Ep 1 (A, date) followed by the uri; an item with no title
     * gives just its uri, and a null item gives an empty string. The result is formatted into the
     * listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.pubDate;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasDate = (date != null && date.length() > 0);
            // The parenthesis is added only when at least one of artist, album or date is present;
            // with none, the title is followed directly by the uri.
            if (hasArtist || hasAlbum || hasDate) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    // Dates are parsed by DateParser and formatted as an abbreviated date in the
                    // device's locale.
                    if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    Date parsedDate = DateParser.parse(date);
                    title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                title += ")";
            }
            if (title.length() > 0) {
                title += " ";
            }
            nowPlayingText = title + audioItem.uri;

        } else {
            if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * First of the ringtone permission steps: the request kind and item are stored before anything
     * asynchronous so later callbacks know what to finish. With WRITE_EXTERNAL_STORAGE already
     * granted, setAsRingtone runs at once and the pending fields are cleared. Otherwise the system
     * request goes out, after an explanation dialog when the platform says one should be shown,
     * and onRequestPermissionsResult finishes the work with pendingPermissionItem.
     */
    private void requestStoragePermission(int requestId, int itemId) {
        pendingPermissionType = requestId;
        pendingPermissionItem = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it, request the permission.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingPermissionType is used as request code, which
                                // equals requestId because it was just assigned.
                                ActivityCompat.requestPermissions(Podcast37190.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // no permission
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // no permission
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }

                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        } else {
            switch (requestId) {
                case PERMISSION_REQUEST_ACTION_RINGTONE:
                    setAsRingtone(itemId, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_ACTION_NOTIFICATION_SOUND:
                    setAsRingtone(itemId, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ACTION_ALARM_SOUND:
                    setAsRingtone(itemId, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, accepting a saved copy no older than
     * maxAgeMillisecs; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.raldetix.quranmp3.Podcast37190.PlaylistManager.action.LOAD", null, this, Podcast37190_PlaylistManager.class);
        intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside touches go to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the running task and pending item at once, then posts the dialog swap to the handler
     * so callers on any thread can use it: the progress dialog is removed, the fields are filled
     * by setTrackInfo, the scroll is reset and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_GETTING);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE in a named preferences file with a synchronous commit, and shows the message in
     * the shared toast when given. onClick passes a message; the options menu passes null, so no
     * toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("net.samplepublisher.quranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastText;
        // Metadata is compared by identity with the value returned by empty(), so only a different
        // object fills the stream section.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a non-empty station name the title becomes the item title, a blank line and the
            // name; otherwise it is the item title alone.
            trackInfoTitle = metadata.getName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getName() : item.title;
            // Five lines in order: online or offline, current and unique listeners, peak
            // listeners, max listeners, bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are emptied so values from a previously shown file track do not
        // appear for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Fixed configuration flags
    private static boolean debugTraceEnabled() {
        return false;
    }

    /**
     * True for a non-null uri that differs from the last failed one; null gives false, so
     * onPrepareDialog shows empty metadata without fetching.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service's storage path; returns false when the cache
     * service is not bound or the name is null or empty.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Write-settings step of the ringtone chain: stores the pending request, then offers to open
     * the system settings page for this app; onActivityResult continues to
     * requestStoragePermission if the user allowed writing settings there.
     */
    private void requestWriteSettingsPermission(int requestId, int itemId) {
        pendingPermissionType = requestId;
        pendingPermissionItem = itemId;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:net.raldetix.quranmp3"));
                        startActivityForResult(intent, REQUEST_CODE_TURN_ON_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // no permission
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // no permission
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }

        });
    }

    /**
     * Stores the text for instance state and shows it in the track title view, looking the view up
     * again whenever titleView was reset to null, which playTrack and onStop do.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only the service's existing playlist matters here. If it is not equal to ours but
        // isSameAs the new one, the service's current track is carried over: its index is kept
        // when it still points at the service's current item, otherwise the new playlist is
        // searched by item and then by uri. Example: index -1 in the service, current item at
        // position 5 in the new playlist, so the new playlist's index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                Playlist.initialize();
                if (!pl.isEqualTo(playlist)) {
                    // The service holds some other playlist, so this returns before setPlaylist
                    // and the service keeps it.
                    if (!pl.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = pl.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(pl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so rows can show playing or paused right after the
                // playlist is replaced.
                newPlaylist.state = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    /**
     * Sets the local current index, reads the item through the adapter and, only when both the
     * item and the service exist, hands the playlist over and starts a PLAY intent. A saved cache
     * progress of 0 or more is added as SEEK_TO; example: progress 90000 makes playback resume at
     * 90000. If the service is not bound yet it is bound with the same intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.raldetix.quranmp3.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("net.raldetix.quranmp3.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, an item found,
     * not a live stream, and for the ringtone kind a telephony-capable device; each failure shows
     * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * kind.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.source.isStream()) {
                        if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.raldetix.quranmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.raldetix.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.raldetix.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean usesAudioCache() {
        return true;
    }

    /**
     * Maps the three ringtone kinds to their string resources for messages; any other value throws
     * IllegalArgumentException, and the callers in this screen pass only the constants.
     */
    private String getRingtoneTypeName(int type) {
        int typeStringRes;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                typeStringRes = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeStringRes = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                typeStringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeStringRes);
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static boolean notifiesPlaylistLoaded() {
        return false;
    }

    private static String getEventName() {
        // Example: Podcast lowercased gives podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist skeleton with a fixed id, manual expand mode, the current playback order,
     * repeat off and the episode class, and hands it to the manager through setCachedPlaylist
     * before starting the EXPAND service. The intent carries the four resource array ids and asks
     * the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler does not
     * save again. The refresh spinner runs until that broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.raldetix.quranmp3.Podcast37190.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast37190_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast37190/podcast_playlist_3";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "net.raldetix.quranmp3.Podcast37190_Episode";
        Podcast37190_PlaylistManager.setCachedPlaylist(expander.build());
        intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37190_track_files);
        intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37190_track_titles);
        intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37190_track_descriptions);
        intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37190_track_types);
        intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist and cache, then
     * restores the saved scroll row. Pending autoplay starts only when the service is idle, or
     * paused on another playlist, since && binds tighter than ||; example: the service playing a
     * different playlist is not interrupted. autoPlayTrack is consumed whether or not it played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() || audioService.isPaused() && !isOurPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request or playFirstOnLoad there is nothing to start, so the
                // method ends here.
                if (!playFirstOnLoad) {
                    return;
                }
                boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle() || audioService.isPaused() && !isOurPlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * The result starts as SEQUENTIAL; expanders and the playlist manager receiver apply this
     * value as the shuffle mode.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads listIndex, default 0, from this activity's private preferences, written by
     * savePlaybackState.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible such as with an empty
     * list, plus the playlist's player state and current track. Nothing is written when the layout
     * manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite its name this is true whenever the service holds the same playlist, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the setting is granted at install, so only newer versions consult
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Each call starts a new pass; AsyncTask.execute runs tasks one after another on the default
     * serial executor, so passes do not overlap each other.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * A device reports PHONE_TYPE_NONE when it has no phone radio; a missing TelephonyManager is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item already exists the spinner goes on now; otherwise refreshInProgress
     * remembers it and onCreateOptionsMenu calls this again once the item is found. The flag is
     * also saved across recreation.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            // the menu item is not ready yet; show the spinner once it is
            refreshInProgress = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * The current playlist is handed to the manager through setCachedPlaylist before the SAVE
     * service starts with PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.raldetix.quranmp3.Podcast37190.PlaylistManager.action.SAVE", null, this, Podcast37190_PlaylistManager.class);
        intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast37190_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        // CLEAR_TOP reuses an existing episode activity in the task and closes any screens above
        // it; the episode screen gets the playlist through setCachedPlaylist and starts after the
        // interstitial ad step.
        final Intent intent = new Intent(this, Podcast37190_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37190_PlaylistManager.setCachedPlaylist(playlist);
        AdManager.runAfterInterstitial(this, () -> startActivity(intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isPlayingThisTrack = true;
                // The remote branch covers items that are remote, not a local file and not yet
                // cached; everything else uses the branch below.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isCached(audioItem.uri)) {
                    if (downloadMenuEnabled) {
                        String fromUri = audioItem.uri;
                        CacheItem.CacheState cacheState;
                        boolean enableDownloadMenuItem;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing.
                        if (cacheService != null
                                && (cacheState = cacheService.getItemStatus(fromUri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING) {
                            enableDownloadMenuItem = true;
                        } else {
                            enableDownloadMenuItem = false;
                        }
                        if (enableDownloadMenuItem) {
                            // Download-and-play is left out while the item is streaming, but plain
                            // download stays available.
                            if (cacheService.getItemStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(AUDIO_DOWNLOAD_AND_PLAY_ITEM, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(AUDIO_DOWNLOAD_ITEM, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloadInProgress = cacheService != null
                            && cacheService.getItemStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (downloadInProgress) {
                        menu.add(AUDIO_CANCEL_DOWNLOAD_ITEM, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    boolean enableStreamMenuItem;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (cacheService != null
                            && (streamState = cacheService.getItemStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING) {
                        enableStreamMenuItem = true;
                    } else {
                        enableStreamMenuItem = false;
                    }
                    if (enableStreamMenuItem) {
                        menu.add(AUDIO_STREAM_ITEM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // This track counts as current only when the service holds the same playlist
                    // and this position is its current index.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isPlayingThisTrack = false;
                    }
                    // isPlayingThisTrack can only stay true with a non-null audioService, so these
                    // calls are guarded by it.
                    if (isPlayingThisTrack && audioService.isPlaying()) {
                        menu.add(AUDIO_PAUSE_ITEM, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(AUDIO_STOP_ITEM, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(AUDIO_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(AUDIO_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                        isPlayingThisTrack = false;
                    }
                    // The local branch reads playlist.state, which is the service's own value when
                    // this screen adopted the service's instance or copied it in
                    // syncServicePlaylist.
                    AudioService.PlayerState state = playlist.state;
                    // Play is offered unless this exact track is current and in the Playing state.
                    if (!isPlayingThisTrack || state != AudioService.PlayerState.Playing) {
                        menu.add(AUDIO_PLAY_ITEM, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(AUDIO_PAUSE_ITEM, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(AUDIO_STOP_ITEM, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(AUDIO_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(AUDIO_REWIND_ITEM, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items the cache service reports as cached.
                    if (audioItem != null && cacheService.isCached(audioItem.uri)) {
                        menu.add(AUDIO_DELETE_ITEM, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (canShare) {
                menu.add(SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37190_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static checker is asked with the material flavour.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the chain continues to the storage step only if
        // writing is now allowed and a request is still pending; otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_CODE_TURN_ON_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands the playlist to the service and starts its current
     * index, or 0 without a playlist. Previous and next go through the service when it holds this
     * playlist; otherwise only the local current index moves and the list redraws. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.raldetix.quranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: a playlist in OFF moves to ONE_TRACK and shows the
                // repeating-current-song text; without a playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A -1 item id means no track position was attached, so the framework handles the
        // selection.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != TRACK_INFO_ITEM) {
                Intent intent;
                switch (groupId) {
                    case SET_RINGTONE_ITEM:
                        // Ringtone-type actions run only when their capability flag is set, and go
                        // through the write-settings step first when that permission is missing,
                        // then the storage step.
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                requestStoragePermission(PERMISSION_REQUEST_ACTION_RINGTONE, itemId);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_ACTION_RINGTONE, itemId);
                            }
                        }
                        break;
                    case SET_NOTIFICATION_ITEM:
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                requestStoragePermission(PERMISSION_REQUEST_ACTION_NOTIFICATION_SOUND, itemId);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_ACTION_NOTIFICATION_SOUND, itemId);
                            }
                        }
                        break;
                    case SET_ALARM_ITEM:
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                requestStoragePermission(PERMISSION_REQUEST_ACTION_ALARM_SOUND, itemId);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_REQUEST_ACTION_ALARM_SOUND, itemId);
                            }
                        }
                        break;
                    case SHARE_ITEM:
                        if (canShare) {
                            intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = buildNowPlayingText(audioItem);
                                    // buildNowPlayingText returns text formatted through
                                    // listening_to, and the app label is used when that text is
                                    // empty.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppLabels.getLabel(this, defaultThemeId)) : text;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    case AUDIO_DOWNLOAD_AND_PLAY_ITEM:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            // Only remote items that are not live streams can be downloaded.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.source.isStream()) {
                                // A fresh request code keeps this track's play pending intent
                                // separate from others; see createPlayPendingIntent.
                                int requestCode = UniqueIdGenerator.next();
                                PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        // When bound the pending intent is passed straight to
                                        // startDownload; otherwise the same request goes as a
                                        // DOWNLOAD intent with AUTOPLAY true and the pending
                                        // intent as AUTOPLAY_INTENT.
                                        cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        intent = new Intent("net.raldetix.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY", true);
                                        intent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case AUDIO_DOWNLOAD_ITEM:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.source.isStream()) {
                                // Without a bound cache service the download is sent to
                                // AudioCacheService as a DOWNLOAD intent with autoplay off.
                                if (cacheService == null) {
                                    intent = new Intent("net.raldetix.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                        break;

                    case AUDIO_CANCEL_DOWNLOAD_ITEM:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Stream and play both go through playTrack with the selected position.
                    case AUDIO_STREAM_ITEM:
                    case AUDIO_PLAY_ITEM:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case AUDIO_PAUSE_ITEM:
                        // The current-track check is repeated because playback may have changed
                        // since the menu was built.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case AUDIO_STOP_ITEM:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setCacheEnabled(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;

                    case AUDIO_REWIND_ITEM:
                        if (audioService != null && playlist != null) {
                            boolean rewound = false;
                            // For the current track the player seeks to 0 and the saved progress
                            // is reset; for any other track only the saved progress is reset,
                            // which needs the cache service. Example: saved progress 120000
                            // becomes 0, so the next playTrack sends SEEK_TO 0.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = PLAYER_TYPE;
                                audioService.setCacheEnabled(true);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.uriAt(itemId), 0);
                                }
                                rewound = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(itemId), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case AUDIO_DELETE_ITEM:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Without a bound cache service the delete is sent as a DELETE
                                // intent; the resulting DELETED broadcast shows a toast when the
                                // uri is in this playlist.
                                if (cacheService == null) {
                                    intent = new Intent("net.raldetix.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // The progress dialog's preparation in onPrepareDialog starts the fetch for
                    // this pending item.
                    pendingAudioItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_GETTING);
                }
            }
            // Every recognised group returns true, including actions whose guards prevented
            // anything from happening.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads autoplay from the intent and gets
     * a playlist. When the manager is idle, an expandable playlist is loaded and a plain one is
     * built from resource arrays and shown at once. When the manager is already busy, the flags
     * are recomputed on a fresh start only and the spinner shows during an expand; the result
     * arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37190_activity_title);
        Intent intent;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultThemeId == -1) {
            defaultThemeId = AppLabels.getDefaultThemeId(this);
        }

        boolean gettingTrackInfoWhenOrientationChanged = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The restore keys must match the ones written in onSaveInstanceState exactly,
            // including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfoWhenOrientationChanged = pendingAudioItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restored so the spinner reappears once onCreateOptionsMenu finds the refresh item.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        if (!Podcast37190_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37190_track_types, R.array.Podcast37190_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A fresh start accepts a saved playlist up to DateUtils.DAY_IN_MILLIS, 86400000
                // ms, old; when the track info dialog was showing or being fetched the max age is
                // 0.
                final long maxAgeMillisecs = !showingTrackInfo && !gettingTrackInfoWhenOrientationChanged ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A playlist that needs no expanding is built directly from the four resource
                // arrays with the same id, modes and episode class as expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast37190/podcast_playlist_3";
                Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Podcast37190_track_files, R.array.Podcast37190_track_titles,
                        R.array.Podcast37190_track_descriptions, R.array.Podcast37190_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.MANUAL;
                filledExpander.shuffleMode = getPlaybackOrder();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.episodeClassName = "net.raldetix.quranmp3.Podcast37190_Episode";
                playlist = filledExpander.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37190_track_types, R.array.Podcast37190_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast37190_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them on each show. The info dialog's OK and cancel clear showingTrackInfo. Cancelling the
     * progress dialog cancels a running fetch and removes the dialog so the next showDialog
     * creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == DIALOG_TRACK_INFO) {
            final Context context = this;
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(context)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_TRACK_INFO_GETTING) {
            ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
            dialog = gettingTrackInfoDialog;
            gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
            gettingTrackInfoDialog.setIndeterminate(true);
            gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        removeDialog(DIALOG_TRACK_INFO_GETTING);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is shown as an always-visible action when showShareAction is set and removed
     * otherwise. The refresh item is kept only when needRefresh, and a spinner requested earlier
     * is applied now that the item exists. The menu is finished by the base class's three-argument
     * overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Reloads the content ad into the same layout container that onCreate used.
        AdManager.load(this, contentAdLayout);
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemHandled;
        Intent intent;
        switch (item.getItemId()) {

            // Opens the episode screen on the service's current track when the service holds this
            // playlist and a current index exists; otherwise a no-current-track toast appears.
            case R.id.goto_current_track: {
                boolean playing = false;
                if (playlist != null && audioService != null) {
                    boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isOurPlaylist && currentTrack != -1) {
                        playing = true;
                        intent = new Intent(this, Podcast37190_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast37190_PlaylistManager.setCachedPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!playing) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                menuItemHandled = true;
                break;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                menuItemHandled = true;
                break;

            case R.id.refresh:
                // The scroll row and player state are saved before expanding, so refreshList can
                // restore the row when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                menuItemHandled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuItemHandled = true;
                } else {
                    menuItemHandled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuItemHandled = true;
                } else {
                    menuItemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuItemHandled = true;
                } else {
                    menuItemHandled = false;
                }
                break;

            case R.id.share: {
                String nowPlayingText = "";
                // Share text prefers the service's track: its title, unless empty or the no_track
                // placeholder, formatted through listening_to, then a space and the current item's
                // uri. Without a service track the playlist's current item is used, and the app
                // label is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppLabels.getLabel(this, defaultThemeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                menuItemHandled = true;
                break;
            }

            // Returning false passes these items to the base class.
            case R.id.shuffle_mode_off: {
                menuItemHandled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                menuItemHandled = false;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                menuItemHandled = true;
                break;

            default:
                menuItemHandled = false;
                break;
        }
        return menuItemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll row and player state are saved each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it fills the title, using a
     * placeholder when empty, and four optional sections whose heading, divider and text are
     * hidden when the field is empty. For the progress dialog it starts the fetch: stream metadata
     * for streams, asset metadata for assets, file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }
                {
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    final View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                {
                    view = trackInfoView.findViewById(R.id.album_heading);
                    final View divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                {
                    view = trackInfoView.findViewById(R.id.year_heading);
                    final View divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                {
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                {
                    view = trackInfoView.findViewById(R.id.description_heading);
                    final View divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; trackInfoScrollY is 0 for a new dialog and the saved
                                // offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_GETTING) {
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.source.isStream()) {
                    // Example: a stream whose last request ended with a network error has its uri
                    // in lastBadHtml, so no task starts and the dialog opens with empty metadata.
                    if (hasNewHtml(item.uri)) {
                        pendingAudioItem = item;
                        final ShoutcastTask.Listener listener = new ShoutcastTask.Listener() {
                            @Override
                            public void onMetadata(final ShoutcastMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                            @Override
                            public void onStatus(final String uri, final int code) {
                                // Only these two status codes mark the uri as failed.
                                if (code == ShoutcastTask.STATUS_NETWORK_ERROR || code == ShoutcastTask.STATUS_BAD_PAGE) lastBadHtml = uri;
                            }
                        };
                        final ShoutcastTask task = new ShoutcastTask(listener);
                        // Stored so cancelling the progress dialog or onDestroy can cancel the
                        // task.
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                pendingAudioItem = item;
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // File and asset tracks get album, artist and year from the task, an empty
                        // stream section, and the item's title as description when it has none.
                        final String title = item.title, albumTitle = info.album, artist = info.artist, year = info.year;
                        final String shoutcastStatus = null, description = item.description;
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        removeDialog(DIALOG_TRACK_INFO_GETTING);
                        trackInfoTitle = title;
                        if (description != null) {
                            trackInfoDescription = description;
                        } else {
                            trackInfoDescription = title;
                        }
                        trackInfoAlbum = albumTitle;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = shoutcastStatus != null ? shoutcastStatus : "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetMetadataTask;
                    try {
                        String fileUri = item.uri;
                        String folder = playlist.folder;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
                        assetMetadataTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_GETTING);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask task = new FileMetadataTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // once this preparation returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_GETTING);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service holds this playlist with a
        // current index; supportInvalidateOptionsMenu calls elsewhere make this run again.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean playing = false;
            if (playlist != null && audioService != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        playing = true;
                    }
                }
            }
            gotoItem.setVisible(playing);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_ACTION_RINGTONE:
                // grantResults can be empty when the request is interrupted, so length is checked
                // before reading it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_ACTION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ACTION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not, including codes passed
        // to the base class.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides: EXPANDED expands again,
        // SAVED loads a copy up to a day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Podcast37190_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains state across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending, so onCreate reads null otherwise and treats no
        // fetch as running.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the info dialog is showing; otherwise the last
        // stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the audio service unless bound or binding, and starts
     * then binds the cache service so it keeps running after the unbind in onStop. A cache service
     * still bound only re-applies the cache switch and merge. Each receiver is registered with the
     * LocalBroadcastManager only when its field is null, which avoids double registration.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.raldetix.quranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("net.raldetix.quranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT raises the cache service's priority to that of this foreground client
            // while bound.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchCache(AUDIO_CACHE_FILENAME);
            cacheService.mergeAndDeleteCache(CACHE_FILENAME);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.LOADED");
            filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.raldetix.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("net.raldetix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.raldetix.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.raldetix.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.raldetix.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.raldetix.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.raldetix.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast37190_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind whose connection has not arrived, or was lost, is still unbound here.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter's cache is cleared before the cache service is unbound and its reference
        // dropped.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // The save request gets the cacheService reference, so it must come before that field is
        // set to null below.
        AudioCacheService.requestCacheSave(this, cacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared; setStatusText and later assignments look them up again.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int index) {
        // -1 is ignored so an unusable swatch does not replace an earlier toolbar color.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // --------------------------------
    // SET RINGTONE RECEIVER
    // --------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.raldetix.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.raldetix.quranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // --------------------------------
    // PLAYLIST MANAGER RECEIVER
    // --------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles playlist manager results. LOADED and EXPANDED both adopt the cached playlist,
         * reset its repeat mode to getDefaultRepeatMode and shuffle to getPlaybackOrder, sync it
         * to the service, redraw the list and invalidate the menu; LOADED also saves it.
         * NOT_LOADED starts an expand, and an ERROR with status ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startIfPlaying = false;

                // startIfPlaying is decided against the old playlist field, so it must be computed
                // before the field is replaced: true when the service has no playlist or the same
                // one.
                if (audioService == null) {
                    startIfPlaying = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                    startIfPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast37190_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The repeat mode comes from getDefaultRepeatMode, OFF, not from the
                    // REPEAT_MODE preference that setRepeatMode writes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service had no playlist or this one, the loaded playlist is handed
                    // over again with the player type.
                    if (startIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    notifiesPlaylistLoaded();
                    debugTraceEnabled();
                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }

            } else if ("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the playlist is rebuilt through an expand.
                expandPlaylist();

            } else if ("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startIfPlaying = false;

                if (audioService == null) {
                    startIfPlaying = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                    startIfPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist loadedPlaylist = Podcast37190_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (startIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when no cached playlist was found.
                hideRefreshSpinner();

            } else if ("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("net.raldetix.quranmp3.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ---------------------------------------
    // AUDIO CACHE SERVICE BROADCAST RECEIVER
    // ---------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache service broadcasts: status changes redraw the list, a delete of a uri in
         * this playlist shows a toast, a LOADED for either cache file starts a new sync and
         * redraws, and an ERROR with a non-empty message shows it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
            String action = intent.getAction();
            Playlist pl;
            if ("net.raldetix.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.raldetix.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.raldetix.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    pl = playlist;
                    if (pl != null) {
                        pl.indexOfUri(fromUri);
                    }
                }
            } else if ("net.raldetix.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    pl = playlist;
                    // Deletions of uris that are not in this playlist produce no toast.
                    if (pl != null && pl.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast37190.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.raldetix.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");
                // Both the current cache file and the older one being merged count, since either
                // changes what the rows show.
                if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || (filename.equals(CACHE_FILENAME)))) {
                    startCacheSync();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.raldetix.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.raldetix.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.raldetix.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37190.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // --------------------------------
    // AUDIO SERVICE BROADCAST RECEIVER
    // --------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service holds this screen's playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("net.raldetix.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.raldetix.quranmp3.extra.STATE");
                intent.getIntExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.raldetix.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the seek bar and time text to the reported position, 0 when the extra
                    // is missing.
                    int currentTime = intent.getIntExtra("net.raldetix.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(formatTime(currentTime));
                } else {
                    debugTraceEnabled();
                }
            } else if ("net.raldetix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if ("net.raldetix.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.raldetix.quranmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.raldetix.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors are shown in the track title view through setStatusText,
                    // which also keeps them for recreation.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states in line with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        /**
         * Walks every playlist row in the background and corrects cache states. A merged item
         * whose file is missing, or whose cache may not be written, is unmerged; a downloaded item
         * is merged when its file is present and writing is allowed, otherwise reset to NONE. With
         * a service, queued items may start downloading, stale PLAYING or STREAMING rows become
         * STOPPED, and the current track gets the service's state. The result tells onPostExecute
         * whether to redraw.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // onStop clears the field on the main thread while this pass may still run.
            final AudioCacheService cacheService = Podcast37190.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean cacheAvailabilityForSaving = NetworkPrefs.canWriteCache();
                boolean autoDownloadEnabled = NetworkPrefs.isQueueAllowed();
                if (audioService != null) {
                    // When the service is playing a different playlist, currentAudioItem is
                    // AudioItem.empty(), so no row here matches it and any PLAYING or STREAMING row
                    // below is reset to STOPPED.
                    boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentAudioItem = playingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // isCancelled is checked on every row so a cancel from onStop ends the loop
                    // between rows.
                    for (int playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean showAsPlaying = audioItem.matches(currentAudioItem);
                            if (cacheService.isAvailable(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.merged) {
                                    // Example: a merged item whose file was deleted from storage
                                    // is unmerged here and the pass reports a change.
                                    if (!(cacheAvailabilityForSaving && isCachedFilePresent(cacheItem.filePath))) {
                                        cacheService.setMerged(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailabilityForSaving && isCachedFilePresent(cacheItem.filePath)) {
                                        cacheService.setMerged(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // This reads the state captured in cacheItem before the setStatus
                                // calls above, so a row reset to NONE in this same pass is still
                                // judged by its old state here.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the network preference
                                // allows queueing and the item is remote and not a live stream;
                                // starting a download does not count as a change here.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.source.isStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingOurPlaylist || !showAsPlaying)) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state is written after the cache checks, so it
                            // ends with STREAMING, PLAYING or PAUSED from the service even if it
                            // was reset above; a service that is neither playing nor paused writes
                            // nothing.
                            if (playingOurPlaylist && showAsPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the merged and downloaded checks run; no play
                    // states are touched.
                    int playlistSize = playlist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (cacheService.isAvailable(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);
                                if (cacheItem.merged) {
                                    if (cacheAvailabilityForSaving && isCachedFilePresent(cacheItem.filePath)) {
                                        // Rows that need no correction skip the changed flag, so
                                        // an all-correct pass returns false and causes no redraw.
                                        continue;
                                    }
                                    cacheService.setMerged(fromUri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailabilityForSaving && isCachedFilePresent(cacheItem.filePath)) {
                                        cacheService.setMerged(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the main thread and redraws the list only for a pass that changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
