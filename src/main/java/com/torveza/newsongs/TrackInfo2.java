package com.torveza.newsongs;

/**
 * A stream server's status: whether it is on air, its listener counts, bitrate and current song.
 */
class TrackInfo2 {

	private static final TrackInfo2 EMPTY = new TrackInfo2();

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	/**
	 * The one instance that stands for "no stream data"; callers compare by reference.
	 */
	static TrackInfo2 empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
