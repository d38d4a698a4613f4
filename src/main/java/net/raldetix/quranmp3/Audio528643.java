/*
 * Drives a playlist screen for audio tracks. It shows the tracks in a RecyclerView, binds to
 * AudioService for playback, and keeps the seek bar, times, title and play/pause buttons in step
 * through local broadcasts and a one-second polling runnable. The playlist is either built
 * straight from resource arrays in onCreate or, when it is expandable, loaded or expanded by
 * Audio528643_PlaylistManager. Those results come back as broadcasts and are handed on to the
 * service with syncServicePlaylist. Binding and receiver registration happen in onStart and are
 * undone in onStop, so every service or broadcast path must allow audioService to be null.
 * Per-track context actions (info, ringtone or alarm sounds, share, cache downloads) move through
 * dialogs, permission requests and the cache service.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v7.app.AlertDialog;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.raldetix.quranmp3.AudioService.PlayerState;
import net.raldetix.quranmp3.CacheItem.CacheState;
import net.raldetix.quranmp3.Playlist.RepeatMode;
import net.raldetix.quranmp3.Playlist.ShuffleMode;

/**
 * Registers itself as the click, item-click and context-menu listener for its own views and
 * adapter. Most UI updates re-check isPlayingThisPlaylist, because the bound service may be
 * playing a playlist from another screen.
 */
