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
 *  Manages the loading, saving and expanding of {@link Playlist}s. 
 */
public class Audioplayer_1599142486_6dbd01abd1_PlaylistManager extends IntentService
{
	
	private static final String ACTION_LOAD = 		"net.raldetix.quranmp3.Audioplayer_1599142486_6dbd01abd1.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 		"net.raldetix.quranmp3.Audioplayer_1599142486_6dbd01abd1.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 	"net.raldetix.quranmp3.Audioplayer_1599142486_6dbd01abd1.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = 	"net.raldetix.quranmp3.Audioplayer_1599142486_6dbd01abd1.PlaylistManager.action.EXPAND";
	
	private static final String BROADCAST_PREFIX = "net.raldetix.quranmp3.Audioplayer_1599142486_6dbd01abd1.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = 		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =										BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = 			"net.raldetix.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = 					"net.raldetix.quranmp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =				"net.raldetix.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =	"net.raldetix.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =			"net.raldetix.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =				"net.raldetix.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = 						"net.raldetix.quranmp3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =	"net.raldetix.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = 					"net.raldetix.quranmp3.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PREFERENCES_NAME = 							"net.raldetix.quranmp3.Audioplayer_1599142486_6dbd01abd1.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = 				"STATUS";
	
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static volatile Playlist currentPlaylist;
	
	volatile private Playlist.PlaylistFileHandler fileHandler;
	volatile private Playlist.PlaylistExpander expander;
	volatile private boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an Intent that loads the playlist stored in the given {@link Playlist} file.
	 * Use startService() to start the service with this intent.
	 * The playlist will be broadcasted when loaded.
	 * @param context the context creating this intent
	 * @param playlistFilename the filename (w/o path) the playlist will be loaded from.
	 * @return an intent for loading the playlist from the given file
	 */
	
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599142486_6dbd01abd1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0: loads the playlist regardless of its age
		
