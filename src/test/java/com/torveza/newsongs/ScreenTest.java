/*
 * Launches the activity through AppHost and checks the screen's texts and rows, the playlist
 * manager's local broadcasts, the playlist file, the saved play modes and the image view's sizing.
 * setUp registers one receiver that turns each manager broadcast into a short string in heard.
 * stop ends the activity and clears heard, so each launch's list holds only that launch's events.
 * Playlist tests steer the outcome by changing the /radio.m3u route before a launch or refresh, or
 * by rewriting the saved file's timestamp. The remaining tests build the playlist or view objects
 * directly.
 */
package com.torveza.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The screen, its playlist (loaded, expanded, saved), the options menu and the sizing
 * image view.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * Prefix of every manager broadcast action; onReceive strips it, so heard holds only the
	 * suffix.
	 */
	static final String PM = "com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.";
	static final String STATUS = "com.torveza.newsongs.PlaylistManager.extra.STATUS";
	/**
	 * A replacement radio playlist with a single entry, Station Three, pointing back at the host.
	 */
	static final String M3U = "#EXTM3U\n#EXTINF:-1,Station Three\n" + AppHost.BASE + "/three\n";
	/**
	 * Rows of a first launch: three tracks, then the two stations the /radio.m3u link expands to
	 * by default.
	 */
	static final List<String> SAMPLES = Arrays.asList("Bundled Sample", "Remote Song", "Live Radio", "Station One", "Station Two");
	AppHost host;
	ActivityController<Audio539349> screen;
	/**
	 * Manager events in arrival order, each as "ACTION" or "ACTION STATUS".
	 */
	final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
			filter.addAction(PM + action);
		}
		// The broadcasts carry CATEGORY_DEFAULT, as the ERROR intent built below does, and every
		// category on an intent must be in the filter for it to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Records each manager outcome, with the status a PLAYLIST_NOT_LOADED carries.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(STATUS);
				// For example, PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as
				// "PLAYLIST_NOT_LOADED NOT_FOUND".
				heard.add(intent.getAction().substring(PM.length()) + (status == null ? "" : " " + status));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		host.close();
	}

	static List<String> rows(Audio539349 activity) {
		// The visible rows are the children of the RecyclerView's first child, in order.
		ViewGroup list = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
		}
		return titles;
	}

	static String text(Audio539349 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	Audio539349 launch() {
		screen = host.launch();
		return screen.get();
	}

	void stop() {
		// The full teardown runs before the drain and the clearing, so its broadcasts don't leak
		// into the next launch's list.
		screen.pause().stop().destroy();
		host.drain();
		heard.clear();
	}

	@Test
	public void screenOpensWithExpandedPlaylistSavedAndLoadedNextStart() throws Exception {
		Audio539349 activity = launch();
		assertEquals("New Songs", activity.getTitle().toString());
		assertEquals("New Songs", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals("no track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		assertEquals(SAMPLES, rows(activity));
		// With no file yet the manager reports NOT_FOUND, then expands and saves.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		// The file the manager saves to in the app's private storage.
		File file = host.app.getFileStreamPath("Audio539349_playlist.json");
		assertTrue(file.exists());
		// A fresh file is loaded, not expanded: the changed link would show otherwise.
		host.route("/radio.m3u", "audio/x-mpegurl", M3U);
		stop();
		activity = launch();
		// Loaded from the file and saved again with no expansion, so the rows keep the old
		// stations despite the new route.
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
		assertEquals(SAMPLES, rows(activity));
		// A file older than a day is stale and expanded again.
		stop();
		String json = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Two days, 172800000 ms, before now.
		long old = System.currentTimeMillis() - 2 * 86400000L;
		// Rewrites only the digits of the timestamp field and leaves the rest of the saved JSON as
		// it is.
		Files.write(file.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + old).getBytes("UTF-8"));
		activity = launch();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		// Expanded again from the new route, so the two stations give way to Station Three.
		assertEquals(Arrays.asList("Bundled Sample", "Remote Song", "Live Radio", "Station Three"), rows(activity));
	}

	@Test
	public void refreshExpandsAgainWithProgressUntilExpandedOrError() throws Exception {
		Audio539349 activity = launch();
		// The refresh item's action view shows progress; collapsed means idle.
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		host.route("/radio.m3u", "audio/x-mpegurl", M3U);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// It expands as soon as the item is clicked, before the host is drained.
		assertTrue(refresh.isActionViewExpanded());
		host.drain();
		assertFalse(refresh.isActionViewExpanded());
		// The fourth row, after the three tracks, comes from the new M3U.
		assertEquals("Station Three", rows(activity).get(3));
		// Only an expansion error stops the progress.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		for (String status : new String[] {"ERROR_SAVING", "ERROR_EXPANDING"}) {
			Intent error = new Intent(PM + "ERROR").addCategory(Intent.CATEGORY_DEFAULT).putExtra(STATUS, status);
			// Sent straight to the activity's receiver; idling the main looper delivers it without
			// draining the host.
			LocalBroadcastManager.getInstance(activity).sendBroadcast(error);
			shadowOf(Looper.getMainLooper()).idle();
			// ERROR_SAVING leaves progress showing; ERROR_EXPANDING collapses it.
			assertEquals(status.equals("ERROR_SAVING"), refresh.isActionViewExpanded());
		}
		// Lets the second refresh finish before tearDown.
		host.drain();
	}

	@Test
	public void shuffleAndRepeatAreSavedAndCheckedInTheSubmenus() {
		Audio539349 activity = launch();
		// Mode 0 is MODE_PRIVATE; both modes are stored under these two keys.
		SharedPreferences prefs = activity.getSharedPreferences("com.torveza.newsongs.AudioActivity", 0);
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Round i picks a shuffle choice and then a repeat choice; saved[i] holds the values
		// expected in preferences.
		int[][] choices = {{R.id.shuffle_mode_on, R.id.repeat_mode_all}, {R.id.shuffle_mode_off, R.id.repeat_mode_single}};
		String[][] saved = {{"SHUFFLE", "ALL_TRACKS"}, {"SEQUENTIAL", "ONE_TRACK"}};
		for (int i = 0; i < 2; i++) {
			shadowOf(activity).clickMenuItem(choices[i][0]);
			shadowOf(activity).clickMenuItem(choices[i][1]);
			host.drain();
			assertEquals(saved[i][0], prefs.getString("PLAYLIST_MODE", null));
			assertEquals(saved[i][1], prefs.getString("REPEAT_MODE", null));
			// Called directly so the submenu checks reflect the saved modes.
			activity.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(choices[i][0]).isChecked());
			assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(choices[i][1]).isChecked());
		}
	}

	@Test
	public void aspectRatioImageViewFitsItsDrawable() {
		// Acts as the ancestor with id recycler, 400 pixels wide through its layout params.
		FrameLayout reference = new FrameLayout(host.app);
		reference.setId(R.id.recycler);
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		// The drawable is 200 by 100 with 10 pixels of padding on each side. 300 wide leaves 280
		// of content, which at 2:1 is 140 high. The capped view is 400 x 0.5 = 200 wide, so 180 of
		// content and 90 high.
		int[][] expected = {{300, 140}, {200, 90}};
		for (int i = 0; i < 2; i++) {
			// The second view is capped at half its ancestor's fixed width.
			AspectRatioImageView view = new AspectRatioImageView(host.app, i == 0
					? Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build()
					: Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
							.addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
			ShapeDrawable drawable = new ShapeDrawable();
			drawable.setIntrinsicWidth(200);
			drawable.setIntrinsicHeight(100);
			view.setImageDrawable(drawable);
			view.setPadding(10, 0, 10, 0);
			reference.addView(view);
			// Both views get the same exact 300 by 300 spec, so only their attributes tell them
			// apart.
			view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
			assertEquals(expected[i][0], view.getMeasuredWidth());
			assertEquals(expected[i][1], view.getMeasuredHeight());
		}
	}

	@Test
	public void playlistFileKeepsEveryField() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list-1", "My List");
		builder.type = "audio";
		builder.genre = "Pop";
		builder.description = "Songs";
		builder.artwork = "art.png";
		builder.folder = "tracks";
		builder.ownerClassName = Audio539349.class.getName();
		builder.startIndex = 2;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		builder.resourceSource = Playlist.PlaylistBuilder.ResourceSource.ARRAY_RESOURCES;
		// Parallel arrays with one entry per track: uri, title, description and type.
		builder.setTrackArrays(new String[] {"a.wav", AppHost.BASE + "/song.mp3", AppHost.BASE + "/live"},
				new String[] {"A", "B", "C"}, new String[] {"one", "", "three"}, new String[] {"file", "url", "live"});
		Playlist saved = builder.build();
		// These tag fields are set after build, so the file must carry them as well.
		saved.items.get(1).artist = "Artist";
		saved.items.get(1).album = "Album";
		saved.items.get(1).year = "2001";
		saved.setCurrentIndex(1);
		saved.playerState = AudioService.PlayerState.Paused;
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("list.json", 0))) {
			// Written through a DataOutputStream; load reads it back by name from the app's files.
			new Playlist.PlaylistLoader(saved).write(out);
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(host.app, "list.json");
		// The write stamps the current time, so anything within a minute of now passes.
		assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
		Playlist read = new Playlist(loader, host.app);
		// Comparing two lists checks every field in one assertion, items and shuffle order
		// included, and prints both lists on failure.
		assertEquals(Arrays.asList(saved.id, saved.title, saved.type, saved.genre, saved.description, saved.artwork, saved.folder,
				saved.ownerClassName, saved.startIndex, saved.expandMode, saved.shuffleMode, saved.repeatMode, saved.resourceSource,
				saved.playerState, saved.getCurrentIndex(), saved.items, saved.shuffleOrder),
				Arrays.asList(read.id, read.title, read.type, read.genre, read.description, read.artwork, read.folder,
				read.ownerClassName, read.startIndex, read.expandMode, read.shuffleMode, read.repeatMode, read.resourceSource,
				read.playerState, read.getCurrentIndex(), read.items, read.shuffleOrder));
		try {
			new Playlist.PlaylistLoader().load(host.app, "missing.json");
			fail();
		} catch (FileNotFoundException e) {
			// A missing file is what the manager reports as NOT_FOUND.
		}
	}

	@Test
	public void unreachablePlaylistLinkStaysOneLiveRow() {
		// A null type and body make the playlist link unreachable.
		host.route("/radio.m3u", null, null);
		Audio539349 activity = launch();
		// The link isn't expanded and stays one row titled Radio Playlist.
		assertEquals(Arrays.asList("Bundled Sample", "Remote Song", "Live Radio", "Radio Playlist"), rows(activity));
		// Item 3 of the adapter's playlist is that fourth row.
		AudioItem link = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(3);
		assertEquals(AppHost.BASE + "/radio.m3u", link.uri);
		assertEquals(TrackType.LIVE, link.trackType);
	}
}
