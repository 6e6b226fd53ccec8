/*
 * Opens a MediaMetadataRetriever on the byte range an asset descriptor marks out, reads the
 * track's tags through readMetadata, and hands the result, or null when reading fails with a
 * runtime exception, to the listener given at construction.
 */
package com.torveza.newsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags from its asset.
 */
class AssetInfoTask extends MetadataTask<AssetFileDescriptor, AudioItem> {

	private final AssetInfoListener listener;

	AssetInfoTask(AssetInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read, so at least one must be passed; an empty call fails
		// here, before the try.
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset's descriptor can cover more of the
			// file than the track.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readMetadata(retriever, null);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				descriptor.close();
			} catch (IOException e) {
				// The tags are read; a descriptor that won't close changes nothing.
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem info) {
		listener.onResult(info);
	}
}
