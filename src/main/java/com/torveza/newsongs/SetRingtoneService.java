/*
 * Handles one ringtone request at a time on the IntentService worker. It copies the track over
 * HTTP when item.isUrl() is true, or otherwise from the app's assets, into the public folder for
 * the requested sound type. It then registers the copy in MediaStore with that type's flag set and
 * makes the new row the system default. The outcome goes out by local broadcast as RINGTONE_SET,
 * or as ERROR carrying the exception text.
 */
package com.torveza.newsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type (1, 2 or 4, as RingtoneManager numbers them).
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra("com.torveza.newsongs.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.torveza.newsongs.SetRingtoneService.AUDIO_FOLDER");
		// A missing type defaults to ringtone; any value other than the notification or alarm type
		// also goes to the Ringtones folder.
		int type = intent.getIntExtra("com.torveza.newsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		File file = null;
		try {
			if (item == null || item.uri == null) {
				throw new IOException("No track");
			}
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
			String mimeType;
			InputStream in;
			HttpURLConnection connection = null;
			if (item.isUrl()) {
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					// Disconnected here because the finally that normally does this is not reached
					// yet.
					connection.disconnect();
					throw new IOException("HTTP " + code + " for " + item.uri);
				}
				mimeType = connection.getContentType();
				in = connection.getInputStream();
			} else {
				in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
				// Asset tracks have no response header, so the type is guessed from the file
				// extension and may be null.
				mimeType = URLConnection.guessContentTypeFromName(item.uri);
			}
			dir.mkdirs();
			// Named after the uri's last segment: sounds/bell.mp3 in folder tones is read from
			// asset tones/sounds/bell.mp3 and saved as bell.mp3, overwriting any file of that
			// name.
			file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			// Both streams close even when a read or write fails.
			try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = source.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// RingtoneManager ignores a uri whose type is not audio.
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/*" : mimeType);
			// Exactly one of the three flags is true for the three known types; any other type
			// value sets none.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// The public folders are on external storage.
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// A row left by an earlier copy of this file would block the insert.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			Uri uri = getContentResolver().insert(table, values);
			if (uri == null) {
				throw new IOException("MediaStore refused " + path);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast(new Intent("com.torveza.newsongs.SetRingtoneService.RINGTONE_SET"));
		} catch (Exception e) {
			// Includes a SecurityException when the write-settings permission was taken back.
			if (file != null) {
				// Any failure after the file was named deletes it, so no partial copy stays in the
				// public folder.
				file.delete();
			}
			// e.toString() carries the exception class as well as its message.
			broadcast(new Intent("com.torveza.newsongs.SetRingtoneService.ERROR").putExtra("com.torveza.newsongs.SetRingtoneService.MESSAGE", e.toString()));
		}
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
