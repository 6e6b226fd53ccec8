package com.torveza.newsongs;

/**
 * UrlInfoTask never passes a null info: a failure sends StreamStatus.empty() along with the URL.
 */
interface UrlInfoListener {
	/**
	 * badUrl is the stream that gave no status page, or null when info holds its status.
	 */
	void onResult(String badUrl, StreamStatus info);
}
