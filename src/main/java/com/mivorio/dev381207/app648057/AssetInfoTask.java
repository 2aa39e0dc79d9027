/*
 * Reads an asset's metadata off the calling thread. doInBackground points a MediaMetadataRetriever
 * at the descriptor's byte range, builds a TrackInfo from it, and in every case releases the
 * retriever and closes the descriptor. onPostExecute hands the result, which may be null, to the
 * listener.
 */
package com.mivorio.dev381207.app648057;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. Executed with the file's AssetFileDescriptor, which it closes.
 */
final class AssetInfoTask extends TrackInfoTask {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * @return the TrackInfo, or null when the file's tags could not be read
     */
    @Override
    protected Object doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can point into a larger file, so the offset and length pick
            // out just this asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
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
