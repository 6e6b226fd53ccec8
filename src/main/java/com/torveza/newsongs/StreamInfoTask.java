/*
 * Reads the tags of the track at the first URL argument on a background thread with
 * MediaMetadataRetriever, then passes the resulting AudioItem to the listener on the main thread.
 */
package com.torveza.newsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags over the network.
 */
class StreamInfoTask extends MetadataTask<String, AudioItem> {

	private final AssetInfoListener listener;

	StreamInfoTask(AssetInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readMetadata(retriever, urls[0]);
		} catch (RuntimeException e) {
			// Any runtime failure while opening the source or reading tags ends as null, and null
			// still reaches the listener.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem info) {
		listener.onResult(info);
	}
}
