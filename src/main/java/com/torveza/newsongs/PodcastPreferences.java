package com.torveza.newsongs;

import android.content.Context;

/**
 * Static helpers only; the private constructor prevents instances.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The app plays every track as a stream; there is no other player type to choose.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
