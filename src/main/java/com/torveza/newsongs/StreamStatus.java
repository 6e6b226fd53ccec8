package com.torveza.newsongs;

/**
 * A stream server's status: whether it is on air, its listener counts, bitrate and current song.
 */
class StreamStatus {

	/**
	 * The fields are package-visible and mutable; writing to this shared instance would change it
	 * for every caller.
	 */
	private static final StreamStatus EMPTY = new StreamStatus();

	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	/**
	 * Starts empty, so the shared empty instance gives "" rather than null.
	 */
	String songTitle = "";

	/**
	 * The one instance that stands for "no stream data"; callers compare by reference.
	 */
	static StreamStatus empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
