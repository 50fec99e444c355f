/*
 * Each intent names a track, its asset folder and a RingtoneManager sound type; onHandleIntent
 * opens the track either from the app's assets or from a copy fetched into the cache directory,
 * and store puts it into the media store. The uri that store returns becomes the default sound of
 * that type. The broadcast action starts as ERROR and turns into RINGTONE_SET only after every
 * step succeeds, so a failure or a missing track still sends a result. A fetched copy is deleted
 * whether or not the steps succeed.
 */
package com.ixrolix.music.smratdev;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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

/**
 * An {@link IntentService} subclass that copies a track to the shared Ringtones, Notifications or
 * Alarms folder, adds it to the media store and sets it as the default sound of that type, then
 * broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixrolix.music.smratdev.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixrolix.music.smratdev.SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra the sound becomes the phone ringtone.
        int type = intent.getIntExtra("com.ixrolix.music.smratdev.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.ixrolix.music.smratdev.SetRingtoneService.ERROR";
        File download = null;

        // With no track or no track URL nothing is tried and ERROR is broadcast.
        if (item != null && item.url != null) {
            // The name is the part of the URL after its last slash, e.g. "sounds/bell.mp3" gives
            // "bell.mp3"; with no slash, lastIndexOf gives -1 and the whole URL is the name.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            try {
                InputStream in;
                // An asset is opened under the folder when one is given, else at its url within
                // the assets.
                if (item.isAsset()) {
                    in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
                } else {
                    // The fetched copy takes the same name as the stored sound and is deleted in
                    // the finally block below.
                    download = new File(getCacheDir(), name);
                    FileFetcher.fetch(item.url, download, null, null, null);
                    in = new FileInputStream(download);
                }
                Uri uri;
                try {
                    uri = store(in, name, item, type);
                } finally {
                    // The stream is closed even when store throws.
                    in.close();
                }
                // Until this call returns, the action stays ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.ixrolix.music.smratdev.SetRingtoneService.RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                // A SecurityException here means a permission was withdrawn.
                e.printStackTrace();
            } finally {
                if (download != null) {
                    download.delete();
                }
            }
        }

        Intent result = new Intent(action);
        // An intent category must also be listed in a receiver's filter, so receivers need the
        // default category to get this.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the sound into the shared folder of its type and adds it to the media store: since
     * Android 10 the media store makes the file, before that the app writes it itself.
     */
    @SuppressWarnings("deprecation")
    private Uri store(InputStream in, String name, AudioItem item, int type) throws IOException {
        // Notification and alarm types get their own folders; any other type goes to Ringtones.
        String directoryName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // Without a track title, the file name serves as the title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The MIME type comes from the name's extension; an unknown extension stores null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Only the flag for the given type is true, and a type outside the three known ones sets
        // none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;

        // From Android 10 the media store places the file from DISPLAY_NAME and RELATIVE_PATH, so
        // no file path is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName + "/");
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException e) {
                // No half-written sound is left in the store.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            // Before Android 10 the app writes into the public folder itself and then registers
            // that path through DATA.
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // The folder is made when missing; if that fails, nothing is written.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot make " + directory);
            }
            File file = new File(directory, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath picks the media table of the storage volume that holds the
            // path.
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
        }
        return uri;
    }

    /**
     * Copies to the end of the stream in 8 KB chunks; neither stream is closed here, because the
     * callers close both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
