/*
 * Runs SetRingtoneService on a local five-byte file and checks that it makes the file the default
 * notification sound. A local broadcast receiver listens for the service's RINGTONE_SET and ERROR
 * actions. The intent carries the AudioItem, its folder and the ringtone type. onHandleIntent is
 * called directly, then the main looper is idled so the broadcasts arrive before the receiver is
 * removed.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's actions and extras; the receiver strips it, so results hold
     * short names such as RINGTONE_SET.
     */
    private static final String P = "com.mivorio.dev381207.app648057.SetRingtoneService.";

    @Test
    public void aLocalEpisodeBecomesTheNotificationSound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File source = new File(app.getFilesDir(), "chime.mp3");
        byte[] audio = {1, 2, 3, 4, 5};
        FileOutputStream out = new FileOutputStream(source);
        out.write(audio);
        out.close();
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent with categories matches only a filter that lists all of them, so DEFAULT is
        // declared here as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(source.getAbsolutePath(), "Chime", "", AudioItem.TrackType.LOCAL_FILE));
        intent.putExtra(P + "AUDIO_FOLDER", "Podcast00000");
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // create() runs onCreate first; onHandleIntent then runs on this thread, so the work is
        // done when the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so it is idled before unregistering
        // or nothing would be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        // The exact list shows RINGTONE_SET was sent once and ERROR never was.
        assertEquals("[RINGTONE_SET]", results.toString());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
