package com.mivorio.dev666623.app848985;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE: a RingtoneManager
 * TYPE_*). The track (AUDIO_ITEM) is an asset under the playlist's folder (AUDIO_FOLDER) or a file
 * on this device. It is copied to the public Ringtones, Notifications or Alarms directory, added to
 * the media store as that kind of sound and made the default; the service answers with the local
 * broadcast RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String AUDIO_ITEM = "com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.mivorio.dev666623.app848985.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ERROR;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, this.addSound(item, intent.getStringExtra(AUDIO_FOLDER), type));
            action = RINGTONE_SET;
        } catch (IOException e) {
            // The track could not be read or copied: answered with ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** Adds the track to the media store as a sound of the type, in that type's public directory. */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        String kind = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kind = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kind = MediaStore.Audio.Media.IS_ALARM;
        }
        String name = new File(item.uri).getName();
        InputStream in = item.isAsset() ? this.getAssets().open(folder + "/" + item.uri) : new FileInputStream(item.uri);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(kind, true);
        ContentResolver resolver = this.getContentResolver();
        Uri uri;
        OutputStream out = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public directory and opens it for writing.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        } catch (IOException | RuntimeException e) {
            in.close();
            if (out != null) {
                out.close();
            }
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
        return uri;
    }
}
