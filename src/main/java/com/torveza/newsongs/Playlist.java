/*
 * Keeps one screen's tracks and steps through them in list or shuffled order under a repeat mode,
 * with currentIndex as the shared position. A Playlist comes either from PlaylistBuilder, whose
 * addTracks expands M3U and PLS links over HTTP before build() copies its fields, or from a
 * PlaylistLoader whose load() parsed the JSON that write() saved through toJson. next and previous
 * walk shuffleOrder when shuffling, rebuilding it whenever its length no longer matches the
 * tracks. The builder's and loader's volatile states let another thread cancel their work, and
 * checkState lets callers hold playlists to the main thread.
 */
package com.torveza.newsongs;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with their play order, repeat and shuffle modes and current track.
 */
public class Playlist {

	enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	enum ExpandMode {
		AUTOMATIC
	}

	enum AdvanceType {
		MANUAL, AUTOMATIC
	}

	String id;
	String title;
	String type;
	String genre;
	String description;
	String artwork;
	String folder;
	String ownerClassName;
	List<AudioItem> items = new ArrayList<>();
	/**
	 * Indices into items in play order, used only while shuffleMode is SHUFFLE; null until the
	 * first shuffle, or when none was saved.
	 */
	List<Integer> shuffleOrder;
	int startIndex;
	ExpandMode expandMode;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlaylistBuilder.ResourceSource resourceSource;
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	/**
	 * -1 means no current track; the value is not checked against items, so getCurrentItem returns
	 * null for any out-of-range value.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * A playlist read back from the saved JSON file.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		// Needs a loader whose load() ended in SAVED, since only that path sets the json read
		// here.
		JSONObject json = loader.json;
		id = json.optString("id", null);
		title = json.optString("title", null);
		type = json.optString("type", null);
		genre = json.optString("genre", null);
		description = json.optString("description", null);
		artwork = json.optString("artwork", null);
		folder = json.optString("folder", null);
		ownerClassName = json.optString("ownerClassName", null);
		startIndex = json.optInt("startIndex", 0);
		currentIndex = json.optInt("currentIndex", -1);
		String name = json.optString("expandMode", null);
		// Enum names are matched exactly: valueOf throws IllegalArgumentException for a name this
		// build lacks, and the caller sees that exception.
		expandMode = name == null ? null : ExpandMode.valueOf(name);
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		name = json.optString("resourceSource", null);
		resourceSource = name == null ? null : PlaylistBuilder.ResourceSource.valueOf(name);
		playerState = AudioService.PlayerState.valueOf(json.optString("playerState", AudioService.PlayerState.Stopped.name()));
		JSONArray tracks = json.optJSONArray("items");
		for (int i = 0; tracks != null && i < tracks.length(); i++) {
			JSONObject track = tracks.optJSONObject(i);
			AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
					track.optString("description", null), TrackType.parse(track.optString("trackType")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		// A saved order is restored as it is; isShuffled replaces it later if its length no longer
		// matches the tracks.
		JSONArray order = json.optJSONArray("shuffleOrder");
		if (order != null) {
			shuffleOrder = new ArrayList<>();
			for (int i = 0; i < order.length(); i++) {
				shuffleOrder.add(order.optInt(i));
			}
		}
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id).put("title", title).put("type", type).put("genre", genre).put("description", description);
		json.put("artwork", artwork).put("folder", folder).put("ownerClassName", ownerClassName);
		json.put("startIndex", startIndex).put("currentIndex", currentIndex);
		// org.json removes a key put with a null value, so a null mode is left out of the file and
		// reads back as null through the optString default.
		json.put("expandMode", expandMode == null ? null : expandMode.name());
		json.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name());
		json.put("resourceSource", resourceSource == null ? null : resourceSource.name());
		json.put("playerState", playerState.name());
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
					.put("artist", item.artist).put("album", item.album).put("year", item.year)
					.put("trackType", item.trackType.name()));
		}
		json.put("items", tracks);
		if (shuffleOrder != null) {
			json.put("shuffleOrder", new JSONArray(shuffleOrder));
		}
		return json;
	}

	/**
	 * Playlists are shared with the service and the adapter, so they may be touched only from the
	 * main thread.
	 */
	static void checkState() {
		// Throws when called from any thread but the main looper's, including a thread that has no
		// looper at all.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlist used off the main thread");
		}
	}

	/**
	 * A screen's playlist needs expanding when its track types array holds a playlist link.
	 */
	static boolean isExpandable(Context context) {
		// Looks up the array named after the calling context's class, e.g. a screen class Jazz
		// uses Jazz_track_types; getIdentifier returns 0 when there is none.
		int typesId = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_types", "array",
				context.getPackageName());
		if (typesId != 0) {
			for (String trackType : context.getResources().getStringArray(typesId)) {
				if (TrackType.parse(trackType) == TrackType.PLAYLIST) {
					return true;
				}
			}
		}
		return false;
	}

	int size() {
		return items == null ? 0 : items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isCurrentTrack(int index) {
		return index != -1 && index == currentIndex;
	}

	/**
	 * Same id, and the same owner when both name one: playlists rebuilt by the playlist manager
	 * carry no owner.
	 */
	boolean isSamePlaylist(Playlist other) {
		// Ids compare null-safely; owners matter only when both are set, so owners X and null
		// match but X and Y don't.
		return other != null && EqualityUtils.equal(id, other.id)
				&& (ownerClassName == null || other.ownerClassName == null || ownerClassName.equals(other.ownerClassName));
	}

	/**
	 * A new random play order; the current track goes first so shuffling doesn't replay it.
	 */
	void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			// Removes by value, not by position: with order [3,0,2,1] and current 2, this gives
			// [3,0,1] and then [2,3,0,1].
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
	}

	private boolean isShuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		// A stale order, left after tracks were added or removed, is rebuilt here, which also
		// moves the current track to its front.
		if (shuffleOrder == null || shuffleOrder.size() != size()) {
			shuffle();
		}
		return true;
	}

	/**
	 * Moves to the next track in play order and returns it. A track's own end (AUTOMATIC) obeys
	 * the repeat mode: ONE_TRACK stays, OFF returns -1 after the last track; otherwise it wraps.
	 */
	int next(AdvanceType advanceType) {
		int count = size();
		if (count == 0) {
			return -1;
		}
		// MANUAL skips this check, so a user's next still leaves a repeated track.
		if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		boolean shuffled = isShuffled();
		// With currentIndex -1, position starts at -1 in both orders, so the increment lands on
		// the first track of play order.
		int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
		position++;
		if (position >= count) {
			// With three tracks in list order and currentIndex 2, AUTOMATIC under OFF returns -1
			// and leaves currentIndex at 2; under ALL_TRACKS, or with MANUAL, it wraps to 0.
			if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return -1;
			}
			position = 0;
		}
		currentIndex = shuffled ? shuffleOrder.get(position) : position;
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order, wrapping from the first to the last.
	 */
	int previous() {
		int count = size();
		if (count == 0) {
			return -1;
		}
		boolean shuffled = isShuffled();
		int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
		// Repeat mode isn't consulted here; position 0 or -1 wraps to the end, e.g. order
		// [2,3,0,1] with current 2 moves to track 1.
		position = position <= 0 ? count - 1 : position - 1;
		currentIndex = shuffled ? shuffleOrder.get(position) : position;
		return currentIndex;
	}

	/**
	 * Builds a playlist from the track arrays; playlist links are fetched and replaced by their
	 * entries.
	 */
	static class PlaylistBuilder {

		enum ResourceSource {
			ARRAY_RESOURCES
		}

		enum State {
			WAITING, RUNNING, DONE, CANCELLED
		}

		String id;
		String title;
		String type;
		String genre;
		String description;
		String artwork;
		String folder;
		String ownerClassName;
		int startIndex;
		ExpandMode expandMode;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		ResourceSource resourceSource;
		/**
		 * Volatile, so a cancel from another thread is seen by addTracks between tracks.
		 */
		volatile State state = State.WAITING;
		private final List<AudioItem> items = new ArrayList<>();

		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		private static String at(String[] values, int index) {
			// A missing or shorter title, description or type array yields an empty string instead
			// of an exception; only files decides the track count.
			return values != null && index < values.length ? values[index] : "";
		}

		/**
		 * Takes the tracks as they are, playlist links included.
		 */
		void setTrackArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Replaces earlier tracks and expands nothing, so this needs no network and leaves
			// state unchanged.
			items.clear();
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), TrackType.parse(at(types, i))));
			}
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Appends to whatever items already hold; call this from a worker thread, since
			// playlist links are fetched over HTTP here.
			state = State.RUNNING;
			// A cancel is checked before each track, so it takes effect by the next link at the
			// latest; tracks already added stay.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				TrackType trackType = TrackType.parse(at(types, i));
				if (trackType == TrackType.PLAYLIST) {
					List<AudioItem> entries = fetchEntries(files[i], at(titles, i), at(descriptions, i));
					if (entries.isEmpty()) {
						// A link that can't be read is still worth a try as a stream.
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), TrackType.LIVE));
					} else {
						items.addAll(entries);
					}
				} else {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType));
				}
			}
			// Only an uncancelled run becomes DONE; a cancel during the loop stays visible as
			// CANCELLED.
			if (state == State.RUNNING) {
				state = State.DONE;
			}
			return this;
		}

		/**
		 * Reads an M3U or PLS playlist; each entry becomes a live-stream track. Empty on failure.
		 */
		private static List<AudioItem> fetchEntries(String link, String linkTitle, String linkDescription) {
			List<AudioItem> entries = new ArrayList<>();
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				try {
					// Any status but 200 gives no entries, and addTracks then keeps the link
					// itself as a live track.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return entries;
					}
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
					List<String> titles = new ArrayList<>();
					String entryTitle = null;
					boolean pls = false;
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						String lower = line.toLowerCase();
						int equals = line.indexOf('=');
						// The [playlist] header switches to PLS parsing for the lines after it;
						// lines before it are read as M3U.
						if (lower.equals("[playlist]")) {
							pls = true;
						} else if (pls && lower.startsWith("title") && equals > 0) {
							titles.add(line.substring(equals + 1).trim());
						} else if (pls && lower.startsWith("file") && equals > 0) {
							entries.add(new AudioItem(line.substring(equals + 1).trim(), linkTitle, linkDescription, TrackType.LIVE));
						} else if (!pls && lower.startsWith("#extinf:") && line.indexOf(',') > 0) {
							entryTitle = line.substring(line.indexOf(',') + 1).trim();
						} else if (!pls && line.length() > 0 && !line.startsWith("#")) {
							String entryName = entryTitle != null && entryTitle.length() > 0 ? entryTitle : linkTitle;
							entries.add(new AudioItem(line, entryName, linkDescription, TrackType.LIVE));
							entryTitle = null;
						}
					}
					reader.close();
					// PLS titles pair with files by order of appearance, not by the number in the
					// key: the first Title line names the first File entry, and an empty title
					// keeps the link's title.
					for (int i = 0; i < titles.size() && i < entries.size(); i++) {
						if (titles.get(i).length() > 0) {
							entries.get(i).title = titles.get(i);
						}
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				// Entries read before a failure are dropped, so a half-read list never replaces
				// the link.
				entries.clear();
			}
			return entries;
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.type = type;
			playlist.genre = genre;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.folder = folder;
			playlist.ownerClassName = ownerClassName;
			playlist.startIndex = startIndex;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.resourceSource = resourceSource;
			// A copy, so tracks added to the builder after build don't reach the playlist.
			playlist.items = new ArrayList<>(items);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files folder, with the time it was
	 * saved.
	 */
	static class PlaylistLoader {

		enum State {
			LOADING, SAVING, SAVED, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a CANCELLED state set on another thread stops load between reads.
		 */
		volatile State state;
		long timestamp;
		private Playlist playlist;
		private JSONObject json;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when no playlist was saved under the name.
		 */
		void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				// A cancel is seen only after the read in progress returns; the bytes gathered so
				// far are then dropped.
				while ((n = in.read(buffer)) > 0 && !isCancelled()) {
					bytes.write(buffer, 0, n);
				}
				if (isCancelled()) {
					// Leaves json unset and state CANCELLED, so this loader must not be passed to
					// the Playlist constructor.
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// getLong throws JSONException when the timestamp is absent, so such a file also
				// ends FAILED.
				timestamp = json.getLong("timestamp");
				state = State.SAVED;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			} finally {
				in.close();
			}
		}

		void write(DataOutputStream out) throws IOException {
			try {
				JSONObject data = playlist.toJson();
				timestamp = System.currentTimeMillis();
				data.put("timestamp", timestamp);
				// Writes the JSON text alone, with no length or terminator, so load expects the
				// file to hold just this one object.
				out.write(data.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException("Unwritable playlist", e);
			}
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}
