/*
 * Loads, expands and saves playlists on the IntentService worker thread, announcing each outcome
 * as a local broadcast. Each phase's status is also written to a private SharedPreferences entry,
 * which other components read through the static readStatus helpers. LOAD reads a file and checks
 * its age, EXPAND rebuilds the current playlist with tracks from four string-array resources and
 * may chain a save, and SAVE writes the current playlist. CANCEL is acted on in onStartCommand on
 * the main thread, where it marks the active loader and builder cancelled so the worker's checks
 * after loading or building report a cancelled status. The static currentPlaylist is shared across
 * service instances and replaced after a successful load or expand.
 */
package com.torveza.newsongs;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539349_PlaylistManager
 extends IntentService {
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only ever set to true, so every later LOAD or EXPAND handled by this instance reports a
	 * cancelled status.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	private static Playlist currentPlaylist;

	public Audio539349_PlaylistManager() {
		super("Audio539349_PlaylistManager");
	}

	/*package*/ static Intent createLoadIntent(
		Context context, 
		String playlistPath
	) {
		// A max age of 0 turns off the freshness check in loadPlaylist.
		Intent intent = new Intent("com.torveza.newsongs.Audio539349.PlaylistManager.action.LOAD", null, context, Audio539349_PlaylistManager.class);
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.FILENAME", playlistPath);
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(
		String playlistPath, 
		long maxAge
	) {
		Playlist playlist = null;

		// The loader is published to the field before loading so a CANCEL arriving meanwhile can
		// mark it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus;

			try {
				// The time is taken before loading, and the age is measured from the loader's
				// timestamp. Example: with a one-day maxAge, a file stamped two hours earlier is
				// FRESH; a timestamp in the future gives a negative age, which is STALE unless
				// maxAge <= 0.
				long currentTime = System.currentTimeMillis();
				loader.load(this, playlistPath);
				// A cancelled or failed load returns null without changing the status, so it stays
				// as the caller set it (LOADING).
				if (! loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.State.FAILED)) {
					long age = currentTime - loader.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	/*package*/ static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.torveza.newsongs.Audio539349.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
				preferences
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.torveza.newsongs.Audio539349.PlaylistManager.";
	}

	/*package*/ static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
		currentPlaylist = theCurrentPlaylist;
	}

	private void savePlaylist(
		Playlist playlist, 
		String playlistPath
	) {
		// A null playlist or a null or empty path is reported as ERROR_SAVING without touching
		// storage.
		if ((playlist == null) || (playlistPath == null) || "".equals(playlistPath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistPath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Because status is SAVING at this point, onDestroy leaves this loader's state alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.state = Playlist.PlaylistLoader.State.SAVING;
					DataOutputStream dos = null; 
					try {
						dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistPath, Context.MODE_PRIVATE)));
						loader.write(dos);
						loader.state = Playlist.PlaylistLoader.State.SAVED;
					} catch (IOException e) {
						loader.state = Playlist.PlaylistLoader.State.FAILED;
						// Rethrown so the outer handler sets ERROR_SAVING and broadcasts the
						// error.
						throw e;
					} finally {
						// Flush and close run even after a write failure, and close even after a
						// flush failure; either failure is rethrown to the outer handler as a save
						// error.
						if (dos != null) {
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						}
					}

					// Reached only when the write, the flush and the close all succeeded.
					setStatus(PlaylistStatus.SAVED);
					{
						Intent localIntent = new Intent();
						localIntent.setAction("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_SAVED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.torveza.newsongs.PlaylistManager.extra.FILENAME", playlistPath);
						broadcaster.sendBroadcast(localIntent);
					}
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistPath, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the stored copy; commit writes synchronously, so static readers see
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.torveza.newsongs.Audio539349.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers must set the status first.
	 */
	private void broadcastError(
		String filename, 
		String playlistId
	) {
		Intent intent = new Intent();
		intent.setAction("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.torveza.newsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*package*/ static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/*package*/ static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left untouched; otherwise a loader still LOADING or SAVING
		// is marked CANCELLED, and a builder that is RUNNING or WAITING is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && ((loader.state == Playlist.PlaylistLoader.State.LOADING) || (loader.state == Playlist.PlaylistLoader.State.SAVING))) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null) {
			if ((expander.state == Playlist.PlaylistBuilder.State.RUNNING) || (expander.state == Playlist.PlaylistBuilder.State.WAITING)) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torveza.newsongs.Audio539349.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistPath = intent.getStringExtra("com.torveza.newsongs.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to one day.
				final long maxAge = intent.getLongExtra("com.torveza.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				if ((playlistPath == null) || "".equals(playlistPath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistPath, null);
				} else {
					Playlist playlist = loadPlaylist(playlistPath, maxAge);
					// Cancellation is checked after loading and takes precedence over any result.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistPath, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								localIntent.putExtra("com.torveza.newsongs.PlaylistManager.extra.FILENAME", playlistPath);
								localIntent.putExtra("com.torveza.newsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(localIntent);
							}
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status explains the miss: STALE, NOT_FOUND, ERROR_LOADING,
							// or still LOADING after a failed load.
							localIntent.putExtra("com.torveza.newsongs.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.torveza.newsongs.PlaylistManager.extra.FILENAME", playlistPath);
							broadcaster.sendBroadcast(localIntent);
						}
					}
				}
			} else if ("com.torveza.newsongs.Audio539349.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Works on a snapshot of the shared current playlist; with none, the request ends
				// as ERROR_EXPANDING.
				Playlist toExpand = currentPlaylist;
				String playlistId = null;
				int filesResId;

				if (toExpand != null) {
					playlistId = toExpand.id;
					// All four resource ids must be supplied; a missing extra yields 0, which
					// getStringArray cannot resolve.
					filesResId = intent.getIntExtra("com.torveza.newsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.torveza.newsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.torveza.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.torveza.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistPath = intent.getStringExtra("com.torveza.newsongs.PlaylistManager.extra.FILENAME");
					// A null path with the flag set still counts as true here, and savePlaylist
					// then reports ERROR_SAVING.
					boolean savePlaylist = ! "".equals(playlistPath) && intent.getBooleanExtra("com.torveza.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					} else if (toExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
							if (expander != null) {
								expander.type = toExpand.type;
								expander.genre = toExpand.genre;
								expander.description = toExpand.description;
								expander.artwork = toExpand.artwork;
								playlist = expander
										.addTracks(
											resources.getStringArray(filesResId), 
											resources.getStringArray(titlesResId), 
											resources.getStringArray(descriptionsResId), 
											resources.getStringArray(trackTypesResId)
										)
										.build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.notifyPlaylistExpanded(toExpand);
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.torveza.newsongs.Audio539349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								localIntent.putExtra("com.torveza.newsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(localIntent);
							}
							// Saving runs after the EXPANDED broadcast, so the stored status moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if (savePlaylist) {
								savePlaylist(playlist, playlistPath);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.torveza.newsongs.Audio539349.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.torveza.newsongs.PlaylistManager.extra.FILENAME"));
			} else if ("com.torveza.newsongs.Audio539349.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL takes effect here on the main thread before the intent is queued; its
			// onHandleIntent branch does nothing. stopSelf ends the service.
			if ("com.torveza.newsongs.Audio539349.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
