/*
 * Shows one podcast episode, picked by track index from a shared Playlist, and controls its
 * playback through a bound AudioService and its downloads, cached copy and saved seek position
 * through a bound AudioCacheService. onStart resolves the playlist, loads the track, binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds and
 * unregisters, which leaves both service references null until the next onStart. The receivers and
 * the service connection callbacks check each event against the current episode before they update
 * the seek bar, the time and status texts, the play/pause buttons and the download menu items.
 * User actions from the buttons, the context menu and the options menu reach the services either
 * as direct method calls on a bound service or as intents started on the service class.
 */
package com.ralsator.souratalkahfsheikhalijaber;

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

/**
 * Episode activity for the Podcast27456 Playlist.
 * <p>The episode activity plays back a single episode of the Podcast27456 Playlist either as
 * a stream or from the download cache.</p>
 */
public class Podcast27456_Episode extends AndromoActivity {
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent can be
	 * reached, passing the key "material".
	 */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Position of the Podcast27456 entry in the activity_000_classes array. onCreate computes it
	 * once; it stays -1 if no entry matches.
	 */
	int activityIndex = -1;
	/**
	 * Set from Podcast27456_PlaylistManager in onStart and onNewIntent, or adopted from the audio
	 * service when the connection callback finds a matching list. Most methods treat null as
	 * "nothing to show" and return early.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is loaded. Only loadTrack assigns it after the playlist yields an item,
	 * apart from the restore from the "Track" bundle key in onCreate.
	 */
	private int trackIndex = -1;
	/**
	 * The four menu items are captured in onCreateOptionsMenu and stay null until the options menu
	 * exists, so every visibility update checks them first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean shareEnabled = false;
	/**
	 * Gates the download entries of the context menu and, in onPrepareOptionsMenu, the download,
	 * cancel and delete items of the options menu.
	 */
	private static boolean downloadsEnabled;
	private ProgressBar downloadProgressBar;
	/**
	 * Read from PodcastPreferences on each onStart. The play button and MENU_PLAY pass it to
	 * playEpisode, which downloads first when the mode is not STREAM.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * serviceBound becomes true only when a connection delivers a service. The bind-requested
	 * flags are set before bindService, so a pending bind is not requested again, and onStop
	 * unbinds when either flag of a pair is set.
	 */
	private boolean serviceBound;
	private boolean cacheServiceBound;
	private boolean audioBindRequested;
	private boolean cacheBindRequested;
	/**
	 * Flipped by the blink runnable on each run; it decides whether the next run shows or hides
	 * the current time text.
	 */
	private boolean blinkVisible;

