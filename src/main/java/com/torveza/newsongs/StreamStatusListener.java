/*
 * Forwards stream-status results for one item to audio, and records the URL in lastBadUrl for
 * error statuses -3 and -1.
 */
package com.torveza.newsongs;

final class StreamStatusListener
 implements UrlInfoTask.Listener {

	final Audio539349 audio;
	final AudioItem   item;
	StreamStatusListener(
		Audio539349 audio, 
		AudioItem item
	) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(
		StreamStatus streamStatus
	) {
		audio.callbackStreamStatus(this.item, streamStatus);
	}

	@Override
	public final void onError(String url, int status) {
		switch (status) {
			// Both codes fall through to the same branch; any other status is ignored.
			case -3: 
			case -1: {
				audio.lastBadUrl = url;
			}
		}
	}

}
