package com.torveza.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step by local broadcast.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.torveza.newsongs.FileDownloader.action.CANCEL";

    /**
     * Cancelled uris, with the time of the cancel. The worker is busy with the running download,
     * so onStartCommand records them here and the copy loop looks between reads.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.torveza.newsongs.extra.FROM_URI");
            if (uri != null) {
                // With no TIMESTAMP the cancel time is Long.MAX_VALUE, and every download time is
                // at or below it.
                cancels.put(uri, intent.getLongExtra("com.torveza.newsongs.extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // A cancel is queued too: it reaches the worker after every download asked before it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only downloads asked for before the cancel are stopped, not a later one of the same uri.
     */
    private boolean isCancelled(String uri, long time) {
        Long cancelTime = cancels.get(uri);
        // Equal times count as cancelled: a cancel stamped 1000 stops a download stamped 1000 but
        // not one stamped 1001.
        return cancelTime != null && time <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.torveza.newsongs.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.torveza.newsongs.extra.TO_PATH");
        long time = intent.getLongExtra("com.torveza.newsongs.extra.TIMESTAMP", 0);
        if (CANCEL.equals(intent.getAction())) {
            // The downloads this cancel was for are done with.
            if (uri != null) {
                // The two-argument remove drops the entry only if it still holds this cancel's
                // time, so a newer cancel of the same uri recorded meanwhile stays.
                cancels.remove(uri, time);
            }
            return;
        }
        if (uri == null || toPath == null) {
            return;
        }

        File file = new File(toPath);
        // Written beside the target and renamed at the end, so a partial file never counts.
        File part = new File(toPath + ".part");
        boolean cancelled = isCancelled(uri, time);
        String error = null;
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                // An existing target without OVERWRITE fails before any network request or
                // DOWNLOADING broadcast.
                if (file.exists() && !intent.getBooleanExtra("com.torveza.newsongs.extra.OVERWRITE", false)) {
                    throw new IOException(getString(R.string.unable_to_save_file, toPath));
                }
                send(broadcast(intent, "DOWNLOADING"));

                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = intent.getStringExtra("com.torveza.newsongs.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any 2xx passes: 200 and 206 both give 2.
                if (code / 100 != 2) {
                    throw new IOException(getString(R.string.download_http_error, code));
                }
                // An error page served as text/html must not be stored as audio.
                String type = connection.getContentType();
                List<String> refused = intent.getStringArrayListExtra("com.torveza.newsongs.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the lowercased media type before ';' is compared, so "Text/HTML;
                // charset=utf-8" is checked as "text/html" and the refused list must be lowercase.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException(getString(R.string.download_refused_type, type));
                }

                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long bytes = 0;
                // It starts at 0, so the first read always sends PROGRESS.
                long shown = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int count;
                    // The cancel is checked before every read, so a stop waits for at most one
                    // read of up to 16384 bytes.
                    while (!(cancelled = isCancelled(uri, time)) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Twice a second at most, so the notification isn't flooded.
                        long now = System.currentTimeMillis();
                        if (now - shown >= 500) {
                            shown = now;
                            send(broadcast(intent, "PROGRESS")
                                    .putExtra("com.torveza.newsongs.extra.PROGRESS_BYTES", bytes)
                                    .putExtra("com.torveza.newsongs.extra.TOTAL_BYTES", total));
                        }
                    }
                }
                // A cancelled copy is never renamed, and its part file is removed in finally.
                if (!cancelled && !part.renameTo(file)) {
                    throw new IOException(getString(R.string.unable_to_save_file, toPath));
                }
            }
        } catch (IOException e) {
            // Some IOExceptions carry no message, and toString still names the exception class.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a rename the part file no longer exists, so this only clears a partial, failed
            // or cancelled copy.
            part.delete();
        }

        if (error != null) {
            send(broadcast(intent, "ERROR").putExtra("com.torveza.newsongs.extra.ERROR_MESSAGE", error));
        } else {
            // A download cancelled before it started also ends here as CANCELLED, with no
            // DOWNLOADING sent.
            send(broadcast(intent, cancelled ? "CANCELLED" : "DOWNLOADED"));
        }
    }

    /**
     * The request's extras go back as they came: the cache service matches results by FROM_URI
     * and AUDIO_CACHE_FILENAME, and plays a DOWNLOADED one by AUTOPLAY and AUTOPLAY_INTENT.
     */
    private static Intent broadcast(Intent request, String name) {
        Intent intent = new Intent("com.torveza.newsongs.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
