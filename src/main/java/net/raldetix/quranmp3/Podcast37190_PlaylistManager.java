/*
 * Runs playlist work on a background queue: LOAD reads a playlist file, EXPAND builds a larger
 * playlist from the cached one plus string-array resources, and SAVE writes the cached playlist to
 * a file. The static cachedPlaylist carries each result to the next action, so EXPAND and SAVE
 * only have something to work on after a successful LOAD or EXPAND. Each step records a
 * PlaylistStatus both in a field and in shared preferences, which lets other components poll
 * progress through the static helpers. Results go out as local broadcasts, and a CANCEL intent is
 * caught in onStartCommand so it can stop work already running.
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

public class Podcast37190_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "net.raldetix.quranmp3.Podcast37190.PlaylistManager.";
	
	// Set by a CANCEL intent.
	private volatile boolean cancelled;  

	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile; holds the handler of the latest load or save.
	 */
	private volatile Playlist.PlaylistFileHandler fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory copy of the last status set; sendError and the not-loaded broadcast report it, so
	 * it must be updated before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * later EXPAND and SAVE intents read it.
	 */
	private static volatile Playlist cachedPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * The maximum age of 0 counts as no limit in loadPlaylist, so any readable file is accepted
	 * however old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.raldetix.quranmp3.Podcast37190.PlaylistManager.action.LOAD", null,
				context, Podcast37190_PlaylistManager.class);
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public Podcast37190_PlaylistManager() {
		super("Podcast37190_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the built playlist or null. Example: with maxAgeMillis 86,400,000 and a header
	 * timestamp two days old, timeElapsedMillis is 172,800,000, so status becomes STALE and null
	 * is returned; a timestamp in the future gives a negative elapsed time and is rejected too,
	 * unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistFileHandler();
		
		if (fileHandler != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				fileHandler.readHeader(this, filename);
				// When the handler ends cancelled or failed, no status is set here, so the
				// caller's LOADING remains and null is returned.
				if (!fileHandler.isCancelled() && 
						!fileHandler.isFailed()) { // finished successfully
					long timeElapsedMillis = currentTimeMillis - fileHandler.timestamp;
					if (maxAgeMillis <= 0 || 
							timeElapsedMillis >= 0 && timeElapsedMillis <= maxAgeMillis) { // not too old
						playlist = fileHandler.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// Don't use the old file.
						setStatus(PlaylistStatus.STALE);
					}
				}
					
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until saveStatus has stored something in the same preferences file;
	 * Enum.valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
				"net.examplereciter.quranmp3.Podcast37190.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPref.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports the current status field, so callers set the failure status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(
				"net.examplereciter.quranmp3.Podcast37190.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static void setCachedPlaylist(Playlist playlist) {
		Podcast37190_PlaylistManager.cachedPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename before touching any file; otherwise goes
	 * through SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an ERROR
	 * broadcast if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || 
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}		
		setStatus(PlaylistStatus.SAVING);
		fileHandler = new Playlist.PlaylistFileHandler(playlist);
    	if (fileHandler != null) {
        	try {
        		fileHandler.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		sendPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
    	}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get a reference to the local broadcast manager. 
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish; a load handler that has started or is running is
	 * marked cancelled, and an active expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null && 
					(fileHandler.isStarted() || 
					fileHandler.isRunning()))
				fileHandler.state = Playlist.PlaylistFileHandler.LoaderState.CANCELLED;
		}
		if (expander != null && 
				(expander.isStarted() ||
				expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;

		String action = intent.getAction();
		if ("net.raldetix.quranmp3.Podcast37190.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before any check, so pollers see that work has begun even if the
			// filename then proves invalid.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME");
			// Without the extra, the age limit defaults to one day.
			long maxAgeMillis = intent.getLongExtra("net.raldetix.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			// Cancellation is checked before the result is used, because a CANCEL may arrive while
			// the file is read; the expander test covers one left by an earlier EXPAND on this
			// instance.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Playlist = null indicates either cancellation or problems with the file.
			if (cancelled || 
					fileHandler != null && fileHandler.isCancelled() || 
					this.expander != null && this.expander.isCancelled()) {
				// Cancelled while loading, perhaps also expanding.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			if (playlist != null) {
				// Loaded successfully: cache the playlist and broadcast the news.
				if (playlist != null) {
					Intent in = new Intent();
					in.setAction("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_LOADED");
					in.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache is set before the broadcast goes out, so receivers calling
					// getCachedPlaylist get the new playlist.
					Podcast37190_PlaylistManager.cachedPlaylist = playlist;
					in.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME", filename);
					in.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(in);
				}
			}
			else {
				// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the handler failed without throwing.
				Intent in = new Intent();
				in.setAction("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				in.addCategory(Intent.CATEGORY_DEFAULT);
				in.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.STATUS", this.status.name());
				in.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(in);
			}
		} else if ("net.raldetix.quranmp3.Podcast37190.PlaylistManager.action.EXPAND".equals(action)) {
			String playlistId;
			boolean isError = false;
			setStatus(PlaylistStatus.EXPANDING);
			// With nothing cached, this ends as ERROR_EXPANDING with a null playlist id.
			Playlist sourcePlaylist = cachedPlaylist;
			Playlist playlist = null;
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;
				// Each resource id defaults to 0, which is not a valid resource id, so senders
				// must supply all four arrays.
				int filesResId = intent.getIntExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("net.raldetix.quranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("net.raldetix.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("net.raldetix.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test: with the flag true and no FILENAME
				// extra this gives true, and savePlaylist then ends as ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&  
						intent.getBooleanExtra("net.raldetix.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							String[] filesResources = resources.getStringArray(filesResId);
							String[] titlesResources = resources.getStringArray(titlesResId);
							String[] descriptionsResources = resources.getStringArray(descriptionsResId);
							String[] trackTypesResources = resources.getStringArray(trackTypesResId);
							expander.author = sourcePlaylist.author;
							expander.link = sourcePlaylist.link;
							expander.description = sourcePlaylist.description;
							expander.category = sourcePlaylist.category;
							playlist = expander
									.addTracks(filesResources, 
										titlesResources, 
										descriptionsResources,
										trackTypesResources)
									.build();
						}
					}
				}
				// Cancellation during addTracks or build wins over any playlist produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}
				else {
					// A null result from build without cancellation is reported as ERROR_EXPANDING
					// further down.
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener, the cache and the broadcast all get the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent in = new Intent();
							in.setAction("net.raldetix.quranmp3.Podcast37190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							in.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast37190_PlaylistManager.cachedPlaylist = playlist;
							in.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(in);
						}
						// Saving after the broadcast moves the status on from EXPANDED to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
		            		savePlaylist(playlist, filename); // common error conditions checked in that method too   
						}
					}
					else {
						isError = true;
					}
				}
			}
			else {
				playlistId = null;
				isError = true;
			}
			// Reached only for a missing cached playlist or a null build result; cancellations
			// have already returned.
			if (isError) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
			}	        			
		} else if ("net.raldetix.quranmp3.Podcast37190.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// The cache is null until a LOAD or EXPAND has succeeded in this process, and
			// savePlaylist then reports ERROR_SAVING.
			Playlist playlist = cachedPlaylist;
			String filename = intent.getStringExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename); // common error conditions checked in that method too
		} else if ("net.raldetix.quranmp3.Podcast37190.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy, so a CANCEL takes effect at once
	 * instead of waiting behind queued work; the flag, the handler state and the expander are what
	 * the worker checks. The intent still goes to super, and the CANCEL branch of onHandleIntent
	 * does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if ("net.raldetix.quranmp3.Podcast37190.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistFileHandler.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	    
}
