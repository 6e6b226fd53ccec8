/*
 * Plays one playlist's tracks through a single MediaPlayer, driven by action intents in
 * onStartCommand and by the player's prepared, completion and error callbacks. Every state change
 * goes through setState, which copies the state into the playlist and broadcasts it locally so
 * screens can follow. A PLAY for a playlist that isn't loaded, or was marked stale, fires that
 * playlist's load intent and parks the track. The static notify methods, reached from a worker
 * thread, then hop to the main thread and find the service through instance to resume. Remote
 * tracks play from a downloaded copy when the audio cache map lists one as available.
 */
package com.torveza.newsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer and tells the screens what it does through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String EXTRA = "com.torveza.newsongs.extra.";

	/**
	 * The running service, for the playlist manager's static calls; read on the main thread only.
	 */
	private static AudioService instance;

	/**
	 * Kept by stop and reset to zero when a track completes; play seeks to it only with resume on
	 * and the same track.
	 */
	int savedPosition;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private MediaPlayer player;
	// The track in the player, kept after a stop so playing it again can resume.
	private AudioItem item;
	/**
	 * Where onPrepared seeks once the player is ready; zero plays from the start.
	 */
	private int startAt;
	private boolean resumeEnabled;
	private boolean streaming;
	// Set when the playlist manager rebuilt this playlist, so a PLAY naming it reloads it.
	private boolean stale;
	// A PLAY waiting for its playlist to load: the playlist id and the track.
	private String waitingId;
	private int waitingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		release();
		// Cleared only while it still points here, so a reference to a newer service survives.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	void setResumeEnabled(boolean enabled) {
		resumeEnabled = enabled;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		stale = false;
	}

	PlayerState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	boolean isPrepared() {
		return isPlaying() || isPaused();
	}

	boolean isStreaming() {
		// streaming stays set after a stop, so the state is checked too.
		return streaming && !isStopped();
	}

	int getCurrentPosition() {
		// Returns -1 while stopped or preparing, when the player may be null or not yet ready.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			send(new Intent("com.torveza.newsongs.broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	String getNowPlayingText() {
		AudioItem current = getCurrentItem();
		return current == null ? getString(R.string.no_track) : current.title;
	}

	AudioItem getCurrentItem() {
		if (item != null) {
			return item;
		}
		return playlist == null ? null : playlist.getCurrentItem();
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	String getPlayAction() {
		return "com.torveza.newsongs.audio.action.PLAY";
	}

	String getPauseAction() {
		return "com.torveza.newsongs.audio.action.PAUSE";
	}

	String getStopAction() {
		return "com.torveza.newsongs.audio.action.STOP";
	}

	String getBackAction() {
		return "com.torveza.newsongs.audio.action.BACK";
	}

	String getSkipAction() {
		return "com.torveza.newsongs.audio.action.SKIP";
	}

	/**
	 * Called on the playlist manager's worker thread; playlists belong to the main thread.
	 */
	static void notifyPlaylistLoaded(final Playlist loaded) {
		// Posted to the main looper so waitingId, the playlist and the player are only touched on
		// the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only the playlist this service is waiting for gets played; a load for any other
				// id is ignored.
				if (service != null && service.waitingId != null && service.waitingId.equals(loaded.id)) {
					service.waitingId = null;
					service.setPlaylist(loaded);
					service.play(service.waitingIndex);
				}
			}
		});
	}

	static void notifyPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.playlist != null && service.playlist.isSamePlaylist(expanded)) {
					// Only marks the playlist; the next PLAY naming it reloads it instead of
					// playing the old copy.
					service.stale = true;
				}
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// A load is started when the id differs from the current playlist, when no playlist is
			// set, or when it was marked stale; without an id or a load intent, the current
			// playlist plays as it is.
			if (id != null && load != null && (stale || playlist == null || !id.equals(playlist.id))) {
				// The track waits for its playlist: notifyPlaylistLoaded plays it.
				waitingId = id;
				waitingIndex = index;
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the wait, so a later load for that id starts
					// nothing.
					waitingId = null;
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (isPlaying()) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (playlist != null && getBackAction().equals(action)) {
			play(playlist.previous());
		} else if (playlist != null && getSkipAction().equals(action)) {
			play(playlist.next(Playlist.AdvanceType.MANUAL));
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays a track of the playlist: an invalid index means the current track, or the first. A
	 * paused track asked for again resumes.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// Example: with 5 tracks, an index of -1 or 7 falls back to the current index if that
			// is valid, else to 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		AudioItem track = playlist.getItem(index);
		// The same track, asked for while paused, resumes in the existing player instead of
		// rebuilding it.
		if (isPaused() && AudioItem.isSame(track, item)) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		// Example: with resume on, a stop at 42000 ms and the same track asked for again,
		// onPrepared seeks to 42000; a different track starts at 0.
		startAt = resumeEnabled && AudioItem.isSame(track, item) ? savedPosition : 0;
		// The old player is released before item and player are replaced, so only one MediaPlayer
		// is held at a time.
		release();
		item = track;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		streaming = false;
		try {
			if (track.isUrl()) {
				// A downloaded copy plays instead of the stream.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
				String path = cacheMap != null && cacheMap.isAvailable(track.uri) ? cacheMap.getPath(track.uri) : null;
				// The track streams when the cache has no available entry for it or the entry's
				// file is gone from disk.
				streaming = path == null || !new File(path).exists();
				player.setDataSource(streaming ? track.uri : path);
			} else {
				// Asset uris are relative to the playlist's folder when one is set.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder == null ? track.uri : playlist.folder + "/" + track.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Setup failures also go through onError, so the state becomes Stopped and the error
			// broadcast names the item set above.
			onError(player, 0, 0);
			return;
		}
		send(new Intent("com.torveza.newsongs.broadcast.TRACK_CHANGED"));
		setState(PlayerState.Preparing);
		send(new Intent("com.torveza.newsongs.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", track.title));
	}

	/**
	 * Stops and keeps the position, so the track can resume there.
	 */
	private void stop() {
		if (isPrepared()) {
			savedPosition = player.getCurrentPosition();
		}
		release();
		setState(PlayerState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		send(new Intent("com.torveza.newsongs.broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startAt > 0) {
			mp.seekTo(startAt);
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * Moves on by the repeat and shuffle modes; OFF stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		savedPosition = 0;
		// A -1 from next, or a missing playlist, ends playback instead of starting another track.
		int next = playlist == null ? -1 : playlist.next(Playlist.AdvanceType.AUTOMATIC);
		if (next == -1) {
			release();
			setState(PlayerState.Stopped);
		} else {
			play(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		setState(PlayerState.Stopped);
		send(new Intent("com.torveza.newsongs.broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, item.title)));
		// Returning true marks the error as handled, so MediaPlayer doesn't go on to call
		// onCompletion.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}
}
