package com.torveza.newsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's details in the background for the track info dialog.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * The tags of the retriever's source as a track; fields it lacks stay null.
	 */
	static AudioItem readMetadata(MediaMetadataRetriever retriever, String uri) {
		// The description is always null and the type always FILE, whatever the source holds.
		AudioItem info = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, TrackType.FILE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
