/*
 * doInBackground checks that the stream uri is http(s), fetches 7.html from the same scheme and
 * authority, and decodes up to 8 KB of it. It strips the HTML and splits the text into six
 * integers and a title. It stores the stream uri and a status code in fields, and onPostExecute
 * reads both back for the listener. Each instance therefore serves one request.
 */
package net.raldetix.quranmp3;

import android.net.Uri;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast status page (7.html) of a live stream's server. The listener gets the stream
 * uri with a status code, then the metadata, which is ShoutcastMetadata.empty() on any failure.
 */
final class ShoutcastTask extends LoaderTask<String, ShoutcastMetadata> {

    /**
     * Called on the main thread: onStatus first, then onMetadata.
     */
    interface Listener {
        void onStatus(String uri, int code);

        void onMetadata(ShoutcastMetadata metadata);
    }

    /**
     * Zero means success, and the negative codes name the step that failed.
     */
    static final int STATUS_OK = 0;
    static final int STATUS_BAD_PAGE = -1;
    static final int STATUS_BAD_URI = -2;
    static final int STATUS_NETWORK_ERROR = -3;

    private final Listener listener;
    private String uri;
    private int status;

    ShoutcastTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... p) {
        // Only the first parameter is used.
        uri = p[0];
        Uri streamUri = Uri.parse(uri);
        String scheme = streamUri.getScheme();
        if (!("http".equals(scheme) || "https".equals(scheme)) || streamUri.getHost() == null) {
            status = STATUS_BAD_URI;
            return ShoutcastMetadata.empty();
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(scheme + "://" + streamUri.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // A v1 server sends the audio stream rather than the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The connection is still disconnected by the finally block.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = STATUS_BAD_PAGE;
                return ShoutcastMetadata.empty();
            }

            String charset = "UTF-8";
            String contentType = connection.getContentType();
            if (contentType != null) {
                // "text/html; charset=ISO-8859-1" gives "ISO-8859-1". A charset name the platform
                // does not know fails in new String with an IOException, reported as
                // STATUS_NETWORK_ERROR.
                int i = contentType.toLowerCase(Locale.US).indexOf("charset=");
                if (i >= 0) {
                    charset = contentType.substring(i + 8).split(";")[0].trim();
                }
            }

            // At most 8 KB of the page is read.
            byte[] buffer = new byte[8192];
            int length = 0;
            InputStream in = connection.getInputStream();
            try {
                int count;
                // The loop stops at a full buffer, so a longer page is cut at 8192 bytes, possibly
                // inside the title.
                while (length < buffer.length
                        && (count = in.read(buffer, length, buffer.length - length)) != -1) {
                    length += count;
                }
            } finally {
                in.close();
            }
            String body = new String(buffer, 0, length, charset);

            // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
            String text = Html.fromHtml(body).toString().trim();
            // The limit of 7 keeps commas inside the title: "1,1,5,100,3,128,A, B" gives the title
            // "A, B".
            String[] parts = text.split(",", 7);
            if (parts.length < 7) {
                status = STATUS_BAD_PAGE;
                return ShoutcastMetadata.empty();
            }
            int[] values = new int[6];
            try {
                for (int i = 0; i < values.length; i++) {
                    // Fields are not trimmed, so a space beside a number fails the parse and
                    // counts as a bad page.
                    values[i] = Integer.parseInt(parts[i]);
                }
            } catch (NumberFormatException e) {
                status = STATUS_BAD_PAGE;
                return ShoutcastMetadata.empty();
            }
            status = STATUS_OK;
            // The arguments are reordered from the page order to the constructor order, so
            // STREAMSTATUS, parts[1], becomes online.
            return new ShoutcastMetadata(values[1], values[0], values[4], values[2], values[3],
                    values[5], parts[6].trim());
        } catch (IOException e) {
            // Covers connect and read timeouts as well as unreachable hosts.
            status = STATUS_NETWORK_ERROR;
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // onStatus runs before onMetadata, so a listener can record the status before it reacts to
        // the metadata.
        listener.onStatus(uri, status);
        listener.onMetadata(metadata);
    }

}
