/*
 * Shows a playlist of audio tracks with playback controls, drives a bound playback service through
 * intents, and listens for its local broadcasts to update the seek bar, buttons and title line.
 * The playlist is either built at once from resource arrays or, when expandable, comes from a
 * playlist manager service that loads a saved JSON file or expands the arrays and reports back by
 * broadcast. Shuffle and repeat modes live in shared preferences and are copied into both the
 * activity's playlist and the service's playlist. Each track's context menu offers ringtone,
 * notification or alarm sound after permission checks, sharing, cache actions, and a track info
 * dialog filled by a background metadata task. The service binding and the three receivers are set
 * up in onStart and torn down in onStop, so broadcasts are only handled while the screen is
 * started.
 */
package com.ralsator.souratalkahfsheikhalijaber;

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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.ArrayList;

public class Audio222551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean firstRun = true;
	
	/**
	 * Managed dialog id of the finished track info dialog; the indeterminate "getting track info"
	 * progress dialog uses id 3, and showTrackInfo swaps the second for the first.
	 */
	private static final int TRACK_INFO = 2;
	
	/**
	 * One checker shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a new title may
	 * replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Track info dialog contents, filled by fillTrackInfo, shown by onPrepareDialog and saved in
	 * onSaveInstanceState so a recreated activity can show the same dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched; non-null from the context menu pick until
	 * showTrackInfo or a cancel clears it, and saved as a parcelable so a restart knows a fetch
	 * was pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Uri of a live stream whose metadata was already read; isNewHtml compares against it so the
	 * same stream's status page is not fetched again. Volatile because it is read from more than
	 * one thread.
	 */
	volatile String lastHtml;
	/**
	 * True when the track resource arrays need the playlist manager to expand them; decides
	 * whether onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are ready; autoPlayTrack
	 * takes precedence over it.
	 */
	private boolean autoPlayFirst;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can apply it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is open; saved so the dialog and its scroll offset survive
	 * recreation.
	 */
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	private AudioCacheControl cacheControl;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int appNameResId = -1;
	/**
	 * Sound request waiting on a permission dialog: code 1 is ringtone, 2 notification, 3 alarm,
	 * and the index is the playlist position. Both are -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Default tint for the controls until applyThemeColors replaces it from the toolbar theme or
	 * the toolbar swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is called so onStart and playTrack do not bind twice before
	 * onServiceConnected runs; onStop clears it with the binding.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the blinking current time; each blink tick shows or hides the view and flips this.
	 */
	private boolean blinkVisible = false;
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index passed in the starting intent under "AutoPlayTrack", or -1; it is consumed, and
	 * reset to -1, by onServiceConnected or refreshList, whichever sees the playlist and service
	 * first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection the activity and service agree on one playlist. If the service already holds a
	 * non-empty playlist with the same identity, the activity adopts the service's instance so the
	 * current index and state are shared; if the service holds none or an empty one, it receives
	 * the activity's playlist; if it holds a different playlist, neither side is changed and the
	 * service keeps playing its own.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// We've bound to AudioService, cast the IBinder and get the AudioService instance
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			
			// Needs audioService set above; it enables the seek bar only when the service is
			// playing this activity's playlist.
			updateSeekBar();
			
			// Start blinking if the track is paused, so the current time will blink.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (currentPlaylist.isSameAs(servicePlaylist)) {
						currentPlaylist = servicePlaylist;
						// Start from the beginning of a track and keep the service from resuming
						// on its own, so only an explicit play starts audio.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				
				// A pending auto-play runs once here and its flags are cleared, so a later
				// reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};
	
	/**
	 * Binding to the cache service points it at the shared cache file and folds the older
	 * per-screen cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio222551_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheControl = null;
		}
	};
	
	/**
	 * Tick action for the pause blink: each run toggles the current time view between visible and
	 * invisible.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position once a second while playing. It reposts itself only while
	 * isPlaying is true, so it stops on pause or stop and is restarted by updateSeekBar. A
	 * position of -1 means none is known, and the text then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Update the seekbar progress and current time TextView
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(FormatUtils.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					// If the player is still playing, call this method again after a delay
					if (audioService.isPlaying()) {
						// Posting through the seek bar ties the callback to the view's handler; no
						// new post is made once playback stops.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the analytics event name "audio_event".
	 */
	private static String eventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio222551_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio222551.parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Wires the controls, restores saved state, and then either starts the playlist manager or
	 * builds the playlist directly, before ads, rotation and theme colors are set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio222551_activity_title);
		boolean showTrackInfo;
		
		// The control bar is a ViewStub; inflating it here makes the play, pause, skip and mode
		// buttons exist before their lookups below.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton bPrevious = (ImageButton)findViewById(R.id.prev);
		if (bPrevious != null) {
			bPrevious.setOnClickListener(this);
		}
		
		ImageButton bNext = (ImageButton)findViewById(R.id.next);
		if (bNext != null) {
			bNext.setOnClickListener(this);
		}

		ImageButton iShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (iShuffle != null) {
			iShuffle.setOnClickListener(this);
		}

		ImageButton iRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (iRepeat != null) {
			iRepeat.setOnClickListener(this);
		}

		// Create the layout manager and the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list is dereferenced directly, so the layout must contain the recycler id.
		recyclerView.setHasFixedSize(true);
		
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the value as not set. It is passed later to AppInfo.getAppName for the share text.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		
		// A saved track info dialog or a pending metadata fetch both count as showing track info;
		// that local flag later picks the playlist load age.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}

		// Only the auto-play track index is taken from the starting intent.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// While the manager is not already busy, an expandable playlist is requested from it, and
		// a fixed one is built here at once.
		if (!Audio222551_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio222551_track_types, R.array.Audio222551_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A saved playlist younger than 86,400,000 ms (24 hours) is requested on a normal
				// start; when the track info dialog is being restored, 0 is passed instead.
				long maxAge = !showingTrackInfo && !showTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// Non-expandable case: the tracks come straight from the resource arrays and the
				// list is shown without waiting for any broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio222551/playlist_0";
				expander = expander.addTracks(this, R.array.Audio222551_track_files, R.array.Audio222551_track_titles, R.array.Audio222551_track_descriptions, R.array.Audio222551_track_types);
				expander.sourceType = Playlist.SourceType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				currentPlaylist = expander.build();
				
				refreshList();
			}
		} else {
			// The manager is still loading or expanding from an earlier instance; its result will
			// arrive through PlaylistManagerReceiver, so only the flags are set and the spinner
			// shown when it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio222551_track_types, R.array.Audio222551_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio222551_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Place ads on the bottom of the activity
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Records the display rotation at creation time.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = windowManager.getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}

		// Passing -1 makes applyThemeColors take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Asks the playlist manager to expand the track resource arrays into a playlist and save it.
	 * The empty playlist built here carries the id, modes and owner the result must have. The
	 * outcome arrives as PLAYLIST_EXPANDED or ERROR, which hide the spinner shown at the end.
	 */
	private void expandPlaylist() {
		// Expand playlist and save it
		Intent expandIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio222551_PlaylistManager.class);
		
		// Same id and owner as the directly built playlist in onCreate, so isSameAs treats both as
		// one playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio222551/playlist_0";
		expander.sourceType = Playlist.SourceType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		
		// Set the playlist that will be expanded into
		Audio222551_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// Pass the resource IDs of the desired playlists to the service
		expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.FILES_RES_ID", R.array.Audio222551_track_files);
		expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio222551_track_titles);
		expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio222551_track_descriptions);
		expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio222551_track_types);

		// Pass the filename we want to save the playlist under
		expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.FILENAME", "Audio222551_playlist.json");
		// Request that the service save the expanded playlist after expanding it.
		expandIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		// Start the service
		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than the given
	 * age; the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.action.LOAD", null, this, Audio222551_PlaylistManager.class);
		loadIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.FILENAME", "Audio222551_playlist.json");
		loadIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Stores the list position before leaving, so restoreScrollPosition can bring the list back to
	 * it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		retainingConfig = false;
	}
	
	/**
	 * Every key written here is read back in onCreate under the same name; renaming one on only
	 * one side drops that value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is open; otherwise the
		// last stored value is not written.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * A titleColor of -1 means take the primary text color of the toolbar theme; if that theme
	 * does not resolve, accentColor keeps its earlier value. The indicator color is the theme's
	 * secondary text color, which marks shuffle and repeat as off, while the accent color marks
	 * them as on.
	 */
	private void applyThemeColors(int titleColor) {
		if (titleColor == -1) {
			int themeResId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Resources.Theme toolbarTheme = ThemeUtil.createTheme(this, themeResId);
				titleColor = ThemeUtil.getPrimaryTextColor(toolbarTheme);
				accentColor = titleColor;
			}
		} else {
			accentColor = titleColor;
		}
		// Starts equal to the accent so the indicators still get a color when the theme is
		// missing.
		indicatorColor = accentColor;
		int themeResId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Resources.Theme toolbarTheme = ThemeUtil.createTheme(this, themeResId);
			indicatorColor = ThemeUtil.getSecondaryTextColor(toolbarTheme, accentColor);
		}
		
		ImageView iPlay = (ImageView)findViewById(R.id.play);
		if (iPlay != null) {
			iPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView iPause = (ImageView)findViewById(R.id.pause);
		if (iPause != null) {
			iPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tTitle = (TextView)findViewById(R.id.track_title);
		if (tTitle != null) {
			tTitle.setTextColor(accentColor);
		}
		TextView tCurrent = (TextView)findViewById(R.id.time_current);
		if (tCurrent != null) {
			tCurrent.setTextColor(accentColor);
		}
		ImageView iPrevious = (ImageView)findViewById(R.id.prev);
		if (iPrevious != null) {
			iPrevious.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView iNext = (ImageView)findViewById(R.id.next);
		if (iNext != null) {
			iNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView tShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (tShuffle != null) {
			tShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView tRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (tRepeat != null) {
			tRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tTotal = (TextView)findViewById(R.id.time_total);
		if (tTotal != null) {
			tTotal.setTextColor(accentColor);
		}
	}
	
	/**
	 * Called with colors taken from the toolbar; a toolbarColor of -1 leaves the control bar
	 * background unchanged while the title color is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			
			LinearLayout l = (LinearLayout)findViewById(R.id.music_controls);
			if (l != null) {
				l.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyThemeColors(titleColor);
	}
	
	/**
	 * Preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys written by setShuffleMode
	 * and setRepeatMode.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ralsator.souratalkahfsheikhalijaber.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns SEQUENTIAL when nothing is stored; valueOf throws if the stored text is not a mode
	 * name.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}
	
	/**
	 * The playlist and service fallbacks only apply when the preferences object is null, so the
	 * stored value normally wins.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (currentPlaylist != null) {
				result = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	/**
	 * OFF shows the plain icon in the indicator color, ONE_TRACK the repeat-one icon in the
	 * accent, and ALL_TRACKS the plain icon in the accent; any other mode falls back to the plain
	 * icon in the indicator color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img == null) {
			return;
		}
		
		boolean changeColor = true;
		int color = 0;
		
		switch (mode) {
			case OFF:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			case ONE_TRACK:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			// The colorPrimary filter set in this case is replaced by the accent filter applied
			// after the switch.
			case ALL_TRACKS:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));

				color = accentColor;
				break;
			default:
				changeColor = false;
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
		}
		
		if (changeColor) {
			img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in the indicator color; SHUFFLE only recolors the current
	 * drawable to the accent.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (img == null) {
			return;
		}
		
		boolean changeColor = true;
		int color = 0;
		
		switch (mode) {
			case SEQUENTIAL:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				changeColor = false;
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				img.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
		}
		
		if (changeColor) {
			img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (currentPlaylist != null) {
				result = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		
		return result;
	}
	
	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service on the
	 * track it is playing. If the service's playlist is a different playlist, the service is left
	 * untouched. The current index is found by trusting the service's own index when its item is
	 * the service's current item, otherwise by searching the new playlist first for the item and
	 * then for its uri. Example: the service is on track X at index 3, and X sits at index 5 in
	 * the new list, so index 5 is set.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// Playlist.prepareComparison is called before each matches check; when the lists
				// already match, only the state is copied.
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// Find the service's current item in the new playlist to keep both in sync.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// An index of -1, or one whose item is not what the service is playing, means
					// the service's index is stale and must be searched for.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is carried over so the list can show the right row
				// as playing or paused.
				playlist.playerState = audioService.getState();
			}

			// Also reached when the service had no playlist, which simply hands it this one.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Makes the given position current in the activity's playlist and, when the adapter has an
	 * item there and the service is connected, gives the service the playlist and sends PLAY with
	 * the index. Without a service nothing is sent and only the index changes.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		
		// The item is taken from the adapter, so a position beyond the shown list plays nothing.
		if (item != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			
			Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playbackIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TRACK_INDEX", position);
			startService(playbackIntent);
			
			// Reset title view so correct track title will be displayed
			titleView = null;
			
			// If the service is not bound yet, binding with the same intent makes
			// onServiceConnected run, which calls updateSeekBar itself.
			if (!audioServiceBound) {
				bindRequested = true; 
				bindService(playbackIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Update UI controls
			updateSeekBar();
		}
	}
	
	/**
	 * The title view is looked up lazily; playTrack and onStop clear it so the next call finds the
	 * view again.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Shows currentPlaylist in the list, creating the adapter the first time with this activity as
	 * click and context menu listener, then restores the saved scroll position. A pending
	 * auto-play only runs when the service is connected and is either stopped, or paused on
	 * another playlist, so a track already playing or paused here is never interrupted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// This activity has a RecyclerView to display the tracks in the playlist
		if (recyclerView.getAdapter() == null) {
			// The playlist may still be null here; the adapter receives it anyway and is updated
			// when the manager reports.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
			if (adapter != null) {
				// Request adapter to refresh the list
				adapter.setPlaylist(currentPlaylist);
			}
		}
		
		restoreScrollPosition();
		
		if (currentPlaylist == null) {
			return;
		}
		
		if (audioService == null) {
			return;
		}
		
		// The auto-play request is used up whether or not it started playback, so it fires at most
		// once.
		if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayFirst) {
			boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		
		autoPlayFirst = false;
	}
	
	/**
	 * Uses the activity's own preferences file, not the shared one from getPrefs; a missing value
	 * scrolls to the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current track, using a synchronous commit.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Save the list index
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				// No visible items
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", position);

					if (currentPlaylist != null) {
						ed.putString("playerState", currentPlaylist.playerState.name());
						ed.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds this screen's playlist; broadcasts and
	 * controls are ignored or disabled otherwise.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * From Android 6.0 (API 23) changing system sounds needs the user's write settings grant;
	 * earlier versions always allow it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A device without a phone radio counts as Wi-Fi only; a missing TelephonyManager is treated
	 * as a phone.
	 */
	private boolean isCellPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only when the cache service is bound and the named file exists at its cache path; an
	 * empty name is never cached.
	 */
	private boolean hasCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other type throws, and the callers only
	 * pass ringtone, notification or alarm.
	 */
	private String getSoundTypeName(int soundType) {
		int nameId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameId);
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for the ringtone a device with a phone radio. Each failure shows its own toast. Otherwise
	 * the ringtone service receives the item, the playlist's audio folder and the sound type, and
	 * reports back with a RINGTONE_SET or ERROR broadcast.
	 */
	private void setMediaAsSound(int position, int soundType) {
		if (isStorageMounted()) {
			if (currentPlaylist != null) {
				// Get the audio item represented by the context menu item
				AudioItem audioItem = null;
				if (currentPlaylist.isValidIndex(position)) {
					audioItem = currentPlaylist.getItem(position);
				}
				
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Unable to set a live stream as a sound
						Toast.makeText(Audio222551.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds can still be set on a Wi-Fi only device;
						// only the ringtone is refused.
						if (!isCellPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
							// Device is Wi-Fi only and the user is attempting to set the ringtone, which is not possible
							Toast.makeText(Audio222551.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Initiate the set ringtone service
							Intent intent = new Intent(Audio222551.this, SetRingtoneService.class);
							// Pass the audio file that will become the ringtone.
							intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.AUDIO_ITEM", audioItem);
							
							intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
							
							// Pass the type of sound to set.
							intent.putExtra("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.RINGTONE_TYPE", soundType);
							
							// Start the service.
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio222551.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio222551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio222551.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Both buttons use the same listener, which tells them apart by the which value; a back press
	 * goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Remembers the sound request, then asks the user to open the system write settings screen.
	 * Request code 50 brings the result back to onActivityResult, which continues with
	 * requestStoragePermission. Declining or cancelling clears the pending request.
	 */
	private void requestSettingsPermission(final int requestCode, final int itemIndex) {
		// Request ACTION_MANAGE_WRITE_SETTINGS permission
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						
						return;
						
					// The pending request stays set while the settings screen is open, because
					// onActivityResult needs it afterwards.
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ralsator.souratalkahfsheikhalijaber"));
						startActivityForResult(intent, 50);
						
						return;
				}
				
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * Second step of setting a sound. When storage write is already granted the sound is set at
	 * once; otherwise the system dialog is shown, preceded by an explanation when the platform
	 * asks for one, and the result comes back through onRequestPermissionsResult with the same
	 * request code.
	 */
	private void requestStoragePermission(int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Write permission is needed to save the sound file.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// requestCode doubles as the sound kind: 1 ringtone, 2 notification, 3 alarm.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// If we should give explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The Android system thinks the app should show a prompt illustrating
				// why the permission is needed.

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								
								return;
								
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio222551.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);

								return;
						}
						
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// The result arrives in onRequestPermissionsResult
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			// Permission already granted; set the sound directly
			switch (requestCode) {
				case 1:
					setMediaAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setMediaAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setMediaAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * The permission result carries no track, so the index saved in pendingItemIndex is used. A
	 * denial sets nothing. The pending request is cleared on every path, including codes handled
	 * by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted; WRITE_EXTERNAL_STORAGE
					switch (requestCode) {
						case 1:
							setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
							break;

						case 2:
							setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;

						case 3:
							setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// Cleared last so setMediaAsSound above still used the stored index.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Request code 50 is the return from the write settings screen. If the grant was given and a
	 * request is still pending, the flow moves on to the storage permission step; otherwise the
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Returning from the write settings screen
			if (canWriteSettings()) {
				// Both values must be set; a request cleared by a dialog cancel is not resumed.
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The share action is pinned to the toolbar or removed, and the refresh item kept only for
	 * expandable playlists. refreshItem is kept so showRefreshAction and hideRefreshAction can
	 * swap its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			// Always show the share icon in the action bar.
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Change the placeholder icon
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// If the spinner was asked for before the menu existed, it is applied now that the refresh
		// item can be found.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entry that matches the current mode each time the menu opens; any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null) {
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int id;
				switch (repeat) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Most items are handled here; those that leave handled false also go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio222551.this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.goto_current_track:
				if (currentPlaylist != null && audioService != null && currentPlaylist.isSameAs(audioService.getPlaylist())
						&& currentPlaylist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
				} else {
					Toast.makeText(Audio222551.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			// Shuffle works even with no playlist, because the mode is still saved in preferences
			// and applied to the service playlist.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// Repeat changes are only made when a playlist exists; otherwise the item passes to
			// the base class unchanged.
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				eventPrefix();
				getActivityTitleForAnalytics();
				break;
			// The share text is picked in order: the service's now-playing text when a track is
			// loaded and it is not the no_track text, followed by the stream uri for streams;
			// otherwise a description of the activity's current item; otherwise a line naming the
			// app.
			case R.id.share:
				String message = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					// Get now playing text
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlayingText);
					}
					// Add the url of a stream
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					// Reached when no track is loaded in the service but the activity's playlist
					// has a current index.
					AudioItem currentItem = currentPlaylist.getCurrentItem();
					message = describeItem(currentItem);
				}
				
				// Also covers a loaded track that has neither now-playing text nor a stream uri.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * A negative position comes from a row that no longer maps to a track and is ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		// Analytics
		eventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item's group id names the action and its item id is the playlist position, which
	 * onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification sound, 3
	 * alarm sound and 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
			return;
		}

		AudioItem selectedItem = currentPlaylist.getItem(position);
		
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);

			// Track info is only offered when the position holds an item.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is hidden on devices without a phone radio, matching the refusal in
		// setMediaAsSound.
		if (ringtoneEnabled && isCellPhone()) {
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
	
	/**
	 * Dispatches on the group id, with the item id as the playlist position; an item id of -1 and
	 * unknown groups go to the base class. Only the play entries, groups 11, 14 and 15, set
	 * logEvent.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		// The item id is a playlist position, so -1 cannot be one of this screen's entries.
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		boolean logEvent = false;
		
		switch (item.getGroupId()) {
			// Each sound kind first needs the write settings grant and then the storage
			// permission; both steps carry the same request code and position.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemIndex);
					} else {
						requestSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemIndex);
					} else {
						requestSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemIndex);
					} else {
						requestSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(itemIndex);
						if (audioItem != null) {
							String message = describeItem(audioItem);
							
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Audio222551.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio222551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				
			// Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
			// metadata fetch for pendingTrackItem.
			case 6: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
				
			// Download then play for a remote file that is not a live stream. A PLAY PendingIntent
			// carrying the index, playlist id, manager prefix and title is given to the cache
			// service, which fires it when the download allows. It also carries a PendingIntent
			// for the playlist manager's LOAD request.
			case 11: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent takes its own request code from the generator, so the
						// play and load intents do not replace each other.
						int requestCode = RequestCodeGenerator.next();

						Playlist playlist = currentPlaylist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.audio.action.PLAY", null, Audio222551.this, AudioService.class);
						playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYLIST_MANAGER_PREFIX", Audio222551_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TITLE", title);
						}

						// Create a LOAD intent to load the playlist
						Intent pmLoad = Audio222551_PlaylistManager.createLoadIntent(Audio222551.this, "Audio222551_playlist.json");
						// The nested LOAD intent lets the playback service reload this playlist
						// from its saved file.
						playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio222551.this, RequestCodeGenerator.next(), pmLoad, 0));
						
						PendingIntent pi = PendingIntent.getService(Audio222551.this, requestCode, playIntent, 0);
						if (pi != null) {
							// Start caching; the play intent is sent once the download allows it.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pi);
							} else {
								Intent cacheIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY_INTENT", pi);
								startService(cacheIntent);
							}
							logEvent = true;
						} else {
							Toast.makeText(Audio222551.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Plain download without auto-play, through the bound service when connected or
			// through a DOWNLOAD intent otherwise.
			case 12: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DOWNLOAD", null, Audio222551.this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							cacheService.downloadAudio(audioItem.uri, false);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (currentPlaylist != null && cacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			// Both play entries start the track at that position the same way.
			case 14:
			case 15: {
				playTrack(itemIndex);
				logEvent = true;
				break;
			}
			// Pauses only when the chosen row is the service's current track on this playlist; any
			// other row is ignored.
			case 16: {
				if (audioService != null && currentPlaylist != null) {
					boolean isPlayingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					if (isPlayingPlaylist && currentPlaylist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio222551.this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && currentPlaylist != null) {
					boolean isPlayingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					if (isPlayingPlaylist && currentPlaylist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio222551.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			// Restarts a track from its start: the current track is sought to 0, and the cache
			// service's stored progress for that uri is reset to 0 for any row. The list is then
			// redrawn so the row shows the reset.
			case 18: {
				if (audioService != null && currentPlaylist != null) {
					boolean updateList = false;
					boolean isPlayingPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					if (isPlayingPlaylist && currentPlaylist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(currentPlaylist.getUri(itemIndex), 0);
						}
						updateList = true;
					} else if (cacheService != null) {
						// A row that is not playing only has its stored progress reset, which
						// needs the bound cache service.
						cacheService.setProgress(currentPlaylist.getUri(itemIndex), 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service when connected or a DELETE intent
			// otherwise.
			case 19: {
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(itemIndex);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.AudioCache.action.DELETE", null, Audio222551.this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		if (logEvent) {
			eventPrefix();
			getActivityTitleForAnalytics();
		}
			
		return true;
	}

	/**
	 * Builds the share text for one item: the title followed by whatever of album, artist and year
	 * exist in parentheses, then the uri for streams. Example: title "Song", album "Hits", artist
	 * "Band" gives "Song (Hits, Band)"; with only artist "Band" it gives "Song (Band)".
	 */
	private String describeItem(AudioItem item) {
		String name = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean testAlbum = (album != null && album.length() > 0);
				boolean testArtist = (artist != null && artist.length() > 0);
				boolean testYear = (year != null && year.length() > 0);
				
				// The parentheses are only added when at least one detail exists, so a bare title
				// stays bare.
				if (testAlbum || testArtist || testYear) {
					title += " (";
					if (testAlbum) {
						title += album;
						if (testArtist) {
							title += ", " + artist;
						}
						if (testYear) {
							title += ", " + year;
						}
					} else {
						if (testArtist) {
							title += artist;
							if (testYear) {
								title += ", " + year;
							}
						} else {
							if (testYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				
				// Streams get their address appended so the receiver can open it.
				if (item.isStream()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				
				name = title;
			} else {
				// Without a title the uri is used, and with neither the name stays empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					name = item.uri;
				}
			}
		}

		// The name is always wrapped in the listening_to text, even when it is empty.
		return getString(R.string.listening_to, name);
	}
	
	/**
	 * Builds the two managed dialogs; the base class handles any other id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			case TRACK_INFO: {
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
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
				break;
			}
			
			// Indeterminate progress shown while metadata is fetched. Cancelling stops the task,
			// clears the pending item and removes the dialog so the next request builds a fresh
			// one.
			case 3: {
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				// Does nothing when no task is running, for example when the fetch already ended.
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				
				dialog = gettingTrackInfoDialog;
				break;
			}
			
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}

	/**
	 * True for a non-null uri that differs from the last fetched stream; a null uri counts as not
	 * new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Turns fetched metadata into the dialog texts. Null metadata and the shared empty metadata
	 * object are treated alike and give only the item title. Artist, album and year are always set
	 * empty, so those sections stay hidden, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata trackInfo) {
		// The empty metadata is recognised by identity, so only the shared object from
		// TrackMetadata.empty() matches.
		if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			// A non-empty song title from the metadata is added below the item title after a blank
			// line.
			trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + eol + eol + trackInfo.getSongTitle() : item.title;
			
			// Only a live stream has server lines: a status of 0 reads as offline and any other
			// value as online. The listener counts and bitrate follow, one per line.
			trackInfoShoutcast = !item.type.isLiveStream() ? "" : getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + eol
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + eol
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + eol
					+ getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Finishes a metadata fetch, whatever thread the callback ran on. The task and pending item
	 * are cleared first, so a late cancel of the progress dialog no longer acts. The dialog swap
	 * is posted to the main handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					
					fillTrackInfo(item, trackInfo);
					
					// A new dialog starts at the top; only a restored dialog uses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info dialog each time it is shown, and for the progress dialog starts the
	 * fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
			case TRACK_INFO: {
				// Each section's heading, divider and text are shown only when that text is
				// non-empty and hidden otherwise, so empty fields leave no gaps.
				if(showingTrackInfo && trackInfoView != null) {
					// Track title
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) { 
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) { 
							artistHeading.setVisibility(View.VISIBLE);
						}
						
						if (artistLine != null) { 
							artistLine.setVisibility(View.VISIBLE);
						}
						
						if (artistText != null) { 
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) { 
							artistHeading.setVisibility(View.GONE);
						}
				
						if (artistLine != null) { 
							artistLine.setVisibility(View.GONE);
						}
						
						if (artistText != null) { 
							artistText.setVisibility(View.GONE);
						}
					}
	
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) { 
							albumHeading.setVisibility(View.VISIBLE);
						}
						
						if (albumLine != null) { 
							albumLine.setVisibility(View.VISIBLE);
						}
						
						if (albumText != null) { 
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) { 
							albumHeading.setVisibility(View.GONE);
						}
						
						if (albumLine != null) { 
							albumLine.setVisibility(View.GONE);
						}
						
						if (albumText != null) { 
							albumText.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) { 
							yearHeading.setVisibility(View.VISIBLE);
						}
						
						if (yearLine != null) { 
							yearLine.setVisibility(View.VISIBLE);
						}
						
						if (yearText != null) { 
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) { 
							yearHeading.setVisibility(View.GONE);
						}
						
						if (yearLine != null) { 
							yearLine.setVisibility(View.GONE);
						}
						
						if (yearText != null) { 
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) { 
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastLine != null) { 
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						
						if (shoutcastText != null) { 
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) { 
							shoutcastHeading.setVisibility(View.GONE);
						}
						
						if (shoutcastLine != null) { 
							shoutcastLine.setVisibility(View.GONE);
						}
						
						if (shoutcastText != null) { 
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) { 
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						
						if (descriptionLine != null) { 
							descriptionLine.setVisibility(View.VISIBLE);
						}
						
						if (descriptionText != null) { 
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// The scroll is applied in a post so it runs after the dialog is laid
							// out; only this branch restores the saved offset.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) { 
							descriptionHeading.setVisibility(View.GONE);
						}
						
						if (descriptionLine != null) { 
							descriptionLine.setVisibility(View.GONE);
						}
						
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			
			// Picks the metadata source: the stream's status page for live streams, the packaged
			// asset's file descriptor for assets, and the stream address for anything else. With
			// no pending item it only shows an error toast.
			case 3: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// For a live stream already fetched, the dialog is shown with empty metadata,
					// which gives just the title and description.
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							// Read the stream's status page
							pendingTrackItem = item;
							
							MetadataListener callback = new MetadataListener() {
								@Override
								public void onMetadataReady(TrackMetadata trackInfo) {
									showTrackInfo(item, trackInfo);
								}
							};
							
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						} else {
							// We already have the track info, so just show it
							showTrackInfo(item, TrackMetadata.empty());
						}
						break;
					}
					
					pendingTrackItem = item;
					
					MetadataListener callback = new MetadataListener() {
						@Override
						public void onMetadataReady(TrackMetadata trackInfo) {
							showTrackInfo(item, trackInfo);
						}
					};
					
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							String fileName = item.uri;
							String audioFolder = currentPlaylist.audioFolder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								fileName = audioFolder + "/" + fileName;
							}
							// Asset names are resolved inside the playlist's audio folder when one
							// is set, for example folder "tracks" and uri "a.mp3" give
							// "tracks/a.mp3".
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							pendingTrackItem = null;
							
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
						break;
					}
					
					// Remaining items are read by their uri.
					StreamMetadataTask task = new StreamMetadataTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
				} else {
					// Posted so the toast appears from the main thread after dialog preparation
					// finishes.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Audio222551.this, R.string.error_unable_to_get_metadata, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}
		}
	}
	
	// This receiver will handle broadcasts from the playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives the playlist manager's results. A loaded or expanded playlist replaces
		 * currentPlaylist with the modes taken from preferences, is synced to the service and
		 * shown; a failed load starts an expansion; an expansion error hides the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver will only receive the intents it registers for
			String action = intent.getAction();
			
			// isPlaying is computed against the old playlist before it is replaced; a service
			// without a playlist also counts, so it receives the new one.
			if ("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// A previous playlist was loaded.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
				
				// Use the prefs to determine playlist modes. Do not get modes from the playlist that
				// was just loaded, because those might not be up to date.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager hands its playlist over through a static holder rather than the
				// intent.
				Playlist playlist = Audio222551_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIcons();
					// Saves again so the file holds the modes just applied.
					savePlaylist();
					
					if (isPlaying) {
						// Set the service playlist so it doesn't get reloaded again.
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					
					updateSeekBar();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// The paused state may have been broadcast before the playlist was loaded
						startBlinking();
					}
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This playlist was just expanded
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
				// Use the prefs to determine playlist modes. Do not get modes from the playlist that
				// was just expanded, because those might not be up to date.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// Same adoption as for a loaded playlist, but without saving here, because the
				// expand request already asked the manager to save.
				Playlist playlist = Audio222551_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIcons();
					
					if (isPlaying) {
						// Set the service playlist so it doesn't get reloaded again.
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}

				// Hidden even when the manager returned no playlist, so the spinner never stays
				// on.
				hideRefreshAction();
			} else if ("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after saving
			} else if ("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status text is not a known status name.
					PlaylistManagerStatus pmStatus = PlaylistManagerStatus.valueOf(status);
					
					switch (pmStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// This receiver will handle broadcasts from the ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver will only receive the intents it registers for
			String action = intent.getAction();
			
			if ("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the sound is set
			} else if ("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here
			}
		}
	}

	/**
	 * Updates the controls from playback broadcasts, but only while the service is playing this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver will only receive the intents it registers for
			String action = intent.getAction();
			
			// Broadcasts about another screen's playlist would otherwise overwrite these controls.
			if (!isPlayingPlaylist()) {
				// Ignore broadcasts that do not belong to this playlist.
				return;
			}
			
			if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.STATE");
				intent.getIntExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 0);
				
				// Update UI controls
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is starting: its title is shown, the pause button appears, and
					// progress goes back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						
						stopBlinking();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						
						break;
						
					// updateSeekBar sets the new duration and restarts the once-a-second progress
					// updates.
					case Playing:
						updateSeekBar();
						
						updateControls(true);
						stopBlinking();
						break;
						
					// Paused playback is shown by blinking the current time.
					case Paused:
						updateControls(false);
						startBlinking();
						break;
						
					// Clears the title unless it already shows the no_track text.
					case Stopped:
						resetSeekBar();

						updateControls(false);
						stopBlinking();

						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// leave the current status alone.
						} else {
							setTrackTitle("");
						}
						
						break;
						
					default:
						break;
				}
				
				// Rows show their track's play state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.POSITION_CHANGED".equals(action)) {
				// Seeks reported by the service are shown at once instead of waiting for the next
				// progress tick.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ralsator.souratalkahfsheikhalijaber.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatMillis(position));
				}
			} else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped, a real text is
				// blanked unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// Keep the current text
						} else {
							text = "";
						}
					}
				}

				setTrackTitle(text);
				
			} else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do on track change
			} else if ("com.ralsator.souratalkahfsheikhalijaber.broadcast.ERROR".equals(action)) {
				// The service's error message takes the title line.
				String text = intent.getStringExtra("com.ralsator.souratalkahfsheikhalijaber.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * what the service is playing, returning whether any row icon changed. The activity field must
	 * be set before execute, since every read goes through it. onStop cancels it, and each loop
	 * checks isCancelled so it ends early.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio222551 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.currentPlaylist;
			boolean changedIcon = false;
			
			// Without a bound cache service there are no records to check and false is returned.
			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean cacheDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Get whether the current playlist is the service playlist.
					boolean isCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// Get the current item, if this is the current playlist
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// Loop through all items in the playlist.
					int playlistSize = activity.currentPlaylist.size();
					// Per item, with the service connected: cached records whose file is gone, or
					// with caching off, lose their persistent flag; finished downloads become
					// persistent when the file exists or are reset to NONE otherwise; queued
					// downloads restart when auto-download is on; playing or streaming marks move
					// to STOPPED on items that are not current; and the current item is marked
					// STREAMING, PLAYING or PAUSED.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem ai = activity.currentPlaylist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							boolean isCurrentItem = ai.isSameAs(currentItem);

							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);

								// A cached record stays valid only while caching is enabled and
								// its file still exists.
								if (item.cached) {
									// If the cached file is missing, then invalidate the cache item.
									if (!(cacheEnabled && activity.hasCachedFile(item.fileName))) {
										activity.cacheService.setPersistent(uri, false);
										changedIcon = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// The file was downloaded
									if (cacheEnabled && activity.hasCachedFile(item.fileName)) {
										activity.cacheService.setPersistent(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changedIcon = true;
								}

								CacheItem.CacheState state = item.state;
								// Only remote files that are not live streams are downloaded
								// again.
								if (cacheDownload && state == CacheItem.CacheState.QUEUED) {
									// Restart the download
									if (ai.isRemote() && !ai.type.isLiveStream()) {
										activity.cacheService.downloadAudio(ai.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									// The item is no longer the one being played
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changedIcon = true;
								}
							}
							
							// The current item's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changedIcon = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changedIcon = true;
								}
							}
						}
					}
				} else {
					// Without the service only the file checks run; the continue statements skip
					// items whose records need no change.
					int playlistSize = activity.currentPlaylist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem ai = activity.currentPlaylist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;

							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem item = activity.cacheService.getCacheItem(uri);

								if (item.cached) {
									if (cacheEnabled && activity.hasCachedFile(item.fileName)) {
										continue;
									}
									// The cached file is missing, so invalidate the cache item.
									activity.cacheService.setPersistent(uri, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.hasCachedFile(item.fileName)) {
										activity.cacheService.setPersistent(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changedIcon = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}
			
			return changedIcon;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Redraws the list only when a mark changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedIcon = (Boolean)result;
			if (!isCancelled() && changedIcon && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call, since onStop drops it. With the service on this
	 * playlist it enables the bar and fills it from the service; otherwise it resets every control
	 * to the idle state.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// A connected service playing another playlist counts as idle for this screen.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when the title is stale: no
					// view yet, no text, or the no_track text.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTime;
					int currentPos = audioService.getCurrentPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						currentTime = FormatUtils.formatMillis(currentPos);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					
					setCurrentTime(currentTime);
					
					String totalTime;
					currentPos = audioService.getDuration();
					if (currentPos != -1) {
						totalTime = FormatUtils.formatMillis(currentPos);
					} else {
						totalTime = "0:00";
					}
						
					setTotalTime(totalTime);
					
					if (audioService.isPlaying()) {
						// Call the progress updater after a short delay
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// Only drags by the user seek; progress set by the updater also calls this
				// listener with fromUser false and is ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(FormatUtils.formatMillis(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				
				// Shows pause while the service is playing and play otherwise.
				updateControls(audioService.isPlaying());
			} else {
				// Idle state: seek bar disabled at zero, both times 0:00, no_track title, blinking
				// stopped and list redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Clears progress without touching the duration or the title.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Exactly one of play and pause is visible: pause only while the service is playing this
	 * screen's playlist.
	 */
	private void updateControls(boolean isPlaying) {
		// Playback of another playlist counts as not playing, so play stays visible here.
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Blinks the current time to mark a paused track; stopBlinking ends it.
	 */
	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Restores visibility because the blink may have stopped on its hidden phase; nothing happens
	 * before the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Turns the refresh item into a spinner, or, when the menu does not exist yet, sets
	 * startProgressWhenReady so onCreateOptionsMenu applies it. The flag is cleared once the
	 * spinner is applied.
	 */
	private void showRefreshAction() {
		boolean startProgress = false;
		// Show the progress on the refresh button, or remember to do so once the menu exists
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		} else {
			startProgress = true;
		}
		
		startProgressWhenReady = startProgress;
	}

	/**
	 * Restores the refresh icon and drops any request waiting for the menu.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * The playlist is placed in the manager's static holder before the SAVE intent, which names
	 * the file to write.
	 */
	private void savePlaylist() {
		// Save the playlist
		Intent saveIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.action.SAVE", null, this, Audio222551_PlaylistManager.class);
		
		// Pass the filename we want to save the playlist as
		saveIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.PlaylistManager.extra.FILENAME", "Audio222551_playlist.json");
		
		// Set the playlist to save
		Audio222551_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		
		// Start the service
		startService(saveIntent);
	}

	/**
	 * Binds to the playback service once, registers the playback, ringtone and playlist manager
	 * receivers on the local broadcast manager, and refreshes the seek bar. Each receiver is only
	 * created when its field is null, and onStop clears the fields, so a start after a stop
	 * registers them again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayMode(this);
		
		// Bind to AudioService if it exists
		if (!audioServiceBound && !bindRequested) {
			// Binding with the START action and player type 0 creates the service if needed; the
			// connection callback completes the setup.
			bindRequested = true; 
			Intent startIntent = new Intent("com.ralsator.souratalkahfsheikhalijaber.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 0);
			
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Local broadcasts only reach receivers in this process, and only while they are
		// registered between onStart and onStop.
		if (audioServiceReceiver == null) {
			// Create a broadcast listener for AudioService broadcasts.
			IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfsheikhalijaber.broadcast.STATE_CHANGED");
			filter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralsator.souratalkahfsheikhalijaber.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(); 
			
			if (audioServiceReceiver != null) {
				// Register the receiver for result status updates.
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Create a broadcast listener for SetRingtoneService broadcasts.
			IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralsator.souratalkahfsheikhalijaber.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(); 
			
			if (ringtoneReceiver != null) {
				// Register the receiver for result status updates.
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			// Create a broadcast listener for Audio222551_PlaylistManager broadcasts.
			IntentFilter filter = new IntentFilter("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralsator.souratalkahfsheikhalijaber.Audio222551.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(); 

			if (playlistReceiver != null) {
				// Register the receiver for result status updates.
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows the idle state or, with a service still bound from before, its current progress.
		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding it, cancels the cache pass, unbinds the service and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio222551_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelling with interruption ends the cache pass early; its result is then not applied.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Clearing bindRequested lets the next onStart bind again.
		if (audioServiceBound) {
			unbindService(audioConnection);
			
			audioServiceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again on the next start.
		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}

	/**
	 * Cancels a metadata fetch so its callback does not open a dialog on a destroyed screen, and
	 * drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		// The blinker repeats on the main looper until stopped, so it must not outlive the screen.
		stopBlinking();
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks a configuration change in progress; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Brings an expandable playlist up to date on return: after an earlier expansion it expands
	 * again, and after a save it loads the file if it is younger than 86,400,000 ms (24 hours).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			
			// The manager's last recorded status decides which request is sent.
			PlaylistManagerStatus pms = Audio222551_PlaylistManager.readStatus(this);
			if (pms == PlaylistManagerStatus.EXPANDED) {
				// Expand playlist and save it
				expandPlaylist();
			} else if (pms == PlaylistManagerStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the control bar buttons; buttons that need the service do nothing while it is not
	 * connected.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			// Play hands the service this playlist and starts its current track, or track 0 when
			// there is no playlist.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio222551.this, audioService.getClass());
					// An unplayed playlist's current index may be -1; how the service handles that
					// index is up to the service.
					playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					playIntent.putExtra("com.ralsator.souratalkahfsheikhalijaber.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					// Analytics
					eventPrefix();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio222551.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio222551.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// When the service is on this playlist the skip goes to the service; otherwise only
			// the activity's current index moves and the list is redrawn, without playing
			// anything.
			case R.id.prev:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio222551.this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio222551.this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
				
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			case R.id.indicator_repeat: {
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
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
				break;
			}
			// Toggles between sequential and shuffled order, with a toast naming the new mode.
			case R.id.indicator_shuffle: {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Applies the shuffle mode to the activity's playlist and the service's playlist, updates the
	 * icon, stores the mode and shows the message if one is given. Switching to SHUFFLE reshuffles
	 * both lists.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		
		// The service playlist may be the very object the activity holds, after onServiceConnected
		// adopted it.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Since shuffling involves a random factor, copy the activity's shuffled order
				// to the service playlist when it fits, so both playlists stay the same.
				boolean copyPlaylist = false;
				
				if (currentPlaylist != null) {
					Playlist activityPlaylist = currentPlaylist;
					// The order is copied when the service list is empty or has as many items as
					// the shuffle order. Example: a 12-entry order and 12 service items are
					// copied; with 10 service items the service list is shuffled on its own.
					if (activityPlaylist != null && activityPlaylist.shuffleOrder != null
							&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
							|| activityPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
						servicePlaylist.shuffleOrder = new ArrayList<>(activityPlaylist.shuffleOrder);
						copyPlaylist = true;
					}
				}

				if (!copyPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		
		// Stored mode is what getShuffleMode returns from now on, across restarts.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());

				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service, then on the activity's playlist, updates the icon and stores
	 * the mode where getRepeatMode reads it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());

				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast so quick taps replace the shown text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created on first use with empty text, which is replaced before it is shown.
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