		return intent;
	}
	
	
	/**
	 * Creates an instance. Called by the Android system.
	 */
	public Audioplayer_1599142486_6dbd01abd1_PlaylistManager()
	{
		super("Audioplayer_1599142486_6dbd01abd1_PlaylistManager");
	}
	
	
	public static String getActionPrefix()
	{
		// Strips the trailing "action.LOAD" from the load action, leaving the common prefix shared
		// by every action constant, ending in "PlaylistManager.".
		return ACTION_LOAD.replace("action.LOAD", "");
	}
	
	
	/**
	 * Loads the given playlist file. If the saved playlist is older than
	 * the given number of milliseconds, it isn't returned.
	 * A loaded playlist is passed on to the {@link AudioService}.
	 * This method is lengthy and so should always be called
	 * in a separate worker thread.
	 * @param playlistFilename name (w/o path) of the playlist file to load
	 * @param maxAgeMillisecs the maximum age, in milliseconds, of a playlist.
	 * A saved playlist older than this age will not be loaded.
	 * 0 or less loads the playlist regardless of its age.
	 * @return the loaded playlist on success; null otherwise (e.g.
	 * if the playlist file was older than the max age specified).
	 */
	
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		fileHandler = new Playlist.PlaylistFileHandler();
		if (fileHandler != null)
		{
			try
			{
				long loadingTimestamp = System.currentTimeMillis();
				fileHandler.readHeader(this, playlistFilename);
				if (!fileHandler.isCancelled() && !fileHandler.isFailed())
				{
					// Age is measured from when loading started, not when it finished, so a slow
					// load does not make a playlist look older. A negative value means the stored
					// timestamp lies after the start of loading.
					long ageMillisecs = loadingTimestamp - fileHandler.timestamp;
					
					// if it's too old or its timestamp lies in the future:
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileHandler.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller broadcasts it,
						// and before currentPlaylist is set in onHandleIntent.
						AudioService.onPlaylistLoaded (playlist);
					}
				}
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the status last written by setStatus. It reflects the most recent task even after the
	 * service has stopped. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(PREFERENCES_KEY_STATUS))
			{
				String lastStatus = sharedPreferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(lastStatus);
			}
		}
		
		return status;
	}
	
	
	private void broadcastSaved(String filename)
	{
		// broadcast confirmation of playlist saved:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * Broadcasts {@link #BROADCAST_ERROR} with the current status, indicating
	 * loading, saving or expanding of a playlist has failed or was cancelled.
	 *  @param filename the file the error relates to, if any (loading 
	 * or saving an existing file); not added if null.
	 * @param playlistId the playlist the error relates to, if any (expansion);
	 * not added if null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * commit() writes synchronously, so the static status queries see the new value as soon as
	 * this returns. This runs on the worker thread.
	 */
	private void saveStatus (String id, PlaylistStatus newStatus)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(id, newStatus.name());
				editor.commit();
			}
		}	
	}
	
	
	/**
	 * Sets the given playlist as the current one. Does not save
	 * the playlist to persistent storage.
	 * @param playlist the playlist being set as current
	 * @see #getCurrentPlaylist ( )
	 */
	
	static void setCurrentPlaylist (Playlist playlist)
	{
		Audioplayer_1599142486_6dbd01abd1_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	/**
	 * Saves the given playlist to data storage so that when the app starts the next time,
	 * the same playlist is ready. 
	 * Note that this method is lengthy and so should always be called on a separate
	 * worker thread.
	 * @param playlist the playlist to save
	 * @param filename the filename (w/o the path) where the playlist will be saved to
	 */
	
	private void savePlaylist (Playlist playlist, String filename)
	{
		// check params and set status accordingly:
		//
		if ( playlist != null &&
				filename != null && !"".equals (filename) )
		{
			setStatus (PlaylistStatus.SAVING);
		}
		else
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
			return;
		}
	
		// try to save in a file:
		//
		fileHandler = new Playlist.PlaylistFileHandler (playlist);
		if (fileHandler == null)
		{
			return;
		}
		
		try
		{
			fileHandler.save (this,  filename);
			setStatus (PlaylistStatus.SAVED);
			broadcastSaved (filename);
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}

	
	/**
	 * Every status change is both kept in memory, for broadcasts and onDestroy, and persisted, for
	 * the static is...() queries.
	 */
	private void setStatus (PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus (PREFERENCES_KEY_STATUS, newStatus);
	}
	
	
	/**
	 * The {@link Playlist} that's currently loaded or created.
	 * This method doesn't load a playlist from saved data or create
	 * a new one: to do this use the appropriate intent.
	 * @return the active {@link Playlist}; null if none is active.
	 */
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	

	/**
	 * These queries read persisted state, so they work from any context without binding to the
	 * service.
	 */
	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		return getStoredStatus (contextWrapper) == PlaylistStatus.EXPANDING;
	}
	

	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		status = getStoredStatus (contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	

	static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus status;
		status = getStoredStatus (contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	/* 
	 * Called once by the Android system when the service is created.
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Called when the service is destroyed.
	 * Cancels running loading and expanding.
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish when the service is destroyed. Only loading and
		// expansion are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			// cancels loading but not saving:
			if (fileHandler != null)
			{
				if (fileHandler.isStarted() || fileHandler.isRunning())
				{
					fileHandler.state = Playlist.PlaylistFileHandler.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isStarted() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}


	/**
	 * Handles non-cancel playlist-related tasks passed in the given intent.
	 * Called in a separate thread by the Android system.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is validated, so isLoadingOrExpanding
				// reports true even for a request that fails right away.
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra (EXTRA_FILENAME);
				// The default of one day applies only to intents that omit the extra.
				// createLoadIntent always passes 0, which means no age limit.
				final long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day if not given
				if (filename == null || "".equals(filename))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);

				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// The cancelled flag is never reset and IntentService reuses the instance for
					// queued intents. After one cancel, later loads in the same service lifetime
					// report CANCELLED_LOADING.
					if (cancelled || fileHandler != null && fileHandler.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Broadcast:
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated only on a successful, uncancelled
								// load.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Sent when loading produced no playlist without an exception, such as
							// STALE or a failed or cancelled loader. The status extra tells which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus (PlaylistStatus.SAVING);
				// Always saves the static currentPlaylist, not a playlist passed in the intent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
				// performed in onStartCommand()
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				
				// the playlist to expand:
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null)
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = originalPlaylist.id;
				
				// A missing resource extra gives 0, and getStringArray(0) throws
				// Resources.NotFoundException, so every id must be supplied.
				final int resourcesIdOfFilenamesToAdd = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int resourcesIdOfTitlesToAdd = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int resourcesIdOfDescriptionsToAdd = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resourcesIdOfTrackTypeToAdd = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this empty-string check, so saveAfterExpanding can be
				// true with no filename. savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
				Playlist playlist = null;
				if (cancelled)
				{
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				}
				else
				{
					// try to merge extra tracks:
					Resources resources = getResources();
					if (resources != null)
					{
						// load requested filenames and merge with list of tracks:
						
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						if (expander != null)
						{
							// get local copy of info to expand/merge:
							String[] filenamesToAdd = resources.getStringArray(
								resourcesIdOfFilenamesToAdd);
							String[] titlesToAdd = resources.getStringArray(
								resourcesIdOfTitlesToAdd);
							String[] descriptionsToAdd = resources.getStringArray(
								resourcesIdOfDescriptionsToAdd);
							String[] trackTypesToAdd	= resources.getStringArray(
								resourcesIdOfTrackTypeToAdd);
							
							// pass some of the original info to the expander:
							expander.folder = originalPlaylist.folder;
							expander.cachePath = originalPlaylist.cachePath;
							expander.expansionPending = originalPlaylist.expansionPending;
							expander.linesPerBatch = originalPlaylist.linesPerBatch;
							playlist = expander
								.addTracks(filenamesToAdd, titlesToAdd, descriptionsToAdd, trackTypesToAdd)	// do the merge
								.build();
						}
					}
				}
						
				if (expander != null && expander.isCancelled())
				{
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService, currentPlaylist and the broadcast all get the expanded one.
					AudioService.onPlaylistExpanded(playlist);

					// Broadcast:
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						// The expanded playlist is saved directly. Its SAVED or error status
						// replaces EXPANDED.
						savePlaylist (playlist, filename);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
		}
	}

	
	/**
	 * Handles cancel requests right away, without waiting for the
	 * queued intents to be handled by onHandleIntent().
	 * @see android.app.IntentService#onStartCommand(Intent intent, int flags, int startId)
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel must be handled here, on the main thread. onHandleIntent only runs after earlier
		// queued intents finish, which would be too late to interrupt them.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileHandler != null)
				{
					fileHandler.state = Playlist.PlaylistFileHandler.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels loader and expander a second time.
				// Queued intents not yet handled are discarded.
				stopSelf();	
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
