/*
 * Shows one podcast episode from a cached playlist and lets the user play, pause, rewind, stop,
 * download or delete it through a bound audio playback service and a bound audio cache service.
 * onStart loads the playlist, binds both services and registers three local broadcast receivers,
 * and onStop saves the cache, unbinds and unregisters them, so the service fields are null outside
 * that window and the code that uses them checks for null. showTrack fills the header, time labels
 * and seek bar for trackIndex. The service connections and the receivers then keep the buttons,
 * status text, seek bar and menu items in step with playback and download events. When the cache
 * service is not bound, download and delete requests go to it as start intents instead of direct
 * calls.
 */
package net.raldetix.quranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.raldetix.quranmp3.AudioService.PlayerState;
import net.raldetix.quranmp3.CacheItem.CacheState;

/**
 * Detail screen for the episode at trackIndex in playlist. Playback, download and cache status all
 * flow through AudioService and AudioCacheService, which are reached either directly through their
 * bound instances or indirectly through intents. The views are updated from broadcasts that these
 * services send.
 */
public class Podcast37190_Episode extends AndromoActivity {
	
	/**
	 * Item ids for the context menu only. onCreateContextMenu adds them in group 0, and
	 * onContextItemSelected dispatches on them. The options menu uses resource ids instead.
	 */
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_PLAY_STREAM = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE = 19;
	
	/**
	 * While false, onCreateContextMenu offers neither download entry, and onPrepareOptionsMenu
	 * hides the download, cancel and delete items.
	 */
	static private boolean downloadEnabled = false;

	/**
	 * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
	 */
	static private ParentChecker parentChecker = new ParentChecker();

	int activityClassIndex = -1;	// the index of the activity within the activity table for its parent group(s)
	
	/**
	 * Index into playlist of the episode on screen. It stays -1 until showTrack finds an item, and
	 * onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;

	/**
	 * Mode used by the play button and the PLAY context item. onStart overwrites it with the
	 * default mode from PodcastPreferences.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * audioBound is set only after the connection delivers a live service. audioBindPending is set
	 * as soon as bindService is called. onStart tests both flags, so a second onStart does not
	 * bind again while a connection is still on its way. onStop clears both flags.
	 */
	private boolean audioBound;
	private boolean audioBindPending;
	private AudioService audioService;
	/**
	 * Same two-flag scheme as the audio service, but for the cache service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	
	/**
	 * Each receiver is non-null only between its registration in onStart and its removal in
	 * onStop. The null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	private Playlist playlist;
	/**
	 * Posts the delayed status revert that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	
	private int color = 0xdfffffff;	// placeholder until a title color is applied
	private int toolbarColor;
	
	/**
	 * Filled in by onCreateOptionsMenu and null before it runs. For that reason, every method that
	 * changes their visibility checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * updateButtons puts this listener, or the pause listener, on the whole buttons area, so a tap
	 * anywhere there toggles playback.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}
	
	private TextView timeTotalText;
	private TextView timeCurrentText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	/**
	 * Takes the service out of the binder, then reconciles the service's playlist with this
	 * screen's playlist, or takes the service's playlist over when the activity has none yet.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder audioBinder) {
			audioService = (AudioService) ((LocalBinder) audioBinder).serviceReference.get();
			// With no service instance, the method returns before audioBound is set, so the
			// activity still counts as unbound while audioBindPending stays true.
			if (audioService == null) return;
			audioBound = true;
			
			setupSeekBar();
			
			if (playlist != null) {
				// if the requested playlist is not already playing, switch to it
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is replaced with this one. playerType 2 marks this
				// kind of player; the same value is sent as the PLAYER_TYPE extra and is checked
				// in the STATE_CHANGED handler.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// For the same playlist, the service's own instance is adopted so that
					// getCurrentIndex reflects the track the service has. A different playlist is
					// swapped in only when the service is not preparing, playing or paused, so
					// opening an episode never interrupts audio that is already running.
					if (playlist.isSameAs(servicePlaylist)) {
						// same playlist already set in the service
						playlist = servicePlaylist;
					} else if (servicePlaylist.state != PlayerState.Preparing 
							&& servicePlaylist.state != PlayerState.Playing 
							&& servicePlaylist.state != PlayerState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}	
				supportInvalidateOptionsMenu();
				
				// If the service is paused on the track shown here, the current time label starts
				// blinking again.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.getPlayerState() == PlayerState.Paused) {
					final AudioItem item = playlist.getCurrentItem();
					if (item != null && item.matches(audioService.getCurrentItem())) {
						startTimeBlink();
					}
				}
			} else {
				// resume activity
				final Playlist servicePlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the activity adopts the service's playlist only
				// when that playlist is non-empty, belongs to player type 2 and is owned by this
				// class. Ownership holds when the class name equals ownerClassName or contains
				// ownerTag.
				if (servicePlaylist != null 
						&& servicePlaylist.size() > 0 // check for empty playlist
						&& audioService.playerType == 2) {
					String thisClassName = getClass().getName();
					if (thisClassName.equals(servicePlaylist.ownerClassName)
							|| thisClassName.contains(servicePlaylist.ownerTag)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			} 
		}

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	// audioBindPending is left as it is, so onStop still calls unbindService for this
        	// connection.
        	audioBound = false;
            audioService = null;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound becomes true even when the reference yields no service. The rest of the
			// setup runs only when it does yield one.
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Switches to the shared cache file first, and then folds the per-podcast cache
				// file into it. onStart repeats the same pair when the service is already bound.
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeAndDeleteCache("Podcast37190_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// When the service is on this very track, the live position drives the
						// seek bar, so the saved cache progress is applied only for other tracks.
						boolean currentAudioItem = (audioService != null 
								&& playlist.isSameAs(audioService.getPlaylist()) 
								&& audioService.currentTrackIndex == trackIndex) ? true : false;
						if (!currentAudioItem) {
							updateSeekFromCache(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			} 
		}
        @Override
        public final void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;
            audioCacheService = null;
        }
	};
	/**
	 * Each run flips timeVisible after applying it, so successive runs alternate the current time
	 * label between visible and invisible. startTimeBlink and stopTimeBlink start and stop it
	 * according to the paused state.
	 */
	private TimedRunnable timeBlinker = new TimedRunnable(new Runnable() {
		@Override
		public final void run() {
			if (Podcast37190_Episode.this.timeCurrentText != null) {
				if (Podcast37190_Episode.this.timeVisible) {
					Podcast37190_Episode.this.timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					Podcast37190_Episode.this.timeCurrentText.setVisibility(View.INVISIBLE);
				}
				Podcast37190_Episode.this.timeVisible = 
						(Podcast37190_Episode.this.timeVisible == false);
			}
		}
	});
    private boolean timeVisible;
	