	/**
	 * These view references are looked up lazily with findViewById on first use. onStop clears
	 * seekBar and statusText so that they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private View buttonsView;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; the
	 * delayed status restore after a delete runs through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Starting color for the play/pause buttons and the texts; applyToolbarColor overwrites it.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int swatchColor;

	/**
	 * Receives state, position, track and error broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Processes broadcast intents.
		 *
		 * @param context The application context.
		 * @param intent  The broadcast intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver built in onStart is registered with the local broadcast manager, so it
			// only sees broadcasts sent inside this app.
			String action = intent.getAction();

			if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.STATE");
				int playerType = intent.getIntExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.ralsator.souratalkahfsheikhalijaber.extra.CURRENT_ITEM");

				// The broadcast concerns this screen only if it comes from player type 2, a
				// playlist is loaded, the playlist's current index equals trackIndex and the
				// broadcast item matches the playlist's current item. For example, a service
				// playing track 3 while this screen shows track 5 resets this screen's controls.
				if ((playerType != 2) ||
						(playlist == null) || (audioItem == null) ||
						(playlist.getCurrentIndex() != trackIndex) ||
						!audioItem.isSameAs(playlist.getCurrentItem())) {
					// this song is not playing or paused, update the UI accordingly
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}
				// Enum.valueOf throws IllegalArgumentException when the extra is not a constant
				// name, and NullPointerException when it is missing.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
				if (playbackState == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					stopBlinking();
					// The cache state wins over the fallback: a DOWNLOADED episode that is playing
					// shows DOWNLOADED, and PLAYING is shown only when the cache reports NONE or
					// is unbound.
					CacheItem.CacheState cacheState = resolveCacheState(getCurrentUri(),
							CacheItem.CacheState.PLAYING);
					updateStatusText(cacheState);
					updateGotoTrackItem();
				} else if (playbackState == AudioService.PlaybackState.Paused) {
					startBlinking();
					updateStatusText(CacheItem.CacheState.PAUSED);
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetProgress();
					stopBlinking();
					CacheItem.CacheState cacheState =
							resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
					updateStatusText(cacheState);
				} else if (playbackState == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					// "Buffering" is shown only for a remote item with no cached copy, or when the
					// cache service is unbound; in every other case the status text is left
					// unchanged.
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							if (item.isRemote()) {
								if ((audioCacheService == null) || !audioCacheService.hasCachedCopy(item.uri)) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FILE");
				// Positions of other files are ignored. The position of this file is also stored
				// in the cache, so a later restoreCachedProgress or updateSeekBar resumes from it.
				if (isCurrentFile(uri)) {
					int seekPos = intent.getIntExtra("com.ralsator.souratalkahfsheikhalijaber.extra.SEEK_POSITION", 0);
					// getSeekBar fills the seekBar field on first use, which is why the next line
					// can use the field directly.
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(FormatUtils.formatMillis(seekPos));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, seekPos);
					}
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrack = intent.getIntExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track. loadTrack ignores an index for
				// which the playlist returns no item, so the default -1 only has an effect if the
				// playlist yields an item for it.
				if (newTrack != trackIndex) {
					loadTrack(newTrack);
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives download and cache broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Processes broadcast intents.
		 *
		 * @param context The application context.
		 * @param intent  The broadcast intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Apart from LOADED, every branch acts only when the broadcast URI is non-empty and
			// equals getCurrentUri(). Because getCurrentUri returns "" when there is no item, an
			// empty URI can never match a missing episode.
			String action = intent.getAction();

			if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FILENAME");
				if (filename != null) {
					// These are the two file names this screen passes to setCurrentFile and
					// mergeAndDeleteFile, so a load of either one can change what the menu should
					// show.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast27456_cache.dat")) {
						updateMenuVisibility();
					}
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
					updateMenuVisibility();
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
					// The bar is hidden here because the downloader's own progress broadcasts stop
					// once the file is in the cache.
					hideDownloadProgress();
					updateMenuVisibility();
					updateStatusText(CacheItem.CacheState.DOWNLOADED);
					// When the download finishes, the player's position in this episode is stored with
					// the DOWNLOADED state. If no audio service is bound, or it holds another episode,
					// the position becomes -1 and only the state is stored.
					if ((audioCacheService != null) && (playlist != null)) {
						int seekPosition;
						// The position is read from the service only if the service currently
						// holds this episode's URI.
						if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
							seekPosition = audioService.getCurrentPosition();
						} else {
							seekPosition = -1;
						}
						if (seekPosition != -1) {
							audioCacheService.setProgressWithStatus(uri, seekPosition, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
					// The "deleted" text stays for 4500 ms, about 4.5 seconds. The runnable then
					// replaces it with PLAYING or PAUSED from the audio service, or else with the
					// cache status.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The runnable reads the service fields when it runs, not when it is
						// posted, so services unbound by onStop in the meantime are simply
						// skipped.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									updateStatusText(audioCacheService.getStatus(getCurrentUri()));
								}
								updateMenuVisibility();
							}
						}, 4500);
					}
					Toast.makeText(Podcast27456_Episode.this, context.getString(R
							.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuVisibility();
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
					String errMsg = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.ERROR_MESSAGE");
					// A non-empty message from the service is shown through the error_message
					// format; otherwise the generic ERROR display text is used.
					if ((errMsg != null) && (errMsg.length() > 0)) {
						setStatusText(context.getString(R.string.error_message, errMsg));
					} else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuVisibility();
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FILE");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
					String status = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.STATUS");
					if (status != null) {
						// valueOf throws IllegalArgumentException if the status string is not a
						// CacheState constant name.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
						updateStatusText(cacheState);
						updateMenuVisibility();
					}
				}
			}
		}
	}

	/**
	 * Receives progress, cancel and error broadcasts from the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onStart also admits FileDownloader DOWNLOADED, which
			// matches no branch here; completion reaches this screen through the AudioCache
			// DOWNLOADED broadcast instead.
			String action = intent.getAction();

			if ("com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TOTAL_BYTES", 0);
					// A positive total selects the "x of y" text and the bar. A total of 0 or less
					// means the size is unknown, so only the downloaded amount is shown and the
					// bar is left as it is.
					if (totalBytes > 0) {
						setStatusText(FormatUtils.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R
								.string
								.downloading_x_of_y_bytesize)));
						// Both byte counts go through FormatUtils.toProgressValue so that the
						// bar's max and progress use the same scale.
						int progressKB = FormatUtils.toProgressValue(progressBytes);
						int totalKB = FormatUtils.toProgressValue(totalBytes);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(totalKB);
							downloadProgressBar.setProgress(progressKB);
							// The bar is visible only while progress is below the total. For
							// example 40 of 100 keeps it shown, and 100 of 100 hides it.
							downloadProgressBar.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(FormatUtils.formatDownloadedSize(context, progressBytes, context.getString(R.string
								.downloading_x_bytesize)));
					}
					updateMenuVisibility();
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuVisibility();
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri())) {
					String errMsg = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.ERROR_MESSAGE");
					if ((errMsg != null) && (errMsg.length() > 0)) {
						setStatusText(context.getString(R.string.error_message, errMsg));
					} else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuVisibility();
				}
			}
		}
	}

	/**
	 * Returns the seek bar of the player controls.
	 *
	 * @return The seek bar
	 */
	private SeekBar getSeekBar() {
		// Returns null if the layout has no view with the seekbar id; callers check before use.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Resolves the cache state for the specified cache file.  If the file is in the cache, the cache state is
	 * returned.  Otherwise, the specified fallback value is returned.
	 *
	 * @param uri           The URI of the file to resolve
	 * @param fallbackValue Fallback value if the file is not in the cache
	 * @return A cache state
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallbackValue) {
		// Example: with the cache bound and reporting DOWNLOADED, DOWNLOADED is returned. If it
		// reports NONE or is unbound, the fallback, for example PLAYING, is returned.
		CacheItem.CacheState resolved;
		if (audioCacheService != null) {
			resolved = audioCacheService.getStatus(uri);
		} else {
			resolved = CacheItem.CacheState.NONE;
		}
		return (resolved != CacheItem.CacheState.NONE ? resolved : fallbackValue);
	}

