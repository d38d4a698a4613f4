package net.raldetix.quranmp3;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file (a path or a file: uri) or a remote http(s) URL. A file that
 * cannot be read gives a TrackInfo with no tags, never null.
 */
final class FileMetadataTask extends LoaderTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... u) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            if (u[0].startsWith("http://") || u[0].startsWith("https://")) {
                r.setDataSource(u[0], new HashMap<String, String>());
            } else if (u[0].startsWith("file:")) {
                r.setDataSource(Uri.parse(u[0]).getPath());
            } else {
                r.setDataSource(u[0]);
            }
            return TrackInfo.read(r);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new TrackInfo(null, null, null);
        } finally {
            try {
                r.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

}
