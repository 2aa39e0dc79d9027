/*
 * Callback through which the tag-reading tasks hand a TrackInfo, or null, back on the UI thread.
 */
package com.mivorio.dev381207.app648057;

/**
 * Receives the tags read by an {@link AssetInfoTask} or a {@link RemoteMetadataTask}, on the UI
 * thread. The info is null when the tags could not be read.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
