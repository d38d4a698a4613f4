/*
 * Handles one request at a time. onHandleIntent checks the extras and picks the folder for the
 * ringtone type. openSource streams the track into that folder. The MediaStore row for the copied
 * path is then replaced with a new row flagged for that type, and the new row's uri becomes the
 * default sound. Every return, and every caught IOException or RuntimeException, sends exactly one
 * local broadcast with no extras, so a receiver cannot tell which request it answers.
 */
package net.raldetix.quranmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. Requests run one at a time on the
 * worker thread. The outcome is a local RINGTONE_SET or ERROR broadcast; the service shows no UI.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Callers build the request with these extras, and receivers filter on the two actions.
     */
    private static final String PFX = "net.raldetix.quranmp3.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PFX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PFX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PFX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PFX + "RINGTONE_SET";
    static final String ACTION_ERROR = PFX + "ERROR";

    /**
     * The name given to IntentService names its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Runs on the worker thread. The steps must stay in order: the file must exist before its
     * MediaStore row is written, and the row's uri must exist before it can become the default.
     */
    @Override
    protected void onHandleIntent(Intent i) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioItem item = i.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = i.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as 0, which is none of the three accepted types, so the check below
        // rejects it.
        int type = i.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        if (item == null || item.uri == null || item.uri.length() == 0
                || (type != RingtoneManager.TYPE_RINGTONE && type != RingtoneManager.TYPE_NOTIFICATION
                && type != RingtoneManager.TYPE_ALARM)) {
            broadcastManager.sendBroadcast(new Intent(ACTION_ERROR));
            return;
        }

        try {
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_ALARMS);
            // A folder that already exists is left as it is. If the folder cannot be made, opening
            // the output file fails with an IOException and the request ends in ERROR.
            dir.mkdirs();
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(dir, name != null ? name : "audio.mp3");

            // The source is opened before the output file, so a source that fails to open leaves
            // no empty file behind.
            InputStream in = openSource(item, folder);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // An earlier row for the same file is removed, so a repeated request adds no duplicate.
            String path = file.getAbsolutePath();
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // Without this delete, each repeated request for the same path would insert another
            // row.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

            String fileName = file.getName();
            int dot = fileName.lastIndexOf('.');
            // "001.MP3" gives "mp3". A name with no dot gives "", and MimeTypeMap finds no type
            // for it.
            String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Read after the copy and the closes, so it is the final size.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // Exactly one of the three flags is true, because the type was checked against the
            // three values above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The insert yields null when the provider adds no row.
            Uri newUri = resolver.insert(table, values);
            if (newUri == null) {
                broadcastManager.sendBroadcast(new Intent(ACTION_ERROR));
                return;
            }

            // Needs WRITE_SETTINGS. The platform returns silently when it cannot resolve the MIME
            // type, so the setting is read back.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            if (!newUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                broadcastManager.sendBroadcast(new Intent(ACTION_ERROR));
                return;
            }

            // Sent only after the read-back matched the inserted uri.
            broadcastManager.sendBroadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (IOException e) {
            e.printStackTrace();
            broadcastManager.sendBroadcast(new Intent(ACTION_ERROR));
        } catch (RuntimeException e) {
            e.printStackTrace();
            broadcastManager.sendBroadcast(new Intent(ACTION_ERROR));
        }
    }

    /**
     * Opens the track: an asset (relative to the playlist folder when one is given), an http(s)
     * URL, a file: uri or a plain path.
     */
    InputStream openSource(AudioItem item, String folder) throws IOException {
        String uri = item.uri;
        if (item.isAsset()) {
            // A folder "quran" with the uri "001.mp3" opens the asset "quran/001.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
        }
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            // Timeouts are in milliseconds, so 15 s to connect and 15 s between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // A non-200 response becomes an IOException, which the caller turns into an ERROR
            // broadcast.
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + uri);
            }
            return connection.getInputStream();
        }
        if (uri.startsWith("file:")) {
            return new FileInputStream(Uri.parse(uri).getPath());
        }
        // Any other string is opened as a file path.
        return new FileInputStream(uri);
    }

}
