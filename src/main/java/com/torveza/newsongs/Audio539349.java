/*
 * Runs an Android screen that lists one playlist's tracks, drives a separately bound audio service
 * through start intents, and keeps a seek bar, time labels, play/pause buttons and shuffle/repeat
 * icons in step with that service. The playlist is either built at once from string-array
 * resources or loaded and expanded by a playlist manager service, which reports back through local
 * broadcasts that PlaylistManagerReceiver handles. The audio and cache services are bound, and the
 * three receivers registered, in onStart, and all are released in onStop, so service and broadcast
 * state only reach the screen while it is started. Per-track context menus set sounds after
 * permission checks, share text, manage cached downloads and open a track-info dialog filled by
 * background tasks. Shuffle and repeat modes persist in shared preferences and are copied onto
 * every playlist the activity adopts.
 */
package com.torveza.newsongs;

import android.app.AlertDialog;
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
import java.util.ArrayList;

public class Audio539349 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Shared by every instance of this screen and created once in the static block;
	 * isParentReachable asks it whether the parent screen can be reached for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	private static boolean initialized;

	static {
		parentChecker = new AndromoActivity.ParentChecker();
		initialized = true;
	}

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * set-as-sound request that was waiting for that permission.
	 */
	static final int SETTINGS_REQUEST_CODE = 50;
	/**
	 * Bind action used in onStart; ACTION_PLAY_AUDIO is the action of the play intent that a
	 * finished download fires in the download-and-play menu entry.
	 */
	static final String ACTION_START_AUDIO = "com.torveza.newsongs.audio.action.START";
	static final String ACTION_PLAY_AUDIO = "com.torveza.newsongs.audio.action.PLAY";
	/**
	 * Keys into the saved-instance bundle. onSaveInstanceState writes them and onCreate reads them
	 * back, so a rotation keeps the info dialog, its pending lookup, the status line and the
	 * refresh flags.
	 */
	static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String STATE_BAD_HTML = "LastBad7Html";
	static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String STATE_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
	static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String STATE_STATUS_TEXT = "StatusText";
	static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Launch-intent extra naming a track index to start playing once both the playlist and the
	 * audio service are ready; -1 or absent means none.
	 */
	static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * The list position, current track and player state go into this activity's own preferences
	 * through getPreferences, while the repeat and shuffle keys go into the named file returned by
	 * getPrefs.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Used as the id of every playlist this screen builds, so isSamePlaylist can recognise the
	 * service's playlist as this screen's one.
	 */
	private static final String PLAYLIST_URI = "Audio539349/playlist_980727_850642_539349";
	/**
	 * Position of this class in the activity_000_classes array, found in onCreate; -1 until found.
	 * The share fallback text passes it to NameUtils.
	 */
	int activityIndex;
	/**
	 * Both colours start at the same constant and are replaced by applyTheme before any control is
	 * tinted with them.
	 */
	private int primaryColor;
	private int secondaryColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across rotation and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set before
	 * bindService is called; onStart checks both so a bind still in progress is not repeated, and
	 * onStop unbinds whenever bindRequested is set.
	 */
	private boolean serviceBound;
	private boolean cacheServiceBound;
	private boolean bindRequested;
	private boolean cacheBindRequested;
	/**
	 * Contents of the track-info dialog, filled by fillTrackInfo, saved in instance state and
	 * shown by onPrepareDialog; an empty or null field hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * When true, the first track is played as soon as the service connects or the playlist view is
	 * refreshed; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the playlist comes from the playlist manager (file load or expansion) rather than
	 * being built from arrays in onCreate; it decides whether onStop saves the playlist and
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the framework asks for a retained instance during a configuration change and
	 * cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The activity's copy of the playlist; on connect it may be replaced by the service's own
	 * object when both have the same identity, so that both then share one current index.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	boolean showingTrackInfo;
	private int displayRotation;
	/**
	 * Pending auto-play index taken from the launch intent; -1 means no pending request.
	 */
	private int autoPlayTrack;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The set-as-sound request waiting on a permission dialog or the settings screen: code 1
	 * ringtone, 2 notification, 3 alarm, plus the track index. Both are -1 when nothing is
	 * pending.
	 */
	private int permissionRequestCode;
	private int permissionRequestPosition;
	/**
	 * Read from podcast preferences on every onStart.
	 */
	private PlayerType playerType;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private Toast toast;
	/**
	 * needRefreshAction keeps the refresh item in the options menu; progressWhenReady records a
	 * refresh-progress request made before the menu existed, which onCreateOptionsMenu then
	 * applies.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	/**
	 * Feature switches for the context and options menus; the constructor turns all of them on.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
	 * reads its scroll view's position.
	 */
	private View trackInfoView;
	/**
	 * Toggled on every blink tick to alternate the elapsed-time label between hidden and shown.
	 */
	private boolean timeBlinkVisible;
	/**
	 * Track whose info is being fetched; non-null while progress dialog 3 is showing. It is
	 * parcelled into instance state so the lookup restarts after the activity is recreated.
	 */
	AudioItem pendingItem;
	private AudioCacheController pendingInfoTask;
	/**
	 * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	MetadataTask currentTask;
	/**
	 * URL stored from the stream-info callback; hasNewHtml skips a network lookup for it. Declared
	 * volatile, so a write from any thread is seen by the next read on another.
	 */
	volatile String lastBadUrl;
	/**
	 * Created in the constructor and so tied to the thread that builds the activity; dialog
	 * changes from lookup callbacks are posted through it.
	 */
	private final Handler handler;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private Blinker timeBlinker;
	private Runnable seekBarUpdater;

	/**
	 * Builds "audio_event" by lower-casing the prefix and appending the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Sets every "none" marker to -1 and builds the service connections, the blinker and the
	 * seek-bar updater once, so each instance keeps the same callback objects for bind and unbind.
	 */
	public Audio539349() {
		super();
		primaryColor = -536870913;
		secondaryColor = -536870913;
		serviceBound = false;
		bindRequested = false;
		retainingInstance = false;
		playerType = PlayerType.STREAM;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;
		toast = null;
		handler = new Handler();
		activityIndex = -1;
		displayRotation = -1;
		autoPlayTrack = -1;
		permissionRequestCode = -1;
		permissionRequestPosition = -1;
		timeBlinkVisible = false;
		// On connect, takes the service from the binder, redraws the player, then reconciles
		// playlists: the service's non-empty playlist with the same identity is adopted as-is,
		// while a service with no or an empty playlist is given this screen's one. Any pending
		// auto-play runs only after that.
		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The later null checks on audioService cover a reference that yields no service.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				serviceBound = true;
				refreshPlayerUi();
				// A reconnect to paused playback of this playlist resumes the blinking time so the
				// paused state is visible.
				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
					startTimeBlink();
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// Adopting the service's object makes the list, the adapter and the
						// service share one playlist and current index; the saved position is
						// zeroed and resume turned off.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.savedPosition = 0;
							audioService.setResumeEnabled(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.savedPosition = 0;
						audioService.setResumeEnabled(false);
					}
					// An explicit index wins over the generic flag, and both are cleared
					// afterwards so auto-play runs only once per launch.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
				// Icons are re-read from preferences after the playlist swap, because the adopted
				// playlist may carry different modes.
				refreshPlayerControls();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; the service reference stays until onDestroy, and
				// onStop still unbinds because bindRequested is left set.
				serviceBound = false;
			}
		};
		// On connect, points the cache service at the shared "audio_cache.dat" file. When it holds
		// a map under another file name, that map is registered and saved under its own name
		// before switching; with no current file name it switches passing true, and with no map at
		// all it switches passing false.
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				cacheServiceBound = true;
				AudioCacheService cacheService = audioCacheService;
				if ("audio_cache.dat".length() > 0) {
					if (cacheService.cacheMap != null) {
						if (!"audio_cache.dat".equals(cacheService.currentFile)) {
							if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
								cacheService.switchCache("audio_cache.dat", true);
							} else {
								AudioCacheService.registerCacheMap(cacheService.currentFile, cacheService.cacheMap);
								cacheService.saveFile(cacheService.currentFile);
								cacheService.switchCache("audio_cache.dat", false);
							}
						}
					} else {
						cacheService.switchCache("audio_cache.dat", false);
					}
				}
				// This screen's own cache file is merged into the shared one by AudioCacheLoader
				// unless the cache service has recorded the file as not found or already has it as
				// its current file.
				if ("Audio539349_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(cacheService, "Audio539349_cache.dat")
						&& !"Audio539349_cache.dat".equals(cacheService.currentFile)) {
					Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
					loaderIntent.putExtra("com.torveza.newsongs.extra.FILENAME", "Audio539349_cache.dat");
					loaderIntent.putExtra("com.torveza.newsongs.extra.MERGE_AND_DELETE", true);
					cacheService.startService(loaderIntent);
				}
				// Every connection starts a fresh CacheRefreshTask holding this activity; onStop
				// cancels it.
				cacheRefreshTask = new CacheRefreshTask();
				cacheRefreshTask.activity = Audio539349.this;
				cacheRefreshTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheServiceBound = false;
				// The pending info task is dropped together with the cache binding.
				pendingInfoTask = null;
			}
		};
		// Blinks the elapsed time while playback is paused
		timeBlinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				// Visibility alternates on each tick; with the flag starting false the first tick
				// hides the label, the second shows it, and so on.
				if (currentTimeView != null) {
					int visibility;
					if (timeBlinkVisible) {
						visibility = View.VISIBLE;
					} else {
						visibility = View.INVISIBLE;
					}
					currentTimeView.setVisibility(visibility);
					timeBlinkVisible = (timeBlinkVisible ? false : true);
				}
			}
		});
		// Moves the seek bar and the elapsed time once and reposts itself after 1000 ms only while
		// the service reports playing, so it stops by itself after a pause or stop and
		// refreshPlayerUi restarts it.
		seekBarUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService == null) {
					return;
				}
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means unknown: the label shows "0:00" while -1 still goes
					// to setProgress, which the seek bar clamps to its minimum.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Builds the share text for a track. Example: title "Song", empty album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)"; for a URL track a space and the URI follow. With no title
	 * the URI alone is used, and with neither the text is empty. The result always goes through
	 * the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlaying = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasArtist) {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// Only URL tracks get their address appended; a file or asset track shows the
				// formatted title alone.
				if (track.isUrl()) {
					nowPlaying = (title.length() > 0 ? title + " " : title) + track.uri;
				} else {
					nowPlaying = title;
				}
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Entry to the set-as-sound flow once writing settings is allowed. The code and position are
	 * stored first so onRequestPermissionsResult can finish the job; if storage access is already
	 * granted the sound is set at once and the pending request cleared.
	 */
	private void checkPermissionForSet(int requestCode, int position) {
		this.permissionRequestCode = requestCode;
		this.permissionRequestPosition = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a dialog explains the need first; OK
			// requests the permission, while Cancel or back drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio539349.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
								return;
							default:
								permissionRequestCode = -1;
								permissionRequestPosition = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						permissionRequestPosition = -1;
					}
				});
				return;
			}
			// The sound code doubles as the permission request code, which lets
			// onRequestPermissionsResult map the answer back to ringtone, notification or alarm.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Storage access is already granted, so the sound type is chosen from the code right away.
		switch (requestCode) {
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.permissionRequestCode = -1;
		this.permissionRequestPosition = -1;
	}

	/**
	 * Explains, then opens the system screen that lets this package modify system settings. The
	 * stored code and position survive until onActivityResult reruns checkPermissionForSet, or are
	 * cleared if the user declines here.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		this.permissionRequestCode = requestCode;
		this.permissionRequestPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.torveza.newsongs"));
						startActivityForResult(intent, SETTINGS_REQUEST_CODE);
						return;
					}
					default:
						permissionRequestCode = -1;
						permissionRequestPosition = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				permissionRequestPosition = -1;
			}
		});
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the given maximum age.
	 * The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.torveza.newsongs.Audio539349.PlaylistManager.action.LOAD", null, this, Audio539349_PlaylistManager.class);
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.FILENAME", "Audio539349_playlist.json");
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from a track and optional stream status. With stream data the title
	 * becomes the track title, a blank line and the song title, and the stream text lists status,
	 * current/unique listeners, peak, maximum and bitrate on separate lines. Artist, album and
	 * year are always blanked, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem info, StreamStatus trackInfo) {
		String infoText;
		// An empty StreamStatus is compared by reference with StreamStatus.empty(), so only that
		// shared instance counts as "no stream data".
		if (trackInfo != null && trackInfo != StreamStatus.empty()) {
			String nl;
			nl = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = info.title
						+ nl
						+ nl
						+ trackInfo.getSongTitle();
			} else {
				trackInfoTitle = info.title;
			}
			// A non-zero status selects the online text, zero the offline text.
			infoText = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					+ nl
					+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
					+ nl
					+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
					+ nl
					+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
					+ nl
					+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = info.title;
			infoText = "";
		}
		trackInfoShoutcast = infoText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = info.description;
	}

	/**
	 * Ends a lookup: task fields are cleared at once on the calling thread, and the dialog swap is
	 * posted to the handler so the progress dialog is removed and the info dialog shown on the
	 * handler's thread.
	 */
	private void onTrackInfoReady(final AudioItem item, final StreamStatus trackInfo) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog drops the managed dialog, so the next showDialog(3) builds it
					// again through onCreateDialog.
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					// Each newly fetched track opens its description at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Stream-status results take the same path as every other lookup result.
	 */
	void callbackStreamStatus(AudioItem item, StreamStatus info) {
		onTrackInfoReady(item, info);
	}

	/**
	 * The lookup is over once its dialog shows.
	 */
	void callbackDisplayTrackInfo() {
		currentTask = null;
		pendingItem = null;
	}

	/**
	 * A new track's info opens at the top.
	 */
	void callbackSetTrackInfoScrollListener() {
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog and its button are built afresh for each track.
	 */
	void callbackCreateTrackInfoButtons() {
		removeDialog(2);
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the primary colour; SEQUENTIAL resets the
	 * drawable and uses the secondary colour. Unknown modes fall back to the sequential look.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		int color;
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's one, then persists
	 * it. When turning shuffle on, the service copies this screen's order if the item counts match
	 * or it has no items (10 and 10 copy; 10 against 12 makes the service shuffle on its own), so
	 * both normally walk the same order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedback) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean matched = false;
				if (playlist != null) {
					// A missing or empty service item list also accepts the copied order.
					if (playlist.shuffleOrder != null && (currentPlaylist.items == null || currentPlaylist.items.size() == 0 || playlist.shuffleOrder.size() == currentPlaylist.items.size())) {
						currentPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						matched = true;
					}
				}
				if (!matched) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode called straight after reads the
				// new value.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int color;
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service, the activity's playlist, the icon and preferences, in
	 * that order, then shows the optional feedback text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button code; the cancel
	 * listener covers back or an outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when the service is playing and is on this screen's playlist, so playback
	 * of another playlist still shows the play button. Buttons are looked up once and cached.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL that differs from the last stored bad URL; with lastBadUrl "x", "x"
	 * gives false and "y" gives true.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * A cache entry has a file only when the cache service is bound, the name is non-empty and the
	 * file at that absolute path exists on storage.
	 */
	private static boolean hasCachedFile(Audio539349 activity, String filename) {
		return activity.audioCacheService != null && filename != null && filename.length() > 0
				&& new File(filename).exists();
	}

	/**
	 * Hands a freshly loaded playlist to the service. If the service is on a playlist with the
	 * same identity but different contents or track, the playing track's position is carried over
	 * into the new list. The player state is copied as well, and the saved position reset.
	 */
	private void syncPlaylistWithService(Playlist loadedPlaylist) {
		if (audioService == null || loadedPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkState();
			Playlist oldPlaylist = playlist;
			// An identical reference, or a field-by-field match including the current index, means
			// the service already holds this screen's state, so the loaded list keeps its own
			// index.
			boolean sameReference = oldPlaylist == servicePlaylist;
			// Field-by-field comparison of the service's playlist with the current one
			boolean same = sameReference || (oldPlaylist instanceof Playlist
					&& EqualityUtils.equal(servicePlaylist.expandMode, oldPlaylist.expandMode)
					&& EqualityUtils.equal(servicePlaylist.id, oldPlaylist.id)
					&& EqualityUtils.equal(servicePlaylist.ownerClassName, oldPlaylist.ownerClassName)
					&& EqualityUtils.equal(servicePlaylist.folder, oldPlaylist.folder)
					&& EqualityUtils.equal(servicePlaylist.shuffleMode, oldPlaylist.shuffleMode)
					&& EqualityUtils.equal(servicePlaylist.resourceSource, oldPlaylist.resourceSource)
					&& EqualityUtils.equal(servicePlaylist.repeatMode, oldPlaylist.repeatMode)
					&& EqualityUtils.equal(servicePlaylist.startIndex, oldPlaylist.startIndex)
					&& EqualityUtils.equal(servicePlaylist.items, oldPlaylist.items)
					&& EqualityUtils.equal(servicePlaylist.shuffleOrder, oldPlaylist.shuffleOrder)
					&& servicePlaylist.getCurrentIndex() == oldPlaylist.getCurrentIndex());
			// Only a playlist with the same identity can inherit the playing track; a different
			// playlist leaves the service untouched and returns early.
			if (!same) {
				if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
					return;
				}
				int currentTrack = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only if it points at the item actually playing in
				// the loaded list too. Otherwise the track is searched for afresh.
				if (currentTrack == -1 || !AudioItem.isSame(loadedPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
					// Look the playing track up in the loaded playlist, first by item, then by uri
					currentTrack = -1;
					AudioItem findTrack = audioService.getCurrentItem();
					if (findTrack != null) {
						if (loadedPlaylist.items != null && findTrack != null) {
							int size = loadedPlaylist.items.size();
							for (int i = 0; i < size; i++) {
								if (findTrack.equals(loadedPlaylist.items.get(i))) {
									currentTrack = i;
									break;
								}
							}
						}
						// Second pass matches by URI ignoring case, so a track stored as
						// "Song.MP3" is found as "song.mp3" after a reload.
						if (currentTrack == -1) {
							String findPath = findTrack.uri;
							if (loadedPlaylist.items != null && findPath != null) {
								int size = loadedPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (findPath.equalsIgnoreCase(loadedPlaylist.items.get(i).uri)) {
										currentTrack = i;
										break;
									}
								}
							}
						}
					}
				}
				// An index still at -1 after both searches leaves the loaded list's own current
				// index unchanged.
				if (loadedPlaylist.isValidIndex(currentTrack)) {
					loadedPlaylist.setCurrentIndex(currentTrack);
				}
			}
			// The loaded list takes the service's state so the list shows playing or paused
			// correctly, even when nothing else changed.
			loadedPlaylist.playerState = audioService.getState();
		}
		// The loaded list replaces the service's playlist whenever the service has none or the
		// identities matched.
		audioService.setPlaylist(loadedPlaylist);
		audioService.savedPosition = 0;
	}

	/**
	 * One Toast object is created lazily and reused; later messages replace its text.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means the primary colour is taken from the toolbar theme; if that attribute
	 * is absent, the previous primary colour stays. The secondary colour is derived from the theme
	 * or else equals the primary one. Shuffle and repeat are tinted with the secondary colour
	 * here, and updateShuffleIcon and updateRepeatIcon re-tint them by mode when called later.
	 */
	private void applyTheme(int newPrimaryColor) {
		if (newPrimaryColor == -1) {
			int toolbarThemeAttrId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttrId != 0) {
				newPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId));
				primaryColor = newPrimaryColor;
			}
		} else {
			primaryColor = newPrimaryColor;
		}
		secondaryColor = primaryColor;
		int toolbarThemeAttrId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeAttrId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttrId), primaryColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Needs external storage in the "mounted" state, a valid index and a non-live track, and a
	 * phone-capable device for ringtones; each failure shows its own toast. Otherwise
	 * SetRingtoneService does the work with the item, its folder and the sound type.
	 */
	private void setAsSound(int position, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (selectedItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.torveza.newsongs.SetRingtoneService.AUDIO_ITEM", selectedItem);
						serviceIntent.putExtra("com.torveza.newsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.torveza.newsongs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the index on the activity's playlist, reads the item through the adapter's playlist,
	 * and only continues if both the item and the service exist. The service receives the playlist
	 * and a play intent with the index; if not yet bound, the same intent is used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.playlist == null ? null : adapter.playlist.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.savedPosition = 0;
			audioService.setResumeEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torveza.newsongs.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes refreshPlayerUi treat the title as unset and
			// take the new now-playing text from the service.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the saved status stays
	 * current.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. A minimal playlist with this screen's id, modes and owner is placed in the
	 * manager's static slot before the service starts. The refresh progress stays visible until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.torveza.newsongs.Audio539349.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio539349_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_URI;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist minimalPlaylist = builder.build();
		Audio539349_PlaylistManager.setCurrentPlaylist(minimalPlaylist);
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539349_track_files);
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539349_track_titles);
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539349_track_descriptions);
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539349_track_types);
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.FILENAME", "Audio539349_playlist.json");
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
	 * first row saved by savePlaylistState. Pending auto-play runs only if the service is stopped,
	 * or paused on a different playlist; e.g. a service playing another playlist is left alone,
	 * and the flags are cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Named preference file for the modes; any component opening the same name reads the same
	 * values.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.torveza.newsongs.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name with OFF as default; valueOf throws on a name that matches no mode.
	 * The playlist, service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first completely visible row, 0 when no row is fully visible (-1), and with a
	 * playlist also its player state and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Depends only on playlist identity, not on whether anything is playing, so it stays true
	 * while paused or stopped on this playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service the device is treated as phone-capable; only a reported
		// phone type of PHONE_TYPE_NONE means no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view now, or records the request in progressWhenReady when
	 * the menu is not built yet.
	 */
	private void showRefreshItem() {
		boolean defer = true;
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			defer = false;
		}
		progressWhenReady = defer;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh action view and cancels any request recorded for a menu still to be
	 * built.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		progressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar each time, since onStop drops the cached one. When the service is not
	 * on this playlist, the controls reset to an idle state and the list is redrawn. Otherwise,
	 * for a prepared track, the bar range, position and both time labels are set and the
	 * per-second updater starts while playing.
	 */
	private void refreshPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no title view is cached or it shows no_track, so
				// a status or error text set by broadcasts stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getCurrentPosition();
				String timeText = null;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					timeText = TimeFormat.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// User drags seek the service only while it plays this playlist; the elapsed-time
			// label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							String timeText;
							if (fromUser && audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								timeText = TimeFormat.format(progress);
								setCurrentTimeText(timeText);
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
			updatePlayButtons(audioService.isPlaying());
			return;
		}
	}

	/**
	 * The playlist goes to the manager through its static current-playlist slot rather than the
	 * intent, before the SAVE request is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.torveza.newsongs.Audio539349.PlaylistManager.action.SAVE", null, this, Audio539349_PlaylistManager.class);
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.FILENAME", "Audio539349_playlist.json");
		Audio539349_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The running flag keeps repeated Paused broadcasts from posting a second blink loop; the
	 * first tick comes after the blinker's interval.
	 */
	private void startTimeBlink() {
		if (timeBlinker != null) {
			Blinker blinker = timeBlinker;
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Needs the time view to be known; the label is forced visible so a stop mid-blink never
	 * leaves it hidden.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			Blinker blinker = timeBlinker;
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both icons are redrawn from the persisted modes, not from the playlist object.
	 */
	private void refreshPlayerControls() {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIcon(shuffleMode);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIcon(repeatMode);
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indices are ignored, so only real rows start playback.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id the track index, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11
	 * download and play, 12 download, 13 cancel, 19 delete, 14 play, 16 pause, 17 stop, 18 rewind.
	 * Nothing is added for a missing playlist or an invalid index.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (!(playlist == null || !playlist.isValidIndex(index))) {
			AudioItem current = playlist.getItem(index);
			if (current != null) {
				menu.setHeaderTitle(current.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// Cache entries appear only with a bound cache service and caching enabled; the
			// download entries additionally need a cacheable, non-live track.
			if (audioCacheService != null && CacheSettings.isCacheEnabled()) {
				if (current != null && current.isCacheable() && !current.trackType.isLiveStream()) {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				}
				menu.add(14, index, 0, R.string.audio_context_menu_play);
				menu.add(16, index, 0, R.string.audio_context_menu_pause);
				menu.add(17, index, 0, R.string.audio_context_menu_stop);
				menu.add(18, index, 0, R.string.audio_context_menu_rewind);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio539349_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The same array is searched in onCreate to find activityIndex.
	 */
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings screen is handled here: once writing is allowed, the stored request
	 * continues into the storage-permission step; otherwise it is dropped. super still receives
	 * every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionRequestPosition != -1) {
					checkPermissionForSet(permissionRequestCode, permissionRequestPosition);
				}
			} else {
				permissionRequestCode = -1;
				permissionRequestPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this screen's playlist to the service and starts the current index, or 0 without
	 * a playlist; it does not bind, so it needs an existing connection. Prev and next go to the
	 * service only when it is on this playlist; otherwise they just move the local current index
	 * and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.savedPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
					intent.putExtra("com.torveza.newsongs.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.torveza.newsongs.extra.PLAYER_TYPE", 0);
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
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getBackAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, taking the current mode from preferences.
				String feedback;
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					feedback = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, feedback);
				} else {
					feedback = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, feedback);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				String feedback;
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for each
				// step.
				switch (currentRepeatMode) {
					case OFF:
						feedback = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, feedback);
						break;
					case ONE_TRACK:
						feedback = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, feedback);
						break;
					case ALL_TRACKS:
						feedback = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, feedback);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String url;
		Intent downloadIntent;
		int id = item.getItemId();
		// An item id of -1 carries no track index, so it is passed on unhandled.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Set-as-sound first needs write-settings access; without it the settings screen opens
			// and the storage step follows in onActivityResult. The code 1, 2 or 3 travels through
			// both steps.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkPermissionForSet(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkPermissionForSet(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkPermissionForSet(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				return true;
			// Shares the selected track's formatted text as plain text, falling back to the screen
			// name when that text is empty.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							String nowPlayingText = buildNowPlayingText(selectedItem);
							String shareText;
							if (nowPlayingText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										NameUtils.getActivityName(this, activityIndex));
							} else {
								shareText = nowPlayingText;
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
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
				return true;
			// pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
			// start the lookup.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						selectedItem.trackType.isLiveStream();
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				return true;
			case 11:
				// Download the track and start playing it when the download is done
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						// Fresh request codes keep each pending intent distinct, so an earlier
						// download's play intent is not reused with old extras.
						int oneTimeCode = RequestIds.next();
						String title = selectedItem.title;
						Intent playIntent = new Intent(ACTION_PLAY_AUDIO,
								null, this, AudioService.class);
						playIntent.putExtra("com.torveza.newsongs.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.torveza.newsongs.extra.PLAYER_TYPE", 0);
						playIntent.putExtra("com.torveza.newsongs.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.torveza.newsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio539349_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.torveza.newsongs.extra.TITLE", title);
						}
						// The nested load intent lets the service reload this playlist from its
						// file before playing the finished download.
						Intent playlistManagerIntent = Audio539349_PlaylistManager.createLoadIntent(this, "Audio539349_playlist.json");
						playIntent.putExtra("com.torveza.newsongs.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestIds.next(), playlistManagerIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, oneTimeCode, playIntent, 0);
						if (pi == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// With a bound cache service the download starts directly; otherwise an
						// intent starts the cache service with the URI, the autoplay flag and the
						// play intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.uri, false, true, pi);
						} else {
							downloadIntent = new Intent("com.torveza.newsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.torveza.newsongs.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.torveza.newsongs.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.torveza.newsongs.extra.AUTOPLAY_INTENT", pi);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri);
						} else {
							downloadIntent = new Intent("com.torveza.newsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.torveza.newsongs.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.torveza.newsongs.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			case 13:
				// Cancel a queued or running download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						AudioCacheService cacheService = audioCacheService;
						url = selectedItem.uri;
						if (cacheService.cacheMap != null && url != null && url.length() > 0) {
							CacheItem.CacheState state = cacheService.cacheMap.getState(url);
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.torveza.newsongs.FileDownloader.action.CANCEL",
										null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.torveza.newsongs.extra.FROM_URI", url);
								cancelIntent.putExtra("com.torveza.newsongs.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.torveza.newsongs.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
								cacheService.startService(cancelIntent);
							}
						}
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop apply only when this track is the service's current track on this
			// screen's playlist; both zero the saved position and turn resume off first.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(id)) {
					audioService.savedPosition = 0;
					audioService.setResumeEnabled(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(id)) {
					audioService.savedPosition = 0;
					audioService.setResumeEnabled(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			// For the track now playing, playback seeks to 0 and its stored progress resets; for
			// any other track only the stored progress resets, which needs the cache service. The
			// list is redrawn when anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updateAdapter = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(id)) {
						audioService.savedPosition = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getTrackUri(id), 0);
						}
						updateAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getTrackUri(id), 0);
						updateAdapter = true;
					}
					if (updateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes the cached file directly through the bound cache service, or through a
			// DELETE intent when it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						} else {
							downloadIntent = new Intent("com.torveza.newsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.torveza.newsongs.extra.FROM_URI", selectedItem.uri);
							startService(downloadIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the screen in a fixed order: inflate the controls, wire the buttons and list, restore
	 * saved state, read the auto-play extra, then obtain the playlist. An expandable playlist is
	 * requested from the manager and arrives by broadcast after onStart registers the receiver;
	 * otherwise it is built from the arrays and shown at once. The theme is applied last, once
	 * every control exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent startIntent;
		boolean restoringDialog;
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio539349_activity_title);
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout rather than overriding it.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicView = musicControlsStub.inflate();
			if (musicView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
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
		ImageButton stopButton = findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Matches the fully qualified class name against the package name, a dot and each array
		// entry; e.g. an entry "Audio539349" matches "com.torveza.newsongs.Audio539349" when that
		// is the package name.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String thisClassName = getClass().getName();
			String classPath = getPackageName() + ".";
			activityIndex = -1;
			int size = classNames.length;
			for (int i = 0; i < size; ++i) {
				if (!thisClassName.equals(classPath + classNames[i])) {
					continue;
				}
				activityIndex = i;
				break;
			}
		}
		if (savedInstanceState != null) {
			restoringDialog = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringDialog;
			lastBadUrl = savedInstanceState.getString(STATE_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			// A saved pending lookup counts as a dialog being restored, which affects the load age
			// chosen below.
			if (pendingItem != null) {
				restoringDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_ACTION);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
		} else {
			restoringDialog = false;
		}
		startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			startIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;
		// When the manager is already working (for example across a rotation), no new load starts;
		// the flags are recomputed only on a fresh start and the progress shows again if an
		// expansion is running.
		if (!Audio539349_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// A day-old file is accepted normally; restoring a dialog asks for a maximum age
				// of 0 instead.
				if (!showingTrackInfo && !restoringDialog) {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				} else {
					maxAgeMillis = 0L;
				}
				loadPlaylistFile(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = PLAYLIST_URI;
				playlistBuilder.resourceSource = Playlist.PlaylistBuilder.ResourceSource.ARRAY_RESOURCES;
				Resources res = getResources();
				playlistBuilder.setTrackArrays(
						res.getStringArray(R.array.Audio539349_track_files),
						res.getStringArray(R.array.Audio539349_track_titles),
						res.getStringArray(R.array.Audio539349_track_descriptions),
						res.getStringArray(R.array.Audio539349_track_types));
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio539349_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyTheme(-1);
	}

	/**
	 * Dialog 2 shows track info, and its OK or cancel clears showingTrackInfo so it is not
	 * restored after rotation. Dialog 3 is an indeterminate progress dialog whose cancel aborts a
	 * running lookup and removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			default: {
				break;
			}
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is always shown when enabled and removed otherwise. The refresh item is kept
	 * and remembered only when a refresh is possible, and progress requested before the menu
	 * existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Unbinding already happened in onStop; here only the lookup is cancelled and references
	 * dropped.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle entries leave handled false, so super also sees them; the repeat entries count
	 * as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			default: {
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.share: {
				String text = "";
				// With a prepared track the text comes from the service, skipping the no_track
				// placeholder and appending the URI for URL tracks; otherwise it comes from the
				// playlist's current item, and an empty result falls back to the screen name.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				String textToShare;
				if (text.length() == 0) {
					textToShare = getString(R.string.listening_to, NameUtils.getActivityName(this, activityIndex));
				} else {
					textToShare = text;
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", textToShare);
				startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.refresh: {
				// The list position is saved before the expansion replaces the playlist, so
				// refreshPlaylistView can scroll back to it.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
		}
		if (handled || super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Saves the list position and current track on every pause, since the process may be killed
	 * afterwards.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills each section, showing its heading, divider and text only for a non-empty
	 * value and otherwise hiding all three. Dialog 3 starts the info lookup for pendingItem, or
	 * removes itself when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String infoText;
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							infoText = getString(R.string.track_has_no_title);
						} else {
							infoText = trackInfoTitle;
						}
						titleText.setText(infoText);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog lays out its
								// text; scrolling earlier would hit an empty view.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
					return;
				}
				break;
			}
			case 3: {
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// Live streams query their URL for stream status; a URL matching the last bad
					// one skips the network.
					if (item.trackType.isLiveStream()) {
						// A URL equal to the last stored bad URL skips the network and shows the
						// dialog with empty stream data.
						if (hasNewHtml(item.uri)) {
							pendingItem = item;
							UrlInfoListener urlInfoListener = new UrlInfoListener() {
								@Override
								public final void onResult(String badUrl, StreamStatus trackInfo) {
									if (badUrl != null) {
										// The returned URL is stored whenever it is non-null,
										// whatever the result.
										lastBadUrl = badUrl;
									}
									onTrackInfoReady(item, trackInfo);
								}
							};
							UrlInfoTask task = new UrlInfoTask(urlInfoListener);
							currentTask = task;
							task.execute(new String[]{item.uri});
						} else {
							onTrackInfoReady(item, StreamStatus.empty());
						}
						return;
					}
					pendingItem = item;
					AssetInfoListener assetInfoListener = new AssetInfoListener() {
						@Override
						public final void onResult(AudioItem info) {
							// Asset and plain-stream results pass no stream status, so the dialog
							// shows only the title and description.
							onTrackInfoReady(item, null);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(assetInfoListener);
						currentTask = task;
						try {
							String uri = item.uri;
							// A dialog restored before the playlist is loaded again has no folder.
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							// openFd throws IOException when the asset cannot be opened, which
							// clears the lookup and removes the progress dialog instead of leaving
							// it spinning.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
						return;
					}
					StreamInfoTask task = new StreamInfoTask(assetInfoListener);
					currentTask = task;
					task.execute(new String[]{item.uri});
					return;
				}
				// No pending item (for example a restored dialog whose lookup already ended), so
				// the progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries matching the persisted modes; any repeat mode other than single
	 * or all checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.RepeatMode repeatMode;
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleModeMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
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
				MenuItem item = repeatModeMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones checkPermissionForSet passed to requestPermissions. The sound is
	 * set only when the first result is a grant, and the pending request is cleared in every case,
	 * unrelated codes included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean handled = false;
		switch (requestCode) {
			case 1:
				handled = true;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				handled = true;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				handled = true;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
		}
		if (!handled) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		permissionRequestPosition = -1;
	}

	/**
	 * An expanded playlist is expanded again from resources, and a saved one reloaded from its
	 * file if under a day old; other manager statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio539349_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read from the live dialog only while it is showing; otherwise no
	 * scroll value is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(STATE_BAD_HTML, lastBadUrl);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_ACTION, progressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service unless bound or already requested, binds the cache service whenever
	 * it is not connected, registers each receiver once, then redraws the player. Broadcasts sent
	 * while stopped are missed, so the redraw and the connection callback bring the screen up to
	 * date.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(ACTION_START_AUDIO, null, this, AudioService.class);
			intent.putExtra("com.torveza.newsongs.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.torveza.newsongs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.torveza.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.torveza.newsongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.torveza.newsongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.torveza.newsongs.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torveza.newsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torveza.newsongs.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache check,
	 * unbinds both services, unregisters all receivers and drops cached views, undoing everything
	 * onStart set up.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio539349_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Unbinding resets bindRequested so the next onStart binds again. A requested bind is
		// undone even when it hasn't connected yet or the service disconnected.
		if (bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next refresh looks them up again in the current layout.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * A background of -1 means no swatch colour, so the controls keep their background; the text
	 * colour goes to applyTheme, where -1 again means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.torveza.newsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.torveza.newsongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns playlist manager results into screen state: loaded and expanded playlists are adopted
	 * with the persisted modes, a missing file triggers expansion from resources, and expansion
	 * errors stop the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist newPlaylist = null;
				// Computed before the playlist is replaced, since it compares the service's
				// playlist with the old one.
				boolean serviceOnPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newPlaylist = Audio539349_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Persisted modes override those stored in the file, so the user's latest
					// choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					refreshPlayerControls();
					// A loaded playlist is saved again at once; the expanded branch below relies
					// on the expand request's save-after-expanding extra instead.
					savePlaylist();
					if (serviceOnPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.savedPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
				return;
			}
			if ("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist newPlaylist = null;
				boolean serviceOnPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				newPlaylist = Audio539349_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					refreshPlayerControls();
					if (serviceOnPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.savedPosition = 0;
					}
				}
				hideRefreshItem();
				return;
			}
			if ("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			if ("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.torveza.newsongs.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on a status name that matches no constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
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
	 * Applies playback broadcasts to the controls, ignoring all of them while the service plays
	 * another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.torveza.newsongs.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.torveza.newsongs.extra.STATE");
				intent.getIntExtra("com.torveza.newsongs.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button and a zeroed position; Stopped resets
				// everything and blanks a real title; Playing does a full refresh, which restarts
				// the updater; Paused starts blinking the time.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the list so row state follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.torveza.newsongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.torveza.newsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.torveza.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.torveza.newsongs.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a text arriving while stopped and with a real
				// title shown is blanked instead, e.g. "Song" after a stop shows an empty line.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					status = "";
				}
				setTrackTitle(status);
			} else if ("com.torveza.newsongs.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.torveza.newsongs.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.torveza.newsongs.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Re-checks the cache state of every playlist track against the files on storage and the player state.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio539349 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a background thread and reads the activity's fields directly; the activity
			// is set before execute.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// A read-only mount still counts, since the check only reads files.
				boolean mounted = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// On another playlist a placeholder item stands in for the current one, so
					// track matching is left to its URI.
					if (isCurrent) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						boolean isPlayingTrack;
						if (currentItem != null && track.uri != null && currentItem.uri != null) {
							// URIs are normalised and compared ignoring case before deciding which
							// row is playing.
							isPlayingTrack = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
						} else {
							isPlayingTrack = false;
						}
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A cached entry marked available loses that mark if storage is
							// unmounted or the file is gone; a downloaded but unavailable entry
							// regains it when the file exists, or otherwise drops back to NONE.
							if (cacheItem.available) {
								if (!(mounted && Audio539349.hasCachedFile(activity, cacheItem.filePath))) {
									activity.audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (mounted && Audio539349.hasCachedFile(activity, cacheItem.filePath)) {
									activity.audioCacheService.setAvailable(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, queued cacheable non-live tracks are
							// restarted; a playing or streaming mark on a track that is not
							// playing now becomes STOPPED.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (track.isCacheable() && !track.trackType.isLiveStream()) {
									activity.audioCacheService.download(track.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isCurrent || !isPlayingTrack)) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The playing track's state is set from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isCurrent && isPlayingTrack) {
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setStatus(uri, cacheState);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only file availability is reconciled; play states
					// are left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.available) {
								if (mounted && Audio539349.hasCachedFile(activity, cacheItem.filePath)) {
									continue;
								}
								activity.audioCacheService.setAvailable(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (mounted && Audio539349.hasCachedFile(activity, cacheItem.filePath)) {
									activity.audioCacheService.setAvailable(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			// The flag tells onPostExecute whether any entry changed and the list needs redrawing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean result = (Boolean) object;
			// A cancelled task or an unchanged cache leaves the list alone.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
