package com.torveza.newsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// PLACEHOLDER (issue 3 replaces it): members only.
public class AudioService extends Service {

	enum PlayerState {
		Stopped, Preparing, Playing, Paused
	}

	int savedPosition;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;

	void setResumeEnabled(boolean enabled) {
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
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
		return false;
	}

	boolean isStreaming() {
		return false;
	}

	int getCurrentPosition() {
		return -1;
	}

	int getDuration() {
		return -1;
	}

	void seekTo(int position) {
	}

	String getNowPlayingText() {
		return getString(R.string.no_track);
	}

	AudioItem getCurrentItem() {
		return playlist == null ? null : playlist.getCurrentItem();
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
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

	static void notifyPlaylistLoaded(Playlist playlist) {
	}

	static void notifyPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
