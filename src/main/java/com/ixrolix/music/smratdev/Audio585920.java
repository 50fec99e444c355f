/*
 * Shows a playlist screen: it lists tracks in a RecyclerView, drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService, and updates its controls from
 * local broadcasts. onCreate builds the playlist straight from resource arrays or, for an
 * expandable list, asks Audio585920_PlaylistManager to load or expand it. That result comes back
 * through PlaylistManagerReceiver. onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters them. When the audio service connects, the activity adopts
 * the service's matching playlist or hands over its own; when the cache service connects, a
 * CacheSyncTask brings cache entries in line with the player. Track details go from the context
 * menu to a spinner dialog, a background lookup and an info dialog, while ringtone requests pass
 * write-settings and storage permission steps before SetRingtoneService starts.
 */
package com.ixrolix.music.smratdev;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The activity listens for its own button clicks, for row taps and for row long-press menus from
 * TrackListAdapter. The adapter is given this activity three times in refreshAdapter.
 */
public class Audio585920 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackContextMenuListener {
	// Internal constants
	private static final String PLAYLIST_FILENAME = "Audio585920_playlist.json";
	/**
	 * Shared cache file that cacheServiceConnection switches the cache service to whenever the
	 * service reports a different current file.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Older per-playlist cache file; on cache connection, AudioCacheLoader is asked to merge it
	 * into the shared file and delete it.
	 */
	private static final String PLAYLIST_CACHE_FILENAME = "Audio585920_cache.dat";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the string values are
	 * only lookup keys and must stay stable so saved state can be restored.
	 */
	private static final String STATE_KEY_STATUS_HTML = "LastBad7Html";
	private static final String STATE_KEY_STARTING_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_KEY_STATUS_TEXT = "StatusText";
	private static final String STATE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Request codes 1 to 3 serve both as runtime permission request codes and as the selector for
	 * the ringtone type in requestStoragePermissionThenSet and onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
	/**
	 * Separate code for the system write-settings screen, checked in onActivityResult; it must not
	 * clash with the permission codes 1 to 3.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	// Internal data types
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute(), as cacheServiceConnection does; doInBackground reads the
		 * playlist and both services through it without a null check.
		 */
		Audio585920 activity;

