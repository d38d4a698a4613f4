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

import net.raldetix.quranmp3.Playlist.PlaylistExpander;
import net.raldetix.quranmp3.Playlist.PlaylistFileHandler;
import net.raldetix.quranmp3.Playlist.PlaylistFileHandler.LoaderState;

public class Audio528643_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.raldetix.quranmp3.Audio528643.PlaylistManager.";
	private static final String ACTION = ACTION_PREFIX + "action";
	private static final String ACTION_LOAD = ACTION + ".LOAD";
	private static final String ACTION_EXPAND = ACTION + ".EXPAND";
	private static final String ACTION_SAVE = ACTION + ".SAVE";
	private static final String ACTION_CANCEL = ACTION + ".CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "net.raldetix.quranmp3.PlaylistManager.extra";
	private static final String FILENAME = EXTRA_PREFIX + ".FILENAME";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	private static final String FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ ".MAX_AGE_MILLISECS";
	private static final String STATUS = "STATUS";
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	private volatile PlaylistFileHandler fileHandler;
	private volatile PlaylistExpander expander;
	private static volatile Playlist currentPlaylist;

	public Audio528643_PlaylistManager() {
		super("Audio528643_PlaylistManager");
	}

	/**
	 * Static method to get the action prefix
	 * 
	 * @return The action prefix as a String
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static method to prepare an Intent containing the filename of the
	 * playlist to be loaded
	 * 
	 * @param context
	 * @param filename
	 * @return the load Intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio528643_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 means that no age check will be done.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// SAVING is left alone here, so an in-progress write is not marked cancelled; only a load
		// in progress is flagged.
		if (this.status != PlaylistStatus.SAVING && this.fileHandler != null) {
			if (this.fileHandler.isStarted() || this.fileHandler.isRunning()) {
				this.fileHandler.state = LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isStarted() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled in onStartCommand, not onHandleIntent, because onHandleIntent runs
			// queued intents one at a time on a worker thread. Handling it here flags the running
			// work at once instead of after it finishes.
			if (ACTION_CANCEL.equals(action)) {
				// Once set, this flag is never cleared in this class. Later LOAD and EXPAND
				// intents handled by the same instance report as cancelled.
				cancelled = true;
				if (this.fileHandler != null) {
					this.fileHandler.state = LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on to the queue. It reaches onHandleIntent, which
		// matches no action and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// A missing extra defaults to one day (86400000 ms). createLoadIntent always puts
				// 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(
						MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					// Invalid Filename Error
					// The file can't be loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null test on the result. A cancelled load
					// always reports CANCELLED_LOADING, even if a playlist was read.
					if (cancelled
							|| (fileHandler != null && fileHandler.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Return when cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						// If the playlist could be loaded, broadcast
						// PLAYLIST_LOADED
						broadcastLoaded(filename, playlist);
						return;
					} else {
						// Else, broadcast
						// PLAYLIST_NOT_LOADED
						broadcastNotLoaded(filename, playlist);
						return;
					}
				}

			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean needToSave = false;
				String filename = null;
				Playlist expanded = null;
				String playlistId = null;

				// This local shadows the static field and holds a single snapshot. The expansion
				// uses it even if another caller replaces the current playlist meanwhile.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// 0 is never a valid resource id. If an id extra is missing, getStringArray
					// will throw instead of returning an empty array.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String expansionFilename = intent.getStringExtra(FILENAME);
					// A null filename passes this test and is taken as set. savePlaylist then
					// rejects it with ERROR_SAVING.
					if (!"".equals(expansionFilename)) {
						filename = expansionFilename;
						needToSave = intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
								false);
					}

					// When cancelled here, the cancel is reported once and nothing is expanded.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								this.expander.title = currentPlaylist.title;
								this.expander.author = currentPlaylist.author;
								this.expander.description = currentPlaylist.description;
								this.expander.imageUrl = currentPlaylist.imageUrl;
								this.expander.folder = currentPlaylist.folder;
								expanded = this.expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// The expander can be cancelled while addTracks/build runs, from
					// onStartCommand or onDestroy. Such a result is thrown away even if it is
					// non-null.
					if (this.expander != null && this.expander.isCancelled()) {
						// Return when cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expanded != null) {
						// If the playlist could be expanded, broadcast
						// PLAYLIST_EXPANDED
						setStatus(PlaylistStatus.EXPANDED);
						// broadcastExpanded, below, makes the expanded one current.
						AudioService.onPlaylistExpanded(expanded);
						broadcastExpanded(playlistId, expanded);
						if (needToSave) {
							// The save runs on this same worker thread, straight after EXPANDED is
							// broadcast, so status moves EXPANDED -> SAVING -> SAVED/ERROR_SAVING.
							savePlaylist(expanded, filename);
							return;
						}
					} else {
						// Else, broadcast
						// ERROR
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}

				// This is reached only when there is no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes whatever playlist is current at the moment this intent is
				// handled, not one passed in the intent.
				final Playlist loaded = Audio528643_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(FILENAME);
				savePlaylist(loaded, filename);
			}
		}
	}

	/**
	 * Load the playlist file
	 * 
	 * @param filename
	 *            The filename of the local playlist file
	 * @param maxAgeMillisecs
	 *            The maximum age in milliseconds of the local playlist. If
	 *            0, any playlist may be loaded. If greater than 0, and if
	 *            the playlist is older than maxAgeMillisecs, the playlist
	 *            is not loaded and the status is set to STALE.
	 * @return The playlist if it was loaded successfully
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		fileHandler = new PlaylistFileHandler();
		Playlist playlist = null;
		if (fileHandler != null) {
			try {
				// The time is read before the header, so the time spent reading is not counted in
				// the age.
				final long nowMillisecs = System.currentTimeMillis();
				fileHandler.readHeader(this, filename);
				if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
					final long ageMillisecs = nowMillisecs
							- fileHandler.timestamp;
					// A negative age means the file's save time is in the future. With an age
					// limit set, that counts as stale as well.
					if (maxAgeMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// The playlist is too old: return without loading it
						// into memory.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this branch loads the full playlist. A stale, empty or cancelled
						// header returns null with status left as STALE or LOADING.
						playlist = fileHandler.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException noSuchFile) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read the playlist status saved in this context.
	 * 
	 * @param context
	 * @return found playlist status or UNKNOWN
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context
				.getSharedPreferences(
						ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// valueOf throws on a stored name that matches no PlaylistStatus constant, for
				// example after a constant is renamed.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Broadcast the fact that a playlist has been successfully loaded
	 * 
	 * @param filename
	 * @param playlist
	 */
	private void broadcastLoaded(final String filename,
			final Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending, so receivers that call getCurrentPlaylist
		// already see the new one.
		setCurrentPlaylist(playlist);
		intent.putExtra(FILENAME, filename);
		// playlist must be non-null here; the LOAD path only calls this after a null check.
		intent.putExtra(PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast the fact that a playlist has not been loaded successfully
	 * 
	 * @param filename
	 * @param playlist
	 */
	private void broadcastNotLoaded(final String filename,
			final Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast the fact that a playlist has been successfully expanded
	 * 
	 * @param playlistID
	 * @param playlist
	 */
	private void broadcastExpanded(final String playlistID,
			final Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra(PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast the fact that a playlist has been successfully saved
	 * 
	 * @param filename
	 */
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast an error related to any playlist operation, with the
	 * filename or playlistID when they are involved in the error
	 * 
	 * @param filename
	 * @param playlistID
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus stored last. Callers must set the error status
		// before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}

		if (playlistID != null) {
			intent.putExtra(PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Save a playlist status under the given key in the shared preferences.
	 * 
	 * @param statusKey
	 * @param loaderStatus
	 */
	private void saveStatus(final String statusKey,
			final PlaylistStatus loaderStatus) {
		// The file name must match readStatus.
		final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, loaderStatus.name());
				// The commit is synchronous, so static readers in other components see the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the status of the current playlist and saves the status in this
	 * context.
	 * 
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The status is kept in memory for broadcasts and also persisted. The static is* queries
		// read only the persisted copy.
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Assigns the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// The field is static and volatile: it is written from the worker thread and read by other
		// components.
		Audio528643_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio528643_PlaylistManager.currentPlaylist;
	}

	/**
	 * @param context
	 * @return true if the playlist is in the process of saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio528643_PlaylistManager.readStatus(context);
		// Because status is persisted, a process killed mid-operation leaves SAVING or EXPANDING
		// stored until the next setStatus.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context
	 * @return true if the playlist is in the process of loading or expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio528643_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context
	 * @return true if the playlist is in the process of expanding.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio528643_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Save the playlist file
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Save the playlist into the specified file
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any load handler. onDestroy skips cancelling it while status is
			// SAVING.
			this.fileHandler = new PlaylistFileHandler(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached only after an IOException from save.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
