/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * the asset folder and the ringtone type from PREFIX-named extras. setRingtone opens the item's
 * audio through openAudio, builds the media-store row and writes the bytes with copy; the outcome
 * picks which local broadcast is sent. A missing item, an unreadable source, an IOException or a
 * RuntimeException along the way all end in the ERROR broadcast.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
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
 * Makes a playlist item the default ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's TYPE_* values): the item's audio (an asset in AUDIO_FOLDER, a local file, or a
 * remote item's cached download) is copied to the matching public folder, entered in the media
 * store and set as the default. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra name and broadcast action, e.g. the extra PREFIX + "AUDIO_ITEM" and
     * the action PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev381207.app648057.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without a type sets the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        try {
            // A null item skips setRingtone, so done stays false and ERROR is broadcast.
            done = item != null && setRingtone(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of the
        // intent has to be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * From API 29 the media store writes the file into the folder (RELATIVE_PATH) itself; before
     * that the file is copied into the public folder and entered with its path.
     */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openAudio(item, folder);
        // No readable source, such as an empty URI or a remote item that has no cached file.
        if (in == null)
            return false;
        try {
            // Any type other than notification or alarm, TYPE_RINGTONE included, goes to the
            // ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            int query = name.indexOf('?');
            if (query >= 0)
                name = name.substring(0, query);
            if (name.length() == 0)
                name = "ringtone";
            // The extension is taken from the name and lower-cased before the MIME lookup; when no
            // type is found, audio/mpeg is used below.
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mimeType = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;

            ContentValues values = new ContentValues();
            // An item with no title is listed under its file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For each of the three TYPE_ values exactly one flag is true, and IS_MUSIC false
            // marks the entry as not a music track.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri ringtoneUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // Inserting the row creates the file under RELATIVE_PATH; the audio is then
                // written through the row's output stream.
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (ringtoneUri == null)
                    return false;
                OutputStream out = getContentResolver().openOutputStream(ringtoneUri);
                if (out == null)
                    return false;
                // copy closes the output stream itself.
                copy(in, out);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder cannot be made, the FileOutputStream below throws, and the intent
                // ends in ERROR.
                dir.mkdirs();
                // An existing file of the same name in the folder is overwritten.
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Before API 29 the row points at the copied file through DATA, and the content
                // URI is the one getContentUriForPath gives for that path.
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (ringtoneUri == null)
                    return false;
            }
            // Reached only after the copy and the insert have both succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            return true;
        } finally {
            // The input is closed on every path, including the early returns above.
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // The buffer holds 64 KiB per read; the loop ends once read returns -1 at the end of
            // the stream.
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } finally {
            // The output is closed even when a read or write fails; closing the input is left to
            // the caller.
            out.close();
        }
    }

    /** The item's audio: the asset, the local file, or a remote item's cached download; else null. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.uri == null || item.uri.length() == 0)
            return null;
        // Assets are opened under AUDIO_FOLDER when one is given, e.g. folder "audio" and uri
        // "a.mp3" open "audio/a.mp3".
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        if (item.isLocalFile())
            return new FileInputStream(item.uri);
        // Any other item is treated as remote and can only be used once it is cached; with no
        // cached path the result is null.
        String cachedPath = AudioService.getCachedFilePath(item.uri);
        return cachedPath != null ? new FileInputStream(cachedPath) : null;
    }
}
