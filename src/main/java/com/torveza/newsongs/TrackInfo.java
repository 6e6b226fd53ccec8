package com.torveza.newsongs;

/**
 * A track's tags as the track info dialog shows them.
 */
class TrackInfo {
	/**
	 * Copied unchanged into the dialog fields by ShowTrackInfoCallback.
	 */
	String artist;
	String album;
	String year;
}
