/*
 * Holds one track's uri, display text, tags and type, and decides from the uri's prefix whether
 * the track is fetched over HTTP or opened from the app's assets. Identity comes in two strengths:
 * isSame compares trimmed, slash-stripped uris ignoring case, while equals compares every field.
 * hashCode uses the uri alone, so equal items always hash alike. Items are written to a Parcel
 * field by field in a fixed order, and CREATOR reads them back in that same order.
 */
package com.torveza.newsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist track: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Every empty() call returns this one object, so a change to its fields would show in all of
	 * them.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	String uri;
	String title;
	String description;
	String artist;
	String album;
	String year;
	TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type falls back to FILE; CREATOR passes null here and then overwrites the type
		// with the one it read.
		this.trackType = trackType == null ? TrackType.FILE : trackType;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Anything that isn't http or https, a null uri included, counts as an asset.
	 */
	boolean isAsset() {
		return !isUrl();
	}

	/**
	 * Only remote files can be downloaded; live streams never end.
	 */
	boolean isCacheable() {
		return isUrl() && !trackType.isLiveStream();
	}

	/**
	 * Trims the uri and drops a trailing slash, so "http://a/b/" and "http://a/b" name one track.
	 */
	static String normalizeUri(String uri) {
		if (uri == null) {
			return "";
		}
		String normalized = uri.trim();
		if (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * Two items are the same track when both exist and their normalized uris match, ignoring case.
	 */
	static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return EqualityUtils.equal(uri, other.uri) && EqualityUtils.equal(title, other.title)
				&& EqualityUtils.equal(description, other.description) && EqualityUtils.equal(artist, other.artist)
				&& EqualityUtils.equal(album, other.album) && EqualityUtils.equal(year, other.year)
				&& trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		// Hashing the uri alone stays in step with equals, since equal items share a uri.
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The reads must follow writeToParcel's order: uri, title, description, then artist,
			// album, year and type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// The type travels by enum name; valueOf throws on a name it doesn't know.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
