/*
 * Drives a row's context menu to set a track as ringtone, notification or alarm sound. It checks
 * the result through RingtoneManager's default sound URIs, the files copied into the public
 * storage folders, and the rows an in-memory Media provider collects in place of the MediaStore.
 * Each test launches the activity through launch, choosing whether writing system settings and the
 * storage permission are granted. It then picks a menu item with item and select, and answers any
 * dialog or permission screen. The Media provider is a per-instance field registered under both
 * authorities in setUp, so row ids count inserts from 1 within each test.
 */
package com.torveza.newsongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * The storage permission that is granted, and the same name is put into the fake
	 * permission-screen result in answer.
	 */
	static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	AppHost host;
	Audio539349 activity;
	/**
	 * A new provider for every test instance, so rows start empty and ids start at 1 in each test.
	 */
	Media media = new Media();

	/** The device's MediaStore: keeps inserted rows and types them, as RingtoneManager asks. */
	static class Media extends ContentProvider {
		/**
		 * Insert order gives the ids: the nth insert gets id n, so rows.get(id - 1) holds that
		 * row's values.
		 */
		List<ContentValues> rows = new ArrayList<>();
		/**
		 * When true, insert returns null, as a provider that refuses the row does.
		 */
		boolean refuse;

		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues values) {
			if (refuse) return null;
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * Returns the mime_type the app stored at insert, so getType for row 4 gives rows.get(3)'s
		 * type.
		 */
		public String getType(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1).getAsString("mime_type"); }
		/**
		 * Deletes, queries and updates do nothing; only inserts are recorded.
		 */
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// The device's card is in (Robolectric starts with none).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Receives the app's MediaStore inserts under the plain media authority.
		ShadowContentResolver.registerProviderInternal("media", media);
		// Settings keep the uri with the user id, as on a device.
		ShadowContentResolver.registerProviderInternal("0@media", media);
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** What Settings.System.canWrite reads (4.18.1 has no ShadowSystem.setCanWrite). */
	void canWrite(boolean allowed) {
		// Sets the write-settings op for this app's uid and package; mode 0 is MODE_ALLOWED and 2
		// is MODE_ERRORED.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), allowed ? 0 : 2);
	}

	/**
	 * Both grants are set before the activity is built. Storage is only ever granted here, so
	 * false leaves it ungranted, as Robolectric starts.
	 */
	void launch(boolean canWrite, boolean storage) {
		canWrite(canWrite);
		if (storage) shadowOf(host.app).grantPermissions(STORAGE);
		activity = host.launch().get();
	}

	/**
	 * Builds the context menu that long-pressing this row builds, taking rows from the
	 * RecyclerView's first child, and returns the first item in the group. It returns null when no
	 * item has that group. Groups 1, 2 and 3 are ringtone, notification and alarm, as the first
	 * test pairs them with types 1, 2 and 4.
	 */
	MenuItem item(int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	/**
	 * Hands the item to the activity as a menu pick, then drains the host before any check runs.
	 */
	void select(MenuItem item) {
		activity.onContextItemSelected(item);
		host.drain();
	}

	/** The system's permission screen answers the app's request. */
	void answer(boolean granted) {
		// The grant is made before the result is delivered, so any permission check made on the
		// result already sees it.
		if (granted) shadowOf(host.app).grantPermissions(STORAGE);
		// Replies to the next activity started for result with a permission result; 0 is
		// PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {granted ? 0 : -1}));
		host.drain();
	}

	Uri sound(int type) {
		// Current default URI for a RingtoneManager type (1 ringtone, 2 notification, 4 alarm), or
		// null when none is set.
		return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
	}

	static Uri row(int id) {
		// The URI the Media provider hands out for its id-th insert.
		return Uri.parse("content://media/external/audio/media/" + id);
	}

	@Test
	public void setsTrackAsRingtoneNotificationAndAlarm() throws Exception {
		launch(true, true);
		// All three arrays are indexed by g - 1: group g sets types[g - 1], writes into dirs[g -
		// 1] and sets only flags[g - 1] true.
		int[] types = {1, 2, 4};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
		// The bytes each copied file must equal.
		byte[] asset = host.app.getAssets().open("sample_track.wav").readAllBytes();
		for (int g = 1; g <= 3; g++) {
			select(item(0, g));
			// Each pick inserts one row, so group g's sound is row g.
			assertEquals(row(g), sound(types[g - 1]));
			File file = new File(Environment.getExternalStoragePublicDirectory(dirs[g - 1]), "sample_track.wav");
			assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
			ContentValues values = media.rows.get(g - 1);
			assertEquals(file.getPath(), values.getAsString("_data"));
			assertEquals("Bundled Sample", values.getAsString("title"));
			// Exactly one flag is true per row; for g = 2, is_notification is true and the other
			// two are false.
			for (int j = 0; j < 3; j++) assertEquals(flags[j], j == g - 1, values.getAsBoolean(flags[j]));
		}
		// A remote file is downloaded, with the server's type.
		select(item(1, 1));
		// The download is the fourth insert, so row 4 becomes the ringtone.
		assertEquals(row(4), sound(1));
		File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "song.mp3");
		assertEquals("ID3 remote song bytes ".repeat(200), new String(Files.readAllBytes(song.toPath())));
		assertEquals("audio/mpeg", media.rows.get(3).getAsString("mime_type"));
		// Setting the ringtone again leaves the notification sound from the loop unchanged.
		assertEquals(row(2), sound(2));
	}

	@Test
	public void asksForWriteSettingsAndResumesWhenGranted() {
		// Settings writing is refused and storage is granted, so only the settings prompt blocks
		// the pick.
		launch(false, true);
		select(item(0, 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.drain();
		// The positive button starts the system's write-settings screen for result, with request
		// code 50.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		assertEquals(50, request.requestCode);
		// Nothing is set while the app waits for that result.
		assertNull(sound(1));
		canWrite(true);
		// The grant comes first, then the result resumes the pending pick; the ringtone becomes
		// row 1, the first insert.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		host.drain();
		assertEquals(row(1), sound(1));
	}

	@Test
	public void asksForStorageAndARefusalSetsNothing() {
		launch(true, false);
		// A rationale due: the app's dialog explains before the system asks.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		select(item(0, 2));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.drain();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request code follows the picked group: 2 for notification here, and 3 for alarm
		// below.
		assertEquals(2, request.requestCode);
		answer(false);
		assertNull(sound(2));
		// The refusal inserted nothing.
		assertTrue(media.rows.isEmpty());
		// No rationale: the system asks at once; granted, the alarm is set.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
		select(item(0, 3));
		request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
		assertEquals(3, request.requestCode);
		answer(true);
		// This is the test's first successful insert, hence row 1; the refused notification stays
		// unset.
		assertEquals(row(1), sound(4));
		assertNull(sound(2));
	}

	@Test
	public void refusalsShowToasts() {
		launch(true, true);
		// Row 2 is the live stream, which can't be set as a sound.
		select(item(2, 1));
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		// The item is kept before the phone type changes, because afterwards the menu no longer
		// offers it.
		MenuItem ringtone = item(0, 1);
		// Type 0 is PHONE_TYPE_NONE.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(0);
		assertNull(item(0, 1));
		// Picking the kept item still reaches the activity, which refuses it with the wifi toast.
		select(ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState("removed");
		select(item(0, 2));
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// None of the three refusals inserted a row or set the ringtone.
		assertTrue(media.rows.isEmpty());
		assertNull(sound(1));
	}

	@Test
	public void failedCopySendsErrorAndSetsNothing() {
		launch(true, true);
		List<Intent> got = new ArrayList<>();
		// The filter also listens for success, so a count of two proves no RINGTONE_SET arrived.
		IntentFilter filter = new IntentFilter("com.torveza.newsongs.SetRingtoneService.ERROR");
		filter.addAction("com.torveza.newsongs.SetRingtoneService.RINGTONE_SET");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
		// A null type and body for the song make its download fail; the first broadcast must
		// mention 404.
		host.route("/song.mp3", null, null);
		select(item(1, 3));
		// MediaStore refusing the row fails too, and the copy is removed.
		media.refuse = true;
		select(item(0, 3));
		assertEquals(2, got.size());
		assertEquals("com.torveza.newsongs.SetRingtoneService.ERROR", got.get(0).getAction());
		assertTrue(got.get(0).getStringExtra("com.torveza.newsongs.SetRingtoneService.MESSAGE").contains("404"));
		assertEquals("com.torveza.newsongs.SetRingtoneService.ERROR", got.get(1).getAction());
		assertNull(sound(4));
		// Both failures leave the alarms folder empty.
		assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).list().length);
	}
}
