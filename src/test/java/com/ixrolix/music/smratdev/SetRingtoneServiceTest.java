/*
 * Tests SetRingtoneService by watching its local broadcasts and the media store. setUp records
 * each RINGTONE_SET or ERROR action in order of arrival. set runs the service's onHandleIntent on
 * the test thread and then idles the main looper so the broadcasts arrive. defaultSound reads the
 * media store row behind a type's default sound URI.
 */
package com.ixrolix.music.smratdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService copies a track to shared storage and sets it as a default sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private Application app;
    /**
     * The test reads the actions by position, so each set call is expected to send exactly one of
     * them.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.ixrolix.music.smratdev.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ixrolix.music.smratdev.SetRingtoneService.ERROR");
        // Filter matching requires every category an intent carries to be listed in the filter, so
        // intents tagged DEFAULT still match here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.ixrolix.music.smratdev.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixrolix.music.smratdev.SetRingtoneService.AUDIO_FOLDER", "Audio585920");
        intent.putExtra("com.ixrolix.music.smratdev.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly instead of being queued, so the service's work is
        // finished when this line returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers broadcasts through the main looper, so they reach the
        // receiver only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media store's row of the default sound of the type: its file, title and type flags. */
    private ContentValues defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        ContentValues values = new ContentValues();
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Copies every column of the first row, so the assertions can look up any MediaStore
            // column by name.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        return values;
    }

    @Test
    public void remoteTrackBecomesTheAlarmAndAMissingTrackIsAnError() throws Exception {
        // The track URL below names port 8765, the server's default port.
        StreamServer.start();
        set(new AudioItem("http://localhost:8765/track.ogg", "Track", null, AudioItem.Type.URL), RingtoneManager.TYPE_ALARM);

        assertEquals("com.ixrolix.music.smratdev.SetRingtoneService.RINGTONE_SET", broadcasts.get(0));
        ContentValues sound = defaultSound(RingtoneManager.TYPE_ALARM);
        // The copy is filed under the shared alarms directory, and RELATIVE_PATH ends with a
        // slash.
        assertEquals(Environment.DIRECTORY_ALARMS + "/", sound.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File copy = new File(sound.getAsString(MediaStore.MediaColumns.DATA));
        // Equal lengths show that the whole served file was written to the copy.
        assertEquals(new File("stubs/server/track.ogg").length(), copy.length());
        // The alarm flag is 1 and the ringtone flag 0, matching the requested TYPE_ALARM.
        assertEquals(1, (int) sound.getAsInteger(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(0, (int) sound.getAsInteger(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        set(new AudioItem("absent.ogg", "Absent", null, AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        // An asset that does not exist produces ERROR as the second broadcast, and the
        // notification default stays unset.
        assertEquals("com.ixrolix.music.smratdev.SetRingtoneService.ERROR", broadcasts.get(1));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
