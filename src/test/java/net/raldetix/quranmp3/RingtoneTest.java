/*
 * Tests the set-as-sound items of Audio528643's row menu and the SetRingtoneService they start.
 * MediaStoreStandIn replaces the media store under MediaStore.AUTHORITY and keeps inserted rows in
 * memory so the tests can inspect them. Before each test, external storage is marked mounted, the
 * storage and settings permissions are granted, and a local receiver records each RINGTONE_SET or
 * ERROR broadcast by its last action segment. One test drives the menu, and the other sends
 * service intents directly and counts errors and rows.
 */
package net.raldetix.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The set-as-sound items of the audio player's row menu, and SetRingtoneService behind them. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** Android's media store as far as the service uses it: rows by id, deleted by path, typed by MIME type. */
    public static final class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows in insertion order keyed by the id returned from insert; the tests read them to
         * check flags, paths and titles.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        /**
         * Ids start at 1, since it is incremented before each use.
         */
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // The values are copied before storing, so later changes by the caller do not alter
            // the stored row. The returned URI ends in the new id, which getType and the tests
            // parse back.
            rows.put(++lastId, new ContentValues(values));
            return ContentUris.withAppendedId(table, lastId);
        }

        @Override
        public int delete(Uri table, String where, String[] args) {
            // Only deletion by file path is accepted; any other where clause fails the test. The
            // return value is the number of rows removed.
            assertEquals(MediaStore.MediaColumns.DATA + "=?", where);
            int before = rows.size();
            rows.values().removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // An unknown id gives null rather than a MIME type.
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    private final Host host = new Host();
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void grantStorageAndSettings() {
        // Without mounted storage and both permissions, the service could not copy to the public
        // sound folders or change the default sounds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last segment, for example "RINGTONE_SET" or "ERROR".
                outcomes.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private Audio528643 screen() {
        Audio528643 screen = Robolectric.buildActivity(Audio528643.class).setup().get();
        host.run();
        return screen;
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSetsThatDefault() throws Exception {
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Audio528643 screen = screen();
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        long size;
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("Audio528643/playlist_0/001.mp3")) {
            // The asset's length is the expected size of each copied file.
            size = asset.getLength();
        }
        for (int i = 0; i < 3; i++) {
            TrackInfoTest.choose(screen, 0, items[i]);
            host.run();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            ContentValues row = media.rows.get(ContentUris.parseId(sound));
            assertTrue(row.getAsBoolean(flags[i]));
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(dirs[i]), file.getParentFile());
            assertEquals(size, file.length());
            assertEquals("Track 1", row.getAsString(MediaStore.MediaColumns.TITLE));
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", outcomes.toString());
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() {
        Audio528643 screen = screen();
        TrackInfoTest.choose(screen, 3, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        // A live stream is refused in the menu with a toast, before any service is started.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    private void request(AudioItem item, int type) {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio528643/playlist_0")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        // The service's work and broadcast are expected to complete within host.run.
        host.run();
    }

    @Test
    public void serviceReportsErrorsAndAddsNoDuplicateRows() throws Exception {
        AudioItem asset = new AudioItem(AudioItem.Source.ASSET, "002.mp3", "Track 2", null);
        request(asset, RingtoneManager.TYPE_NOTIFICATION); // no media store to add the file to
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Null item, a type that is not a sound type, a missing asset and a URL that 404s each
        // give an error, and none adds a row.
        request(null, RingtoneManager.TYPE_RINGTONE);
        request(asset, 3); // a menu group, not a sound type
        request(new AudioItem(AudioItem.Source.ASSET, "missing.mp3", "Gone", null), RingtoneManager.TYPE_ALARM);
        try (StubServer server = new StubServer()) {
            request(new AudioItem(AudioItem.Source.URL, server.base + "/missing.mp3", "Gone", null),
                    RingtoneManager.TYPE_ALARM);
        }
        assertEquals("[ERROR, ERROR, ERROR, ERROR, ERROR]", outcomes.toString());
        assertTrue(media.rows.isEmpty());

        request(asset, RingtoneManager.TYPE_NOTIFICATION);
        request(asset, RingtoneManager.TYPE_NOTIFICATION);
        // Insert always adds a row, so a single row after two successes means the second request
        // deleted the first row by its path before adding its own.
        assertEquals(1, media.rows.size());
        assertEquals("[ERROR, ERROR, ERROR, ERROR, ERROR, RINGTONE_SET, RINGTONE_SET]", outcomes.toString());
    }
}
