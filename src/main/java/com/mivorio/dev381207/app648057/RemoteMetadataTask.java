/*
 * Reads the tags of a remote audio file off the UI thread. doInBackground opens the URL given as
 * the first execute parameter in a MediaMetadataRetriever and passes it to TrackInfo.read.
 * onPostExecute then hands the result, which may be null, to the listener given at construction.
 */
package com.mivorio.dev381207.app648057;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file at a URL. Executed with the URL.
 */
final class RemoteMetadataTask extends TrackInfoTask {

    private final TrackInfoListener listener;

    RemoteMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * @return the TrackInfo, or null when the file's tags could not be read
     */
    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A runtime failure in setDataSource or in reading the tags becomes a null result.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onTrackInfo((TrackInfo) result);
    }
}
