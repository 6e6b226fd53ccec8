/*
 * Fetches a live stream server's status page in the background and turns it into a StreamStatus
 * for a UrlInfoListener. doInBackground stores the stream URL in a field so that onPostExecute,
 * which runs after it, can report that URL when the fetch or the parse gives null. In that case
 * the listener gets the URL together with the shared empty status. Otherwise it gets a null URL
 * and the parsed status. parse strips tags from the page and splits the rest on commas.
 */
package com.torveza.newsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's "/7.html" page, whose body is
 * "current,status,peak,max,unique,bitrate,song title".
 */
class UrlInfoTask extends MetadataTask<String, StreamStatus> {

	interface Listener {
		void onTrackInfo(StreamStatus trackInfo);

		void onError(String url, int status);
	}

	private final UrlInfoListener listener;
	private String url;

	UrlInfoTask(UrlInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamStatus doInBackground(String... urls) {
		url = urls[0];
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// Stream servers answer browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) > 0) {
					body.write(buffer, 0, n);
				}
				in.close();
				return parse(body.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Null unless the page holds the six numbers and the title.
	 */
	static StreamStatus parse(String page) {
		// The limit of 7 keeps commas inside the song title: "12,1,40,100,30,128,A, B" gives the
		// title "A, B". Tags are removed first, so AppHost's page yields 12 current listeners,
		// status 1 and the title Morning Song.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamStatus info = new StreamStatus();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	@Override
	protected void onPostExecute(StreamStatus info) {
		if (info != null) {
			listener.onResult(null, info);
		} else {
			listener.onResult(url, StreamStatus.empty());
		}
	}
}
