/*
 * Hands the outcome of one stream info download on to Podcast30264. A result opens the track info
 * dialog for the AudioItem held here, and an error may record the html on the activity.
 */
package com.mivorio.dev381207.app648057;

final class Podcast30264TrackInfoResult implements StreamInfoDownloader.DownloadListener {
    final Podcast30264 activity;
    
    final AudioItem item;

    Podcast30264TrackInfoResult(Podcast30264 podcast30264, AudioItem audioitem) {
        activity = podcast30264;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        // Passes the item fixed at construction, so the dialog shows the item this download was
        // started for.
        activity.showTrackInfoDialog(item, streaminfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the html on the activity. Every other error is ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        activity.lastHtml = html;
    }
}