public class Audio528643 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
		ServiceEventListeners.ServiceStateListener, ServiceEventListeners.ServiceErrorListener {

	/**
	 * The playlist this screen shows. Once the service reports the same playlist, this field is
	 * pointed at the service's own instance, so index and state changes are visible to both.
	 */
	private Playlist playlist;
	/**
	 * When true, the next connect or list refresh starts playback at track 0. A pending
	 * autoPlayTrack takes precedence and clears this flag.
	 */
	private boolean playFirstOnLoad;
	/**
	 * Mirrors whatever setTrackTitle last showed. The receivers compare it against the no_track
	 * string to decide whether to blank the title on stop, and it survives rotation through the
	 * "StatusText" key.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Swatch colour from onToolbarSwatchReady. It is only kept when the swatch is not -1 and is
	 * used as the controls background.
	 */
	private int toolbarColor;

	// Track info dialog data
	final static int DLG_TRACK_INFO = 2;
	final static int DLG_GETTING_TRACK_INFO = 3;
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be open. The dialog's click and cancel
	 * listeners clear it, and onCreate uses it to pick a zero max age when loading the playlist.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState only
	 * while the dialog shows, and re-applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set by the context menu before
	 * showDialog(DLG_GETTING_TRACK_INFO) and read in onPrepareDialog. It is parcelled across
	 * rotation so the fetch can resume.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running metadata loader. Cancelling the progress dialog or destroying the activity cancels
	 * it with interruption.
	 */
	LoaderTask trackInfoTask;
	boolean retainingInstance;
	/**
	 * Stream uri compared by hasNewHtml. A stream whose uri equals this value is shown with empty
	 * Shoutcast info instead of being fetched again. It is saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	// Toolbar icon color parameters
	private int accentColor = -536870913;
	/**
	 * Colour for the shuffle and repeat icons in their inactive state. applyToolbarColors starts
	 * it equal to accentColor and then lets the toolbar theme override it.
	 */
	private int secondaryColor = -536870913;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress-spinner request made before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is true only for expandable playlists
	 * and is preserved across rotation.
	 */
	private boolean needRefreshAction;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheTask;
	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean isFirstLaunch = true;
	private boolean playlistExpandable;

	// Permission handling
	private int pendingPermissionType = -1;
	/**
	 * Pending ringtone, notification or alarm request: the menu group (1, 2 or 3) and the track
	 * index. -1 in either field means nothing is pending, and every grant, refusal or cancel path
	 * resets both.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Theme used for the app label in share text. It is looked up once in onCreate while it is
	 * still -1.
	 */
	int defaultThemeId = -1;

	// Service references
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheTaskHandle cacheCall;
	private LocalBroadcastManager localBroadcastManager;
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindPending stops onStart from issuing
	 * a second bindService while a bind is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean cacheServiceBound;

	// Activity configuration options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeVisible = false;

	// Runtime state
	private final Handler handler = new Handler();
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed once, either on
	 * service connect or in refreshTrackList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the bound AudioService, aligns its playlist with this screen's, and runs any queued
	 * auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The reference's get() may yield null, which is why the steps below guard
			// audioService again.
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			// Ensure time blink timer is stopped if we're paused
			if (audioService != null) {
				// A paused player leaves the blinking time label stopped instead of restarting it.
				if (isPlayingThisPlaylist()) {
				if (audioService.getPlayerState() == PlayerState.Paused) {
					stopTimeBlink();
					}
				}
			}

			// Handle playlist state (only for current playlist)
			if ((playlist != null) && (audioService != null)) {
				Playlist alreadyPlaying = audioService.getPlaylist();
				// If the service has nothing to play, it takes this screen's playlist without
				// starting. If it already has an equivalent playlist, this screen adopts the
				// service's instance. A different playlist from elsewhere is left untouched.
				if ((alreadyPlaying == null) || (alreadyPlaying.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setCacheEnabled(false);
				} else if (playlist.isSameAs(alreadyPlaying)) {
					playlist = alreadyPlaying;
					audioService.playerType = 0;
					audioService.setCacheEnabled(false);

					// Also update the adapter data source
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((AudioListAdapter) adapter).setPlaylist(alreadyPlaying);
					}
				}

				boolean restart = true;
				// A requested track wins over the generic refresh. For example, autoPlayTrack 4
				// plays index 4, resets to -1, and clears playFirstOnLoad so track 0 is not
				// started as well.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					restart = false;
					playFirstOnLoad = false;
				}
				
				if (restart) {
					if (playFirstOnLoad) {
						playTrackAt(0);
						playFirstOnLoad = false;
					}
				}
			}

			// Update toolbar icon colors to reflect current shuffle/repeat state
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects "audio_cache.dat" and then merges "Audio528643_cache.dat", always in
	 * that order. Disconnecting also drops cacheCall.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio528643_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheCall = null;
		}
	};

	/**
	 * Turns playback broadcasts into UI updates. Every event is ignored unless the service is
	 * playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// We only respond to certain notifications if they are for our current playlist
			boolean processEvent = isPlayingThisPlaylist();

			if (!processEvent) {
				return;
			}

			if ("net.raldetix.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.raldetix.quranmp3.extra.STATE");
				intent.getIntExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", 0);

				if (processEvent) {
					// Enum.valueOf throws if the STATE extra is missing or names no PlayerState,
					// so the service must send an exact constant name.
					switch (PlayerState.valueOf(stateName)) {
						// Preparing shows the pause button and the new title right away and zeroes
						// the progress before any position arrives.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							resetTimeBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							refreshPlaybackUi();
							updatePlayPauseButtons(true);
							resetTimeBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							stopTimeBlink();
							break;
						// On stop the title is blanked unless it already shows the no_track text
						// or statusText is null. This keeps the "no track" message visible.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							resetTimeBlink();

							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
					}

					// Update the AudioListAdapter so it can display the correct state
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("net.raldetix.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.raldetix.quranmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}
			} else if ("net.raldetix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text shows no_track. While the player is stopped, any other
				// title is replaced by an empty string, unless the no_track text is already
				// showing.
				String message = intent.getStringExtra("net.raldetix.quranmp3.extra.NOW_PLAYING_TEXT");
				String text = message;
				if ((message == null) || (message.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getPlayerState() == PlayerState.Stopped) && (statusText != null)) {
						if (!statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("net.raldetix.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.raldetix.quranmp3.broadcast.ERROR".equals(action)) {
				// A null error message leaves the title unchanged.
				String error = intent.getStringExtra("net.raldetix.quranmp3.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.raldetix.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.raldetix.quranmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles each track's cache entry with files on disk and with what the service is playing,
	 * off the main thread. It returns a Boolean saying whether the list needs redrawing. It reads
	 * everything through its activity field, which must refer to the owning activity before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio528643 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				// Both network checks are read once per run, so a network change mid-run takes
				// effect on the next run.
				boolean isCachedAllowed = NetworkPrefs.canWriteCache();
				boolean isQueueAllowed = NetworkPrefs.isQueueAllowed();
				if (activity.audioService != null) {
					// The currently playing item only counts when the service plays this same
					// playlist. Otherwise AudioItem.empty() stands in, and no track is treated as
					// the active one.
					boolean foundActionItem = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem actionItem = foundActionItem ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isActionTarget = item.matches(actionItem);

							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A merged entry whose file is gone, or whose caching is not
								// allowed now, is un-merged. A DOWNLOADED entry becomes merged if
								// its file exists, and otherwise drops back to NONE. Either way
								// the list must be redrawn.
								if (cacheItem.merged) {
									boolean isMerged = isCachedAllowed && activity.isCachedFilePresent(cacheItem.filePath);
									if (!isMerged) {
										activity.audioCacheService.setMerged(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean isMerged = isCachedAllowed && activity.isCachedFilePresent(cacheItem.filePath);
									
									if (isMerged) {
										activity.audioCacheService.setMerged(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									}
									result = true;
								}

								CacheState state = cacheItem.state;
								// Queued entries start downloading only when queueing is allowed,
								// the item is playable and it is not a stream. Entries still
								// marked PLAYING or STREAMING that are not the active track are
								// set to STOPPED.
								if (isQueueAllowed && (state == CacheState.QUEUED)) {
									if (item.isPlayable()) {
										boolean isStream = item.source.isStream();
										if (!isStream) {
											activity.audioCacheService.download(item.uri, false);
										}
									}
								} else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
									if (!foundActionItem || !isActionTarget) {
										activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
										result = true;
									}
								}
							}

							if (foundActionItem) {
								// The active track's entry follows the player: STREAMING or
								// PLAYING while playing, depending on isStreaming, and PAUSED
								// while paused. Any other player state leaves it untouched.
								if (isActionTarget) {
									CacheState state = null;
									boolean stateWasChanged = false;

									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											stateWasChanged = true;
											state = CacheState.STREAMING;
										} else {
											stateWasChanged = true;
											state = CacheState.PLAYING;
										}
									} else if (activity.audioService.isPaused()) {
										stateWasChanged = true;
										state = CacheState.PAUSED;
									}

									if (stateWasChanged) {
										activity.audioCacheService.setStatus(uri, state);
										result = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound player, only the file-presence rules run. Playback states
					// are left as stored.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.merged) {
									boolean isMerged = isCachedAllowed && activity.isCachedFilePresent(cacheItem.filePath);
									if (!isMerged) {
										activity.audioCacheService.setMerged(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean isMerged = isCachedAllowed && activity.isCachedFilePresent(cacheItem.filePath);
									
									if (isMerged) {
										activity.audioCacheService.setMerged(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean is unboxed here. A cancelled task never touches the adapter.
			Boolean needsRefresh = (Boolean) result;
			if (!isCancelled()) {
				if (needsRefresh) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Polls the service position and reposts itself every 1000 ms while playing. A paused or
	 * stopped player therefore ends the loop after one update.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;

			int position = audioService.getCurrentPosition();
			// The service reports -1 when it has no position. The label then shows "0:00" instead
			// of a formatted time.
			if (position != -1) {
				seekBar.setProgress(position); // Update seekbar
				setCurrentTime(TimeFormatter.formatMillis(position));
			} else {
				seekBar.setProgress(position); // Update seekbar
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	// Toggles the visibility of the current time text on every timer tick
	private TimedRunnable timeBlinker = new TimedRunnable(new Runnable() {
		// Each tick flips between visible and invisible. The state flag is toggled after it is
		// applied, so consecutive ticks alternate.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility = timeVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Handles results from the playlist manager service: a loaded playlist, a missing one (which
	 * triggers expansion), an expanded one, and errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.raldetix.quranmp3.Audio528643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is worked out before playlist is replaced, because afterwards the
				// comparison would be against the new object. A bound service with no playlist
				// also counts as playing.
				boolean wasPlaying = true;
				if (audioService == null) {
					wasPlaying = false;
				} else {
					Playlist alreadyPlaying = audioService.getPlaylist();
					if (alreadyPlaying != null) {
						if (!alreadyPlaying.isSameAs(playlist)) {
							wasPlaying = false;
						}
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				// The freshly loaded playlist keeps the current repeat and shuffle modes, not the
				// ones it was saved with.
				Playlist serializedPlaylist = Audio528643_PlaylistManager.getCurrentPlaylist();
				if (serializedPlaylist != null) {
					playlist = serializedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateModeIndicators();
					// Saved again so the manager's file reflects the modes just applied.
					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshPlaybackUi();

					// Ensure time blink timer is stopped if we're paused
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlayerState() == PlayerState.Paused) {
								stopTimeBlink();
							}
						}
					}
				}
			} else {
				// No saved playlist could be loaded, so one is rebuilt from the resource arrays.
				// That reply arrives later as PLAYLIST_EXPANDED.
				if ("net.raldetix.quranmp3.Audio528643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else if ("net.raldetix.quranmp3.Audio528643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean wasPlaying = true;
					if (audioService == null) {
						wasPlaying = false;
					} else {
						Playlist alreadyPlaying = audioService.getPlaylist();
						if (alreadyPlaying != null) {
							if (!alreadyPlaying.isSameAs(playlist)) {
								wasPlaying = false;
							}
						}
					}

					RepeatMode repeatMode = getRepeatMode();
					ShuffleMode shuffleMode = getShuffleMode();
					// Same handling as PLAYLIST_LOADED, but with no savePlaylist call, because
					// expandPlaylist already asks the manager to save after expanding. The refresh
					// spinner stops at the end.
					Playlist serializedPlaylist = Audio528643_PlaylistManager.getCurrentPlaylist();
					if (serializedPlaylist != null) {
						playlist = serializedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncServicePlaylist(playlist);

						refreshTrackList();
						updateModeIndicators();

						if (wasPlaying) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 0;
						}
					}

					hideRefreshSpinner();
				} else if ("net.raldetix.quranmp3.Audio528643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					// No action needed - playlist was saved successfully
				} else if ("net.raldetix.quranmp3.Audio528643.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusString = intent.getStringExtra("net.raldetix.quranmp3.PlaylistManager.extra.STATUS");
					if (statusString != null) {
						// valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
						// effect, which is stopping the spinner.
						PlaylistStatus status = PlaylistStatus.valueOf(statusString);
						switch (status) {
							case ERROR_EXPANDING:
								hideRefreshSpinner();
								break;
							default:
						}
					}
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// A negative position is ignored. Otherwise the track at that adapter position is played.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio528643_activity_title);
	}

	/**
	 * Returns the activity type string for analytics tracking.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The array of parent class names comes from resources, so navigation parents are set in
		// configuration.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Returns true if the toolbar is enabled for this activity.
	 *
	 * @return True if the toolbar is enabled, false otherwise.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when requestWriteSettingsAndApply opens the system
		// write-settings screen. If permission was granted, the stored action resumes through
		// setSoundWithPermission, which may still need the storage permission.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Permission granted - proceed with the pending action
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
					setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				// User declined
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View button) {
		if (button != null) {
			int id = button.getId();
			// Play hands this screen's playlist to the service every time, so pressing play takes
			// the service over from any other playlist. It starts at the playlist's current index,
			// or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("net.raldetix.quranmp3.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is not playing this playlist, prev and next only move this
				// screen's cursor and redraw the list. Nothing is played.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so the toggle switches it to
				// SEQUENTIAL.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through repeat modes: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default: break;
				}
			}
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each item's id is the track position and its group is the action. onContextItemSelected
		// reads both back.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when an item exists at that position. The ringtone item
			// also needs a phone radio, as checked by hasTelephony.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// The item id carries the track index, so -1 means no track and the event goes to super.
		// Every handled group returns true, even when its guards skip the action.
		if (index != -1) {
			boolean needsRefresh = false;

			switch (item.getGroupId()) {
				case 6: // Track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							// Only stores the item and opens the progress dialog. onPrepareDialog
							// starts the matching metadata loader.
							pendingInfoItem = trackItem;
							showDialog(DLG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 1: // Ringtone
					if (ringtoneEnabled) {
						// Settings write access comes first. Without it, the system settings
						// screen is requested, and onActivityResult finishes the action.
						if (canWriteSettings()) {
							setSoundWithPermission(1, index);
						} else {
							requestWriteSettingsAndApply(1, index);
						}
					}
					break;
				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, index);
						} else {
							requestWriteSettingsAndApply(2, index);
						}
					}
					break;
				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, index);
						} else {
							requestWriteSettingsAndApply(3, index);
						}
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem playItem = playlist.getItem(index);
							if (playItem != null) {
								String nowPlaying = buildNowPlayingText(playItem);
								if (nowPlaying.length() == 0) {
									// An item that yields no text falls back to the app label
									// formatted with listening_to.
									nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, defaultThemeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
				case 11: // Download and play when finished
					// Downloads a non-stream track and starts it when caching completes. The PLAY
					// intent carries the track index, playlist id, manager key prefix, optional
					// title, and a PendingIntent that reloads the saved playlist first.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if ((trackItem != null) && trackItem.isPlayable()) {
							boolean isStream = trackItem.source.isStream();
							if (!isStream) {
								int notificationId = UniqueIdGenerator.next();
								Playlist playlist2 = playlist;
								String title = trackItem.title;

								int trackIndex = index;

								// Create intent for AudioService to initiate playback
								Intent playAnotherIntent = new Intent("net.raldetix.quranmp3.audio.action.PLAY", null, this, AudioService.class);
								playAnotherIntent.putExtra("net.raldetix.quranmp3.extra.TRACK_INDEX", trackIndex);
								playAnotherIntent.putExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", 0);

								if (playlist2 != null) {
									playAnotherIntent.putExtra("net.raldetix.quranmp3.extra.PLAYLIST_ID", playlist2.id);
								}

								String prefix = Audio528643_PlaylistManager.getActionPrefix();
								playAnotherIntent.putExtra("net.raldetix.quranmp3.extra.PLAYLIST_MANAGER_PREFIX", prefix);

								if ((title != null) && !title.isEmpty()) {
									playAnotherIntent.putExtra("net.raldetix.quranmp3.extra.TITLE", title);
								}

								// Create intent for PlaylistManager to reload the playlist
								Intent loadIntent = Audio528643_PlaylistManager.createLoadIntent(this, "Audio528643_playlist.json");
								// The two PendingIntents get separate ids from
								// UniqueIdGenerator, because PendingIntents that differ only
								// in extras but share a request code would be matched as the same
								// one.
								PendingIntent loadPendingIntent = PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0);
								playAnotherIntent.putExtra("net.raldetix.quranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

								// Create PendingIntent for playing after download
								PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playAnotherIntent, 0);

								if (pendingIntent != null) {
									// A bound cache service is called directly. Otherwise the
									// cache service is started with a DOWNLOAD intent carrying the
									// same uri, autoplay flag and PendingIntent.
									if (audioCacheService != null) {
										// Use a PendingIntent to start playback after caching finishes
										audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
									} else {
										Intent downloadIntent = new Intent("net.raldetix.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", trackItem.uri);
										downloadIntent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY", true);
										downloadIntent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(downloadIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				case 12: // Download
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if ((trackItem != null) && trackItem.isPlayable()) {
							boolean isStream = trackItem.source.isStream();
							if (!isStream) {
								if (audioCacheService != null) {
									audioCacheService.download(trackItem.uri, false);
								} else {
									Intent downloadIntent = new Intent("net.raldetix.quranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", trackItem.uri);
									downloadIntent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case 13: // Cancel download
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				case 14: // Play from beginning
				case 15: // Play from last position
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track. Any other row does nothing.
					if ((audioService != null) && (playlist != null)) {
						boolean playingCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (playingCurrentItem) {
							audioService.playerType = 0;
							audioService.setCacheEnabled(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // Stop
					if ((audioService != null) && (playlist != null)) {
						boolean playingCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (playingCurrentItem) {
							audioService.playerType = 0;
							audioService.setCacheEnabled(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18: // Reset
					if ((audioService != null) && (playlist != null)) {
						// On the current track, reset seeks the player to 0 and clears the saved
						// position. On other rows it only clears the saved position, and only if
						// the cache service is bound. The list redraws whenever something changed.
						boolean playingCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (playingCurrentItem) {
							audioService.playerType = 0;
							audioService.setCacheEnabled(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.uriAt(index), 0);
							}
							needsRefresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.uriAt(index), 0);
								needsRefresh = true;
							}
						}

						if (needsRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete from cache
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
								// Bound cache service deletes directly; otherwise a DELETE intent
								// starts it.
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(trackItem.uri);
								} else {
									Intent deleteIntent = new Intent("net.raldetix.quranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", trackItem.uri);
									startService(deleteIntent);
								}
							}
						}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio528643_activity_title);

		// setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own layout.
		// The stub is hidden if inflation returns nothing.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// play/pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Set up previous/next buttons
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Set up shuffle/repeat indicator click listeners
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// onCreate expects recyclerView to exist in the layout, because setHasFixedSize is called
		// on it without a null check.
		if (defaultThemeId == -1) {
			defaultThemeId = AppLabels.getDefaultThemeId(this);
		}

		boolean priorOrientationChanged = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Rotating with the info dialog open or a fetch pending counts as a prior change. It
			// makes the playlist load below use a zero max age instead of one day.
			priorOrientationChanged = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			priorOrientationChanged = pendingInfoItem != null ? true : priorOrientationChanged;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is shown at once, before any service state arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnLoad = false;

		// With no saved playlist, an expandable one is loaded through the manager with a max age
		// of one day, or 0 when restoring dialog state. A fixed
		// one is built synchronously from the resource arrays and shown at once.
		if (!Audio528643_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio528643_track_types, R.array.Audio528643_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMilliseconds = 0L;
				if (!showingTrackInfo) {
					if (!priorOrientationChanged) {
						maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
					}
				}
				loadPlaylist(maxAgeMilliseconds);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio528643/playlist_0";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio528643_track_files, R.array.Audio528643_track_titles, R.array.Audio528643_track_descriptions, R.array.Audio528643_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		} else {
			// With a saved playlist, expandability is recomputed only on a fresh start, because a
			// restore already has it from the bundle. A load still in progress starts the refresh
			// spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio528643_track_types, R.array.Audio528643_track_files);
				needRefreshAction = playlistExpandable;
			}

			boolean isPendingLoad = Audio528643_PlaylistManager.isExpanding(this);
			if (isPendingLoad) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// Apply default icon colors
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch (dialogId) {
			// The dialog view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
			// can reach its fields and scroll position.
			case DLG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DLG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the loader and removes the dialog, so the next showDialog
				// builds a fresh one. This only happens while a task is running.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							
							pendingInfoItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists. A spinner request made before the
		// menu existed is honoured now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingInfoItem = null;
		// Dropping the service reference keeps later callbacks from using a service this activity
		// no longer binds.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// The shuffle items leave handled false, so after changing the mode they also reach
		// super.onOptionsItemSelected.
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expansion replaces the list, so
				// refreshTrackList can restore it.
				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				}
				break;
			case R.id.shuffle_mode_on:
				{
					setShuffleMode(ShuffleMode.SHUFFLE, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);

					handled = true;
				} else {
					break;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);

					handled = true;
				} else {
					break;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);

					handled = true;
				} else {
					break;
				}
				break;
			case R.id.share:
				{
				String nowPlaying = "";
				// Share text prefers the service's live title, skipping the no_track string, and
				// adds the item's uri when it has a descriptor. Without a track, the playlist's
				// current item is used. The app label is the last fallback.
				if ((audioService != null) && audioService.hasTrack()) {
					String message = audioService.getTrackTitle();
					if ((message != null) && (message.length() > 0)) {
						if (!message.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, message);
						}
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += currentItem.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, defaultThemeId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);
				handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		// Cleared on every pause. It becomes true again only when a configuration-change instance
		// is retained.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		// Each optional field (artist, album, year, Shoutcast, description) shows its heading,
		// rule and text only when non-empty. Otherwise all three are hidden. The title always
		// shows, falling back to track_has_no_title.
		if (dialogId == DLG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView view;
				View line;
				View header;
				ScrollView scrollView;

				view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					String title = getString(R.string.track_has_no_title);
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					}
					view.setText(title);
				}

				header = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				line = trackInfoView.findViewById(R.id.album_line);
				header = trackInfoView.findViewById(R.id.album_heading);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				line = trackInfoView.findViewById(R.id.description_line);
				header = trackInfoView.findViewById(R.id.description_heading);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView sv = scrollView;
							// Posted so the scroll happens after the description text has been
							// laid out. Scrolling earlier would be limited by the old content
							// height.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DLG_GETTING_TRACK_INFO) {
			AudioItem infoItem = pendingInfoItem;
			if (infoItem != null) {
				boolean isStream = infoItem.source.isStream();
				// Streams are queried only when their uri differs from lastBadHtml. A matching uri
				// skips the network and opens the dialog with empty Shoutcast info.
				if (isStream) {
					if (hasNewHtml(infoItem.uri)) {
						pendingInfoItem = infoItem;
						StreamTrackInfoLoader callback = new StreamTrackInfoLoader(this, infoItem);

						ShoutcastTask streamMetadataTask = new ShoutcastTask(callback);
						trackInfoTask = streamMetadataTask;

						streamMetadataTask.execute(new String[]{infoItem.uri});
					} else {
						showTrackInfo(infoItem, ShoutcastMetadata.empty());
					}
				} else {
					pendingInfoItem = infoItem;
					AudioFileLoader callback = new AudioFileLoader(this, infoItem);
					boolean isAsset = infoItem.isAsset();
					if (isAsset) {
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
						trackInfoTask = assetMetadataTask;

						try {
							String assetPath = infoItem.uri;

							// Asset paths are relative to the playlist folder. For example, folder
							// "Audio528643/playlist_0" and uri "x.mp3" open
							// "Audio528643/playlist_0/x.mp3". After a restore the playlist may
							// still be loading.
							if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
								assetPath = playlist.folder + "/" + assetPath;
							}

							AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
							assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// When the asset cannot be opened, the pending state is cleared and
							// the error is reported through a posted runnable, so it runs after
							// this dialog preparation returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;

							Handler h = this.handler;
							if (h != null) {
								h.post(new TrackInfoErrorRunnable(this, infoItem));
							}
						}
					} else {
						FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
						trackInfoTask = fileMetadataTask;
						fileMetadataTask.execute(new String[]{infoItem.uri});
					}
				}
			} else {
				// No pending item is reported the same deferred way.
				Handler h = handler;
				if (h != null) {
					h.post(new NoTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenu = menu.findItem(R.id.shuffle_mode);
		if (submenu != null) {
			SubMenu shuffleMenu = submenu.getSubMenu();
			if (shuffleMenu != null) {
				// Checks the submenu entries that match the current modes. Any repeat mode besides
				// ONE_TRACK and ALL_TRACKS checks "off".
				boolean isOff = getShuffleMode() == ShuffleMode.SEQUENTIAL;
				int itemId = isOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				submenu = shuffleMenu.findItem(itemId);
				if (submenu != null) {
					submenu.setChecked(true);
				}
			}
		}

		submenu = menu.findItem(R.id.repeat_mode);
		if (submenu != null) {
			SubMenu repeatMenu = submenu.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int idValue = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						idValue = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idValue = R.id.repeat_mode_all;
						break;
					default: break;
				}

				submenu = repeatMenu.findItem(idValue);
				if (submenu != null) {
					submenu.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the menu groups 1, 2 and 3. Group 3 (alarm) maps to TYPE_ALARM,
		// the value getSoundTypeLabel accepts for alarms. The pending state is cleared whatever
		// the outcome, even for codes passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react to restarting. A manager status of EXPANDED repeats the
		// expansion, and SAVED reloads with a one-day limit.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio528643_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
		// Marks that this instance is passing through a configuration change. onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		// The keys written here must match those read back in onCreate, including "LastBad7Html"
		// and "StartProgressWhenActionReady".
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the player service
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent bindIntent = new Intent("net.raldetix.quranmp3.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("net.raldetix.quranmp3.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receiver for audio broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.broadcast.STATE_CHANGED");
			filter.addAction("net.raldetix.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.raldetix.quranmp3.broadcast.POSITION_CHANGED");
			filter.addAction("net.raldetix.quranmp3.broadcast.TRACK_CHANGED");
			filter.addAction("net.raldetix.quranmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register SetRingtoneService receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.raldetix.quranmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register PlaylistManager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.raldetix.quranmp3.Audio528643.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.raldetix.quranmp3.Audio528643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.raldetix.quranmp3.Audio528643.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.raldetix.quranmp3.Audio528643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.raldetix.quranmp3.Audio528643.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects, so the first pass shows the idle "no track" state
		// until onServiceConnected refreshes it.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist that the manager has not saved is handed over for saving before
		// the screen stops.
		if (playlistExpandable) {
			if (!Audio528643_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stop cache task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from player service, also when its connection has not arrived or was lost
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		// Unregister broadcast receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release UI references
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
		// -1 means no swatch. The controls background is then left alone, but the fallback colour
		// is still applied to the icons.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(fallbackColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Toolbar icon color management
	 */

	private void applyToolbarColors(int swatchColor) {
		// With -1, accentColor is taken from the toolbar theme's primary colour. If the theme
		// attribute resolves to 0, accentColor keeps its previous value.
		if (swatchColor == -1) {
			int toolbarTheme = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				swatchColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
				accentColor = swatchColor;
			}
		} else {
			accentColor = swatchColor;
		}

		// Derive secondary color
		secondaryColor = accentColor;

		// Check if toolbar theme specifies a custom secondary color
		int toolbarTheme = ThemeAttributes.getAttrResourceId(this, R.attr.toolbar_theme);
		// secondaryColor defaults to accentColor. The toolbar theme's secondary colour replaces
		// it, with accentColor passed as that lookup's fallback.
		if (toolbarTheme != 0) {
			secondaryColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme), accentColor);
		}

		// Apply color to play/pause ImageViews
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply color to track title text
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}

		// Apply color to current time text
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}

		// Apply colors to previous/next ImageViews
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply colors to shuffle/repeat indicator ImageViews
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		// The shuffle and repeat icons get the secondary colour as a base. updateShuffleIndicator
		// and updateRepeatIndicator recolour them to accent when their mode is active.
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Apply color to total time text
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);
		}
	}

	/**
	 * False whenever either side is missing, so every caller treats an unbound service as "not
	 * ours".
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null) {
		if (playlist != null) {
				return playlist.isSameAs(audioService.getPlaylist());
			}
		}
		return false;
	}

	private void loadPlaylist(long ageThresholdMilliseconds) {
		// Asks PlaylistManager to load the saved playlist, limited to the given maximum age
		Intent intent = new Intent("net.raldetix.quranmp3.Audio528643.PlaylistManager.action.LOAD", null, this, Audio528643_PlaylistManager.class);
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME", "Audio528643_playlist.json");
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", ageThresholdMilliseconds);
		startService(intent);
	}

	/**
	 * loadSavedRepeatMode returns OFF when nothing is stored, so the playlist, service and default
	 * fallbacks are reached only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Try to load saved preference
		RepeatMode repeat = loadSavedRepeatMode();
		if (repeat == null) {
			// Prefer the local playlist over the service
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				// Use default
				repeat = RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * A named preferences file holds the repeat and shuffle modes. The list position goes to the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("net.raldetix.quranmp3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Same precedence as getRepeatMode: the stored preference first, then this playlist, then the
	 * service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Try to load saved preference
		ShuffleMode playlistMode = loadSavedShuffleMode();
		if (playlistMode == null) {
			// Prefer the local playlist over the service
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				// Use default
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String loadedMode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			// valueOf throws if the stored string is not a RepeatMode name. The same applies to
			// the shuffle key below.
			repeatMode = RepeatMode.valueOf(loadedMode);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		ShuffleMode playlistMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String loadedMode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			playlistMode = ShuffleMode.valueOf(loadedMode);
		}

		return playlistMode;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// Only PHONE_TYPE_NONE counts as no telephony. When the manager itself is unavailable,
			// the device is assumed to have telephony.
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		// Default to true if manager unavailable
		return true;
	}

	private boolean hasNewHtml(String html) {
		boolean result = false;

		// True for any non-null value that differs from lastBadHtml. null always gives false.
		if ((html != null) && !html.equals(lastBadHtml)) {
			result = true;
		}

		return result;
	}

	// True if the cache service knows a local file for this path and that file exists
	private boolean isCachedFilePresent(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Compares the storage state with MEDIA_MOUNTED, so a read-only mount counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void playTrackAt(int position) {
		if (playlist != null) {
			// The index is set before playback is requested, so the service and the adapter agree
			// on the current track.
			playlist.setCurrentIndex(position);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The item is looked up through the adapter. Nothing happens if the adapter returns no
		// item at that position or no service is bound.
		AudioItem selectedItem = adapter != null ? ((AudioListAdapter) adapter).getItem(position) : null;
		if (selectedItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setCacheEnabled(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.raldetix.quranmp3.extra.TRACK_INDEX", position);

				startService(intent);

				// Clearing the cached title view makes the next refreshPlaybackUi rewrite the
				// title from the service.
				trackTitleView = null;
				// If the service is not bound yet, the same play intent is used to bind, and
				// onServiceConnected performs the UI refresh.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Ensure UI is refreshed when playback starts
					refreshPlaybackUi();
				}
			}
		}
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again each call, because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// The seek bar range is the service's duration, and progress uses the same
					// units as getCurrentPosition. TimeFormatter turns both into the labels.
					seekBar.setMax(duration);

					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					String currentTimeText;
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeText = TimeFormatter.formatMillis(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}

					setCurrentTime(currentTimeText);

					int totalTime = audioService.getDuration();
					String totalTimeText = totalTime != -1 ? TimeFormatter.formatMillis(totalTime) : "0:00";
					setTotalTime(totalTimeText);

					if (audioService.isPlaying()) {
						// Starts the polling loop. progressUpdater reposts itself only while the
						// service is still playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// User drags seek the player only while it plays this playlist. The time
						// label follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
							}

							String currentTimeText = TimeFormatter.formatMillis(progress);

							setCurrentTime(currentTimeText);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// A service on another playlist, or none at all, leaves the controls disabled and
				// zeroed, with no_track as the title.
				seekBar.setEnabled(false);

				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Always returns "audio_event": "Audio" lower-cased with "_event" appended.
	 */
	static private String getEventName() {
		String name = "Audio";
		name = name.toLowerCase();
		name += "_event";
		return name;
	}

	private void resetTimeBlink() {
		if (timeBlinker != null) {
			// Skipped until the time label has been found by setCurrentTime, so the blinker is not
			// reset before the view exists.
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Hands the playlist to the service, keeping the service's current track where the playlists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();

				// Both callers assign newPlaylist to the playlist field first, so this compares
				// the service's playlist with the new one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item is the one playing.
					// Otherwise the playing item is searched in the new list, first as an item and
					// then by uri. For example, a playing uri at old index 3 that now sits at
					// index 5 selects 5.
					if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.state = audioService.getPlayerState();
			}

			// Reached both after a match and when the service had no playlist at all. In the
			// second case the new playlist is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	// Generate intent-friendly descriptive text for the specified audio item
	private String buildNowPlayingText(AudioItem item) {
		String rawText = "";
		if (item != null) {
			String outText = item.title;
			if ((outText != null) && (outText.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.pubDate;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// Adds the available parts in parentheses, joined by ", ". For example, title "T"
				// with artist "A" and year "Y" gives "T (A, Y)", and album alone gives "T (B)".
				if (hasArtist || hasAlbum || hasYear) {
					outText += " (";
					if (hasArtist) {
						outText += artist;
						if (hasAlbum) {
							outText += ", " + album;
						}
						if (hasYear) {
							outText += ", " + year;
						}
					} else if (hasAlbum) {
						outText += album;
						if (hasYear) {
							outText += ", " + year;
						}
					} else {
						if (hasYear) {
							outText += year;
						}
					}
					outText += ")";
				}
				// Items with a descriptor also get their uri appended after a space. An item with
				// no title falls back to its uri alone.
				rawText = item.isRemote() ? (outText.length() > 0 ? outText + " " : outText) + item.uri : outText;
			} else {
				String descriptor = item.uri;
				if ((descriptor != null) && (descriptor.length() > 0)) {
					rawText = item.uri;
				}
			}
		}
		// The result is always passed through the listening_to format, including an empty string
		// for a null item.
		rawText = getString(R.string.listening_to, rawText);
		return rawText;
	}

	private void savePlaylist() {
		// Hands the playlist to PlaylistManager and asks it to save it
		Intent intent = new Intent("net.raldetix.quranmp3.Audio528643.PlaylistManager.action.SAVE", null, this, Audio528643_PlaylistManager.class);
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME", "Audio528643_playlist.json");

		// The playlist is stored with the manager before the SAVE request is sent, so the request
		// has a playlist to write.
		Audio528643_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void saveListPosition() {
		boolean hasLayoutMgr = false;

		if (layoutManager != null) {
			hasLayoutMgr = true;
		}

		if (hasLayoutMgr) {
			// Records the first fully visible row, or 0 when none is, along with the player state
			// and current index. commit writes synchronously before onPause or a refresh
			// continues.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Preference key for playlist scroll position
					String listIndexKey = "listIndex";

					editor.putInt(listIndexKey, firstVisiblePosition);
					if (playlist != null) {
						// playlist.state is dereferenced here, so a playlist with a null
						// player state would throw at this call.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Preference key for playlist scroll position
			String listIndexKey = "listIndex";

			// Defaults to row 0 when no position has been saved.
			int firstPosition = prefs.getInt(listIndexKey, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPosition);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean result = false;
		// The pause button shows only when playing and the service's playlist is this one. Any
		// other combination shows play.
		if (isPlaying) {
			result = isPlayingThisPlaylist();
		}

		// Toggle play/pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (result) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (result) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setAsSound(int index, int type) {
		boolean externalStorageMounted = isExternalStorageMounted();
		// Sound types are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Both
		// refusal toasts name the type through getSoundTypeLabel, which throws for any other value.
		if (externalStorageMounted) {
			String unableToText = null;
			unableToText = getString(R.string.unable_to_set_ringtone_on_wifi);

			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (selectedItem != null) {
					boolean isStream = selectedItem.source.isStream();
					if (!isStream) {
						// Without telephony only the ringtone (type 1) is refused, and that toast
						// uses unable_to_set_ringtone_on_wifi. Notification and alarm sounds still
						// go ahead.
						boolean telephonyCheckPassed = true;
						if (hasTelephony()) {
							telephonyCheckPassed = true;
						} else {
							telephonyCheckPassed = type != RingtoneManager.TYPE_RINGTONE;
						}
						if (!telephonyCheckPassed) {
							Toast.makeText(this, unableToText, Toast.LENGTH_LONG).show();
							return;
						}

						// SetRingtoneService receives the item, the playlist folder to resolve it
						// from, and the sound type.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("net.raldetix.quranmp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
						i.putExtra("net.raldetix.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("net.raldetix.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					} else {
						int speechId = R.string.unable_to_set_live_stream;
						String soundTypeText = getSoundTypeLabel(type);
						String unableToLiveStreamSpeech = getString(speechId, soundTypeText);
						Toast.makeText(this, unableToLiveStreamSpeech, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			int speechId = R.string.unable_to_set_no_external_storage;
			String soundTypeText = getSoundTypeLabel(type);
			String unableToText = getString(speechId, soundTypeText);

			Toast.makeText(this, unableToText, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String formattedTime) {
		// The view is looked up lazily and cached. Calls made before the layout has it are simply
		// skipped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	private void setTotalTime(String formattedTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = secondaryColor;
			// OFF uses the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in
			// accent, and ALL_TRACKS the repeat icon in accent. Every branch except default ends
			// at the shared setColorFilter call below.
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttributes.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The mode goes to the service, the playlist and the "REPEAT_MODE" preference that
		// getRepeatMode reads first. Menu choices pass a null message, so no toast appears for
		// them.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = secondaryColor;
			// SEQUENTIAL resets the shuffle icon in the secondary colour. SHUFFLE keeps the
			// current drawable and only switches it to accent.
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		boolean needsShuffle = false;

		Playlist localPlaylist = playlist;
		if (localPlaylist != null) {
			localPlaylist.shuffleMode = shuffleMode;
			needsShuffle = shuffleMode == ShuffleMode.SHUFFLE;
			// Turning shuffle on reshuffles this playlist immediately. Turning it off only changes
			// the mode.
			if (needsShuffle) {
				localPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			needsShuffle = shuffleMode == ShuffleMode.SHUFFLE;
			if (needsShuffle) {
				boolean differentPlaylist;
				// The service's playlist is reshuffled only when it does not match this one. When
				// they match, the service's copy is not shuffled a second time here.
				if (playlist != null) {
					differentPlaylist = !servicePlaylist.isEqualTo(playlist);
				} else {
					differentPlaylist = true;
				}
				if (differentPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE", the key loadSavedShuffleMode reads.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Provide confirmation message
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void setSoundWithPermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		boolean permission;
		// Without storage permission the request either
		// goes through a rationale dialog or is made directly, and onRequestPermissionsResult
		// finishes it.
		permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!permission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored type as the request code, so the result switch
								// can tell ringtone, notification and alarm apart.
								ActivityCompat.requestPermissions(Audio528643.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showPermissionRationale(message, onClickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Menu group 3 (alarm) becomes TYPE_ALARM. Any other group is ignored, and the pending
		// state is reset.
		switch (type) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view is not found, so the receivers' no_track checks
		// stay accurate.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused, so a quick series of mode changes replaces the text instead of
			// queuing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void fillStreamTrackInfo(AudioItem item, ShoutcastMetadata info) {
		String shoutcastInfo;
		// The empty placeholder is recognised by identity. For a real result the title becomes the
		// track title plus two line separators plus the station name, when that name is non-empty.
		if ((info != null) && (info != ShoutcastMetadata.empty())) {
			String newline = System.getProperty("line.separator");

			trackInfoTitle = info.getName().length() > 0 ? item.title + newline + newline + info.getName() : item.title;

			// Any non-zero online value shows the online status line. The listener counts and
			// bitrate follow, one per line.
			int resid = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			shoutcastInfo = getString(resid) + newline
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Stream info has no artist, album or year, so those sections are hidden in the dialog.
		// The description comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
		// The task and pending item are cleared at once. The dialog swap is posted so it runs on
		// the main thread after the loader's callback returns.
		trackInfoTask = null;
		pendingInfoItem = null;

		Handler h = handler;
		if (h != null) {
			h.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DLG_GETTING_TRACK_INFO);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void showRefreshSpinner() {
		boolean startProgressNow = false;

		// With no refresh menu item yet, the request is recorded in startProgressWhenReady and
		// onCreateOptionsMenu starts the spinner later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
		} else {
			startProgressNow = true;
		}

		startProgressWhenReady = startProgressNow;
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also cancels any spinner start still waiting for the menu.
		startProgressWhenReady = false;
	}

	/**
	 * Builds a playlist for the folder with the current modes and stores it with the manager. The
	 * EXPAND request then carries the resource array ids, the file name and SAVE_AFTER_EXPANDING.
	 * The result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.raldetix.quranmp3.Audio528643.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528643_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio528643/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		Audio528643_PlaylistManager
			.setCurrentPlaylist(expander.build());

		// Resource IDs of the playlist resources
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528643_track_files);
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528643_track_titles);
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528643_track_descriptions);
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528643_track_types);

		// Set persistence parameters
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.FILENAME", "Audio528643_playlist.json");
		intent.putExtra("net.raldetix.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}

	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		// Create a new adapter if it doesn't exist
		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter, and later calls point it at the current
			// playlist. Either way the saved scroll position is restored afterwards.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio528643));
		} else {
			// Otherwise just regenerate the current adapter's list of playlist entries
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((AudioListAdapter) adapter).setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Handle playlist refresh and autoplay
		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts only if the service is idle, or paused on a different playlist, so
			// a paused track of this playlist is not restarted. autoPlayTrack is consumed either
			// way.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (playFirstOnLoad) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With nothing to auto-play, playFirstOnLoad is left as it is.
				return;
			}
			playFirstOnLoad = false;
		}
	}

	private String getSoundTypeLabel(int type) {
		String unableToText = null;
		// Only the three RingtoneManager types are valid. Passing the menu group 3 directly would
		// throw, which is why callers map it to TYPE_ALARM first.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				unableToText = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				unableToText = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				unableToText = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return unableToText;
	}

	private boolean canWriteSettings() {
		boolean allowed;
		// Before API 23 (M) no runtime grant exists, so writing settings is always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		} else {
			allowed = true;
		}
		return allowed;
	}

	private void requestWriteSettingsAndApply(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		// First show a rationale dialog
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener rationaleClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// User clicked OK, launch the settings screen
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings screen for this package with request code 50,
						// which onActivityResult matches. Declining or cancelling the rationale
						// clears the pending action.
						Uri uri = Uri.parse("package:net.raldetix.quranmp3");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// User clicked Cancel, reset pending permission
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// User cancelled the dialog, reset pending permission
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionRationale(message, rationaleClickListener, cancelListener);
	}
}
