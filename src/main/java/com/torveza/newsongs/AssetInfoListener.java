package com.torveza.newsongs;

/**
 * Gets AssetInfoTask's result once the read ends, whether or not it worked.
 */
interface AssetInfoListener {
	/**
	 * The track's tags, or null when they couldn't be read.
	 */
	void onResult(AudioItem info);
}
