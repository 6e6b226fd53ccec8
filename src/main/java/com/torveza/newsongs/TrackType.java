package com.torveza.newsongs;

/**
 * Kind of a playlist entry, as named in the track types array.
 */
enum TrackType {
	FILE, URL, LIVE, PLAYLIST;

	boolean isLiveStream() {
		return this == LIVE;
	}

	/**
	 * Reads a name from the types array ("file", "url", "live", "playlist"); anything else is a
	 * bundled file.
	 */
	static TrackType parse(String name) {
		if (name != null) {
			for (TrackType type : values()) {
				// Case and surrounding spaces are ignored, so " Live " gives LIVE.
				if (type.name().equalsIgnoreCase(name.trim())) {
					return type;
				}
			}
		}
		// A null name also gives FILE.
		return FILE;
	}
}
