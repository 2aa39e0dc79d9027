/*
 * Receives the result of a stream-info download for one audio item and either passes it to the
 * activity or records the URL that failed.
 */
package com.mivorio.dev381207.app648057;

final class TrackDownloadListener implements StreamInfoDownloader.DownloadListener {
        final Podcast24287 owner;
        final AudioItem item;
        TrackDownloadListener(Podcast24287 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }
        

        @Override
        public final void onResult(StreamInfo si) {
            owner.showTrackInfo(item, si);
        }
        
        @Override
        public final void onError(String url, int responseCode) {
            //Only these two codes are remembered.
            if (responseCode != -3 && responseCode != -1) {
                return;
            }
            // Only the latest such URL is kept, because each matching error overwrites the one
            // before.
            owner.lastBadHtml = url;
        }
    }