	// Update the SeekBar while the audio is playing
  	private Runnable progressUpdater = new Runnable() {
  		@Override
  		public final void run() {
  			if (seekBar == null || audioService == null) {
  				return;
  			}
  			if (!audioService.isPlaying() 
  					&& !audioService.isPaused()) {
  				return;
  			}
			// only need to worry about seek bar progress if
			// the current track is already playing
			boolean currentAudioItem = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) 
					&& audioService.currentTrackIndex == trackIndex) ? true : false;
			if (currentAudioItem) {
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			// call again 1 second later
  			if (audioService.isPlaying()) {
  				// Only a playing service keeps the chain going. After a pause, setupSeekBar starts
  				// it again.
  				seekBar.postDelayed(progressUpdater, 1000);
  			}
  		}
  	};
	
  	@Override
  	protected String getActivityTitleForAnalytics() {
  		return getString(R.string.Podcast37190_activity_title);
  	}
  	  	
  	@Override
	protected String getActivityTypeForAnalytics() {
  		return "Podcast Episode";
	}
  	
  	@Override
  	public void onBackPressed() {
  		finish();
  		super.onBackPressed();
  	}

  	@Override
  	public boolean onContextItemSelected(MenuItem item) {
  		switch (item.getItemId()) {
  		case Podcast37190_Episode.MENU_ITEM_PLAY:
  			startPlayback(playbackMode);
  			getActivityTitleForAnalytics();
  			break;
  		case Podcast37190_Episode.MENU_ITEM_PLAY_STREAM:
  			startPlayback(PlayMode.STREAM);
  			getActivityTitleForAnalytics();
  			break;
  		case Podcast37190_Episode.MENU_ITEM_PAUSE:
  			// Pauses only when the service's current track is the one on screen.
  			if (isPlayingCurrentTrack()) {
  				pausePlayback();
  			}
		    break;
  		case Podcast37190_Episode.MENU_ITEM_REWIND:
  			// isPlaylistPlaying checks only that the service holds this playlist, so seekTo(0)
  			// acts on whatever track the service is on. The saved progress of the playlist's
  			// current item is cleared, but the seek bar is reset only when that track is the one
  			// on screen.
  			if (isPlaylistPlaying()) {
	  			audioService.seekTo(0);
	  			if (audioCacheService != null) {
	  				if (playlist != null) {
	  					AudioItem audioItem = playlist.getCurrentItem();
	  					if (audioItem != null) {
	  						audioCacheService.setProgress(audioItem.uri, 0);
	  					}
	  				}
	  			}
	  			if (getSeekBar() != null) {
	  				if (isPlayingCurrentTrack()) {
	  					seekBar.setProgress(0);
	  		  			setCurrentTimeText("0:00");
	  				}
	  			}
  			}
  			break;
  		case Podcast37190_Episode.MENU_ITEM_STOP:
  			// Stop is requested through a STOP start intent instead of a direct call on the bound
  			// service.
  			if (isPlaylistPlaying()) {
	  			final Intent stopIntent = new Intent(
	      				"net.raldetix.quranmp3.audio.action.STOP",
	      				null, getApplicationContext(), AudioService.class);
	  			startService(stopIntent);
  			}
  			break;
  		case Podcast37190_Episode.MENU_ITEM_DOWNLOAD_AND_PLAY:
  			if (playlist != null) {
	  			final AudioItem audioItem = playlist.getItem(trackIndex);
	  			if (audioItem != null) {
	  				// A fresh notification id and a play PendingIntent for this playlist and track
	  				// are created, so the cache service can start playback once the download
	  				// finishes. The bound path passes them to startDownload, and the unbound path
	  				// sends the same request as extras with AUTOPLAY true.
	  				int notificationId = UniqueIdGenerator.next();
	  				final PendingIntent autoplayIntent 
	  					= Podcast37190
		  					.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, notificationId);
	  				
	  				if (audioCacheService != null) {
	  					audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoplayIntent);
	  				} else {
	  					final Intent downloadIntent = new Intent(
		        				"net.raldetix.quranmp3.AudioCache.action.DOWNLOAD", 
		        				null, /*categoryName*/
		        				getApplicationContext(),
		        				AudioCacheService.class);
	  					downloadIntent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", getCurrentFileUrl());
	  					downloadIntent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY", true);
	  					downloadIntent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
	  					startService(downloadIntent);
	  				}
	  				getActivityTitleForAnalytics();
	  			}
  			}
  			break;
  		case Podcast37190_Episode.MENU_ITEM_DOWNLOAD:
  			// Plain download with autoplay off: download(url, false) when bound, or a DOWNLOAD
  			// intent with AUTOPLAY false otherwise.
  			if (audioCacheService != null) {
  				audioCacheService.download(getCurrentFileUrl(), false);
  			} else {
				final Intent downloadIntent = new Intent(
    				"net.raldetix.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    			downloadIntent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", getCurrentFileUrl());
    			downloadIntent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY", false);
				startService(downloadIntent);
  			}
  			break;
  		case Podcast37190_Episode.MENU_ITEM_DELETE:
  			if (audioCacheService != null) {
  				// Deletes the cached copy of the shown episode, either directly or through a
  				// DELETE intent that carries the same URL.
  				audioCacheService.deleteCachedFile(getCurrentFileUrl());
  			} else {
				final Intent deleteIntent = new Intent(
    				"net.raldetix.quranmp3.AudioCache.action.DELETE", 
    				null, /*categoryName*/
    				getApplicationContext(),
    				AudioCacheService.class);
				deleteIntent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", getCurrentFileUrl());
				startService(deleteIntent);
  			}
  			break;
  		case Podcast37190_Episode.MENU_ITEM_CANCEL_DOWNLOAD:
  			// Cancel has no intent fallback, so it does nothing while the cache service is
  			// unbound.
  			if (audioCacheService != null) {
  				audioCacheService.cancelDownload(getCurrentFileUrl());
  			}
  			break;
  		default:
  			return super.onContextItemSelected(item);
  		}
  		return true;
  	}

  	@Override
  	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		localBroadcastManager = LocalBroadcastManager.getInstance(this);
  		
  		setToolbarTitle(R.string.Podcast37190_activity_title);

  		// The stub in the music_controls slot is replaced with the episode_controls layout. If
  		// inflation yields no view, the slot is hidden.
  		final ViewStub musicControlsStubView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStubView != null) {
			musicControlsStubView.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID lets the inflated layout keep the id set in its own root.
			musicControlsStubView.setInflatedId(View.NO_ID);
			View inflatedStubView = musicControlsStubView.inflate();
			if (inflatedStubView == null) {
				musicControlsStubView.setVisibility(View.GONE);
			}
		}
		
		// Each view is looked up only if the field is still null, then gets its click listener and
		// is registered for the context menu. A missing view is skipped.
		if (playButton == null) {
	  		playButton = (ImageButton) findViewById(R.id.play);
		}
  		if (playButton != null) {
  			playButton.setOnClickListener(playClickListener);
  			registerForContextMenu(playButton);
  		}
  		
  		if (pauseButton == null) {
	  		pauseButton = (ImageButton) findViewById(R.id.pause);
  		}
  		if (pauseButton != null) {
  			pauseButton.setOnClickListener(pauseClickListener);
  			registerForContextMenu(pauseButton);
  		}
  		
  		if (buttonsView == null) {
	  		buttonsView = findViewById(R.id.buttons);
  		}
  		if (buttonsView != null) {
  			registerForContextMenu(buttonsView);
  		}
  		
  		// Discover the activity class index
  		if (activityClassIndex == -1) {
			final String runningClassFullName = "net.raldetix.quranmp3.Podcast37190";
			parsingClassLoop:
			for (int arrayId : new int[] { R.array.activity_000_classes }) {
				final String[] classNames = getResources().getStringArray(arrayId);
				final String packagePrefix = getPackageName() + ".";
				for (int i = 0, len = classNames.length; i < len; ++i) {
					if (runningClassFullName.equals(packagePrefix + classNames[i])) {
  						activityClassIndex = i;
  						break parsingClassLoop;
					}
				}
			}
  		}
		
		// Bundle.getInt returns 0 when "Track" is absent, so a saved state without the key selects
		// the first episode, not -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
  		// The TRACK_INDEX extra defaults to -1. showTrack ignores any index for which the playlist
  		// returns no item.
  		if (playlist != null && trackIndex == -1) {
	  		final Intent intent = getIntent();
  			if (intent != null) {
		  		final int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
		  		playlist = Podcast37190_PlaylistManager.getCachedPlaylist();
		  		showTrack(itemIndex);
  			}
  		}
  		
  		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  		
  		// Volume control keys will modify stream used for playing music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // -1 means there is no title color override, so applyToolbarColor takes it from the
        // toolbar theme.
        applyToolbarColor(-1);
  	}
  	
  	/** Used by parent activity to set main detail content layout. */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Adds the entry only if its id is not in the menu yet, so an id requested twice still appears
	 * once.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleRes);
		}
	}
  	
  	@Override
  	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null
        		|| playlist == null) {
        	return;
        }
        
        AudioItem audioItem = playlist.getItem(trackIndex);
        
        // Remote means the item is fetched over the network, and this branch applies only while it
        // has no cached copy.
        boolean currentlyStreaming = (audioItem != null && audioItem.isRemote());
        
        if (currentlyStreaming
        		&& !audioCacheService.isCached(getCurrentFileUrl()) 
        		) {
	        // Both download entries depend on the static flag and on canDownload, which excludes
	        // files that are queued, downloading, downloaded or playing.
	        if (downloadEnabled 
	        		&& canDownload(getCurrentFileUrl())) {
	        	addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
	        	addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
	        }
	        if (isQueuedOrDownloading(getCurrentFileUrl())) {
	        	addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
	        }
	        if (canStream(getCurrentFileUrl())) {
	        	addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_PLAY_STREAM, R.string.audio_context_menu_stream);
	        }
	        if (isPlayingCurrentTrack()) {
		        if (audioService.isPlaying()) {
		        	addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
		        }
	        }
	        if (isPlayingCurrentTrack()) {
		        if (audioService.isPlaying()
		        		|| audioService.isPaused()) {
		        	addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_STOP, R.string.audio_context_menu_stop);
		        }
	        }
        } else {
        	if (audioService == null) {
	        	if (!isPlayingCurrentTrack()
	        			|| !audioService.isPlaying()) {
	        		addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_PLAY, R.string.audio_context_menu_play);
	        	}
        	} else {
	        	// Play is offered unless the service is actively playing this same track. Pause
	        	// appears only while it is playing it, and stop appears while it is playing or
	        	// paused on it.
	        	if (!isPlayingCurrentTrack()
	        			|| !audioService.isPlaying()) {
	        		addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_PLAY, R.string.audio_context_menu_play);
	        	}
		        if (isPlayingCurrentTrack()) {
		        	if (audioService.isPlaying()) {
		        		addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
		        	}
		        }
		        if (isPlayingCurrentTrack()) {
			        if (audioService.isPlaying()
			        		|| audioService.isPaused()) {
			        	addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_STOP, R.string.audio_context_menu_stop);
			        }
		        }
        	}
        }
        // Rewind is offered on any stored or live progress, even when the service is not on this
        // track.
        if (seekBar != null) {
	        if (seekBar.getProgress() > 0) {
	        	addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
	        }
        }
        if (audioCacheService.isCached(getCurrentFileUrl())) {
        	addMenuItem(menu, Podcast37190_Episode.MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }
  	}

  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		final MenuInflater inflater = getMenuInflater();
  		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
  		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
  		downloadItem = menu.findItem(R.id.download);
  		cancelDownloadItem = menu.findItem(R.id.cancel_download);
  		deleteItem = menu.findItem(R.id.delete);
  		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
  		} else {
  			menu.removeItem(R.id.share);
  		}
  		return super.onCreateOptionsMenu(inflater, menu, true);
  	}
  	
  	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
  	protected boolean isToolbarEnabled() {
		return true;
	}
  	
  	@Override
  	protected boolean getHandleCustomWindowColor() {
  		return false;
  	}
  	
  	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
  	
  	@Override
    public void onDelayedAdLoad() {
  		super.onDelayedAdLoad();
  		AdManager.load(this, 
  				(LinearLayout) findViewById(R.id.contentAdLayout));
  	}
	
  	@Override
  	public void onDestroy() {
  		super.onDestroy();
  	}
  	
  	@Override
  	public void onNewIntent(Intent intent) {
  		if (intent == null) {
  			return;
  		}
  		setIntent(intent);
		Playlist cachedPlaylist = Podcast37190_PlaylistManager.getCachedPlaylist();
		if (cachedPlaylist != null) {
			playlist = cachedPlaylist;
		}
  		final int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
  		if (itemIndex != -1) {
  			showTrack(itemIndex);
  		}
  	}
  	
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		switch (item.getItemId()) {
  		case R.id.preferences:
  			final Intent settingsIntent = new Intent(this, PodcastPreferences.class);
  			startActivity(settingsIntent);
  			return true;
  		case R.id.goto_current_track:
  			// Jumps to the playlist's current index. Without a current track or without a
  			// playlist, it shows a toast instead.
  			if (playlist != null) {
				final int currentIndex = playlist.getCurrentIndex();
  				if (currentIndex != -1) {
  					showTrack(currentIndex);
  				} else {
  					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
  				}
  			} else {
  				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  			}
  			return true;
  		case R.id.share:
  			// Builds the text passed to the listening_to format string. Without a playlist, it is
  			// the activity title. With a playlist but no item at trackIndex, it becomes an empty
  			// string.
  			String trackTitle = "";
  			
  			String suffix = getTitle().toString();
  			if (playlist != null) {
  				AudioItem audioItem = playlist.getItem(trackIndex);
  				if (audioItem != null) {
					String subject = audioItem.title;
					String author = audioItem.artist;
					String album = audioItem.album;
					String pubDate = audioItem.pubDate;

					boolean hasAuthor = (author != null 
							&& author.length() > 0) ? true : false;
					boolean hasAlbum = (album != null 
							&& album.length() > 0) ? true : false;
					boolean hasPubDate = (pubDate != null 
							&& pubDate.length() > 0) ? true : false;
					
					// Extra details go in parentheses, each non-empty one after the first preceded
					// by ", ". For example, title "Intro" with only the album "Series" gives
					// "Intro (Series) " plus the uri. A pubDate that DateParser cannot parse adds
					// nothing but keeps the parentheses, so a title with only such a date gives
					// "Intro () " plus the uri.
					if (hasAuthor 
							|| hasAlbum 
							|| hasPubDate) {
						subject += " (";
						if (hasAuthor) {
							subject += author;
							if (hasAlbum) {
								subject += ", " + album;
							}
							if (hasPubDate) {
								// The publication date is formatted with an abbreviated month and
								// without a time.
								Date d = DateParser.parse(pubDate);
								if (d != null) {
									subject += ", " + DateUtils.formatDateTime(
											this, d.getTime(), DateUtils.FORMAT_SHOW_DATE 
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							subject += album;
							if (hasPubDate) {
								Date d = DateParser.parse(pubDate);
								if (d != null) {
									subject += ", " + DateUtils.formatDateTime(
											this, d.getTime(), DateUtils.FORMAT_SHOW_DATE 
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasPubDate) {
							Date d = DateParser.parse(pubDate);
							if (d != null) {
								subject += DateUtils.formatDateTime(
									this, d.getTime(), DateUtils.FORMAT_SHOW_DATE 
										| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						
						subject += ")";
					}
					
					subject += " ";
					subject += audioItem.uri;
					
					trackTitle = subject;
  				}
  				suffix = trackTitle;
  			}
  			
  			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, suffix));
	        startActivity(shareIntent);
  			return true;
  		case R.id.download:
  			// Same download request as the context entry, with autoplay off.
  			if (audioCacheService != null) {
  				audioCacheService.download(getCurrentFileUrl(), false);
  			} else {
				final Intent downloadIntent = new Intent(
						"net.raldetix.quranmp3.AudioCache.action.DOWNLOAD", 
						null, /*categoryName*/
						getApplicationContext(),
						AudioCacheService.class);
				downloadIntent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", getCurrentFileUrl());
				downloadIntent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY", false);
				startService(downloadIntent);
  			}
  			return true;
  		case R.id.delete:
  			if (audioCacheService != null) {
  				audioCacheService.deleteCachedFile(getCurrentFileUrl());
  			} else {
				final Intent deleteIntent = new Intent(
    				"net.raldetix.quranmp3.AudioCache.action.DELETE", 
    				null, /*categoryName*/
    				getApplicationContext(),
    				AudioCacheService.class);
				deleteIntent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", getCurrentFileUrl());
				startService(deleteIntent);
  			}
  			return true;
  		case R.id.stop:
  			if (isPlaylistPlaying()) {
	  			final Intent stopIntent = new Intent(
	      				"net.raldetix.quranmp3.audio.action.STOP",
	      				null, getApplicationContext(), AudioService.class);
	  			startService(stopIntent);
  			}
  			return true;
  		case R.id.rewind:
	  		// Same as the context rewind: it seeks the service to 0, clears the saved progress of
	  		// the playlist's current item, and resets the bar only for the track on screen.
	  		if (isPlaylistPlaying()) {
	  			audioService.seekTo(0);
	  			if (audioCacheService != null) {
	  				if (playlist != null) {
	  					AudioItem audioItem = playlist.getCurrentItem();
	  					if (audioItem != null) {
	  						audioCacheService.setProgress(audioItem.uri, 0);
	  					}
	  				}
	  			}
	  			if (getSeekBar() != null) {
	  				if (isPlayingCurrentTrack()) {
	  					seekBar.setProgress(0);
	  		  			setCurrentTimeText("0:00");
	  				}
	  			}
	  		}
	  		return true;
  		case R.id.cancel_download:
  			if (audioCacheService != null) {
  				audioCacheService.cancelDownload(getCurrentFileUrl());
  			}
  			return true;
  		default:
  			return super.onOptionsItemSelected(item);
  		}
  	}
  	
  	@Override
  	public void onPause() {
  		super.onPause();
  	}
  	
  	@Override
  	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
    		if (playlist != null 
    				&& audioService != null) {
				boolean visible = playlist.isSameAs(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(
						(visible && currentIndex != -1 && currentIndex != this.trackIndex) 
		    				? true : false);
    		} else {
    			gotoCurrentTrackItem.setVisible(false);
    		}
		}
		// The download and cancel items apply only to remote files that are not cached, the delete
		// item only to cached ones. Without the download flag, the cache service or a playlist,
		// all three are hidden.
		if (downloadEnabled 
				&& audioCacheService != null 
				&& playlist != null) {
			String url = getCurrentFileUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
        	// Streaming here means remote and not cached. For example, a remote file with a cached
        	// copy shows only delete, while an uncached one shows download if canDownload allows
        	// it and cancel if it is queued or downloading.
        	boolean currentlyStreaming = (audioItem != null && audioItem.isRemote()
        			&& !audioCacheService.isCached(url)) ? true : false; 
			if (downloadItem != null) {
	  	 		downloadItem.setVisible((currentlyStreaming
	  	 				&& canDownload(url)) ? true : false);
			}
			if (cancelDownloadItem != null) {
	  	 		cancelDownloadItem.setVisible((currentlyStreaming
	  	 				&& isQueuedOrDownloading(url)) ? true : false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible((!currentlyStreaming
						&& audioCacheService.isCached(getCurrentFileUrl())) ? true : false);
			}
		} else {
			if (downloadItem != null) {
	  	 		downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
	  	 		cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
  		return super.onPrepareOptionsMenu(menu);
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
  	public void onSaveInstanceState(Bundle outState) {
  		// Stores trackIndex so that onCreate can show the same episode after the activity is
  		// recreated.
  		super.onSaveInstanceState(outState);
  		outState.putInt("Track", trackIndex);
  	}
  	
  	@Override
  	public void onStart() {
  		super.onStart();
  		
  		if (playlist == null) {
	  		playlist = Podcast37190_PlaylistManager.getCachedPlaylist();
  		}
  		
  		if (playlist != null) {
  			// A known trackIndex takes precedence over the intent's TRACK_INDEX, so returning to
  			// the screen keeps the episode the user last saw.
  			if (trackIndex != -1) {
  				showTrack(trackIndex);
  			} else {
  				final Intent intent = getIntent();
  				if (intent != null) {
  					final int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
  					if (itemIndex != -1) {
  						showTrack(itemIndex);
  					}
  				}
  			}
  		}
  		
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
  		
  		if (!audioBound 
  				&& !audioBindPending) {
			// The pending flag is set before bindService, so the next onStart sees a bind in
			// progress even if the connection has not arrived yet.
			audioBindPending = true;
			Intent startIntent =
					new Intent("net.raldetix.quranmp3.audio.action.START",
							null, // no category
							getApplicationContext(), // context
							AudioService.class);
			// The bind intent carries player type 2, the same value that onServiceConnected
			// assigns to playerType.
			startIntent.putExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
  		
  		if (!cacheBound 
  				&& !cacheBindPending) {
			cacheBindPending = true;
			Intent startIntent =
					new Intent("net.raldetix.quranmp3.AudioCache.action.START",
							null, // no category
							getApplicationContext(), // context
							AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it. BIND_IMPORTANT raises the priority of the binding.
			startService(startIntent);
			bindService(startIntent, audioCacheServiceConnection, 
					Context.BIND_AUTO_CREATE 
					| Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeAndDeleteCache("Podcast37190_cache.dat");
			}
		}
		if (audioServiceReceiver == null) {
			// Playback events from AudioService. LocalBroadcastManager delivers them only within
			// this app process.
			IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("net.raldetix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.raldetix.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("net.raldetix.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("net.raldetix.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
		        localBroadcastManager.registerReceiver(
		        		audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			// Byte-level download events, handled by FileDownloaderReceiver for the shown file.
			IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.raldetix.quranmp3.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.raldetix.quranmp3.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.raldetix.quranmp3.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
		        localBroadcastManager.registerReceiver(
		        		fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			// Cache lifecycle events, handled by AudioCacheServiceReceiver. Some of them carry the
			// URL under the FROM_URI extra and others under FILE.
			IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.DELETED");
			filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.ERROR");
			filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.LOADED");
			filter.addAction("net.raldetix.quranmp3.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
		        localBroadcastManager.registerReceiver(
		        		audioCacheServiceReceiver, filter);
			}
		}

		setupSeekBar();
  	}
  	
  	@Override
  	public void onStop() {
  		super.onStop();
  		AudioCacheService.requestCacheSave(this, audioCacheService);
  		// A bind whose connection has not arrived, or was lost, is still unbound here.
  		if (audioBound || audioBindPending) {
  			// Unbinding also covers a connection that never arrived, and the service field is
  			// cleared so no later code calls into an unbound service.
  			unbindService(audioServiceConnection);
    		audioBound = false;
    		audioBindPending = false;
	        audioService = null;
  		}
  		if (cacheBound || cacheBindPending) {
  			unbindService(audioCacheServiceConnection);
  			cacheBound = false;
  			cacheBindPending = false;
  			audioCacheService = null;
  		}
  		if (audioServiceReceiver != null) {
  			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
  			audioServiceReceiver = null;
  		}
  		if (fileDownloaderReceiver != null) {
  			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
  			fileDownloaderReceiver = null;
  		}
  		if (audioCacheServiceReceiver != null) {
  			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
  			audioCacheServiceReceiver = null;
  		}
  		// Clearing these forces a fresh view lookup later. Because progressUpdater returns when
  		// seekBar is null, it also ends the one-second update chain.
  		statusText = null;
  		seekBar = null;
  	}
  	
  	/**
	 * Callback when toolbar's color swatch is found or calculated.
     */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		if (toolbarColor != -1) {
			// Handling toolbar
			this.toolbarColor = toolbarColor;
	  		final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
	 		if (controlsLayout != null) {
	 			controlsLayout.setBackgroundColor(this.toolbarColor);
	 		}
	  		final LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
	 		if (headerLayout != null) {
	 			headerLayout.setBackgroundColor(this.toolbarColor);
	 		}
		}
		applyToolbarColor(titleColor);
	}
  		
		/** Applies the title color to the player controls; -1 resolves it from the toolbar theme. */
		private void applyToolbarColor(final int titleColor) {
			int _titleColor = titleColor;
			// When the attribute has no theme (0), color keeps its current value.
			if (_titleColor == -1) {
				// There is no override; calculate from theme
				int toolbarTheme = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
				if (toolbarTheme != 0) {
					_titleColor = ThemeAttributes.getPrimaryTextColor( 
							ThemeAttributes.getThemedContext(this, toolbarTheme));
					color = _titleColor;
				}
			} else {
				color = _titleColor;
			}
			final ImageView playView = (ImageView) findViewById(R.id.play);
			if (playView != null) {
				// SRC_IN replaces the icon's color with color while keeping the icon's shape.
				playView.setColorFilter(color,
						PorterDuff.Mode.SRC_IN);
			}
			final ImageView pauseView = (ImageView) findViewById(R.id.pause);
			if (pauseView != null) {
				pauseView.setColorFilter(color,
						PorterDuff.Mode.SRC_IN);
			}
			final TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
			if (currentTimeTextView != null) {
				currentTimeTextView.setTextColor(color);
			}
			final TextView statusTextView = (TextView)findViewById(R.id.status_text);
			if (statusTextView != null) {
				statusTextView.setTextColor(color);
			}
			final TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
			if (totalTimeTextView != null) {
				totalTimeTextView.setTextColor(color);
			}
			final TextView trackTextView = (TextView)findViewById(R.id.track_text);
			if (trackTextView != null) {
				trackTextView.setTextColor(color);
			}
			final TextView episodeDateTextView = (TextView)findViewById(R.id.date_text);
			if (episodeDateTextView != null) {
				episodeDateTextView.setTextColor(color);
			}
		}
		
	/**
	 * Starts the service with the intent so it runs on its own, then binds it if needed. When it
	 * is already bound, no connection callback will follow, so the seek bar is refreshed right
	 * away instead.
	 */
	private void startAndBind(Intent startIntent) {
		startService(startIntent);
		if (!audioBound) {
			audioBindPending = true;
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}
	
	/**
	 * Looks the view up lazily, since onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Always looks the seek bar up fresh, and returns when it or the service is missing. If the
	 * service is on the track shown here, the bar follows the live position and duration and the
	 * update chain starts. Otherwise it shows the progress saved in the cache. It then installs
	 * the drag listener and sets the play and pause buttons.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		// only need to worry about seek bar progress if
		// the current track is already playing
		boolean currentAudioItem = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) 
				&& audioService.currentTrackIndex == trackIndex) ? true : false;
		if (audioService.hasTrack() == true
				&& currentAudioItem) {
			// The maximum uses the service duration in milliseconds, the same unit as
			// getCurrentPosition. showTrack sets it from item.duration in seconds times 1000, so
			// 95 s gives 95000.
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getCurrentPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int totalTime = audioService.getDuration();
			setTotalTimeText(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");
			// Keep updating the seek bar only while playing
  			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
  			}
		} else {
			// Not the active track: restore the position saved in the cache
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			if (audioCacheService != null
					&& item != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		// Only user drags have an effect. A drag seeks the service only when it is on this track,
		// but the time label and the saved cache progress are always updated, so a later play
		// starts from the dragged position through getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser 
						&& audioService != null) {
					// only need to worry about seek bar progress if
					// the current track is already playing
					boolean okToSeek = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) 
							&& audioService.currentTrackIndex == trackIndex) ? true : false;
					if (okToSeek) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFileUrl(), progress);
					}
				}
			}
		});
		updateButtons((audioService.isPlaying() 
				&& currentAudioItem) ? true : false);
	}
	
	/**
	 * Displays the item at itemIndex and makes it the current track. It returns without any change
	 * when there is no playlist or no item at that index. After filling the text views, it
	 * refreshes the cache status, download bar, saved seek position, total time, menu items and
	 * playback controls.
	 */
	private void showTrack(int itemIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(itemIndex);
		if (item == null) {
			return;
		}
		trackIndex = itemIndex;
		
		final String subject = item.title;
		final String description = item.description;
		final String pubDate = item.pubDate;
		
		String pubDateString = "";
		if (pubDate != null && pubDate.length() > 0) {
			Date pubDateDate = DateParser.parse(pubDate);
			Date now = new Date();
			if (pubDateDate != null) {
				// Shows the publication date relative to now with minute resolution and
				// abbreviations. A date DateParser cannot parse is shown as the raw string.
				pubDateString = DateUtils.getRelativeTimeSpanString(
						pubDateDate.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, 
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				pubDateString = pubDate;
			}
		}

		final TextView titleTextView = (TextView) findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(subject);
		}
		final TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1
				&& playlist != null) {
			// x_of_y receives a 1-based position and the playlist size, so index 0 in a list of 12
			// is passed as 1 and 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}
		final TextView episodeDateTextView = (TextView) findViewById(R.id.date_text);
		if (pubDateString != null
				&& pubDateString.length() > 0) {
			if (episodeDateTextView != null) {
				episodeDateTextView.setText(pubDateString);
				episodeDateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (episodeDateTextView != null) {
				episodeDateTextView.setVisibility(View.GONE);
			}	
		}
		// A null description is replaced by the no_description text. An empty one is shown as it
		// is.
		final String descriptionText = description == null 
				? getString(R.string.no_description) 
						: description;
		final TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			descriptionTextView.setText(descriptionText);
		}
		
		final TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
		final View artistLineView = findViewById(R.id.artist_line);
		final TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		final boolean artistLengthZero = ("".length() <= 0);
		if (artistLengthZero) {
			if (artistHeadingTextView != null) {
				artistHeadingTextView.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		} else {
			if (artistHeadingTextView != null) {
				artistHeadingTextView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText("");
				artistTextView.setVisibility(View.VISIBLE);
			}
		}
		
		updateCacheStatus(item.uri);
		
		// Hide the download progress unless the file is still downloading
		if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		updateSeekFromCache(item.uri);
		
		// Total time and seek bar range come from the item's own duration in seconds. Without a
		// positive duration, both are left as they were.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		
		updateGotoCurrentItem();
		updateDownloadMenuItems();
		updateFromAudioState();

		getActivityTitleForAnalytics();
		final StringBuilder titleStringBuilder = new StringBuilder("Podcast (");
		titleStringBuilder.append(AppLabels.getActivityLabel(this, activityClassIndex)).append(")");
	}
	
	/**
	 * True whenever the service holds this playlist, whatever track it is on and whether or not it
	 * is playing.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null 
				&& playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist()))
				? true : false;
	}
	
	/**
	 * Adds the check that the service's current track is the one on screen. The player state is
	 * not checked, so a paused or stopped service on this track also counts.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null 
				&& playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist()) 
				&& audioService.currentTrackIndex == trackIndex)
				? true : false;
	}
	
	/**
	 * Gives the service this playlist with caching on, then plays the episode at trackIndex.
	 * Assets and local files are played at once. Remote files whose source is not a stream are
	 * played if they are cached or the mode is STREAM; otherwise a download with autoplay is
	 * started when canDownload allows it. Each play intent carries the seek bar position as
	 * SEEK_TO, and that same position is also saved as the file's progress.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(trackIndex)) return;
    	if (audioService != null) {
	    	audioService.setPlaylist(playlist);
    	  	audioService.playerType = 2;
    	  	audioService.setCacheEnabled(true);
    	}
	    
        AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		
		// Checked before setPlaylist returns to the guards above. Note that setPlaylist has
		// already replaced whatever the service was holding.
		boolean isLocalFile = audioItem.isLocalFile();
		boolean currentlyStreaming = audioItem.isRemote();

		if (audioItem.isAsset() 
    			|| isLocalFile) {
	  		final Intent startIntent =
	  			new Intent("net.raldetix.quranmp3.audio.action.PLAY",
	  			null, // no category
	  			getApplicationContext(), // context
	  			AudioService.class);
			startIntent.putExtra("net.raldetix.quranmp3.extra.TRACK_INDEX", trackIndex);
			startIntent.putExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", 2);
			// A seek bar that cannot be found gives 0, so playback starts at the beginning.
			int seekPos = getSeekPosition();
			startIntent.putExtra("net.raldetix.quranmp3.extra.SEEK_TO", seekPos);
			if (audioCacheService != null) {
				audioCacheService.setProgress(audioItem.uri, seekPos);
			}
			updateStatusText(CacheState.PLAYING);
  			startAndBind(startIntent);
		} else if (!audioItem.source.isStream()
				&& currentlyStreaming) {
			if (audioCacheService != null) {
				boolean streamReady = audioCacheService.isCached(
					audioItem.uri);
				if (streamReady) {
					final Intent startIntent =
			  			new Intent("net.raldetix.quranmp3.audio.action.PLAY",
			  			null, // no category
			  			getApplicationContext(), // context
			  			AudioService.class);
					startIntent.putExtra("net.raldetix.quranmp3.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					startIntent.putExtra("net.raldetix.quranmp3.extra.SEEK_TO", seekPos);
					audioCacheService.setProgress(audioItem.uri, seekPos);
					CacheState currentStatus = CacheState.NONE;	// just clearing existing value
					if (audioService != null) {
						final String currentFile = audioService.getCurrentItem().uri;
						// Shows STREAMING only when the service is already streaming this same
						// file, and PLAYING otherwise.
						if (isCurrentFile(currentFile)) {
							if (audioService.isStreaming()) {
								currentStatus = CacheState.STREAMING;
							}
						}
					}
					if (currentStatus == CacheState.NONE) {
						currentStatus = CacheState.PLAYING;
					}
					updateStatusText(currentStatus);
			  		startAndBind(startIntent);
				} else if (playMode == PlayMode.STREAM) {
					final Intent startIntent =
			  			new Intent("net.raldetix.quranmp3.audio.action.PLAY",
			  			null, // no category
			  			getApplicationContext(), // context
			  			AudioService.class);
					startIntent.putExtra("net.raldetix.quranmp3.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					startIntent.putExtra("net.raldetix.quranmp3.extra.SEEK_TO", seekPos);
					audioCacheService.setProgress(audioItem.uri, seekPos);
					CacheState currentStatus = CacheState.NONE;	// just clearing existing value
					if (audioService != null) {
						final String currentFile = audioService.getCurrentItem().uri;
						// Mirror of the cached case: PLAYING only when the service already plays
						// this file from the cache, and STREAMING otherwise.
						if (isCurrentFile(currentFile)) {
							if (audioService.isPlayingFromCache()) {
								currentStatus = CacheState.PLAYING;
							}
						}
					}
					if (currentStatus == CacheState.NONE) {
						currentStatus = CacheState.STREAMING;
					}
					updateStatusText(currentStatus);
			  		startAndBind(startIntent);
				} else if (canDownload(audioItem.uri)) {
					String uri = audioItem.uri;
					if (uri != null
							&& uri.length() > 0) {
						// Downloads need writable cache storage. download(uri, true) returning
						// false means the request was not accepted, and a toast reports it.
						if (NetworkPrefs.canWriteCache()) {
							audioCacheService.setProgress(audioItem.uri, getSeekPosition());
							if (!audioCacheService.download(uri, true)) {
								Toast.makeText(this, 
										R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, 
									R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				// Remote playback needs the bound cache service to check for a cached copy, so
				// without it only an error toast appears.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		} 
	}
	
	/**
	 * A null or empty uri never matches, so the empty fallback of getCurrentFileUrl cannot match
	 * an empty uri in a broadcast.
	 */
	private boolean isCurrentFile(String uri) {
		if (uri != null
				&& uri.length() > 0
				&& uri.equals(getCurrentFileUrl())) {
			return true;
		} else {
			return false;
		}
	}
	
	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}
	
	/**
	 * Stops only when the label has been found, and makes it visible again so a blink does not
	 * leave it hidden.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null) {
			if (timeCurrentText != null) {
				timeBlinker.stop();
				timeCurrentText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label.
	 */
	private void updateStatusText(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
	  		if (cacheState == CacheState.STOPPED
	    			|| cacheState == CacheState.READY) {
					statusText.setText("");
	  		} else {
					statusText.setText(cacheState.getLabel(this));
	  		}
		}
	}
	
	/**
	 * Prefers the cache's status for url, and uses fallback when the service is unbound or reports
	 * NONE. For example, playing a downloaded file shows DOWNLOADED, while a file the cache has no
	 * entry for shows PLAYING.
	 */
	private CacheState resolveCacheState(String url, CacheState fallback) {
		CacheState cacheState = (audioCacheService != null) 
		? audioCacheService.getItemStatus(url) : CacheState.NONE;
		if (cacheState != CacheState.NONE) {
			return cacheState;
		} else {
			return fallback;
		}
	}
	
	private CacheState getCacheStatus(String url) {
		if (audioCacheService != null) {
			return audioCacheService.getItemStatus(url);
		}
		return CacheState.NONE;
	}
	
	/**
	 * The cache status is set to PAUSED before the PAUSE intent is sent, and nothing happens
	 * unless the service is on the track shown here.
	 */
	private void pausePlayback() {
		boolean okToPause = (audioService != null 
				&& playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist()) 
				&& audioService.currentTrackIndex == trackIndex) ? true : false;
		if (okToPause) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUrl(), CacheState.PAUSED);
			}
			final Intent startIntent =
	  			new Intent("net.raldetix.quranmp3.audio.action.PAUSE",
	  			null, // no category
	  			getApplicationContext(), // context
	  			AudioService.class);
			startService(startIntent);
		}
	}
	
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. Callers still
	 * pass that value on to the cache service.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getItemStatus(url);
			updateStatusText(cacheState);
		}
	}
	
	/**
	 * Streaming is allowed unless the file is already streaming, downloading, downloaded, playing
	 * or paused.
	 */
	private boolean canStream(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = 
				audioCacheService.getItemStatus(uri);
		return (cacheState != CacheState.STREAMING
   				&& cacheState != CacheState.DOWNLOADING
   				&& cacheState != CacheState.DOWNLOADED
   				&& cacheState != CacheState.PLAYING
   				&& cacheState != CacheState.PAUSED) ? true : false;
	}
	
	/**
	 * Downloading is allowed unless the file is queued, downloading, downloaded or playing. A file
	 * that is streaming or paused can still be downloaded.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = 
				audioCacheService.getItemStatus(uri);
		return (cacheState != CacheState.QUEUED
   				&& cacheState != CacheState.DOWNLOADING
   				&& cacheState != CacheState.DOWNLOADED
   				&& cacheState != CacheState.PLAYING) ? true : false;
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Used by the context menu and onPrepareOptionsMenu to show cancel. updateDownloadMenuItems
	 * uses isDownloading instead, which excludes QUEUED.
	 */
	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = 
				audioCacheService.getItemStatus(url);
		return (cacheState == CacheState.QUEUED
  				|| cacheState == CacheState.DOWNLOADING) ? true : false;
	}
	
	private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = 
				audioCacheService.getItemStatus(url);
		return (cacheState == CacheState.DOWNLOADING) ? true : false;
	}
	
	/**
	 * Brings the download, cancel and delete items in line with the cache state, applying the same
	 * rules as onPrepareOptionsMenu but without checking downloadEnabled. The menu is invalidated
	 * only when some visibility actually changes, so the frequent progress broadcasts do not
	 * rebuild it every time.
	 */
	private void updateDownloadMenuItems() {
		boolean refreshmenu = false;
		if (audioCacheService == null
				|| playlist == null) {
			if (downloadItem != null) {
    			if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					refreshmenu = true;
    			}
			}
			if (cancelDownloadItem != null) {
    			if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					refreshmenu = true;
    			}
			}
			if (deleteItem != null) {
    			if (deleteItem.isVisible()) {
    				deleteItem.setVisible(false);
    				refreshmenu = true;
    			}
			}
			if (refreshmenu) {
				supportInvalidateOptionsMenu();
			}
			return;
		}
		String url = getCurrentFileUrl();
		AudioItem audioItem = playlist.getItem(trackIndex);
    	boolean streaming = (audioItem != null && audioItem.isRemote()
    			&& !audioCacheService.isCached(url)) ? true : false;
		if (downloadItem != null) {
			boolean visible = downloadItem.isVisible();
			boolean toVisible = streaming && canDownload(url);
			if (visible != toVisible) {
				downloadItem.setVisible(toVisible);
				refreshmenu = true;
			}
		}
		if (cancelDownloadItem != null) {
			boolean visible = cancelDownloadItem.isVisible();
			boolean toVisible = streaming && isDownloading(url);
			if (visible != toVisible) {
				cancelDownloadItem.setVisible(toVisible);
				refreshmenu = true;
			}
		}
		if (deleteItem != null) {
			boolean visible = deleteItem.isVisible();
    		if (!streaming 
    				&& audioCacheService.isCached(getCurrentFileUrl())) {
    			if (!visible) {
    				deleteItem.setVisible(true);
    				refreshmenu = true;
    			}
    		} else {
    			if (visible) {
    				deleteItem.setVisible(false);
    				refreshmenu = true;
    			}
    		}
		}
		if (refreshmenu) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Compares with the playlist's own current index, not the service's, although the service's
	 * playlist instance is adopted when it is the same.
	 */
	private boolean isCurrentTrackIndex() {
		if (playlist == null) {
			return false;
		}
		return (playlist.getCurrentIndex() == trackIndex);
	}
	
	private void setTotalTimeText(String timeString) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(timeString);
		}
	}
	 
	private void setCurrentTimeText(String positionString) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(positionString);
		}
	}
	
	private void updateGotoCurrentItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			// Shown when the service holds this playlist, a track is on screen, and the playlist's
			// current track is a different one.
			boolean toVisible = (audioService != null 
					&& trackIndex != -1 
					&& isPlaylistPlaying() 
					&& !isCurrentTrackIndex()) ? true : false;
			if (visible != toVisible) {
				gotoCurrentTrackItem.setVisible(
					toVisible ? true : false);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Applies playback broadcasts to the screen. STATE_CHANGED updates the controls only for
	 * player type 2 when the broadcast item is the playlist's current item and that item is the
	 * one on screen; any other state resets the controls. POSITION_CHANGED moves the seek bar and
	 * saves progress. TRACK_CHANGED follows the service to a new track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.raldetix.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("net.raldetix.quranmp3.extra.STATE");
				int playerType = intent.getIntExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("net.raldetix.quranmp3.extra.CURRENT_ITEM");
				boolean isCurrentTrackIndex = (playerType == 2
						&& playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.matches(playlist.getCurrentItem()));
				if (isCurrentTrackIndex) {
					// valueOf requires the STATE extra to be the exact name of a PlayerState
					// constant.
					PlayerState playerState = PlayerState.valueOf(state);
					updateButtons(playerState == PlayerState.Playing);
			  		if (playerState == PlayerState.Playing) {
						setupSeekBar();
						stopTimeBlink();
						CacheState cacheState 
							= resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING);
						updateStatusText(cacheState);
			  		} else if (playerState == PlayerState.Paused) {
			  			startTimeBlink();
			  			updateStatusText(CacheState.PAUSED);
			  		} else if (playerState == PlayerState.Stopped) {
			  			resetSeekBar();
			  			stopTimeBlink();
			  			CacheState cacheState 
			  				= resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED);
			  			updateStatusText(cacheState);
			  		} else if (playerState == PlayerState.Preparing) {
						stopTimeBlink();
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							// Buffering is shown only for remote files that are not yet cached,
							// since cached ones start without a network wait.
							if (audioItem != null && audioItem.isRemote()) {
								boolean streamReady = (audioCacheService != null && 
										audioCacheService.isCached(
											audioItem.uri));
								if (!streamReady) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
			  		}
			  		if (PlayerState.valueOf(state) == PlayerState.Playing) {
			  			updateGotoCurrentItem();
			  		}
				} else {
					// The AudioService is playing something else.
					resetSeekBar();
					updateButtons(false);
					stopTimeBlink();
				}
			} else if ("net.raldetix.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				String currentFile = intent.getStringExtra("net.raldetix.quranmp3.extra.FILE");
				if (isCurrentFile(currentFile)) {
	    			// The position is also saved in the cache, so the episode resumes from it
	    			// after the service moves on.
	    			final int seekPosition = intent.getIntExtra("net.raldetix.quranmp3.extra.SEEK_POSITION", 0);
	  				if (getSeekBar() != null) {
	  					seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
	  				}
	  				if (audioCacheService != null) {
	  					audioCacheService.setProgress(currentFile, seekPosition);
	  				}
				}
			} else if ("net.raldetix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("net.raldetix.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("net.raldetix.quranmp3.extra.TRACK_INDEX", -1);
				// Shows the track the service switched to, and skips the redraw if it is already
				// on screen.
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("net.raldetix.quranmp3.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					updateStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Polls the service's state and applies the same cases as the STATE_CHANGED handler. showTrack
	 * calls it so a newly shown track picks up the current playback state without waiting for a
	 * broadcast.
	 */
	private void updateFromAudioState() {
		if (audioService == null) {
			return;
		}
  		PlayerState playerState = audioService.getPlayerState();
		// A service busy with another track leaves this track's controls idle.
		if (playerState != PlayerState.Stopped
				&& !isPlayingCurrentTrack()) {
			updateButtons(false);
			stopTimeBlink();
			return;
		}
		updateButtons(audioService.isPlaying());
  		if (playerState == PlayerState.Playing) {
			setupSeekBar();
			stopTimeBlink();
			CacheState cacheState 
				= resolveCacheState(getCurrentFileUrl(), CacheState.PLAYING);
			updateStatusText(cacheState);
  		} else if (playerState == PlayerState.Paused) {
  			startTimeBlink();
  			updateStatusText(CacheState.PAUSED);
  		} else if (playerState == PlayerState.Stopped) {
  			resetSeekBar();
  			stopTimeBlink();
  			CacheState cacheState 
  				= resolveCacheState(getCurrentFileUrl(), CacheState.STOPPED);
  			updateStatusText(cacheState);
  		} else if (playerState == PlayerState.Preparing) {
			stopTimeBlink();
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote()) {
					boolean streamReady = (audioCacheService != null && 
							audioCacheService.isCached(
								audioItem.uri));
					if (!streamReady) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
  		}
	}
	
	/**
	 * A saved position above 0 moves the seek bar; otherwise it is reset to the start.
	 */
	private void updateSeekFromCache(String url) {
		// Does nothing while the cache service is unbound, which leaves the bar unchanged.
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(url);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			} else {
				resetSeekBar();
			}
		}
	}
	
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	/**
	 * Shows pause while playing and play otherwise, and points the click on the whole buttons area
	 * at the matching listener.
	 */
	private void updateButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying 
					? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying 
					? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying 
					? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Reacts to byte-level download broadcasts for the shown file only. Progress updates the
	 * status text, progress bar and menu items; cancellation and errors hide the bar and refresh
	 * the menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.raldetix.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra(
						"net.raldetix.quranmp3.extra.FROM_URI");
				if (url != null
						&& url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						long progress = intent.getLongExtra(
								"net.raldetix.quranmp3.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra(
								"net.raldetix.quranmp3.extra.TOTAL_BYTES", 0);
						// With a known total, both byte counts go through scaleBytes before
						// reaching the int-based ProgressBar, and the bar hides once progress
						// reaches the total. An unknown total of 0 shows only the bytes received.
						if (max > 0) {
			    			final String statusText 
								= TimeFormatter.formatDownloadProgress(context, progress, max, 
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(statusText);
							int progressValue = TimeFormatter.scaleBytes(progress);
							int maxValue = TimeFormatter.scaleBytes(max);
			    			if (downloadProgress == null) {
			    				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
			    			}
			    			if (downloadProgress != null) {
			    				downloadProgress.setMax(maxValue);
			    				downloadProgress.setProgress(progressValue);
			    				downloadProgress.setVisibility(
			    						(progressValue < maxValue) 
			    							? View.VISIBLE : View.GONE);
			    			}
						} else {
			    			final String statusText 
								= TimeFormatter.formatDownloadSize(context, progress, 
									context.getString(R.string.downloading_x_bytesize));
							setStatusText(statusText);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("net.raldetix.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra(
						"net.raldetix.quranmp3.extra.FROM_URI");
				if (url != null
						&& url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
		    			updateStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("net.raldetix.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra(
						"net.raldetix.quranmp3.extra.FROM_URI");
				if (url != null
						&& url.length() > 0) {
					if (url.equals(getCurrentFileUrl())) {
						String errorMessage = intent.getStringExtra("net.raldetix.quranmp3.extra.ERROR_MESSAGE");
						if (errorMessage != null
								&& errorMessage.length() > 0) {
			    			// A non-empty ERROR_MESSAGE is shown through the error_message format.
			    			// Otherwise the generic ERROR label is used.
			    			final String statusText = context.getString(R.string.error_message,errorMessage);
			    			setStatusText(statusText);
						} else {
			    			updateStatusText(CacheState.ERROR);
						}
		    			hideDownloadProgress();
		    			updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Reacts to cache service broadcasts, mostly for the shown file. LOADED refreshes the menu for
	 * either cache file name. DOWNLOADED and ALREADY_IN_CACHE record the new status. DELETED shows
	 * a temporary message and then reverts it. CANCELLED, ERROR and STATUS_CHANGE update the
	 * status line. ERROR and STATUS_CHANGE take the URL from the FILE extra, and the others take
	 * it from FROM_URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.raldetix.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
				String loadedFile = intent.getStringExtra("net.raldetix.quranmp3.extra.FILENAME");
				if (loadedFile != null) {
					if (loadedFile.equals("audio_cache.dat")
							|| loadedFile.equals("Podcast37190_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
			} else if ("net.raldetix.quranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra(
						"net.raldetix.quranmp3.extra.FROM_URI");
				if (url != null
						&& url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					updateDownloadMenuItems();
				}
			} else if ("net.raldetix.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "net.raldetix.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String url = intent.getStringExtra(
						"net.raldetix.quranmp3.extra.FROM_URI");
				if (url != null
						&& url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
		    		updateStatusText(CacheState.DOWNLOADED);
		    		if (audioCacheService != null
		    				&& playlist != null) {
		    			if (url != null) {			    				
							// -1 means no position of this file is available (no service, or it is
							// on another file), so only the status is stored.
							int seekPos = -1;
							// The live position is taken only when the service is on this same
							// file, so another file's position is never stored here.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
								seekPos = audioService.getCurrentPosition();
							}
							if (seekPos != -1) {
								audioCacheService.setProgressAndStatus(url, seekPos, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(url, CacheState.DOWNLOADED);
							}
		    			}
		    		}
				}
			} else if ("net.raldetix.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
				final String url = intent.getStringExtra(
						"net.raldetix.quranmp3.extra.FROM_URI");
				if (url != null
						&& url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
		    		setStatusText(context.getString(R.string.status_deleted));
		    		// Delayed revert to current status
		    		if (handler != null) {
						// After 4500 ms, the status reverts to PLAYING or PAUSED if the service is
						// in that state, and otherwise to the cache's status for whatever episode
						// is shown at that moment. The runnable checks both service fields because
						// onStop may have cleared them in the meantime.
						handler.postDelayed(new Runnable() {
		    				@Override
		    				public final void run() {
		    					if (audioService != null) {
		    						if (audioService.isPlaying()) {
		    							updateStatusText(CacheState.PLAYING);
		    						} else if (audioService.isPaused()) {
		    							updateStatusText(CacheState.PAUSED);
		    						} else if (audioCacheService != null) {
		    							CacheState cacheState = audioCacheService.getItemStatus(getCurrentFileUrl());
		    							updateStatusText(cacheState);
		    						}
		    					} else if (audioCacheService != null) {
	    							CacheState cacheState = audioCacheService.getItemStatus(getCurrentFileUrl());
		    						updateStatusText(cacheState);
		    					}
		    					updateDownloadMenuItems();
		    				}
		    			}, 4500);
		    		}
		    		Toast.makeText(Podcast37190_Episode.this, 
		    				context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("net.raldetix.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra(
						"net.raldetix.quranmp3.extra.FROM_URI");
				if (url != null
						&& url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
		    		updateStatusText(CacheState.CANCELLED);
		    		updateDownloadMenuItems();
				}
			} else if ("net.raldetix.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra(
						"net.raldetix.quranmp3.extra.FILE");
				if (url != null
						&& url.length() > 0
						&& url.equals(getCurrentFileUrl())) {
					String errorMessage = intent.getStringExtra("net.raldetix.quranmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null
							&& errorMessage.length() > 0) {
		    			final String statusText = context.getString(R.string.error_message, errorMessage);
		    			setStatusText(statusText);
					} else {
		    			updateStatusText(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("net.raldetix.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String url = intent.getStringExtra(
						"net.raldetix.quranmp3.extra.FILE");
				if (url != null 
						&& url.length() > 0 
						&& isCurrentFile(url)) {
					String cacheStateExtra = intent.getStringExtra("net.raldetix.quranmp3.extra.STATUS");
					if (cacheStateExtra != null) {
						// valueOf requires the STATUS extra to be the exact name of a CacheState
						// constant.
						CacheState cacheState = CacheState.valueOf(cacheStateExtra);
						updateStatusText(cacheState);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
}
