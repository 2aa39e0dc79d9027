/*
 * Never instantiated; it only scopes DownloadListener, through which a stream-info download
 * reports its result and, on failure, an error code ahead of the empty result.
 */
package com.mivorio.dev381207.app648057;

/**
 * Holds the listener of a stream-info download (see {@link MetadataTask}).
 */
final class StreamInfoDownloader {

    private StreamInfoDownloader() {
    }

    /**
     * Receives the outcome of a {@link MetadataTask}, on the UI thread. A failed download calls
     * {@link #onError} first and then {@link #onResult} with {@link StreamInfo#empty()}, so the
     * dialog that waits for the result always closes.
     */
    interface DownloadListener {

        /**
         * Called on success and after every onError, so info may be the empty instance.
         */
        void onResult(StreamInfo info);

        /**
         * @param url the stream URI that was asked for
         * @param code -1 when the server's 7.html could not be read as stream status, -3 when the
         *     server has no 7.html, -2 when the server could not be reached or read
         */
        void onError(String url, int code);
    }
}
