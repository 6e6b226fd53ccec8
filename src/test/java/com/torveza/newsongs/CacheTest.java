/*
 * Robolectric tests of the download cache, driven as a user would drive it. Each test starts a
 * fresh AppHost that serves the remote song on localhost, launches the activity and picks context
 * menu items on playlist rows. After each step it drains the host so that started services and
 * background tasks finish. The assertions then read the cache service's entry for the song, the
 * files in the cache directory, the row's state text and the audio service. tearDown stops the
 * server and registers null for both cache file names the tests use.
 */
package com.torveza.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	static final String SONG = AppHost.BASE + "/song.mp3";
	static final String X = "com.torveza.newsongs.extra.";

	AppHost host;
	ActivityController<Audio539349> screen;

	@Before
	public void setUp() throws IOException {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		AudioCacheService.registerCacheMap("other.dat", null);
	}

	private void launch() {
		screen = host.launch();
	}

	private View row(int index) {
		// Rows are found through the recycler's first child, so the index is a position within
		// that child view, not an adapter position.
		return ((ViewGroup) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
	}

	/**
	 * Long-presses the row and picks the context item of the group, as the framework does.
	 */
	private void pick(int index, int group) {
		// The menu is built from the row itself, so the test sees exactly the items the row's own
		// context menu code adds.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
		row(index).createContextMenu(menu);
		// Only the first item with the matching group id is selected; if none matches, the test
		// fails.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.get().onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no context item " + group);
	}

	private void pickAndDrain(int index, int group) {
		pick(index, group);
		// drain runs the main looper, started service intents and pooled tasks until all is quiet,
		// so the download or playback is finished before the next assertion.
		host.drain();
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	private CacheItem song() {
		return cache().getCacheItem(SONG);
	}

	private AudioService audio() {
		return host.service(AudioService.class);
	}

	private static File cacheDir() {
		// The directory comes from a new AudioCacheMap built with null; the download test checks
		// that the song's file has it as its parent.
		return new File(new AudioCacheMap(null).getDirectory());
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() {
		launch();
		pickAndDrain(1, 11);
		File file = new File(song().filePath);
		assertEquals(cacheDir(), file.getParentFile());
		// The route body is 22 characters repeated 200 times, which makes 4400 bytes, so the whole
		// body must have been written to the file.
		assertEquals("ID3 remote song bytes ".length() * 200, file.length());
		assertEquals(CacheItem.CacheState.DOWNLOADED, song().state);
		TextView state = (TextView) row(1).findViewById(R.id.track_row_state);
		assertEquals(View.VISIBLE, state.getVisibility());
		assertEquals("Downloaded", state.getText().toString());
		assertTrue(audio().isPlaying());
		assertEquals(SONG, audio().getCurrentItem().uri);
		// Not streaming means the player was given the downloaded file, even though the current
		// item still names the remote URI.
		assertFalse(audio().isStreaming());
		// Already downloaded: it plays at once.
		pickAndDrain(1, 17);
		pickAndDrain(1, 11);
		assertTrue(audio().isPlaying());
	}

	@Test
	public void downloadThenDeleteDownload() {
		launch();
		pickAndDrain(1, 12);
		File file = new File(song().filePath);
		assertTrue(file.exists());
		assertTrue(song().available);
		// Already cached: nothing to download, and the download notification goes away.
		pickAndDrain(1, 12);
		assertTrue(shadowOf(cache()).isForegroundStopped());
		pickAndDrain(1, 19);
		assertFalse(file.exists());
		assertFalse(song().available);
		// The service ends before the deletion reports back.
		pickAndDrain(1, 12);
		file = new File(song().filePath);
		// The deletion is picked but not drained, so the cache service's controller is destroyed
		// while the deletion is still queued; the file must be gone after the drain all the same.
		pick(1, 19);
		host.services.get(AudioCacheService.class).destroy();
		host.drain();
		assertFalse(file.exists());
	}

	@Test
	public void refusedOrCancelledDownloadLeavesNoFile() {
		launch();
		// An error page is no song.
		host.route("/song.mp3", "text/html", "<html><body>Not here</body></html>");
		pickAndDrain(1, 12);
		assertEquals(CacheItem.CacheState.ERROR, song().state);
		// An HTML reply must leave the cache directory empty, with no partial file.
		assertEquals(0, cacheDir().list().length);
		// The user cancels while the slow download still runs.
		host.route("/song.mp3", "audio/mpeg", "ID3 remote song bytes ".repeat(200));
		// With a 5000 ms delay the body arrives a tenth at a time every 500 ms, so the download
		// started by the undrained pick is still running when the cancel is picked.
		host.delay("/song.mp3", 5000);
		pick(1, 12);
		pickAndDrain(1, 13);
		assertEquals(CacheItem.CacheState.CANCELLED, song().state);
		assertEquals(0, cacheDir().list().length);
		// The cancel doesn't stop a download asked for after it.
		host.delay("/song.mp3", 0);
		pickAndDrain(1, 12);
		assertEquals(CacheItem.CacheState.DOWNLOADED, song().state);
		assertTrue(new File(song().filePath).exists());
		assertEquals(1, cacheDir().list().length);
	}

	@Test
	public void contextPlayPauseRewindStopActOnTheCurrentTrackOnly() {
		launch();
		pickAndDrain(1, 14);
		assertTrue(audio().isPlaying());
		assertEquals(SONG, audio().getCurrentItem().uri);
		// Advancing the main looper clock by 1000 ms moves the playing position, which the pause
		// below must keep.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Row 0 is not the current track, so each command is first tried on row 0 and must change
		// nothing, then on row 1, where it takes effect.
		pickAndDrain(0, 16);
		assertTrue(audio().isPlaying());
		pickAndDrain(1, 16);
		assertTrue(audio().isPaused());
		assertTrue(audio().getCurrentPosition() >= 1000);
		pickAndDrain(0, 18);
		assertTrue(audio().getCurrentPosition() >= 1000);
		pickAndDrain(1, 18);
		assertEquals(0, audio().getCurrentPosition());
		pickAndDrain(0, 17);
		assertTrue(audio().isPaused());
		pickAndDrain(1, 17);
		assertTrue(audio().isStopped());
	}

	@Test
	public void cacheSavedWhenChangedLoadedAtNextBindOldFileMergedOnce() throws Exception {
		// An older version kept a per-screen cache file holding the song.
		File songFile = new File(host.app.getFilesDir(), "old.mp3");
		// An empty file is enough, because the test only checks whether it exists.
		new FileOutputStream(songFile).close();
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(SONG, songFile.getPath());
		old.setAvailable(SONG, true);
		old.setStatus(SONG, CacheItem.CacheState.DOWNLOADED);
		// Audio539349_cache.dat is the old per-screen file; after launch it must be gone and its
		// entry must be merged into the service's map.
		File oldFile = host.app.getFileStreamPath("Audio539349_cache.dat");
		assertTrue(AudioCacheSaver.save(host.app, oldFile.getName(), old));
		launch();
		assertTrue(cache().isAvailable(SONG));
		assertFalse(oldFile.exists());
		// The merge changed the map: saved; then nothing changed: not saved again.
		File file = host.app.getFileStreamPath("audio_cache.dat");
		saveIfChanged();
		assertTrue(file.exists());
		// The saved file is deleted so that a second save would be visible: if the unchanged map
		// were saved again, the file would reappear.
		assertTrue(file.delete());
		saveIfChanged();
		assertFalse(file.exists());
		// A change, then the service ends: it saves on its way out.
		pickAndDrain(1, 19);
		assertFalse(songFile.exists());
		screen.pause().stop().destroy();
		host.services.get(AudioCacheService.class).destroy();
		host.drain();
		assertTrue(file.exists());
		// A new process: the saved map is loaded at bind, and an old file showing up again is
		// not merged (it would win with its playable song).
		new FileOutputStream(songFile).close();
		assertTrue(AudioCacheSaver.save(host.app, oldFile.getName(), old));
		host.close();
		// Registering null for the name, as tearDown does, goes with the new AppHost, so the next
		// bind reads the map from the saved file as a fresh process would.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		host = new AppHost();
		launch();
		assertTrue(cache().contains(SONG));
		// The loaded entry keeps its unavailable state from the delete, and the old file stays on
		// disk without being merged.
		assertFalse(cache().isAvailable(SONG));
		assertTrue(oldFile.exists());
	}

	private void saveIfChanged() {
		// With ONLY_IF_CHANGED set, the cache service is asked to skip the save when the map has
		// not changed; drain runs the started intent.
		host.app.startService(new Intent("com.torveza.newsongs.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(X + "ONLY_IF_CHANGED", true));
		host.drain();
	}

	@Test
	public void refreshMarksAnEntryWhoseFileWasRemovedUnavailable() {
		launch();
		pickAndDrain(1, 12);
		assertTrue(song().available);
		assertTrue(new File(song().filePath).delete());
		// The stop and restart cycle, with the file already removed, is what prompts the refresh
		// this test checks on resume.
		screen.pause().stop();
		host.drain();
		screen.restart().resume();
		host.drain();
		assertFalse(song().available);
	}

	@Test
	public void updaterRecordsADownloadInAnotherCacheFileAndPlaysIt() throws Exception {
		AudioCacheMap other = new AudioCacheMap(null);
		// Because other.dat already holds an ERROR entry, the assertions prove that the updater
		// adds to the stored map rather than replacing it.
		other.setStatus("http://localhost/other.mp3", CacheItem.CacheState.ERROR);
		assertTrue(AudioCacheSaver.save(host.app, "other.dat", other));
		PendingIntent play = PendingIntent.getActivity(host.app, 0, new Intent(host.app, Audio539349.class), PendingIntent.FLAG_IMMUTABLE);
		// The intent names the target cache file, the key, a path that need not exist, and an
		// autoplay PendingIntent for the activity.
		host.app.startForegroundService(new Intent("com.torveza.newsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
				.putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat").putExtra(X + "KEY", SONG).putExtra(X + "PATH", "/x/song.mp3")
				.putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
		host.drain();
		AudioCacheMap saved = AudioCacheLoader.load(host.app, "other.dat");
		assertEquals(CacheItem.CacheState.ERROR, saved.getState("http://localhost/other.mp3"));
		assertTrue(saved.isAvailable(SONG));
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(SONG));
		assertEquals("/x/song.mp3", saved.getPath(SONG));
		// The cache service got the echoed autoplay intent back and sent it.
		assertNotNull(shadowOf(host.app).getNextStartedActivity());
	}
}
