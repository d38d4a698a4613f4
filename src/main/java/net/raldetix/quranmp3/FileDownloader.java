/*
 * Downloads audio files as an IntentService. onStartCommand records cancel requests on the main
 * thread, then onHandleIntent takes each intent in turn on the single worker thread and either
 * settles a leftover cancel or calls download. download checks the extras, earlier cancels and an
 * existing target, follows redirects by hand, rejects listed MIME types, streams to a ".part" file
 * and renames it over TO_PATH. The cancel map and the three volatile fields are the state the main
 * thread and the worker share, and every outcome goes out through createBroadcast as a local
 * broadcast.
 */
package net.raldetix.quranmp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads an http(s) URL to TO_PATH on its worker thread, one download at a time, through a
 * ".part" file that is renamed when complete. Progress and the result go out as local broadcasts.
 * A CANCEL intent is noted as soon as it arrives, so it can stop the running download or a queued
 * one with an older timestamp.
 */
public class FileDownloader extends IntentService {
    private final static String ACTION_CANCEL = "net.raldetix.quranmp3.FileDownloader.action.CANCEL";
    /**
     * Up to five redirects are followed; a sixth redirect response ends the loop, and its 3xx code
     * then fails the 2xx check as an HTTP error.
     */
    private final static int MAX_REDIRECTS = 5;
    /**
     * Progress broadcasts are sent at most once per 500 ms while reading, plus one final broadcast
     * after the last chunk.
     */
    private final static long PROGRESS_INTERVAL_MILLIS = 500;

    // uri -> time of the cancel request
    private final ConcurrentHashMap<String, Long> cancelRequests = new ConcurrentHashMap<String, Long>();
    /**
     * currentUri and currentTimestamp are written by the worker and read by onStartCommand on the
     * main thread, so they need volatile for visibility.
     */
    private volatile String currentUri;
    private volatile long currentTimestamp;
    /**
     * Set by the main thread and polled by the read loop between chunks.
     */
    private volatile boolean cancelCurrent;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a cancel reaches the running download before the queued intents
     * are handled. Every intent is then queued as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");
            long timestamp = intent.getLongExtra("net.raldetix.quranmp3.extra.TIMESTAMP", 0);
            // A later cancel for the same uri overwrites the stored timestamp.
            cancelRequests.put(uri, timestamp);

