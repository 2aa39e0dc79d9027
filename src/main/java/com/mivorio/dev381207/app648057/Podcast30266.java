/*
 * Binds the shared PodcastListScreen to podcast 30266. The constructor supplies its tag, title,
 * row layout, track arrays, episode class and playlist manager class. The overrides send playlist
 * state and play intents to Podcast30266_PlaylistManager. Each track info factory returns a new
 * object that holds this activity, and the item where one is given, so a late callback acts on the
 * screen and item it was made for.
 */
package com.mivorio.dev381207.app648057;

import android.app.PendingIntent;
import android.content.Context;

/**
 * List screen of podcast 30266 (see PodcastListScreen): its arrays, Podcast30266_PlaylistManager
 * and Podcast30266_Episode. The track info dialog gets its results through
 * Podcast30266TrackInfoResultListener, Podcast30266TrackInfoListener,
 * Podcast30266TrackInfoRunnable and Podcast30266TrackInfoErrorRunnable.
 */
public class Podcast30266 extends PodcastListScreen {

    public Podcast30266() {
        // The four arrays must stay in the order files, titles, descriptions, types. All are int
        // ids, so swapping two would still compile.
        super("Podcast30266", R.string.Podcast30266_activity_title, R.layout.podcast_list_row_podcast30266,
                R.array.Podcast30266_track_files, R.array.Podcast30266_track_titles, R.array.Podcast30266_track_descriptions,
                R.array.Podcast30266_track_types, Podcast30266_Episode.class, Podcast30266_PlaylistManager.class);
    }

    /** The PLAY request a finished download sends to AudioService; requestCode must differ between calls. */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The load intent names Podcast30266_playlist.json. The file name and the action prefix
        // both come from this podcast's manager.
        return buildPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast30266_PlaylistManager.getActionPrefix(),
                Podcast30266_PlaylistManager.createLoadIntent(context, "Podcast30266_playlist.json"));
    }

    @Override
    PendingIntent newPlayIntent(Playlist playlist, int trackIndex, String title, int requestCode) {
        return createPlayIntent(this, playlist, trackIndex, title, requestCode);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Read through a static method of Podcast30266_PlaylistManager rather than stored on this
        // activity.
        return Podcast30266_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Podcast30266_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        // Passes this activity to the manager for the check; no state of its own is used.
        return Podcast30266_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    StreamInfoDownloader.DownloadListener newStreamInfoListener(AudioItem item) {
        return new Podcast30266TrackInfoResultListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Podcast30266TrackInfoListener(this, item);
    }

    @Override
    Runnable newShowTrackInfoRunnable(AudioItem item) {
        return new Podcast30266TrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Podcast30266TrackInfoErrorRunnable(this);
    }
}
