package net.raldetix.quranmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The caller opens the descriptor; this task closes it. A file
 * that cannot be read gives a TrackInfo with no tags, never null.
 */
final class AssetMetadataTask extends LoaderTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... a) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(a[0].getFileDescriptor(), a[0].getStartOffset(), a[0].getLength());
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
            try {
                a[0].close();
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
