package com.torveza.newsongs;

/**
 * Status of the playlist manager's last job, kept in its preferences.
 */
enum PlaylistStatus {
	/**
	 * Loading and expanding have cancelled values; saving has none.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
