/*
 * Holds four tags. read fills them from a MediaMetadataRetriever whose data source is already set
 * and turns each missing tag into "", so callers never see null.
 */
package com.mivorio.dev381207.app648057;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as MediaMetadataRetriever reads them. A tag the file lacks is "".
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the retriever's data source. Files without a year tag often carry a date,
     * whose first four characters are the year.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The date is tried only when the year tag is missing: a date starting "2015" gives
        // "2015", while a date shorter than four characters gives no year.
        if (year == null) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date != null && date.length() >= 4 ? date.substring(0, 4) : null;
        }
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year != null ? year : "");
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // The null-to-"" rule shared by the three plain tags.
        return value != null ? value : "";
    }
}