            // Only a cancel at least as new as the running request stops it. For example, a
            // download with timestamp 100 is stopped by a cancel stamped 120 but not by one
            // stamped 90.
            if (uri.equals(currentUri) && currentTimestamp <= timestamp) {
                cancelCurrent = true;
            }
        }
        // Cancel intents are queued as well, so onHandleIntent later sees them in order after the
        // downloads queued before them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Still there only when no download job has used it.
            String uri = intent.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");

            // A cancel that stopped nothing still gets one CANCELLED broadcast here, while one
            // already reported by download sends none.
            if (cancelRequests.remove(uri) != null) {
                broadcast("CANCELLED", intent);
            }
            return;
        }
        download(intent);
    }

    private void download(Intent request) {
        String uri = request.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI");
        String toPath = request.getStringExtra("net.raldetix.quranmp3.extra.TO_PATH");
        long timestamp = request.getLongExtra("net.raldetix.quranmp3.extra.TIMESTAMP", 0);

        // An empty ERROR_MESSAGE marks a request that lacks its uri or target path.
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(request, "");
            return;
        }
        Long cancelTime = cancelRequests.get(uri);

        // A cancel recorded for this uri at or after the request's timestamp skips the download
        // without connecting. An older cancel (80 against a request stamped 100) leaves the entry
        // in the map and lets the download go ahead.
        if (cancelTime != null && cancelTime >= timestamp) {
            cancelRequests.remove(uri);
            broadcast("CANCELLED", request);
            return;
        }
        // Without OVERWRITE, an existing target counts as done and is reported as DOWNLOADED with
        // no DOWNLOADING broadcast first.
        if (!request.getBooleanExtra("net.raldetix.quranmp3.extra.OVERWRITE", false) && new File(toPath).exists()) {
            sendDownloaded(request);
            return;
        }
        // These are set before the DOWNLOADING broadcast so a cancel arriving from then on can
        // match. Resetting cancelCurrent drops a flag left over from an earlier download.
        currentUri = uri;
        currentTimestamp = timestamp;
        cancelCurrent = false;
        broadcast("DOWNLOADING", request);

        // Makes the system create the app's external dir, in which the download dir lies.
        getExternalCacheDir();
        new File(toPath).getParentFile().mkdirs();
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            URL url = new URL(uri);
            String accept = request.getStringExtra("net.raldetix.quranmp3.extra.ACCEPT_HEADER");
            int code;

            // Redirects are followed here, since HttpURLConnection does not follow them between
            // http and https.
            for (int hops = 0; ; hops++) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);

                if (accept != null && accept.length() > 0) {
                    connection.setRequestProperty("Accept", accept);
                }
                code = connection.getResponseCode();

                if (hops < MAX_REDIRECTS && (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308)) {
                    String location = connection.getHeaderField("Location");

                    if (location != null) {
                        // A relative Location is resolved against the URL that returned it.
                        url = new URL(url, location);
                        connection.disconnect();
                        continue;
                    }
                }
                break;
            }
            // A redirect without a Location header, or one beyond the limit, also ends here as an
            // error.
            if (code < 200 || code > 299) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();

            if (type != null) {
                // Parameters are cut off and the case is lowered, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". List entries must be in that form to match.
                int n = type.indexOf(';');

                if (n >= 0) {
                    type = type.substring(0, n);
                }
                type = type.trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = request.getStringArrayListExtra("net.raldetix.quranmp3.extra.UNACCEPTABLE_MIME_TYPES");

                if (unacceptable != null && unacceptable.contains(type)) {
                    sendError(request, getString(R.string.error_unacceptable_content_type, type));
                    return;
                }
            }
            // An unknown length (-1) is reported as a total of 0.
            long total = connection.getContentLengthLong();

            if (total < 0) {
                total = 0;
            }
            long written = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(partial);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    written += count;

                    // The check follows the write, so a cancel stops the download after at most
                    // one more chunk of 8192 bytes.
                    if (cancelCurrent) {
                        cancelled = true;
                        break;
                    }
                    // lastProgressTime starts at 0, so the first chunk always sends progress.
                    long now = System.currentTimeMillis();

                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        sendProgress(request, written, total);
                    }
                }
            } finally {
                // The streams are closed before the partial file is deleted or renamed, even when
                // reading throws.
                out.close();
                in.close();
            }
            if (cancelled) {
                partial.delete();
                // Removing the entry makes the queued CANCEL intent for this uri send no second
                // CANCELLED broadcast.
                cancelRequests.remove(uri);
                broadcast("CANCELLED", request);
                return;
            }
            sendProgress(request, written, total);
            File file = new File(toPath);
            // Removes an older file at TO_PATH so the rename can take its place.
            file.delete();

            // If the rename fails, the partial file is removed and the failure is reported as an
            // error.
            if (!partial.renameTo(file)) {
                partial.delete();
                sendError(request, "Unable to rename " + partial + " to " + file);
                return;
            }
            sendDownloaded(request);
        } catch (IOException e) {
            // A malformed URL also lands here, as MalformedURLException is an IOException, and the
            // partial file is removed.
            partial.delete();
            String message = e.getLocalizedMessage();
            sendError(request, message != null ? message : e.toString());
        } finally {
            // Clearing currentUri keeps later cancels for this uri from setting cancelCurrent once
            // no download is running.
            currentUri = null;

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Creates a broadcast with FROM_URI, TO_PATH (when known) and AUDIO_CACHE_FILENAME copied from
     * the request.
     */
    private Intent createBroadcast(String name, Intent request) {
        Intent intent = new Intent();
        intent.setAction("net.raldetix.quranmp3.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.raldetix.quranmp3.extra.FROM_URI", request.getStringExtra("net.raldetix.quranmp3.extra.FROM_URI"));
        String toPath = request.getStringExtra("net.raldetix.quranmp3.extra.TO_PATH");

        if (toPath != null) {
            intent.putExtra("net.raldetix.quranmp3.extra.TO_PATH", toPath);
        }
        intent.putExtra("net.raldetix.quranmp3.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("net.raldetix.quranmp3.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(name, request));
    }

    private void sendProgress(Intent request, long written, long total) {
        Intent intent = createBroadcast("PROGRESS", request);
        intent.putExtra("net.raldetix.quranmp3.extra.PROGRESS_BYTES", written);
        intent.putExtra("net.raldetix.quranmp3.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDownloaded(Intent request) {
        Intent intent = createBroadcast("DOWNLOADED", request);
        // The request's AUTOPLAY flag, TIMESTAMP and optional PendingIntent are passed on so the
        // receiver can decide whether to start playback and for which request.
        intent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY", request.getBooleanExtra("net.raldetix.quranmp3.extra.AUTOPLAY", false));
        intent.putExtra("net.raldetix.quranmp3.extra.TIMESTAMP", request.getLongExtra("net.raldetix.quranmp3.extra.TIMESTAMP", 0));
        PendingIntent autoplayIntent = request.getParcelableExtra("net.raldetix.quranmp3.extra.AUTOPLAY_INTENT");

        if (autoplayIntent != null) {
            intent.putExtra("net.raldetix.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = createBroadcast("ERROR", request);
        intent.putExtra("net.raldetix.quranmp3.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
