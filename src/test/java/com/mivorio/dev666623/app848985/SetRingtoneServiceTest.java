/*
 * Tests SetRingtoneService by calling its onHandleIntent directly with an asset track and a
 * ringtone type, then checking what it left behind. A receiver registered on the
 * LocalBroadcastManager before each test collects the actions the service broadcasts, and the
 * checks read the default sound back through RingtoneManager and the media store.
 */
package com.mivorio.dev666623.app848985;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The two actions the service answers with; the receiver records only the action of each
     * broadcast.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.mivorio.dev666623.app848985.SetRingtoneService.ERROR";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in order of delivery, so a test can compare the whole sequence of answers.
     */
    private final List<String> answers = new ArrayList<>();

    /** Collects the service's answers as the screens' SetRingtoneReceiver gets them. */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        filter.addAction(ERROR);
        // Registered anew before each test, so answers holds only that test's broadcasts.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service with an asset track of the folder "audio", as a screen does. */
    private void setSound(String asset, int type) {
        Intent intent = new Intent(this.context, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", new AudioItem("Silence", "", asset, AudioItem.Type.ASSET));
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the work is done when it returns; building
        // and creating the service first runs its onCreate.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-thread handler, so the answers reach the
        // receiver only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachTypeForAnAssetTrack() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // The three arrays are read by the same index: type i must store its copy in directory i
        // and set column kinds[i] to 1 in the file's media row.
        for (int i = 0; i < types.length; i++) {
            this.setSound("silence.mp3", types[i]);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.context, types[i]);
            // The default URI is read back from the settings, and its media row must hold the
            // copy's path and the type flag.
            Cursor row = this.context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA, kinds[i]}, null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(directories[i], file.getParentFile().getName());
            // Only the start of the name is checked, so the copy may carry a suffix; its length
            // must be exactly 4160 bytes.
            assertTrue(file.getName().startsWith("silence"));
            assertEquals(4160, file.length());
            assertEquals(1, row.getInt(1));
            row.close();
        }
        // One RINGTONE_SET per call, three in all, and no ERROR.
        assertEquals(Arrays.asList(RINGTONE_SET, RINGTONE_SET, RINGTONE_SET), this.answers);
    }

    @Test
    public void aTrackItCannotReadAnswersTheError() {
        // With missing.wav the service must answer ERROR alone and leave no default alarm sound
        // stored.
        this.setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList(ERROR), this.answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.context, RingtoneManager.TYPE_ALARM));
    }
}