	/**
	 * Applies the "toolbar" color to the play and pause buttons and to the time, status, track and date texts.
	 * If -1 is passed, the color is taken from the toolbar theme.
	 */
	private void applyToolbarColor(int toolbarColor) {
		// The value -1 asks for the theme's primary text color. If the toolbar_theme attribute
		// does not resolve (id 0), the previously stored toolbarColor is kept and applied.
		if (toolbarColor == -1) {
			int themeResId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarColor = ThemeUtil.getPrimaryTextColor(ThemeUtil.createTheme(this, themeResId));
				this.toolbarColor = toolbarColor;
			}
		} else {
			this.toolbarColor = toolbarColor;
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.toolbarColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.toolbarColor);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.toolbarColor);
		}
		TextView textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int themeColor, int primaryTextColor) {
		// A theme color of -1 leaves the control and header backgrounds as they are, but the text
		// and button colors below are still applied.
		if (themeColor != -1) {
			swatchColor = themeColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(swatchColor);
			}
			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(swatchColor);
			}
		}
		// Color other UI components
		applyToolbarColor(primaryTextColor);
	}

	/**
	 * Starts the background service and then binds to it.
	 *
	 * @param serviceIntent The intent to start the service.
	 */
	private void startAndBindService(Intent serviceIntent) {
		// start service
		startService(serviceIntent);
		// bind to the service once launched
		if (!serviceBound) {
			// startService runs first so the service also counts as started, and stays alive after
			// this screen unbinds. A second bind is skipped when already bound, and only the seek
			// bar is refreshed.
			audioBindRequested = true;
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Invoked to add a context menu item only if it hasn't been added before.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
		// Prevents duplicate entries when the menu passed in already holds an item with this id.
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}

	/**
	 * Resets the seek bar to 0.
	 */
	private void resetProgress() {
		// Used whenever the service is not on this episode or has stopped, so the bar and time
		// show the start of the track.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Stops blinking the current time text and makes it visible.
	 */
	private void stopBlinking() {
		// The blinker is stopped only once the time view has been looked up. The view is then
		// forced visible so that a blink cycle does not leave it hidden.
		if ((blinkController != null) && (currentTimeText != null)) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the current time text.
	 */
	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Plays back the current episode in the specified mode.
	 *
	 * @param mode The player mode
	 */
	private void playEpisode(PlayerMode mode) {
		// The checks below run in this order: local file or asset plays directly; a live stream or
		// a non-remote item does nothing; no cache service shows a toast; a cached copy plays from
		// cache; STREAM mode streams; otherwise the episode is downloaded with autoplay.
		if ((playlist == null) || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			// Player type 2 marks the service's playlist as owned by this kind of screen; both the
			// STATE_CHANGED receiver and the connection callback check for it.
			audioService.playerType = 2;
			audioService.setStartRequested(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		if (item.isLocalFile() || item.isAsset()) {
			// local episodes are played back directly
			Intent playIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 2);
			// Playback resumes from the seek bar position in milliseconds, for example 90000 gives
			// SEEK_TO 90000. It is stored in the cache so that the saved progress matches the
			// requested start.
			int seekPosition = getSeekPosition();
			playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.uri, seekPosition);
			}
			updateStatusText(CacheItem.CacheState.PLAYING);
			startAndBindService(playIntent);
			return;
		}
		if (item.type.isLiveStream() || !item.isRemote()) {
			return;
		}
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.hasCachedCopy(item.uri)) {
			// play back the downloaded file
			Intent playIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// STREAMING is shown only when the service already holds this file and reports
			// streaming; in every other case PLAYING is shown.
			updateStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAndBindService(playIntent);
			return;
		}
		if (mode == PlayerMode.STREAM) {
			// stream the episode
			Intent playIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress(item.uri, seekPosition);
			// The reverse choice: PLAYING only if the service already holds this file and plays it
			// from cache, otherwise STREAMING.
			updateStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
					&& audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAndBindService(playIntent);
			return;
		}
		// download the episode first
		if (canDownload(item.uri)) {
			String uri = item.uri;
			if ((uri != null) && (uri.length() > 0)) {
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress(item.uri, getSeekPosition());
					PendingIntent playIntent = Podcast27456.buildPlayPendingIntent(this, playlist, trackIndex,
							item.title, RequestCodeGenerator.next());
					if (!audioCacheService.startDownload(uri, false, true, playIntent)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Pauses playback of the current song.
	 */
	private void pausePlayback() {
		// Only the track the service holds in this same playlist can be paused from here. The
		// cache gets PAUSED before the pause intent is sent.
		boolean myAudio = ((playlist != null) && (audioService != null) &&
				playlist.isSameAs(audioService.getPlaylist()) &&
				(audioService.currentTrackIndex == trackIndex));
		if (myAudio) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent audioIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(audioIntent);
		}
	}

	/**
	 * Updates the play and pause buttons and sets the button to show depending on whether the current
	 * playlist is in playback or not.
	 *
	 * @param showPause True to show the pause button (when in playback), false to show only the play button
	 */
	private void updatePlayPauseButtons(boolean showPause) {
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
			// The whole buttons area acts like the visible button, so tapping anywhere in it
			// pauses while playing and plays otherwise.
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Example: NONE, CANCELLED or ERROR allow a download, while QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING do not. The result is false while the cache service is unbound.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);

		return ((cacheState != CacheItem.CacheState.QUEUED) &&
				(cacheState != CacheItem.CacheState.DOWNLOADING) &&
				(cacheState != CacheItem.CacheState.DOWNLOADED) &&
				(cacheState != CacheItem.CacheState.PLAYING));
	}

	/**
	 * Only an active download counts here, not a queued one; updateMenuVisibility uses this for
	 * the cancel item.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		return cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Queued entries count too; the context menu and onPrepareOptionsMenu use this to offer
	 * Cancel.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
		return (cacheState == CacheItem.CacheState.QUEUED) ||
				(cacheState == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Sets a status text.
	 *
	 * @param statusText The status text
	 */
	private void setStatusText(String statusText) {
		// Writes raw text, unlike updateStatusText, which maps a cache state to its display text.
		if (this.statusText == null) {
			this.statusText = (TextView) findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(statusText);
		}
	}

	/**
	 * Returns the current track's URI.
	 *
	 * @return A string
	 */
	private String getCurrentUri() {
		// Returns the empty string when no playlist is loaded or trackIndex yields no item. The
		// URI checks elsewhere reject empty strings, so this never matches a broadcast.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Updates the download status text with respect to the given URI.
	 *
	 * @param uri The URI to update the download status for.
	 */
	private void updateCacheStatus(String uri) {
		// Does nothing while the cache service is unbound; the cache connection callback calls it
		// again once the service arrives.
		if (audioCacheService != null) {
			CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
			updateStatusText(cacheState);
		}
	}

	private void updateStatusText(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the text instead of showing a label.
			if ((cacheState == CacheItem.CacheState.STOPPED) ||
					(cacheState == CacheItem.CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getDisplayText(this));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the "Go To Current Track" menu item visibility.
	 */
	private void updateGotoTrackItem() {
		// The item is shown only when the service is bound, a track is loaded, the service holds
		// this playlist, and the playlist's current index differs from trackIndex. The menu is
		// invalidated only when visibility actually changes.
		if (goToCurrentTrackItem != null) {
			boolean prevVisible = goToCurrentTrackItem.isVisible();
			boolean visible = ((audioService != null) &&
					(trackIndex != -1) &&
					isPlaylistActive() &&
					!isCurrentTrack());
			if (prevVisible != visible) {
				goToCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Restores a previously cached seek position.
	 *
	 * @param uri A URI
	 */
	private void restoreCachedProgress(String uri) {
		if (audioCacheService == null) {
			return;
		}
		// Only a positive saved position is applied; 0 leaves the seek bar and time as they are.
		int seekPos = audioCacheService.getProgress(uri);
		if (seekPos > 0) {
			SeekBar seekBar = getSeekBar();
			if (seekBar != null) {
				seekBar.setProgress(seekPos);
				setCurrentTime(FormatUtils.formatMillis(seekPos));
			}
		}
	}

	/**
	 * Sets the "total" time.
	 *
	 * @param total The total time
	 */
	private void setTotalTime(String total) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(total);
		}
	}

	/**
	 * Updates visibility of the download menu items.
	 */
	private void updateMenuVisibility() {
		// Each item's visibility is set only when it differs from before, and the menu is
		// invalidated once at the end if anything changed.
		boolean prevVisible;
		boolean visible;
		boolean invalidate = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to remote episodes that are not yet in the cache,
			// delete only to those that are.
			boolean streamingOrDownloadable =
					(item != null) && item.isRemote() && !audioCacheService.hasCachedCopy(uri);
			// Example: for a remote episode in NONE state, Download is shown. While it is
			// DOWNLOADING, Cancel replaces it. Once a cached copy exists, only Delete is shown.
			if (downloadItem != null) {
				prevVisible = downloadItem.isVisible();
				visible = streamingOrDownloadable && canDownload(uri);
				if (prevVisible != visible) {
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				prevVisible = cancelDownloadItem.isVisible();
				visible = streamingOrDownloadable && isDownloading(uri);
				if (prevVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				prevVisible = deleteItem.isVisible();
				visible = (item != null) && item.isRemote() && audioCacheService.hasCachedCopy(getCurrentUri());
				if (prevVisible != visible) {
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		} else {
			// not bound to the cache service or no playlist, hide the download menu items in that case
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Compares against the playlist's own current index, whereas isCurrentTrackPlaying compares
	 * against the service's currentTrackIndex.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == trackIndex);
	}

	private boolean isPlaylistActive() {
		return (audioService != null) &&
				(playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Empty and null strings never match, even though getCurrentUri returns "" when no track is
	 * loaded.
	 */
	private boolean isCurrentFile(String currentFile) {
		return (currentFile != null) && (currentFile.length() > 0) && currentFile.equals(getCurrentUri());
	}

	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(uri);
		} else {
			return CacheItem.CacheState.NONE;
		}
	}

	/**
	 * Returns the seek position.
	 *
	 * @return The seek position in milliseconds
	 */
	private int getSeekPosition() {
		// The value is in milliseconds because every setProgress call in this class passes
		// milliseconds. It is 0 when no seek bar exists.
		return ((getSeekBar() != null) ? seekBar.getProgress() : 0);
	}

	/**
	 * Updates the seek bar and the time views from the audio service state.
	 */
	private void updateSeekBar() {
		// The seek bar is looked up again on every call. Nothing happens until the audio service
		// is bound, which is why the connection callback calls this again.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean isPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
			boolean serviceRunning = isPlaylist && (audioService.currentTrackIndex == trackIndex);
			// A loaded track that the service holds in this playlist supplies the live duration
			// and position. Otherwise the position saved in the cache for this episode is shown.
			if (audioService.isTrackLoaded() && serviceRunning) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(FormatUtils.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(FormatUtils.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// The updater re-posts itself each second only while playback continues.
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if ((audioCacheService != null) && (audioItem != null)) {
					int seekPosition = audioCacheService.getProgress(audioItem.uri);
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the previous one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
					// Only user drags count. The service seeks only if it holds this track, but
					// the new position is always stored in the cache, so a later play starts there
					// through getSeekPosition.
					if (fromUser && (audioService != null)) {
						boolean isPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
						if (isPlaylist && (audioService.currentTrackIndex == trackIndex)) {
							audioService.seekTo(value);
						}
						setCurrentTime(FormatUtils.formatMillis(value));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(), value);
						}
					}
				}
			});
			// The pause button is shown only if the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && serviceRunning);
		}
	}

	/**
	 * Sets the "current" time.
	 *
	 * @param currentTime The current time
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * Synchronizes the UI with the current playback state of the service.
	 */
	private void syncWithService() {
		// Applies the service's current state on demand, with the same rules as the STATE_CHANGED
		// branch of AudioServiceReceiver. loadTrack calls it so a newly shown track matches the
		// service.
		if (audioService == null) {
			return;
		}
		// As there, a service busy with another episode or list leaves this one's controls at rest
		// and its cache status.
		if (!audioService.isStopped() && !isCurrentFile(audioService.getCurrentItem().uri)) {
			resetProgress();
			updatePlayPauseButtons(false);
			stopBlinking();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.PlaybackState playbackState = audioService.getState();
		if (playbackState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlinking();
			String uri = getCurrentUri();
			CacheItem.CacheState cacheState = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
			updateStatusText(cacheState);
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			startBlinking();
			updateStatusText(CacheItem.CacheState.PAUSED);
		} else if (playbackState == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			String uri = getCurrentUri();
			CacheItem.CacheState cacheState = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
			updateStatusText(cacheState);
		} else if (playbackState == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if ((item != null) && item.isRemote() && (audioCacheService == null ||
						!audioCacheService.hasCachedCopy(item.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Handles the items of the audio context menu.
	 *
	 * @param menuItem The selected context menu item.
	 * @return Whether the item was handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		// Download-and-play uses the bound cache service when possible. Otherwise an intent asks
		// the service to download with AUTOPLAY and the same play PendingIntent.
		switch (menuItem.getItemId()) {
			case Podcast27456.MENU_DOWNLOAD_AND_PLAY_GROUP_ID: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						int requestCode = RequestCodeGenerator.next();
						PendingIntent playIntent = Podcast27456.buildPlayPendingIntent(
								this, playlist, trackIndex, item.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;
			}
			case Podcast27456.MENU_DOWNLOAD_GROUP_ID: {
				if (audioCacheService != null) {
					// The DOWNLOAD intent without the service carries AUTOPLAY false, so the file
					// is only stored.
					audioCacheService.downloadAudio(getCurrentUri(), false);
				} else {
					intent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case Podcast27456.MENU_CANCEL_DOWNLOAD_GROUP_ID: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			// Stream and Play break out of the switch and end in the common return true below.
			case Podcast27456.MENU_STREAM_GROUP_ID: {
				playEpisode(PlayerMode.STREAM);
				break;
			}
			case Podcast27456.MENU_PLAY_GROUP_ID: {
				playEpisode(playerMode);
				break;
			}
			case Podcast27456.MENU_PAUSE_GROUP_ID: {
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case Podcast27456.MENU_STOP_GROUP_ID: {
				if (isPlaylistActive()) {
					intent = new Intent("com.ralsator.souratalkahfsheikhalijaber.audio.action.STOP", null,
							this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case Podcast27456.MENU_REWIND_GROUP_ID: {
				// The service is rewound to 0 and 0 is stored for the playlist's current item. The
				// seek bar resets only if the service holds this track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							audioCacheService.setProgress(item.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case Podcast27456.MENU_DELETE_GROUP_ID: {
				// With the cache service unbound, a DELETE intent carries the URI instead of a
				// direct call.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					// cache storage not yet loaded so we ask the service to delete the file in the background
					Intent audioCacheIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					audioCacheIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI", getCurrentUri());
					startService(audioCacheIntent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27456_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity names come from the same activity_000_classes array that onCreate
		// searches.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast27456_activity_title);

		// The controls layout is swapped into the stub; if inflation yields no view, the stub is
		// hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Embed the configured style into view stub
			viewStub.setLayoutResource(R.layout.episode_controls);
			// View stub should preserve the original ID
			viewStub.setInflatedId(View.NO_ID);
			View embeddedView = viewStub.inflate();
			if (embeddedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// set action listeners
		if (playButton == null) {
			// The play and pause buttons and the buttons area each get a context menu, built by
			// onCreateContextMenu.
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

		// Look up the index of the playlist activity in the activity class names array.
		if (activityIndex == -1) {
			// Each entry is prefixed with the package name and a dot and compared with the full
			// playlist class name. For example "Podcast27456" matches. The break leaves only the
			// inner loop.
			int activityIndex = -1;
			int i;
			int len;

			String packageDotString = getPackageName() + ".";
			int[] subArrayIds = new int[]{R.array.activity_000_classes};
			String[] array = null;
			for (int id : subArrayIds) {
				array = getResources().getStringArray(id);
				len = array.length;
				for (i = 0; i < len; i++) {
					String className = packageDotString + array[i];
					if ("com.ralsator.souratalkahfsheikhalijaber.Podcast27456".equals(className)) {
						activityIndex = i;
						break;
					}
				}
			}
			this.activityIndex = activityIndex;
		}

		// Restore UI state from the savedInstanceState.
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 for a missing key, so a bundle without "Track" selects the
			// first track.
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				loadTrack(trackIndex);
			}
		}

		// Fallback: take the track index from the launch intent.
		if ((playlist != null) && (trackIndex == -1)) {
			// The launch intent's "TRACK_INDEX" extra defaults to -1, and loadTrack does nothing
			// when the playlist yields no item for it.
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast27456_PlaylistManager.getLoadedPlaylist();
				loadTrack(index);
			}
		}
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyToolbarColor(-1);
	}

	/**
	 * Loads a track and displays its contents in the text display area.
	 *
	 * @param track The track index
	 */
	private void loadTrack(int track) {
		// trackIndex changes only after the playlist yields an item, so an invalid index leaves
		// the screen showing the previous track.
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(track);
		if (item == null) {
			return;
		}
		trackIndex = track;
		String title = item.title;
		String description = item.description;
		String artist = "";
		String date = "";
		// A parsed date is shown relative to now, abbreviated and at minute resolution. A date
		// that does not parse is shown exactly as given in the feed.
		if ((item.date != null) && (item.date.length() > 0)) {
			Date feedDate = DateParser.parse(item.date);
			Date now = new Date();
			if (feedDate != null) {
				date = DateUtils.getRelativeTimeSpanString(feedDate.getTime(), now.getTime(), DateUtils
						.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}
		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if ((trackIndex != -1) && (playlist != null)) {
			// The track text is 1-based. For example trackIndex 0 in a playlist of 12 passes 1 and
			// 12 to the x_of_y string.
			String trackString = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (textView != null) {
				textView.setText(trackString);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0)) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// A null description is replaced by the no_description string.
			textView.setText((description != null) ? description : getString(R.string.no_description));
		}

		// Hide the artist views if there is no artist name
		TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
		View artistHeadingView = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeadingTextView != null) {
				artistHeadingTextView.setVisibility(View.VISIBLE);
			}
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingTextView != null) {
				artistHeadingTextView.setVisibility(View.GONE);
			}
			if (artistHeadingView != null) {
				artistHeadingView.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		// Update the cache status, the download progress and the saved seek position.
		updateCacheStatus(item.uri);
		// The download bar stays visible only while the cache reports DOWNLOADING, so a bar left
		// over from another episode is hidden.
		CacheItem.CacheState cacheState = getCacheState(item.uri);
		if (cacheState != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreCachedProgress(item.uri);

		// Item durations are in seconds and the bar works in milliseconds. For example 125 seconds
		// gives a max of 125000.
		if (item.duration > 0) {
			setTotalTime(FormatUtils.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}

		// update menu visibility
		updateGotoTrackItem();
		// syncWithService runs last, so it can replace the cached seek position and status set
		// above with the service's live state.
		updateMenuVisibility();
		syncWithService();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityNames.getName(this, activityIndex)).append(")");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The header is set before the service checks, so with either service or the playlist
		// missing the menu shows only its title.
		if (menu == null) {
			return;
		}
		// Set up the context menu
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((audioCacheService == null) || (playlist == null)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		// A remote episode with no cached copy gets the download, cancel, stream, pause and stop
		// entries. Every other episode gets play, pause and stop.
		if ((audioItem != null) && audioItem.isRemote() && !audioCacheService.hasCachedCopy(getCurrentUri())) {
			if (downloadsEnabled && canDownload(getCurrentUri())) {
				addMenuItemIfMissing(menu, Podcast27456.MENU_DOWNLOAD_AND_PLAY_GROUP_ID, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, Podcast27456.MENU_DOWNLOAD_GROUP_ID, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItemIfMissing(menu, Podcast27456.MENU_CANCEL_DOWNLOAD_GROUP_ID, R.string.audio_context_menu_cancel_download);
			}
			// streaming is offered only if the episode is not already streaming, downloading, downloaded or playing
			String uri = getCurrentUri();
			boolean canStream = false;
			if (audioCacheService != null) {
				CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
				// Example: NONE, QUEUED or CANCELLED allow streaming, while STREAMING,
				// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED do not.
				canStream = (cacheState != CacheItem.CacheState.STREAMING) &&
						(cacheState != CacheItem.CacheState.DOWNLOADING) &&
						(cacheState != CacheItem.CacheState.DOWNLOADED) &&
						(cacheState != CacheItem.CacheState.PLAYING) &&
						(cacheState != CacheItem.CacheState.PAUSED);
			}
			if (canStream) {
				addMenuItemIfMissing(menu, Podcast27456.MENU_STREAM_GROUP_ID, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, Podcast27456.MENU_PAUSE_GROUP_ID, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, Podcast27456.MENU_STOP_GROUP_ID, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			// With no audio service, isCurrentTrackPlaying is false, so the condition holds and
			// only Play is added.
			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addMenuItemIfMissing(menu, Podcast27456.MENU_PLAY_GROUP_ID, R.string.audio_context_menu_play);
			}
		} else {
			if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
				addMenuItemIfMissing(menu, Podcast27456.MENU_PLAY_GROUP_ID, R.string.audio_context_menu_play);
			}
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, Podcast27456.MENU_PAUSE_GROUP_ID, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, Podcast27456.MENU_STOP_GROUP_ID, R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered only when the seek bar is past 0.
		if ((seekBar != null) && (seekBar.getProgress() > 0)) {
			addMenuItemIfMissing(menu, Podcast27456.MENU_REWIND_GROUP_ID, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.hasCachedCopy(getCurrentUri())) {
			addMenuItemIfMissing(menu, Podcast27456.MENU_DELETE_GROUP_ID, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The items are stored for the later visibility updates; findItem returns null for any id
		// the menu resource lacks.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Display Share icon in Action Bar
		if (shareEnabled) {
			// With shareEnabled false the share item is removed from the menu instead of shown.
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The blinker repeats on the main looper until stopped, so it must not outlive the screen.
		stopBlinking();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			int index;

			// setIntent makes the new intent the one later getIntent calls see, including the one
			// in onStart.
			setIntent(intent);
			Playlist loadedPlaylist = Podcast27456_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				// The playlist is replaced only when the manager holds one; an index of -1 leaves
				// the shown track unchanged.
				this.playlist = loadedPlaylist;
			}
			index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		Intent intent;
		switch (menuItem.getItemId()) {
			case R.id.rewind: {
				// Same as the context menu rewind: the service and the cache go to 0 for the
				// playlist's current item, and the seek bar resets only when the service holds
				// this track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if ((audioCacheService != null) && (playlist != null)) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							audioCacheService.setProgress(item.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.downloadAudio(getCurrentUri(), false);
				} else {
					intent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					// cache storage not yet loaded so we ask the service to delete the file in the background
					Intent audioCacheIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DELETE",
							null, this.getApplicationContext(), AudioCacheService.class);
					audioCacheIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI", getCurrentUri());
					startService(audioCacheIntent);
				}
				return true;
			}
			case R.id.share: {
				// Builds "title (artist, album, date) uri". For example, only an album and a date
				// give "title (album, date) uri", and no artist, album or date give "title uri".
				Intent sendIntent = new Intent();
				String msg = "";
				String channel = getTitle().toString();
				String episodeTitle;
				String date;
				String artist;
				String album;
				AudioItem item;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						episodeTitle = item.title;
						artist = item.artist;
						album = item.album;
						date = item.date;
						boolean haveArtist = (artist != null) && (artist.length() > 0);
						boolean haveAlbum = (album != null) && (album.length() > 0);
						boolean haveDate = (date != null) && (date.length() > 0);
						if (haveArtist || haveAlbum || haveDate) {
							episodeTitle += " (";
							if (haveArtist) {
								episodeTitle += artist;
								if (haveAlbum) {
									episodeTitle += ", " + album;
								}
								if (haveDate) {
									// The date is appended only if DateParser succeeds; an
									// unparseable date adds nothing.
									Date feedDate = DateParser.parse(date);
									if (feedDate != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this,
												feedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
														DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else {
								if (haveAlbum) {
									episodeTitle += album;
									if (haveDate) {
										Date feedDate = DateParser.parse(date);
										if (feedDate != null) {
											episodeTitle += ", " + DateUtils.formatDateTime(this,
													feedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
															DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (haveDate) {
									Date feedDate = DateParser.parse(date);
									if (feedDate != null) {
										episodeTitle += DateUtils.formatDateTime(this,
												feedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
														DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							episodeTitle += ")";
						}
						msg = episodeTitle + " " + item.uri;
					}
					// With a playlist loaded, the channel title is replaced by the episode
					// message. That message stays empty if trackIndex yields no item.
					channel = msg;
				}
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, channel));
				intent = sendIntent;
				// The share intent breaks out to the common startActivity call at the end.
				break;
			}
			case R.id.goto_current_track: {
				String message;
				if (playlist != null) {
					// The playlist's current track is loaded here if it exists; otherwise a toast
					// explains that there is none or that no playlist is loaded.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
						return true;
					} else {
						message = getString(R.string.no_current_track);
					}
				} else {
					message = getString(R.string.error_no_playlist);
				}
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.stop: {
				if (isPlaylistActive()) {
					intent = new Intent("com.ralsator.souratalkahfsheikhalijaber.audio.action.STOP", null,
							this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.preferences: {
				// Launch Preference activity
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			default: {
				return super.onOptionsItemSelected(menuItem);
			}
		}
		// Reached only by the share and preferences cases; every other case returns earlier.
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed on each menu preparation. Go-to-current needs the service to hold this
		// playlist on a different, valid track.
		if (goToCurrentTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isPlaylist && (currentTrack != -1) &&
						(currentTrack != trackIndex));
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		// Unlike updateMenuVisibility, this also requires downloadsEnabled, and it shows Cancel
		// for queued downloads as well as active ones.
		if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean streamingOrDownloadable =
					(item != null) && item.isRemote() && !audioCacheService.hasCachedCopy(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(streamingOrDownloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(streamingOrDownloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.hasCachedCopy(getCurrentUri()));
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
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();
		int index;

		// The playlist comes from the manager only when none is held yet, so a list adopted from
		// the service survives a restart.
		if (playlist == null) {
			playlist = Podcast27456_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		playerMode = PodcastPreferences.getPlayMode(this);
		// The audio service is only bound here, not started. BIND_AUTO_CREATE creates it for the
		// life of the binding, and playEpisode starts it later.
		if (!serviceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent audioIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.audio.action.START", null,
					this.getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound. When it is already bound, its cache file is
		// selected and the per-podcast file merged again, as in the connection callback.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// start service
			Intent cacheIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
		} else {
			if (cacheServiceBound && (audioCacheService != null)) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteFile("Podcast27456_cache.dat");
			}
		}

		// register receivers programmatically
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only when its field is null, and onStop
			// nulls the fields, so every start registers each receiver exactly once.
			IntentFilter iFilter = new IntentFilter("com.ralsator.souratalkahfsheikhalijaber.broadcast.STATE_CHANGED");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}
		}
		// register file download receiver programmatically
		if (fileDownloaderReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.DOWNLOADED");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.PROGRESS");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.CANCELLED");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.FileDownloader.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, iFilter);
			}
		}
		// register audio cache service receiver programmatically
		if (audioCacheServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DOWNLOADED");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.STATUS_CHANGE");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.ALREADY_IN_CACHE");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DELETED");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.CANCELLED");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.ERROR");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.LOADED");
			iFilter.addAction("com.ralsator.souratalkahfsheikhalijaber.AudioCache.broadcast.DOWNLOADING");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, iFilter);
			}
		}
		// Until the audio service connects, this only looks up the seek bar; the connection
		// callback repeats the update.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		// save playlist and cache entries
		AudioCacheService.requestSave(this, audioCacheService);
		// A binding still pending, lost or without a service is unbound too. Each unbind also
		// clears its request flag and reference, so the next onStart binds again.
		if (serviceBound || audioBindRequested) {
			// Unbinding resets the bind flags and service references, so the next onStart binds
			// again and code between onStop and reconnection sees null services.
			unbindService(audioServiceConnection);
			serviceBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		// unregister receivers programmatically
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
		// Cleared so that the next use looks the views up again.
		statusText = null;
		seekBar = null;
	}

	// for connecting to the playback service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		/**
		 * Establishes a connection with the audio service.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If the binder's reference yields no service, the connection is ignored and
			// serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service list matching ours replaces ours, so both share one
				// instance. A different list is replaced by ours only if it is not preparing,
				// playing or paused. An empty or missing list always takes ours.
				if ((serviceList != null) && (serviceList.size() != 0)) {
					// update the current playlist
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
					} else if (!((serviceList.playerState == AudioService.PlaybackState.Preparing) ||
							(serviceList.playerState == AudioService.PlaybackState.Playing) ||
							(serviceList.playerState == AudioService.PlaybackState.Paused))) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					// update the service's playlist with the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// Blinking starts only when the playlist's current index is this track, the
				// service is paused, and its item matches the playlist's current item.
				if ((audioService != null) &&
						playlist.getCurrentIndex() == trackIndex &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {
					AudioItem item = playlist.getCurrentItem();
					if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
						// paused on this episode: blink the current time
						startBlinking();
					}
				}
			} else {
				// take the playlist from the service if it belongs to this podcast
				Playlist serviceList = audioService.getPlaylist();
				// This branch runs only when this screen has no playlist yet, for example when it
				// is recreated before onStart reaches the manager.
				if ((serviceList != null) && (serviceList.size() > 0) &&
						(audioService.playerType == 2)) {
					// A playlist held by the service is adopted only if it is non-empty, uses
					// player type 2, and names this class either fully (detailActivityClassName) or
					// by part (ownerClassName).
					String classname = getClass().getName();
					if (classname.equals(serviceList.detailActivityClassName) ||
							classname.contains(serviceList.ownerClassName)) {
						playlist = serviceList;
						// loadTrack shows the service's current track, and then trackIndex follows
						// it.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		/**
		 * Called when the activity disconnects from the service e.g. when the service crashed.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference and flag are cleared; onStop still unbinds because
			// audioBindRequested stays set.
			serviceBound = false;
			audioService = null;
		}
	};

	// for connecting to the cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		/**
		 * Called when the activity connects to the service.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// The shared cache file is selected and the per-podcast file merged into it; the
				// LOADED broadcast for either name then refreshes the menu.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDeleteFile("Podcast27456_cache.dat");
				// show the cache status and restore the saved seek position of the current episode
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						boolean currentTrackPlaying = ((audioService != null) &&
								playlist.isSameAs(audioService.getPlaylist()) &&
								(audioService.currentTrackIndex == trackIndex));
						// The saved position is restored only if the service is not on this track,
						// so a live position is not overwritten by the cached one.
						if (!currentTrackPlaying) {
							restoreCachedProgress(item.uri);
						}
					}
					updateMenuVisibility();
				}
			}
		}

		/**
		 * Called when the activity disconnects from the service e.g. when the service crashed.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	private BlinkHelper blinkController = new BlinkHelper(new Runnable() {
		/**
		 * Toggles the visibility of the current time text to make it blink.
		 */
		@Override
		public void run() {
			// Each run flips visibility, so two runs give one full blink. The helper decides the
			// timing.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// This runnable updates the timer bar and is run every second.
	private Runnable seekBarUpdater = new Runnable() {
		/**
		 * The seek bar is updated every second if we're in playback mode by posting itself to the message queue.
		 */
		@Override
		public void run() {
			// The runnable stops re-posting itself once playback pauses or stops, and
			// updateSeekBar starts it again when the service is playing.
			if ((seekBar != null) && (audioService != null) &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean isPlaylist = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
				boolean serviceRunning = isPlaylist && (audioService.currentTrackIndex == trackIndex);
				// Another track or playlist in the service leaves this seek bar unchanged, but the
				// updater keeps running while the service plays.
				if (serviceRunning) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	// click listener for the play button
	private PlayClickListener playClickListener = new PlayClickListener();

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the mode read in onStart, so a mode other than STREAM downloads an uncached
			// remote episode before playing it.
			playEpisode(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	// click listener for the pause button
	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// pausePlayback sends nothing unless the service holds this playlist at this track.
			pausePlayback();
		}
	}
}
