/*
 * Binds PodcastListScreen to podcast 30267 with its tag, title, row layout, track arrays, episode
 * class and playlist manager class. Playlist state and play intents go through
 * Podcast30267_PlaylistManager. Each track info hook returns a new Podcast30267 helper object
 * holding this activity and, where given, the item. Unlike Podcast30266, it keeps failed urls in
 * its own lastError field, which Podcast30267TrackInfoResultListener writes and getLastBadHtml
 * reads back.
 */
package com.mivorio.dev381207.app648057;

import android.app.PendingIntent;
import android.content.Context;

/**
 * List screen of podcast 30267 (see PodcastListScreen): its arrays, Podcast30267_PlaylistManager
 * and Podcast30267_Episode. The track info dialog gets its results through
 * Podcast30267TrackInfoResultListener, Podcast30267TrackInfoListener,
 * Podcast30267TrackInfoRunnable and Podcast30267TrackInfoErrorRunnable.
 */
public class Podcast30267 extends PodcastListScreen {

    /** The live stream whose status page could not be used; its track info is not fetched again. */
    volatile String lastError;

    public Podcast30267() {
        // The arrays go in the order files, titles, descriptions, types. All are int ids, so a
        // swap would still compile.
        super("Podcast30267", R.string.Podcast30267_activity_title, R.layout.podcast_list_row_podcast30267,
                R.array.Podcast30267_track_files, R.array.Podcast30267_track_titles, R.array.Podcast30267_track_descriptions,
                R.array.Podcast30267_track_types, Podcast30267_Episode.class, Podcast30267_PlaylistManager.class);
    }

    /** The PLAY request a finished download sends to AudioService; requestCode must differ between calls. */
    static PendingIntent createAutoPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The load intent points at Podcast30267_playlist.json, the same manager whose action
        // prefix is used.
        return buildPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast30267_PlaylistManager.getActionPrefix(),
                Podcast30267_PlaylistManager.createLoadIntent(context, "Podcast30267_playlist.json"));
    }

    @Override
    PendingIntent newPlayIntent(Playlist playlist, int trackIndex, String title, int requestCode) {
        return createAutoPlayIntent(this, playlist, trackIndex, title, requestCode);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Podcast30267_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Podcast30267_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        // Passes this activity to the manager for the check.
        return Podcast30267_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    StreamInfoDownloader.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Podcast30267TrackInfoResultListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Podcast30267TrackInfoListener(this, item);
    }

    @Override
    Runnable newShowTrackInfoRunnable(AudioItem item) {
        return new Podcast30267TrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Podcast30267TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadHtml() {
        // Returns lastError, which Podcast30267TrackInfoResultListener.onError sets for codes -3
        // and -1. It starts as null. Because the field is volatile, a write from a download
        // callback is seen by a reader on another thread.
        return lastError;
    }
}
