/*
 * Receives one track's tags, as a TrackInfo, once they have been read.
 */
package com.torveza.newsongs;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo track);
}
