/*
 * Robolectric tests of playback through the activity's controls and the audio service. Each test
 * gets a fresh AppHost, launches the activity and keeps the AudioService instance the host
 * created. Tests then tap rows, buttons and menu items, and each action is followed by a drain so
 * the service and its tasks settle. The assertions read the service's state and playlist index,
 * and the views' text, visibility and activation. From the assertions, row 0 is Bundled Sample,
 * row 1 is Remote Song and row 4 is Station Two.
 */
package com.torveza.newsongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private static final String X = "com.torveza.newsongs.extra.";
	private AppHost host;
	private Audio539349 a;
	private AudioService s;

	@Before
	public void setUp() throws IOException {
		host = new AppHost();
		a = host.launch().get();
		s = host.service(AudioService.class);
	}

	@After
	public void tearDown() {
		host.close();
	}

	private View row(int i) {
		return ((ViewGroup) ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(i);
	}

	private void tapRow(int i) {
		row(i).performClick();
		host.drain();
	}

	private void tap(int id) {
		a.findViewById(id).performClick();
		host.drain();
	}

	private void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		host.drain();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int vis(int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * Moving the main looper clock lets timed work such as progress updates and track ends run;
	 * drain then handles whatever that work started.
	 */
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.drain();
	}

	private int current() {
		return s.getPlaylist().getCurrentIndex();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	@Test
	public void tappingRowPlaysIt() {
		tapRow(1);
		assertTrue(s.isPlaying() && s.isStreaming());
		assertEquals("Remote Song", text(R.id.track_title));
		// The 4000 ms duration from AppHost's media info is shown as 0:04.
		assertEquals("0:04", text(R.id.time_total));
		SeekBar bar = a.findViewById(R.id.seekbar);
		assertEquals(AppHost.DURATION_MS, bar.getMax());
		assertTrue(bar.isEnabled());
		assertEquals(View.VISIBLE, vis(R.id.pause));
		assertEquals(View.GONE, vis(R.id.play));
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.track_row_title)).getTypeface().getStyle());
	}

	@Test
	public void playPauseStop() {
		tapRow(0);
		idle(1000);
		tap(R.id.pause);
		assertTrue(s.isPaused());
		assertEquals(View.VISIBLE, vis(R.id.play));
		assertEquals(View.GONE, vis(R.id.pause));
		Set<Integer> seen = new HashSet<>();
		// Four reads 500 ms apart while paused must see two visibility values, so the current time
		// is being shown and hidden in turn.
		for (int i = 0; i < 4; i++) {
			idle(500);
			seen.add(vis(R.id.time_current));
		}
		assertEquals(2, seen.size());
		tap(R.id.play);
		// Resumed where it paused, not restarted.
		assertTrue(s.isPlaying());
		// The pause came after about 1000 ms; a position under 1200 shows that playback resumed
		// from there and did not restart from 0.
		assertTrue(s.getCurrentPosition() >= 1000 && s.getCurrentPosition() < 1200);
		assertEquals(View.VISIBLE, vis(R.id.time_current));
		assertEquals(View.VISIBLE, vis(R.id.pause));
		assertEquals("Bundled Sample", text(R.id.track_title));
		tap(R.id.stop);
		assertTrue(s.isStopped());
		assertEquals(-1, s.getCurrentPosition());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, vis(R.id.play));
		tap(R.id.play);
		assertTrue(s.isPlaying());
		assertEquals("Bundled Sample", text(R.id.track_title));
		menu(R.id.stop);
		assertTrue(s.isStopped());
		assertEquals(View.VISIBLE, vis(R.id.play));
	}

	@Test
	public void previousAndNext() {
		tapRow(0);
		tap(R.id.next);
		assertEquals(1, current());
		assertTrue(s.isPlaying());
		assertEquals("Remote Song", text(R.id.track_title));
		// From row 1, the first previous goes to row 0 and the second wraps to the last row, 4.
		tap(R.id.prev);
		tap(R.id.prev);
		assertEquals(4, current());
		assertEquals("Station Two", text(R.id.track_title));
		// The service on another list: only the row moves.
		s.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
		tap(R.id.next);
		assertTrue(row(0).isActivated());
		assertEquals("Station Two", s.getNowPlayingText());
		assertTrue(s.isPlaying());
	}

	@Test
	public void draggingSeekBarSeeks() {
		tapRow(1);
		SeekBar bar = a.findViewById(R.id.seekbar);
		// The listener is called as a user drag would call it, with fromUser true, seeking to 2500
		// ms; the time then reads 0:02, and 0:03 one second later.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
		host.drain();
		assertTrue(Math.abs(s.getCurrentPosition() - 2500) < 100);
		assertEquals("0:02", text(R.id.time_current));
		idle(1000);
		assertEquals("0:03", text(R.id.time_current));
		assertTrue(bar.getProgress() > 3000);
	}

	@Test
	public void shuffleAndRepeatAtTrackEnd() {
		tap(R.id.indicator_shuffle);
		assertEquals(a.getString(R.string.audio_shuffle_is_on), toast());
		assertEquals("SHUFFLE", a.getSharedPreferences("com.torveza.newsongs.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
		ImageView repeat = a.findViewById(R.id.indicator_repeat);
		tap(R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeating_current_song), toast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("ONE_TRACK", a.getSharedPreferences("com.torveza.newsongs.AudioActivity", 0).getString("REPEAT_MODE", null));
		tapRow(2);
		// With one-track repeat, idling past the 4000 ms end restarts row 2, so it plays again
		// from near 0.
		idle(AppHost.DURATION_MS + 100);
		assertTrue(s.isPlaying());
		assertEquals(2, current());
		assertTrue(s.getCurrentPosition() < 1000);
		tap(R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeating_all_songs), toast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		// All tracks: on in shuffle order, then wraps to its start.
		List<Integer> order = s.getPlaylist().shuffleOrder;
		tapRow(order.get(3));
		idle(AppHost.DURATION_MS + 100);
		assertEquals(order.get(4).intValue(), current());
		idle(AppHost.DURATION_MS);
		assertEquals(order.get(0).intValue(), current());
		assertTrue(s.isPlaying());
		tap(R.id.indicator_repeat);
		assertEquals(a.getString(R.string.repeat_is_off), toast());
		// With repeat off, the end of the last track in the shuffle order stops playback.
		tapRow(order.get(4));
		idle(AppHost.DURATION_MS + 100);
		assertTrue(s.isStopped());
	}

	@Test
	public void shareSendsPlayingTrack() {
		tapRow(1);
		menu(R.id.share);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the formatted listening_to string with the title, followed by a space
		// and the track's URI.
		assertEquals(a.getString(R.string.listening_to, "Remote Song") + " " + AppHost.BASE + "/song.mp3",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cachedCopyPlaysInsteadOfStream() throws IOException {
		String uri = AppHost.BASE + "/song.mp3";
		File file = File.createTempFile("song", ".mp3");
		// The remote URI is marked as cached at a temp file in the map the service reads, so
		// tapping the row plays that file instead of the stream.
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		map.setPath(uri, file.getAbsolutePath());
		map.setAvailable(uri, true);
		tapRow(1);
		assertTrue(s.isPlaying());
		assertFalse(s.isStreaming());
		// A cached file that went missing: the stream plays.
		assertTrue(file.delete());
		tapRow(1);
		assertTrue(s.isPlaying() && s.isStreaming());
	}

	@Test
	public void playlistOrderObeysRepeatAndShuffle() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "t");
		builder.setTrackArrays(new String[] {"a", "b", "c"}, null, null, null);
		Playlist p = builder.build();
		p.setCurrentIndex(2);
		// Three tracks with current index 2: an automatic advance with repeat off gives -1, a
		// manual next wraps to 0, and previous from 0 wraps back to 2.
		assertEquals(-1, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(2, p.previous());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// One-track repeat holds only automatic advances; a manual next still moves from 2 to 0.
		assertEquals(2, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, p.next(Playlist.AdvanceType.MANUAL));
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		List<Integer> o = p.shuffleOrder;
		// After shuffle the order starts with 0, the current track. next follows the order,
		// ALL_TRACKS wraps its end back to 0, and previous from 0 wraps to the last entry.
		assertEquals(0, o.get(0).intValue());
		assertEquals(o.get(1).intValue(), p.next(Playlist.AdvanceType.MANUAL));
		assertEquals(o.get(2).intValue(), p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(0, p.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(o.get(2).intValue(), p.previous());
		p.repeatMode = Playlist.RepeatMode.OFF;
		assertEquals(-1, p.next(Playlist.AdvanceType.AUTOMATIC));
	}

	@Test
	public void trackThatFailsShowsError() {
		// The shadow player throws on this data source, so preparing the remote song fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(AppHost.BASE + "/song.mp3"), new IOException("no codec"));
		tapRow(1);
		assertTrue(s.isStopped());
		assertEquals(a.getString(R.string.unable_to_play, "Remote Song"), text(R.id.track_title));
		assertEquals(View.VISIBLE, vis(R.id.play));
	}

	@Test
	public void reloadedPlaylistKeepsPlayingTrack() {
		tapRow(4);
		Playlist before = s.getPlaylist();
		menu(R.id.refresh);
		// The refresh builds a new Playlist object, yet the index stays at 4 because the playing
		// track is still in the list.
		assertNotSame(before, s.getPlaylist());
		assertEquals(4, current());
		assertTrue(row(4).isActivated());
		// The refreshed list has Station Two first.
		host.route("/radio.m3u", "audio/x-mpegurl", "#EXTINF:-1,Station Two\n" + AppHost.BASE + "/two\n");
		menu(R.id.refresh);
		// Station Two is now the only radio entry and sits one place earlier, so the index follows
		// it to 3 and playback goes on.
		assertEquals(3, current());
		assertTrue(s.isPlaying());
		assertTrue(row(3).isActivated());
		a.startService(Audio539349_PlaylistManager.createLoadIntent(a, "Audio539349_playlist.json"));
		host.drain();
		assertEquals(3, current());
		assertTrue(s.isPlaying() && row(3).isActivated());
		assertEquals("Station Two", text(R.id.track_title));
	}

	@Test
	public void playNamingStalePlaylistReloadsItFirst() {
		Playlist held = s.getPlaylist();
		// After notifyPlaylistExpanded the held list counts as stale. A PLAY naming its id runs
		// the load PendingIntent first, which gives a new Playlist with the same id, and then
		// plays index 1.
		AudioService.notifyPlaylistExpanded(held);
		host.drain();
		Intent load = Audio539349_PlaylistManager.createLoadIntent(a, "Audio539349_playlist.json");
		Intent play = new Intent(s.getPlayAction(), null, a, AudioService.class).putExtra(X + "TRACK_INDEX", 1)
				.putExtra(X + "PLAYLIST_ID", held.id)
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(a, 7, load, PendingIntent.FLAG_IMMUTABLE));
		a.startService(play);
		host.drain();
		Playlist loaded = s.getPlaylist();
		assertNotSame(held, loaded);
		assertEquals(held.id, loaded.id);
		assertTrue(s.isPlaying());
		assertEquals("Remote Song", s.getNowPlayingText());
		// Now fresh: the next PLAY uses it as it is.
		a.startService(play.putExtra(X + "TRACK_INDEX", 0));
		host.drain();
		assertSame(loaded, s.getPlaylist());
		assertEquals("Bundled Sample", s.getNowPlayingText());
	}
}
