/*
 * Opens track info and share from a launched activity's row context menus. It checks the dialogs,
 * the intent sent, and the activity's fields for the lookup in flight, the last bad URL and
 * whether info is showing. The ManagedDialogs shadow makes showDialog and removeDialog run
 * Activity's own code, which the recreate checks depend on to get the dialog back. Tests pick with
 * item and pick, then read the showing dialog through info, which fails while a progress dialog is
 * still up. Live-stream lookups read the /7.html status page, whose route tests change so it
 * fails, reports offline or answers late.
 */
package com.torveza.newsongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Track info and share from a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {

	/**
	 * Robolectric's showDialog prepares a dialog only when it creates it, its removeDialog neither
	 * dismisses nor forgets it for onSaveInstanceState: run the framework's own instead.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// realActivity is the shadowed activity; the reflector calls the framework's method
			// rather than this shadow.
			return Reflector.reflector(Real.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			Reflector.reflector(Real.class, realActivity).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface Real {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}

	/**
	 * Multi-line dialog texts are joined with the platform line separator, so the expected strings
	 * use it too.
	 */
	static final String NL = System.getProperty("line.separator");
	/**
	 * URL of the live row, and the value lastBadUrl holds once that row's lookup fails.
	 */
	static final String LIVE = AppHost.BASE + "/live";

	AppHost host;
	ActivityController<Audio539349> controller;
	Audio539349 activity;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		controller = host.launch();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** Long-presses the row and picks the context item of the group, as the user does. */
	MenuItem item(int row, int group) {
		ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		rows.getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		// Instead of returning null, a missing group fails the test and names the group.
		throw new AssertionError("no group " + group);
	}

	void pick(int row, int group) {
		activity.onContextItemSelected(item(row, group));
		host.drain();
	}

	/** The info dialog now showing, the progress dialog gone. */
	Dialog info() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// No progress dialog among all dialogs shown so far may still be showing.
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static boolean shown(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void liveStreamShowsServerStatusThenTitleAloneAfterFailure() {
		// Row 2 is Live Radio, and group 6 is info.
		pick(2, 6);
		Dialog dialog = info();
		// The title, a blank line, then the song title from the status page.
		assertEquals("Live Radio" + NL + NL + "Morning Song", text(dialog, R.id.title_text));
		assertEquals("Online" + NL + "Listeners: 12 (30 unique)" + NL + "Peak listeners: 40" + NL
				+ "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertTrue(shown(dialog, R.id.shoutcast_heading));
		assertFalse(shown(dialog, R.id.description_text));
		ok(dialog);
		host.drain();

		// The status page is gone: the title alone, and the URL is remembered as bad.
		host.route("/7.html", null, null);
		pick(2, 6);
		dialog = info();
		assertEquals("Live Radio", text(dialog, R.id.title_text));
		assertFalse(shown(dialog, R.id.shoutcast_text));
		// Set by the failed lookup.
		assertEquals(LIVE, activity.lastBadUrl);
		ok(dialog);
		host.drain();

		// Back again, but the bad URL skips the network.
		host.route("/7.html", "text/html", "1,1,1,1,1,1,Other");
		pick(2, 6);
		dialog = info();
		assertEquals("Live Radio", text(dialog, R.id.title_text));
		// lastBadUrl still equals LIVE, so the working page isn't shown.
		assertFalse(shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void bundledTrackShowsTitleAndDescriptionOnly() {
		pick(0, 6);
		Dialog dialog = info();
		assertEquals("Bundled Sample", text(dialog, R.id.title_text));
		assertEquals("A short tone bundled with the app", text(dialog, R.id.description_text));
		assertTrue(shown(dialog, R.id.description_heading));
		for (int id : new int[] {R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
				R.id.year_heading, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
			assertFalse(shown(dialog, id));
		}
		// Both are cleared once the lookup finishes.
		assertNull(activity.currentTask);
		assertNull(activity.pendingItem);
		// Turned while the info loads and the playlist isn't loaded again yet: asked again.
		activity.onContextItemSelected(item(0, 6));
		// There is no drain between the pick and recreate, so the lookup is still pending when the
		// activity is rebuilt.
		controller.recreate();
		host.drain();
		// The controller now holds the new activity instance.
		activity = controller.get();
		assertEquals("Bundled Sample", text(info(), R.id.title_text));
	}

	@Test
	public void shareSendsTheRowsText() {
		// Row 1 is Remote Song, and group 4 is share.
		pick(1, 4);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		// The text is "Listening to", then the title, then the track's URL.
		assertEquals("Listening to Remote Song " + AppHost.BASE + "/song.mp3", intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void parseNeedsSixNumbersAndKeepsCommasInTheTitle() {
		// Tags are stripped. The fields run current, status, peak, max, unique and bitrate, then
		// the title, which keeps its comma.
		StreamStatus info = UrlInfoTask.parse("<html><body> 5,0,6,7,8,64,A, B </body></html>");
		assertEquals(5, info.currentListeners);
		assertEquals(0, info.status);
		assertEquals(6, info.peakListeners);
		assertEquals(7, info.maxListeners);
		assertEquals(8, info.uniqueListeners);
		assertEquals(64, info.bitrate);
		assertEquals("A, B", info.getSongTitle());
		// Five numbers, a non-number or empty input each give null.
		assertNull(UrlInfoTask.parse("<html><body>1,1,1,1,1,Song</body></html>"));
		assertNull(UrlInfoTask.parse("1,x,1,1,1,1,Song"));
		assertNull(UrlInfoTask.parse(""));
	}

	@Test
	public void offlineServerAndFailedRemoteFileStillShowInfo() {
		// Six zeros and an empty title: the server reports itself offline.
		host.route("/7.html", "text/html", "0,0,0,0,0,0,");
		pick(2, 6);
		Dialog dialog = info();
		assertEquals("Live Radio", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Offline" + NL));
		// An offline reply still counts as an answer, so the URL isn't marked bad.
		assertNull(activity.lastBadUrl);
		ok(dialog);
		host.drain();

		// The remote file's tags can't be read: its title and description still show.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AppHost.BASE + "/song.mp3"), new IllegalArgumentException());
		pick(1, 6);
		dialog = info();
		assertEquals("Remote Song", text(dialog, R.id.title_text));
		assertEquals("A song from the local server", text(dialog, R.id.description_text));
		assertFalse(shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void cancellingProgressCancelsTheLookup() {
		// Delays the status page by 1500 ms, so the progress dialog is still up when it is
		// cancelled.
		host.delay("/7.html", 1500);
		activity.onContextItemSelected(item(2, 6));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertNotNull(activity.currentTask);
		progress.cancel();
		host.drain();
		// No info dialog followed the cancelled lookup.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
		assertNull(activity.currentTask);
		// Cancelling is not a failure, so no bad URL is kept.
		assertNull(activity.lastBadUrl);
	}

	@Test
	public void infoDialogSurvivesRecreate() {
		pick(2, 6);
		// Kept to compare with the text shown after recreate.
		String shoutcast = text(info(), R.id.shoutcast_text);
		controller.recreate();
		host.drain();
		activity = controller.get();
		Dialog dialog = info();
		assertEquals("Live Radio" + NL + NL + "Morning Song", text(dialog, R.id.title_text));
		assertEquals(shoutcast, text(dialog, R.id.shoutcast_text));
		// The flag is carried across recreate.
		assertTrue(activity.showingTrackInfo);
	}
}