		// Asynchronous methods
		@Override 
		protected final Object doInBackground(Object[] args) {
			// Becomes true whenever any cache entry's pin flag or status is changed, so
			// onPostExecute knows whether the rows need redrawing.
			boolean listChanged = false;

			// Nothing can be reconciled without both a playlist and the cache service; in that
			// case the task reports no change.
			if (activity.playlist != null && activity.audioCacheService != null) {
				final String extStorState = Environment.getExternalStorageState();
				// Storage counts as usable when it is mounted either read-write or read-only, so
				// pinned files are still kept on a read-only mount.
				final boolean externalStorageWritable = Environment.MEDIA_MOUNTED.equals(extStorState) || 
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorState);
				// Queued downloads are started here only when NetworkChecker allows automatic
				// downloads.
				final boolean autoDownload = NetworkChecker.canAutoDownload();

				if (activity.audioService != null) {
					// When the service plays a different playlist, currentItem becomes the empty
					// item, so no row below can be marked as the current track.
					final boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem currentItem = isPlayingThisPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The size is read once; items are fetched by index and a null item is
					// skipped.
					final int n = activity.playlist.size();

					for (int i = 0; i < n; ++i) {
						// onStop cancels this task; checking per item lets a long playlist stop
						// early.
						if (isCancelled()) {
							break;
						}

						final AudioItem playlistItem = activity.playlist.getItem(i);
						
						if (playlistItem != null) {
							final String url = playlistItem.url;
							// True only for the row the service is on: both URLs must be present
							// and equal after normalizeUrl, ignoring case, e.g. the row URL and
							// the service URL differing only in letter case still match.
							final boolean status = currentItem != null && playlistItem.url != null && currentItem.url != null && 
									AudioItem.normalizeUrl(playlistItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));

							if (activity.audioCacheService.hasItem(url)) {
								final CacheItem ci = activity.audioCacheService.getCacheItem(url);

								// A pinned entry stays pinned only while storage is usable and its
								// cached file still exists on disk; otherwise the pin is dropped.
								if (ci.pinned) {
									if (!(externalStorageWritable && activity.cachedFileExists(ci.filename))) {
										activity.audioCacheService.setPinned(url, false);
										listChanged = true;
									}
								} else if (ci.status == CacheItem.Status.DOWNLOADED) {
									if (externalStorageWritable && activity.cachedFileExists(ci.filename)) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}

									listChanged = true;
								}

								// The status used below comes from the entry fetched before the
								// pin and status updates above.
								final CacheItem.Status cs = ci.status;
								
								// Queued items are downloaded only when they are remote and not
								// live streams, since a live stream has no finished file to cache.
								if (autoDownload && cs == CacheItem.Status.QUEUED) {
									if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.url);
									}
								} else if ((cs == CacheItem.Status.PLAYING || cs == CacheItem.Status.STREAMING)) {
									if (!isPlayingThisPlaylist || !status) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
										listChanged = true;
									}
								}
							}

							// For the current track the cache status follows the service:
							// STREAMING or PLAYING while playing, PAUSED while paused; any other
							// service state leaves the entry untouched and is not counted as a
							// change.
							if (isPlayingThisPlaylist && status) {
								boolean changed = true;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
								} else {
									changed = false;
								}

								if (changed) {
									listChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the pin and download checks run; playback
					// statuses are left as they are.
					final int n = activity.playlist.size();

					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						final AudioItem playlistItem = activity.playlist.getItem(i);

						if (playlistItem != null) {
							final String url = playlistItem.url;

							if (activity.audioCacheService.hasItem(url)) {
								final CacheItem ci = activity.audioCacheService.getCacheItem(url);

								if (ci.pinned) {
									if (!(externalStorageWritable && activity.cachedFileExists(ci.filename))) {
										activity.audioCacheService.setPinned(url, false);
										listChanged = true;
									}
								} else if (ci.status == CacheItem.Status.DOWNLOADED) {
									if (externalStorageWritable && activity.cachedFileExists(ci.filename)) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}

									listChanged = true;
								}
							}
						}
					}
				}
			}

			// Returned as a boxed Boolean and unboxed in onPostExecute.
			return listChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The cast matches the Boolean returned by doInBackground.
			final Boolean listChanged = (Boolean)result;

			// A cancelled task must not touch the views, since onStop may already have released
			// them.
			if (!isCancelled()) {
				if (listChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// Public constructor
		public AudioCacheServiceReceiver() { 
		} 

		// Event handlers
		@Override 
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no UI update here
		}
	}

	/**
	 * Registered in onStart for five player actions. Every broadcast is ignored while the service
	 * plays some other playlist, so another screen's playback cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		// Public constructor
		public AudioServiceReceiver() { 
		} 

		// Event handlers
		@Override 
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Filters out broadcasts for other playlists before any view is updated.
			if (!isPlayingThisPlaylist()) { 
				return;
			}

			if ("com.ixrolix.music.smratdev.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixrolix.music.smratdev.extra.STATE");
				intent.getIntExtra("com.ixrolix.music.smratdev.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or names no AudioService.State, so
				// the service must send a valid state name.
				AudioService.State state = AudioService.State.valueOf(stateString);

				// Handle state changes as needed
				switch(state) {
					default:
						break;
					// Preparing shows the new title and the pause button, stops the paused blink
					// and rewinds the seek bar and clock for the next track.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Passing true shows the pause button here, because the broadcast has
						// already been checked to be for this playlist.
						updatePlayPauseButtons(true);

						stopBlinking();

						// Reset the playhead
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						// Reset the clock
						setCurrentTimeText("0:00");

						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);

						stopBlinking();

						break;
					// While paused the elapsed-time text blinks until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);

						startBlinking();

						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again before being reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();

						// The title is cleared only when it is not already the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
				}

				// Rows are redrawn after any state change so per-track status icons match the
				// player.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixrolix.music.smratdev.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar's maximum, which
					// updatePlayerUi takes from getDuration, and TimeFormatter turns it into clock
					// text.
					final int seekPosition = intent.getIntExtra("com.ixrolix.music.smratdev.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixrolix.music.smratdev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixrolix.music.smratdev.extra.NOW_PLAYING_TEXT");

				// An empty text falls back to the no-track placeholder; while the service is
				// stopped, any other title is blanked unless the placeholder is already showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.ixrolix.music.smratdev.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixrolix.music.smratdev.broadcast.ERROR".equals(action)) {
				// An error message replaces the title line; a missing message leaves the title
				// unchanged.
				final String statusMessage = intent.getStringExtra("com.ixrolix.music.smratdev.extra.ERROR_MESSAGE");

				if (statusMessage != null) {
					setTrackTitle(statusMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		// Public constructor
		public SetRingtoneReceiver() { 
		} 

		// Event handlers
		@Override 
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixrolix.music.smratdev.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixrolix.music.smratdev.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager
	 * service, which leaves its result in Audio585920_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		// Public constructor
		public PlaylistManagerReceiver() {
		}
		
		// Event handlers
		@Override 
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist before it is replaced; a service with no
				// playlist yet also counts as playing this one.
				final boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				final Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				// The loaded playlist is read from the manager's shared current playlist, not from
				// the intent.
				final Playlist activePlaylist = Audio585920_PlaylistManager.getCurrentPlaylist();

				if (activePlaylist != null) {
					playlist = activePlaylist;
					// The stored shuffle and repeat preferences override whatever modes the loaded
					// playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleModePref());
					updateRepeatIcon(getRepeatModePref());
					// The adopted playlist is handed back to the manager and saved under
					// PLAYLIST_FILENAME.
					savePlaylist();

					// Only a service that was on the old playlist, or had none, is moved to the
					// new one.
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistLoadState = 0; 
					}

					updatePlayerUi();
					
					// A paused service on this playlist resumes the blinking clock after the UI
					// refresh above.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be used, the list is rebuilt from the resource
				// arrays instead; that call also shows the refresh spinner.
				expandPlaylistFromResource();
			} else if ("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a loaded playlist, except that no save is requested here,
				// since expandPlaylistFromResource asks the manager to save after expanding.
				final boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				final Playlist.ShuffleMode shuffleMode = getShuffleModePref();
				final Playlist activePlaylist = Audio585920_PlaylistManager.getCurrentPlaylist();

				if (activePlaylist != null) {
					playlist = activePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleModePref());
					updateRepeatIcon(getRepeatModePref());

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playlistLoadState = 0; 
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();
			} else if ("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.ixrolix.music.smratdev.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					// valueOf throws if the status string names no PlaylistStatus value.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
						case ERROR_SAVING:
							break;
							
						case ERROR_LOADING:
							break;
							
						// Only an expansion failure ends the refresh spinner shown by
						// expandPlaylistFromResource.
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	// Internal data
	private Playlist playlist;
	/**
	 * View references are looked up lazily where used, and seekBar and trackTitleView are cleared
	 * in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper,
	 * the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and clock once a second while the service plays, re-posting itself
	 * through seekBar; it stops when playback stops or the service or seek bar is gone.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override 
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getCurrentPosition();

					// A position of -1 shows 0:00 on the clock; the seek bar receives -1, which
					// ProgressBar clamps to its minimum.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Last stream status text compared by isNewStatus to decide whether a live stream's metadata
	 * must be fetched again; kept across configuration changes through the saved state.
	 */
	volatile String lastStatusHtml;

	/**
	 * Set from the binder in serviceConnection and cleared in onDestroy; most callers check it for
	 * null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * cacheBindRequested decides whether onStop unbinds; cacheServiceBound is true only between
	 * connect and disconnect.
	 */
	private boolean cacheServiceBound, cacheBindRequested;
	/**
	 * Both fields point to the same task when the cache service connects; onStop cancels through
	 * cacheTask and a disconnect clears cacheStatusUpdater.
	 */
	private CacheSyncTask cacheStatusUpdater;
	private CacheSyncTask cacheTask;
	TrackInfoTask trackInfoTask;

	/**
	 * Display rotation read in onCreate, -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Position of this class in the activity_000_classes array, -1 until found or if absent; used
	 * to look up the title for share text.
	 */
	int activityIndex = -1;
	/**
	 * Toolbar swatch colour, also applied to the music controls background in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * These flags are saved in onSaveInstanceState and restored in onCreate, unless the playlist
	 * manager is idle and recomputes them.
	 */
	private boolean playlistExpandable;
	private boolean retainedForConfig;
	/**
	 * Set when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is only set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text passed to setTrackTitle, kept even while the title view is missing; several checks
	 * compare it with the no-track placeholder.
	 */
	private String statusText;

	/**
	 * Held only while the refresh item is in the menu; null means the spinner request waits for
	 * onCreateOptionsMenu.
	 */
	private MenuItem refreshMenuItem;

	private static boolean enabled = true;
	/**
	 * Static, so one parent navigation helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

	// Public methods
	@Override
	public String[] getParentClassNamesArray() {
		// The same array is searched in onCreate to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio585920_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared navigation helper with the "material" key.
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner once the parent class decides ads may be loaded.
		AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Methods
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the track index, because onCreateTrackContextMenu adds each entry
		// with trackIndex as its id, and the group id selects the action.
		final int index = item.getItemId();

		if (index != -1) {
			final int group = item.getGroupId();

			// Groups 1 to 4 and 6 are the entries that onCreateTrackContextMenu adds; any group
			// not listed below goes to the parent handler.
			switch (group) {
				case 1: // Make ringtone
					// Ringtone, notification and alarm entries first need system write-settings
					// access; with it the storage permission step runs directly, otherwise the
					// user is sent to the settings screen first.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						} else {
							requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
						}
					}
					break;
				case 2: // Make notification sound
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, index);
						}
					}
					break;
				case 3: // Make alarm sound
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
						} else {
							requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, index);
						}
					}
					break;
				case 4: // Share
					if (shareAllowed) {
						// The share intent stays null on any failure, and a toast explains why
						// nothing is shared.
						Intent shareIntent = null;

						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								String shareText = getNowPlayingText(audioItem);
								
								// Use the activity label if the now playing text is null or zero length
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								// Couldn't get selected item
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							// No playlist
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6: // Show track info
					// The item is remembered and the spinner dialog shown; onPrepareDialog for id
					// 3 starts the actual lookup.
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							audioItem.type.isLiveStream();

							// Show a spinner advising what's happening
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}

					break;
				// Downloads a remote, non-live track and plays it once cached: a PLAY intent for
				// AudioService is wrapped in a PendingIntent and handed to the cache service to
				// fire when the file is ready.
				case 11: // Download podcast and play it when ready
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							// A fresh request code keeps this PendingIntent distinct from others
							// the system would otherwise treat as the same and reuse.
							final int requestCode = RequestCodes.next();
							final Playlist playlist = this.playlist;
							final String title = audioItem.title;
							final Intent autoPlayIntent = new Intent("com.ixrolix.music.smratdev.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.ixrolix.music.smratdev.extra.TRACK_INDEX", index);
							autoPlayIntent.putExtra("com.ixrolix.music.smratdev.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								autoPlayIntent.putExtra("com.ixrolix.music.smratdev.extra.PLAYLIST_ID", playlist.id);
							}

							autoPlayIntent.putExtra("com.ixrolix.music.smratdev.extra.PLAYLIST_MANAGER_PREFIX", Audio585920_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								autoPlayIntent.putExtra("com.ixrolix.music.smratdev.extra.TITLE", title);
							}

							// A second PendingIntent lets the audio service reload this playlist
							// from PLAYLIST_FILENAME if it needs to before playing.
							final Intent playlistLoader = Audio585920_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							final PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoader, 0);
							autoPlayIntent.putExtra("com.ixrolix.music.smratdev.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
							final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

							if (pendingIntent != null) {
								// With the cache service bound the download is requested directly;
								// otherwise a DOWNLOAD intent starts the service with the same
								// autoplay data.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.url, false, true, pendingIntent);
								} else {
									// Cache isn't bound so call into the AudioCacheService to start caching this file
									final Intent fileDownloader = new Intent("com.ixrolix.music.smratdev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

									fileDownloader.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", audioItem.url);
									fileDownloader.putExtra("com.ixrolix.music.smratdev.extra.AUTOPLAY", true);
									fileDownloader.putExtra("com.ixrolix.music.smratdev.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(fileDownloader);
								}

								sendAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				// Caches a remote, non-live track without playing it afterwards.
				case 12: // Cache podcast
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url);
							} else {
								// Cache isn't bound so call into the AudioCacheService to start caching this file
								final Intent fileDownloader = new Intent("com.ixrolix.music.smratdev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								fileDownloader.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", audioItem.url);
								fileDownloader.putExtra("com.ixrolix.music.smratdev.extra.AUTOPLAY", false);
								startService(fileDownloader);
							}
						}
					}
					break;
				case 13: // Cancel podcast download
					// Cancelling needs the bound cache service, because its cache map supplies the
					// entry status and the current cache file name.
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							final AudioCacheService cacheService = audioCacheService;
							final String url = audioItem.url;

							if (cacheService.cacheMap != null && url != null && url.length() > 0) {
								final CacheItem.Status cacheStatus = cacheService.cacheMap.getStatus(url);

								// Only queued or running downloads can be cancelled
								if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
									// The cancel request goes to FileDownloader with the URL, the
									// current time and the cache file name that the download
									// writes into.
									final Intent cancelIntent = new Intent("com.ixrolix.music.smratdev.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", url);
									cancelIntent.putExtra("com.ixrolix.music.smratdev.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("com.ixrolix.music.smratdev.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				case 14: // Play podcast
				// Play and stream share one path; playTrackAt decides nothing about caching.
				case 15: // Stream podcast
					playTrackAt(index);

					sendAnalyticsEvent();
					getActivityTitleForAnalytics();

					break;
				case 16: // Pause current track that is on existing playlist
					// Pause applies only when the service is on this playlist and this index is
					// its current track; otherwise the entry does nothing.
					if (audioService != null && playlist != null) {
						final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						final boolean isPlayingThisTrack = isSamePlaylist && playlist.isCurrentIndex(index);

						if (isPlayingThisTrack) {
							// The load state is reset and autoplay turned off before the pause
							// intent is sent, as in the other control paths.
							audioService.playlistLoadState = 0;
							audioService.setAutoPlay(false);

							final Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 17: // Stop current track that is on existing playlist
					if (audioService != null && playlist != null) {
						final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						final boolean isPlayingThisTrack = isSamePlaylist && playlist.isCurrentIndex(index);

						if (isPlayingThisTrack) {
							audioService.playlistLoadState = 0;
							audioService.setAutoPlay(false);

							final Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				case 18: // Rewind track to the start
					// The stored resume position is reset to 0 for any track while the cache
					// service is bound; the service only seeks when this track is the one playing.
					if (audioService != null && playlist != null) {
						// Check if this track is on the current playlist
						final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						final boolean isPlayingThisTrack = isSamePlaylist && playlist.isCurrentIndex(index);
						boolean needUiRefresh = false;

						if (isPlayingThisTrack) {
							audioService.playlistLoadState = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
							}

							needUiRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUrl(index), 0);
							needUiRefresh = true;
						}

						// Rows are redrawn only when a position was actually reset.
						if (needUiRefresh) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete podcast from cache
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							// Deletes through the bound service when possible, otherwise starts
							// the cache service with a DELETE intent for the same URL.
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.url);
							} else {
								final Intent cacheService = new Intent("com.ixrolix.music.smratdev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheService.putExtra("com.ixrolix.music.smratdev.extra.FROM_URI", audioItem.url);
								startService(cacheService);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		// An item id of -1 carries no track index, so the parent class handles it.
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		MenuItem item;
		
		// The share item is pinned to the action bar with its icon when sharing is enabled, or
		// removed from the menu otherwise.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			item = menu.findItem(R.id.share);
			
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			// Save the refresh menu item so that we can show progress on it as needed
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Show progress on the menu item now that we have it, based on state change before onCreateOptionsMenu called
			if (startProgressWhenReady) {
				// Applies a spinner request that was made before this menu existed.
				showRefreshSpinner();
			}
		} else {
			// Without the refresh action the item is dropped and its reference cleared, so spinner
			// requests are only recorded.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Call through to the parent method
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items left unhandled here are offered to the parent, and the result is true if either
		// side handled them.
		boolean handled = true;

		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Refresh saves scroll and player state first, then re-expands the playlist from
				// resources through the manager.
				savePlaybackState();
				expandPlaylistFromResource();
				sendAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				// Share text uses the service's now-playing text and the current URL, e.g. a title
				// and a URL joined by one space; failing that, the playlist's current item;
				// failing that, the activity title.
				String shareText = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					final String nowPlayingText = audioService.getNowPlayingText();

					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}

					final AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.hasUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = getNowPlayingText(audioItem);
				}

				// Use the activity label if the now playing text is null or zero length
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items set the mode and are still passed on to the parent, since handled
				// stays false.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat modes are applied only when a playlist exists; otherwise the item goes to
				// the parent.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}

				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Before the menu opens, the shuffle and repeat radio items are checked from the stored
		// preferences, not from the playlist.
		final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null) {
			final SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();

			if (shuffleModeSubMenu != null) {
				final MenuItem checkedItem = shuffleModeSubMenu.findItem(getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenuItem != null) {
			final SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();

			if (repeatModeSubMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				// OFF is the default check and is kept for any mode other than ONE_TRACK and
				// ALL_TRACKS.
				int checkedItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK :
						checkedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						checkedItemId = R.id.repeat_mode_all;
						break;
					default :
						break;
				}

				final MenuItem checkedItem = repeatModeSubMenu.findItem(checkedItemId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio585920_activity_title);

		// Inflate the music controls
		final ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ids from their own layout, which later
			// lookups use.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control button routes its click to onClick in this activity.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler; several later methods use recyclerView without a
		// null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Find this activity's position in the activity list
		if (activityIndex == -1) {
			final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			final String className = getClass().getName();
			final String packagePrefix = getPackageName() + ".";
			int foundIndex = -1;

			for (int i = 0; i < classNames.length; i++) {
				if (className.equals(packagePrefix + classNames[i])) {
					foundIndex = i;
					break;
				}
			}

			activityIndex = foundIndex;
		}

		boolean showingInfo;

		// Restore any saved state
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = showingInfo;
			lastStatusHtml = savedInstanceState.getString(STATE_KEY_STATUS_HTML);
			gettingTrackInfoItem = savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO);

			if (gettingTrackInfoItem != null) {
				showingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);
			// The last title is restored and shown at once.
			statusText = savedInstanceState.getString(Audio585920.STATE_KEY_STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// NOTE The following values may be updated below based on the PlaylistManager's state
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_KEY_STARTING_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_EXPANDABLE);
		} else {
			showingInfo = false;
		}

		final Intent intent = getIntent();
		
		if (intent != null) {
			// A track index of -1 means no autoplay; refreshAdapter or onServiceConnected plays
			// the track and clears the index.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every create; refreshAdapter and onServiceConnected only autoplay the first
		// track while it is true.
		expandPending = false;
		
		// When the manager is idle the activity decides the source itself; while it is loading,
		// its result arrives later through PlaylistManagerReceiver.
		if (!Audio585920_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable) {
				// Only expandable playlists get the refresh action.
				needRefreshAction = true;
				// A cached playlist is accepted if it is less than a day old; while track info is
				// showing the age limit is 0.
				loadPlaylist(!showingTrackInfo && !showingInfo? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Audio playlist
				final Playlist.Builder builder = new Playlist.Builder(this);
				// The same id is given to the playlist built in expandPlaylistFromResource.
				builder.id = "Audio585920/playlist_1024707_872899_585920";
				builder.source = Playlist.Builder.Source.RESOURCES;

				Resources resources = getResources();
				String[] filenames = resources.getStringArray(R.array.Audio585920_track_files);
				String[] titles = resources.getStringArray(R.array.Audio585920_track_titles);
				String[] details = resources.getStringArray(R.array.Audio585920_track_descriptions);
				String[] audioTypeStrings = resources.getStringArray(R.array.Audio585920_track_types);
				// The four arrays run in parallel: index i of each describes track i.
				builder.setTracks(filenames, titles, details, audioTypeStrings);

				builder.type = Playlist.Type.AUTOMATIC;
				builder.shuffleMode = getShuffleModePref();
				builder.repeatMode = getRepeatModePref();
				builder.activityClassName = getClass().getName();

				// A resource playlist is complete at once, so the adapter can be attached straight
				// away.
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// Playlist manager is busy loading - don't change anything else
			if (savedInstanceState == null) {
				// On a fresh start these flags are recomputed; after recreation the restored
				// values are kept.
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already under way gets its spinner back; hideRefreshSpinner runs when
			// it ends.
			if (Audio585920_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load the ads
		AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			// Rotation is only recorded when a display is returned.
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme derive the accent colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override 
	public void onClick(View view) {
		if (view != null) {
			final int itemId = view.getId();
			Intent intent;

			if (itemId == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service first and then asks it to play the
					// playlist's current index, or index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playlistLoadState = 0;

					// Send the play intent to the audio service
					intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					final int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ixrolix.music.smratdev.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixrolix.music.smratdev.extra.PLAYER_TYPE", 0);
					startService(intent);

					sendAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (itemId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (itemId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (itemId == R.id.prev) {
				// When the service plays this playlist, previous and next are sent to it;
				// otherwise only the local current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (itemId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (itemId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored preference.
				if (getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (itemId == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatModePref();
				
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
				// toast.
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
				}
			}
		}
	}

	@Override 
	public void onTrackSelected(int trackIndex) {
		// A negative index is a tap outside any valid row.
		if (trackIndex < 0) {
			return;
		}

		playTrackAt(trackIndex);
		sendAnalyticsEvent();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Stores the first fully visible row and the playlist's player state and current index in this
	 * activity's preferences; refreshAdapter reads listIndex back to restore the scroll position.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				// -1 means no row is fully visible, so the list restarts at the top.
				listIndex = 0;
			}

			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The player state name is stored with name(), so playerState must not be
						// null.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit() writes synchronously, so the values are on disk before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}
	
	@Override 
	protected void onPause() {
		// Call through to the parent method so AndromoActivity can do its thing
		super.onPause();
		savePlaybackState();
		// Cleared on every pause and set again in onRetainCustomNonConfigurationInstance when the
		// activity is recreated for a configuration change.
		retainedForConfig = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to an expandable list reuses the manager's result: a just-expanded list is
		// rebuilt again, a saved one is reloaded if younger than a day.
		if (playlistExpandable) {
			// The ad helper is told of the restart only for expandable playlists.
			AdHelper.onActivityRestart();
			final PlaylistStatus status = Audio585920_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylistFromResource();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override 
	protected void onResume() {  
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The running lookup is cancelled so its callback finds nothing to show into.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override 
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change rather than finishing.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Always save the track info state, plus any keys needed
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(STATE_KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
		}

		outState.putString(STATE_KEY_STATUS_HTML, lastStatusHtml);
		outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(STATE_KEY_STARTING_PROGRESS, startProgressWhenReady);
		outState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_KEY_STATUS_TEXT, statusText);
	}

	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override 
	protected void onStart() {
		super.onStart();
		// The player type preference is read fresh on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound once per start; bindRequested stops a second bind until
		// onStop unbinds.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.ixrolix.music.smratdev.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixrolix.music.smratdev.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start where it is not yet connected; onStop unbinds
		// it when cacheBindRequested is set.
		if (!cacheServiceBound) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;

		// Each receiver is created and registered only when absent; onStop unregisters and clears
		// it, so the next start registers a new one.
		if (audioServiceReceiver == null) {
			// Create a filter for the music player service
			filter = new IntentFilter("com.ixrolix.music.smratdev.broadcast.STATE_CHANGED");
			filter.addAction("com.ixrolix.music.smratdev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixrolix.music.smratdev.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixrolix.music.smratdev.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixrolix.music.smratdev.broadcast.ERROR");
			// A filter category does not have to appear in the intent, so broadcasts with or
			// without the default category still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.ixrolix.music.smratdev.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixrolix.music.smratdev.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Add a receiver for the Playlist Manager service if needed
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI for the current audio service state
		updatePlayerUi();
	}

	@Override 
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is busy saving or expanding
		// it.
		if (playlistExpandable && !Audio585920_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			// Cancelling keeps the task's onPostExecute from redrawing after the activity stops.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service; a bind stays until it is undone, even while it has not
		// connected yet or after its service disconnected.
		if (bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}

		// Unregister a receiver for the music player service if needed
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister a receiver for the Playlist Manager service if needed
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear view references
		trackTitleView = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so a pending spinner is not shown on return.
		hideRefreshSpinner();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog id 2 is the track info dialog and id 3 the lookup spinner; showDialog and
		// removeDialog elsewhere use the same ids.
		switch (id) {
			case 2 : { // Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept so updateTrackInfoViews can fill it and onSaveInstanceState can read its
				// scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() { 
							@Override
							public void onClick(DialogInterface dialogInterface, int which) { 
								// Closing the dialog by OK or cancel clears the flag, so it is not
								// reopened after recreation.
								showingTrackInfo = false;
							} 
						}).
					setOnCancelListener(new DialogInterface.OnCancelListener() { 
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).
					create();
			}
			case 3 : { // Getting track info spinner
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the spinner stops the lookup and removes the dialog, so the
						// next showDialog(3) builds it again and starts a new lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					} 
				});
				return progressDialog;
			}
			default :
				return super.onCreateDialog(id);
		}
	}

	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a dialog is shown, so every showing of the spinner starts its own lookup
		// for gettingTrackInfoItem.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2 : // Track info
				if (showingTrackInfo) {
					updateTrackInfoViews();
				}

				break;
			case 3 : { // Getting track info spinner
				final AudioItem trackItem = gettingTrackInfoItem;

				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// A live stream is queried only when its URL differs from lastStatusHtml;
						// otherwise the dialog shows the item with empty metadata.
						if (isNewStatus(trackItem.url)) {
							// Stream metadata is new - get track info
							gettingTrackInfoItem = trackItem;
							AudioItemResultListener metadataResultListener = new AudioItemResultListener(this, trackItem);
							final StreamMetadataTask metadataTask = new StreamMetadataTask(metadataResultListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { trackItem.url });
						} else {
							// Stream metadata is the same - we know nothing
							showTrackInfo(trackItem, StreamMetadata.empty());
						}
					} else {
						gettingTrackInfoItem = trackItem;
						com.ixrolix.music.smratdev.AudioInfoCallback callback = new com.ixrolix.music.smratdev.AudioInfoCallback(this, trackItem);

						// Tracks bundled as assets are read through a file descriptor; all others
						// are fetched by URL.
						if (trackItem.isAsset()) {
							final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
							trackInfoTask = assetTask;

							try {
								final String trackUrl = trackItem.url;
								final String folder = playlist.folder;
								// The playlist folder prefixes the asset path, e.g. folder
								// "tracks" and URL "a.mp3" open "tracks/a.mp3"; a null or empty
								// folder opens "a.mp3".
								final String trackFile = folder != null && !"".equals(folder)? folder + "/" + trackUrl : trackUrl;

								// openFd throws IOException when the asset cannot be opened as a
								// file descriptor.
								assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(trackFile) });
							} catch (final IOException ioException) {
								ioException.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if (handler != null) {
									// When the asset cannot be opened, the info dialog is still
									// shown, filled from the playlist item alone.
									handler.post(new AudioTrackLoadRunnable(this, trackItem));
								}
							}
						} else {
							final UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
							trackInfoTask = urlTask;
							urlTask.execute(new String[] { trackItem.url });
						}
					}
				} else {
					if (handler != null) {
						// Without an item there is nothing to look up, so the spinner is closed.
						handler.post(new com.ixrolix.music.smratdev.TrackInfoErrorRunnable(this));
					}
				}

				break;
			}
		}
	}

	/**
	 * Fills the track info dialog's views from the track info fields.
	 */
	void updateTrackInfoViews() {
		// The title always shows, using the no-title text when empty; each of the other five
		// sections shows its heading, divider and text only when its value is non-empty and hides
		// all three otherwise.
		if (trackInfoView != null) {
			TextView tv = trackInfoView.findViewById(R.id.title_text);
			
			if (tv != null) {
				String fullTitle = trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title);
				tv.setText(fullTitle);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			tv = trackInfoView.findViewById(R.id.artist_text);
			
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			tv = trackInfoView.findViewById(R.id.album_text);
			
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			tv = trackInfoView.findViewById(R.id.year_text);
			
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = trackInfoView.findViewById(R.id.shoutcast_text);
			
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			tv = trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// The stored scroll position is restored once the description has been set.
					refreshTrackInfoDialog();
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Scrolls the track info dialog back to the kept position once it has laid out its text.
	 */
	void refreshTrackInfoDialog() {
		if (trackInfoView != null) {
			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				// Posting waits until the new text is laid out; scrolling before that would be
				// limited by the old content height.
				scrollView.post(new Runnable() { 
					@Override
					public void run() { 
						scrollView.scrollTo(0, trackInfoScrollY); 
					} 
				});
			}
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The play button shows unless the player is playing this very playlist, e.g. playing
		// another playlist still shows play here.
		final boolean showingPlayButton = !(isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			 playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showingPlayButton) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showingPlayButton) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * An argument of -1 derives the accent as the contrast colour of the toolbar theme; the
	 * inactive colour blends the theme colour with the accent.
	 */
	private void applyToolbarTheme(int accentColorArg) {
		// Update the play buttons
		int accentColor = accentColorArg;

		if (accentColorArg == -1) {
			final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			// If the theme attribute cannot be resolved, the accent colour keeps its previous
			// value.
			if (themeResId != 0) {
				accentColor = ThemeUtils.getThemeColor(this, themeResId);
				accentColor = ThemeUtils.contrastColor(accentColor);
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}

		int inColor = this.accentColor;
		final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			final int themeColor = ThemeUtils.getThemeColor(this, themeResId);
			inColor = ThemeUtils.blendColors(themeColor, this.accentColor);
		}

		this.inactiveColor = inColor;

		// Update the views whose color depend on the accent/inactive colors
		ImageView btn = findViewById(R.id.play);
		
		if (btn != null) {
			btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		btn = findViewById(R.id.pause);
		
		if (btn != null) {
			btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = findViewById(R.id.track_title);
		
		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}

		tv = findViewById(R.id.time_current);
		
		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}

		btn = findViewById(R.id.prev);
		
		if (btn != null) {
			btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		btn = findViewById(R.id.next);
		
		if (btn != null) {
			btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		btn = findViewById(R.id.indicator_shuffle);
		
		if (btn != null) {
			btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		btn = findViewById(R.id.indicator_repeat);
		
		if (btn != null) {
			btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = findViewById(R.id.time_total);

		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accentColor) {
		// A swatch of -1 leaves the controls background unchanged but still reapplies the accent
		// colour.
		if (swatch != -1) {
			toolbarColor = swatch;
			final LinearLayout musicControls = findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(accentColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Ends a lookup: no task or pending item is left, and the next info shown starts at the top.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * May run on a lookup's callback thread, so the UI work is posted to the main handler; the
	 * lookup state is cleared first.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata podcastMetadata) {
		clearTrackInfo();

		if (handler != null) {
			// Hide the progress dialog and show the track info
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The spinner is closed before the info dialog opens.
					removeDialog(3);

					// Compared by identity with the shared empty metadata object, which marks
					// "nothing known".
					if (podcastMetadata != null && podcastMetadata != StreamMetadata.empty()) {
						final String newLine = System.getProperty("line.separator");
						trackInfoTitle = podcastMetadata.getSongTitle();

						if (trackInfoTitle.length() > 0) {
							// The stream's song title is appended after a blank line, e.g. the
							// item title, two line breaks, then the song title.
							trackInfoTitle = audioItem.title + newLine + newLine + trackInfoTitle;
						} else {
							trackInfoTitle = audioItem.title;
						}

						// Any non-zero status is reported as online.
						final String onlineString = podcastMetadata.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = onlineString + newLine;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, podcastMetadata.currentListeners, podcastMetadata.uniqueListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, podcastMetadata.peakListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, podcastMetadata.maxListeners) + newLine;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, podcastMetadata.bitrate);
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
					}

					showingTrackInfo = true;
					showDialog(2);
					isNewStatus(audioItem.url);
				}
			});
		}
	}

	@Override 
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Entries are added only for a valid index; each takes the track index as its item id,
		// which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem curItem = playlist.getItem(trackIndex);

			if (curItem != null) {
				menu.setHeaderTitle(curItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio, as hasTelephony reports.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Reads the stored mode name, OFF when none is stored; valueOf throws if the stored name is
	 * not a RepeatMode. Without preferences it falls back to the playlist, then the service, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatModePref() {
		final SharedPreferences preferences = getPlayerPreferences();
		Playlist.RepeatMode repeatMode = preferences != null? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

		if (repeatMode == null) {
			repeatMode = Playlist.RepeatMode.OFF;

			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatModePref for the shuffle mode, with SEQUENTIAL as the default and
	 * final fallback.
	 */
	private Playlist.ShuffleMode getShuffleModePref() {
		final SharedPreferences preferences = getPlayerPreferences();
		Playlist.ShuffleMode shuffleMode = preferences != null? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

		if (shuffleMode == null) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
		}

		return shuffleMode;
	}

	/**
	 * Builds "title (album, artist, stream) url" from the non-empty parts, e.g. title "Song",
	 * artist "Band" and URL "u" give "Song (Band) u"; an empty title uses the URL alone, and the
	 * result is wrapped in the listening_to text.
	 */
	private String getNowPlayingText(final AudioItem curItem) {
		String nowPlayingString = "";

		if (curItem != null) {
			String curItemTitle = curItem.title;

			if (curItemTitle != null && curItemTitle.length() > 0) {
				final String curItemAlbum = curItem.album;
				final String curItemArtist = curItem.artist;
				final String curItemShoutcast = curItem.shoutcast;
				final boolean haveAlbum = curItemAlbum != null && curItemAlbum.length() > 0;
				final boolean haveArtist = curItemArtist != null && curItemArtist.length() > 0;
				final boolean haveShoutcast = curItemShoutcast != null && curItemShoutcast.length() > 0;

				if (haveAlbum || haveArtist || haveShoutcast) {
					curItemTitle += " (";

					if (haveAlbum) {
						curItemTitle += curItemAlbum;

						if (haveArtist) {
							curItemTitle += ", " + curItemArtist;
						}

						if (haveShoutcast) {
							curItemTitle += ", " + curItemShoutcast;
						}
					} else if (haveArtist) {
						curItemTitle += curItemArtist;

						if (haveShoutcast) {
							curItemTitle += ", " + curItemShoutcast;
						}
					} else if (haveShoutcast) {
						curItemTitle += curItemShoutcast;
					}

					curItemTitle += ")";
				}

				boolean haveUrl = curItem.hasUrl();

				if (haveUrl) {
					if (curItemTitle.length() > 0) {
						curItemTitle += " ";
					}

					curItemTitle += curItem.url;
				}

				nowPlayingString = curItemTitle;
			} else {
				// Use the url if it's there
				String curItemUrl = curItem.url;

				if (curItemUrl != null && curItemUrl.length() > 0) {
					nowPlayingString = curItem.url;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingString);
	}

	/**
	 * Track info shown in dialog 2; the fields are saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose lookup is in progress; it is non-null while the spinner dialog is showing.
	 */
	AudioItem gettingTrackInfoItem;

	/**
	 * Starting colours, used until applyToolbarTheme sets the theme colours.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	private void setTrackTitle(final String trackTitle) {
		// The text is recorded even when the view is missing, so it can be restored and compared
		// later.
		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * When true, the first track plays as soon as both a playlist and the service are available.
	 */
	private boolean expandPending;

	private void setCurrentTimeText(final String timeString) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(final String timeString) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * scroll position and handles any pending autoplay.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
		} else {
			final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// An explicit autoplay index wins over a pending expand and is consumed either way.
			if (autoPlayTrack >= 0) {
				final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				// Reads as stopped, or paused on another playlist, e.g. a service paused on this
				// playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// Without a pending expand the method returns here, before expandPending is
				// touched.
				if (!expandPending) {
					return;
				}

				final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
			}

			expandPending = false;
		}
	}

	private boolean isNewStatus(final String newHtmlFragment) {
		// Null is never new; any other text is new when it differs from lastStatusHtml.
		return newHtmlFragment != null && !newHtmlFragment.equals(lastStatusHtml);
	}

	private boolean cachedFileExists(final String filename) {
		// False when the cache service is unbound or the name is empty; otherwise the file is
		// checked under the service's file path.
		return audioCacheService != null && filename != null && filename.length() > 0 && 
				new File(audioCacheService.getFilePath(filename)).exists();
	}

	private void startBlinking() {
		// The running flag stops a second post from doubling the blink rate.
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Does nothing while the clock view has not been looked up; otherwise the clock is left
		// visible.
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		boolean startWhenReady;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			// The menu isn't ready yet - show progress once it is
			startWhenReady = true;
		}

		startProgressWhenReady = startWhenReady;
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF is tinted with the inactive colour and ONE_TRACK and
	 * ALL_TRACKS with the accent.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			int color;

			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it inactive; SHUFFLE keeps the current icon and tints
	 * it with the accent.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageView = findViewById(R.id.indicator_shuffle);
		
		if (imageView != null) {
			int color;
			
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist, the service's playlist, the icon and the stored
	 * preference, in that order.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean orderCopied = false;

				// Share our shuffle order with the service when the track counts agree
				if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null || 
						servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					// A new list keeps the service from sharing this activity's order list.
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					orderCopied = true;
				}

				if (!orderCopied) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		final SharedPreferences preferences = getPlayerPreferences();

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the icon, stores it and shows
	 * the toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		final SharedPreferences preferences = getPlayerPreferences();

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so quick repeated taps replace its text instead of stacking
			// messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		// False when either side is missing; otherwise Playlist.matches decides.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private SharedPreferences getPlayerPreferences() {
		// A named file used for the shuffle and repeat preferences, apart from the activity's own
		// getPreferences file used for the scroll position.
		return getSharedPreferences("com.ixrolix.music.smratdev.AudioActivity", MODE_PRIVATE);
	}

	private void updatePlayerUi() {
		// The seek bar is looked up on every call because onStop clears it.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the current one only when there is no view yet,
					// no text, or only the placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int seekPosition = audioService.getCurrentPosition();
					String timeText;

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);

					final int duration = audioService.getDuration();
					setTotalTimeText(duration != -1? TimeFormatter.format(duration) : "0:00");

					// Position polling starts only while the service is actually playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek the service, and only while it plays this playlist;
				// programmatic progress updates are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Any other service state disables the seek bar and resets clock, buttons and title to
			// idle.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			final RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service on the track it is playing; a
	 * service playlist unrelated to the new one is left alone.
	 */
	private void updateServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				boolean samePlaylist = true;

				// A playlist object identical to the service's counts as the same; otherwise every
				// listed field and the current index must be equal.
				if (playlist != servicePlaylist) {
					if (playlist != null) {
						samePlaylist = ObjectUtils.areEqual(servicePlaylist.type, playlist.type)
								&& ObjectUtils.areEqual(servicePlaylist.id, playlist.id)
								&& ObjectUtils.areEqual(servicePlaylist.name, playlist.name)
								&& ObjectUtils.areEqual(servicePlaylist.folder, playlist.folder)
								&& ObjectUtils.areEqual(servicePlaylist.shuffleMode, playlist.shuffleMode)
								&& ObjectUtils.areEqual(servicePlaylist.activityClassName, playlist.activityClassName)
								&& ObjectUtils.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)
								&& ObjectUtils.areEqual(servicePlaylist.source, playlist.source)
								&& ObjectUtils.areEqual(servicePlaylist.items, playlist.items)
								&& ObjectUtils.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder)
								&& servicePlaylist.getCurrentIndex() == playlist.getCurrentIndex();
					} else {
						samePlaylist = false;
					}
				}

				if (!samePlaylist) {
					// A differing playlist that does not match the service's one returns here
					// without updating the service.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Find the service's current track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();

					// The current track is found in the new list by equals first, then by URL
					// ignoring case, e.g. a reordered list still finds the same URL; -1 leaves the
					// current index as it was.
					if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						trackIndex = -1;

						if (currentItem != null && newPlaylist.items != null) {
							final int size = newPlaylist.items.size();

							for (int i = 0; i < size; i++) {
								if (currentItem.equals(newPlaylist.items.get(i))) {
									trackIndex = i;
									break;
								}
							}

							if (trackIndex == -1 && currentItem.url != null) {
								for (int i = 0; i < size; i++) {
									if (currentItem.url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
										trackIndex = i;
										break;
									}
								}
							}
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new playlist takes over the service's current player state.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached also when the service had no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.playlistLoadState = 0;
		}
	}

	/**
	 * The manager reuses a saved file younger than the given age, e.g. DAY_IN_MILLIS is 86,400,000
	 * ms; a zero age is passed while track info is showing.
	 */
	private void loadPlaylist(final long expiryAgeMillisecs) {
		final Intent intent = new Intent("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.action.LOAD", null, this, Audio585920_PlaylistManager.class);
		intent.putExtra("com.ixrolix.music.smratdev.PlaylistManager.extra.FILENAME", Audio585920.PLAYLIST_FILENAME);
		intent.putExtra("com.ixrolix.music.smratdev.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryAgeMillisecs);
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.action.SAVE", null, this, Audio585920_PlaylistManager.class);
		intent.putExtra("com.ixrolix.music.smratdev.PlaylistManager.extra.FILENAME", Audio585920.PLAYLIST_FILENAME);
		// The manager saves its shared current playlist, so it is set before the SAVE intent is
		// sent.
		Audio585920_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the manager an empty playlist with the fixed id and current modes plus the resource
	 * array ids to fill it from; the result is saved and arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylistFromResource() {
		final Intent intent = new Intent("com.ixrolix.music.smratdev.Audio585920.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585920_PlaylistManager.class);
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio585920/playlist_1024707_872899_585920";
		builder.type = Playlist.Type.AUTOMATIC;
		builder.shuffleMode = getShuffleModePref();
		builder.repeatMode = getRepeatModePref();
		builder.activityClassName = getClass().getName();
		Audio585920_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ixrolix.music.smratdev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585920_track_files);
		intent.putExtra("com.ixrolix.music.smratdev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585920_track_titles);
		intent.putExtra("com.ixrolix.music.smratdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585920_track_descriptions);
		intent.putExtra("com.ixrolix.music.smratdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585920_track_types);
		intent.putExtra("com.ixrolix.music.smratdev.PlaylistManager.extra.FILENAME", Audio585920.PLAYLIST_FILENAME);
		intent.putExtra("com.ixrolix.music.smratdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * The pending fields hold the request across the asynchronous rationale dialog and permission
	 * prompt; they are reset to -1 whenever the flow ends.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown first when the system reports the user declined
			// before.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show permission rationale
				final String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Audio585920.this, 
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
									pendingRequestCode);
								break;

							default:
							// Any button other than OK, including cancel, abandons the pending
							// request.
							case DialogInterface.BUTTON_NEGATIVE: // Cancel
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, 
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// We have permission - select the ringtone
			switch (requestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// We have permission - select the ringtone
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// The write settings permission only exists from API level 23
	private boolean canWriteSettings() {
		boolean writePermission = true;
		// Below API level 23 writing system settings needs no runtime grant, so true is returned.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			writePermission = Settings.System.canWrite(this);
		}

		return writePermission;
	}

	private boolean hasTelephony() {
		// Assumes a phone radio when the telephony manager is unavailable.
		boolean hasTelephony = true;
		final TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			hasTelephony = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
									  final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button argument.
		AlertDialog dialog = new AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, clickListener).
			setNegativeButton(android.R.string.cancel, clickListener).
			setOnCancelListener(cancelListener).
			create();

		dialog.show();
	}

	/**
	 * Sends the user to the system screen that grants write-settings access; the answer comes back
	 * in onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Start activity for response to get permission to modify system settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page for this app directly.
						intent.setData(Uri.parse("package:com.ixrolix.music.smratdev"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					}
					default:
					case DialogInterface.BUTTON_NEGATIVE: // Cancel
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			// The result code is ignored; canWriteSettings is checked again, and on success the
			// storage permission step continues with the pending request.
			if (canWriteSettings()) {
				// Start storage permission request
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int typeNameId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeNameId);
	}

	private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
		// Needs storage mounted read-write; read-only storage is refused here with a toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (audioItem != null) {
					// Live streams cannot become a sound, and a ringtone needs a phone radio;
					// otherwise SetRingtoneService receives the item, folder and type.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixrolix.music.smratdev.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ixrolix.music.smratdev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixrolix.music.smratdev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					// Couldn't get selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private static String sendAnalyticsEvent() {
		// Builds the lower-cased type name plus "_event", i.e. "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private void playTrackAt(final int listPosition) {
		if (playlist != null) {
			// The playlist's current index moves first, then the item is read through the
			// adapter's playlist at the same position.
			playlist.setCurrentIndex(listPosition);
		}

		final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null && adapter.playlist != null) {
			audioItem = adapter.playlist.getItem(listPosition);
		}

		// Nothing is sent unless both an item and the service are present.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistLoadState = 0;
			audioService.setAutoPlay(false);

			// Send the play intent to the audio service
			final Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.ixrolix.music.smratdev.extra.TRACK_INDEX", listPosition);
			startService(intent);
			// Cleared so the title view is looked up again on the next update.
			trackTitleView = null;

			// If the connection dropped, the play intent is also used to rebind;
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerUi();
		}
	}

	/**
	 * Autoplay index from the launching intent, -1 when none is pending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connecting takes the service from the binder, refreshes the controls, then either adopts the
	 * service's matching playlist or hands it ours, and finally runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Event handlers
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Update the UI to reflect the service's current state
			updatePlayerUi();
			
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				final Playlist activePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that matches ours replaces ours, so both sides work
				// on one object; one that does not match is left as it is.
				if (activePlaylist != null && activePlaylist.size() != 0) {
					// Service has a playlist - adopt it if it's equivalent to ours
					if (playlist.matches(activePlaylist)) {
						playlist = activePlaylist;
						audioService.playlistLoadState = 0;
						audioService.setAutoPlay(false);

						final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(activePlaylist);
						}
					}
				} else {
					// Let the service know what the current playlist is
					audioService.setPlaylist(playlist);
					audioService.playlistLoadState = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit autoplay index wins over a pending expand, and both are cleared once
				// used.
				if (autoPlayTrack >= 0) {
					// Auto-play the requested track
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					expandPending = false;
				} else if (expandPending) {
					playTrackAt(0);
					expandPending = false;
				}
			}

			// Icons follow the stored preferences, now that the service can serve as a fallback
			// source.
			updateShuffleIcon(getShuffleModePref());
			updateRepeatIcon(getRepeatModePref());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; bindRequested stays set so onStop still unbinds.
			serviceBound = false;
		}
	};

	/**
	 * Connecting switches the cache service to the shared file, saving and registering the old
	 * file when one was set, then merges the legacy file and starts CacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;

			// Switch the cache service over to the shared cache file
			final AudioCacheService cacheService = audioCacheService;

			if (AUDIO_CACHE_FILENAME.length() > 0) {
				if (cacheService.cacheMap != null) {
					// Nothing is switched when the service already uses the shared file.
					if (!AUDIO_CACHE_FILENAME.equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
							cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, true);
						} else {
							cacheService.saveCache(cacheService.currentFile);
							AudioCacheService.registerCache(cacheService.currentFile, null);
							cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
						}
					}
				} else {
					cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
				}
			}

			// Merge this activity's old cache file into the shared one
			// The old per-playlist cache file is merged into the shared one and deleted once; the
			// merge is skipped if already done or if it is the file in use.
			if (PLAYLIST_CACHE_FILENAME.length() > 0 && !AudioCacheService.isNotFound(cacheService, PLAYLIST_CACHE_FILENAME)
					&& !PLAYLIST_CACHE_FILENAME.equals(cacheService.currentFile)) {
				final Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.ixrolix.music.smratdev.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
				intent.putExtra("com.ixrolix.music.smratdev.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Bring the cache entries in line with the playlist and the player
			cacheTask = cacheStatusUpdater = new CacheSyncTask();
			// The task is given the activity before execute(), since doInBackground reads through
			// this field.
			cacheTask.activity = Audio585920.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheStatusUpdater = null;
		}
	};

	/**
	 * Holds the activity weakly so a posted runnable does not keep a destroyed activity alive; it
	 * shows info for the item with no metadata.
	 */
	final static class AudioTrackLoadRunnable implements Runnable {
		private WeakReference<Audio585920> activityReference;
		AudioItem gettingTrackInfoItem;
		
		AudioTrackLoadRunnable(Audio585920 activity, AudioItem gettingTrackInfoItem) {
			this.activityReference = new WeakReference<Audio585920>(activity);
			this.gettingTrackInfoItem = gettingTrackInfoItem;
		}
		
		@Override
		public void run() {
			final Audio585920 activity = activityReference.get();

			if (activity != null) {
				activity.showTrackInfo(gettingTrackInfoItem, null);
			}
		}
	}
	
	/**
	 * Closes the spinner dialog if the activity still exists.
	 */
	final static class TrackInfoErrorRunnable implements Runnable {
		private WeakReference<Audio585920> activityReference;
		
		// Public constructor
		TrackInfoErrorRunnable(Audio585920 activity) {
			this.activityReference = new WeakReference<Audio585920>(activity);
		}
		
		@Override
		public void run() {
			final Audio585920 activity = activityReference.get();

			if (activity != null) {
				activity.removeDialog(3);
			}
		}
	}

	/**
	 * Passes a loaded track result to showTrackInfo for its item while holding the activity
	 * weakly.
	 */
	public final static class AudioInfoCallback implements TrackInfoTask.TrackMetadataResultListener {
		private WeakReference<Audio585920> activityReference;
		AudioItem audioItem;

		public AudioInfoCallback(Audio585920 activity, AudioItem audioItem) {
			this.activityReference = new WeakReference<Audio585920>(activity);
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfoLoaded(final StreamMetadata audioInfo) {
			Audio585920 activity = this.activityReference.get();

			if (activity != null) {
				activity.showTrackInfo(audioItem, audioInfo);
			}
		}
	}

	/**
	 * Passes loaded stream metadata to showTrackInfo for its item while holding the activity
	 * weakly.
	 */
	public final static class AudioItemResultListener implements StreamMetadataTask.PodcastMetadataResultListener {
		private WeakReference<Audio585920> activityReference;
		AudioItem audioItem;
		
		public AudioItemResultListener(Audio585920 activity, AudioItem audioItem) {
			this.activityReference = new WeakReference<Audio585920>(activity);
			this.audioItem = audioItem;
		}
		
		@Override 
		public void onPodcastMetadataLoaded(final StreamMetadata metadata) {
			Audio585920 activity = this.activityReference.get();
			
			if (activity != null) {
				activity.showTrackInfo(audioItem, metadata);
			}
		}
	}

	// Members
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each run flips the clock between visible and invisible; started and stopped through
			// startBlinking and stopBlinking.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Feature switches for the share action and the context menu entries; all start enabled.
	 */
	private boolean shareMenuVisible = true;
	private boolean ringtoneAllowed = true, notificationSoundAllowed = true, alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean timeBlinkVisible = false;
	/**
	 * -1 means no ringtone request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * bindRequested decides whether onStop unbinds the audio service; serviceBound reflects the
	 * live connection.
	 */
	private boolean serviceBound = false, bindRequested = false;
}
