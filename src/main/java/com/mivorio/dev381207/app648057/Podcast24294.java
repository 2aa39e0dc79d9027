/*
 * Sets up the list screen for podcast 24294 and supplies the playlist hooks and track info
 * callbacks that PodcastListScreen calls. Playlist and busy state sit behind static methods of
 * Podcast24294_PlaylistManager. This screen keeps its own lastErrorHtml and returns it from
 * getLastBadHtml. It also offers three small wrappers, which its runnable calls:
 * cancelLoadTrackInfo and startTrackInfoFade before it fills the base fields, and
 * updateTrackInfoImage after.
 */
package com.mivorio.dev381207.app648057;

import android.app.PendingIntent;
import android.content.Context;

/**
 * List screen of podcast 24294 (see PodcastListScreen): its arrays, Podcast24294_PlaylistManager
 * and Podcast24294_Episode. The track info dialog gets its results through
 * TrackInfoDownloadListener, TrackInfoLoadedListener,
 * Podcast24294ShowTrackInfoRunnable and Podcast24294TrackInfoErrorRunnable.
 */
public class Podcast24294 extends PodcastListScreen {

    /** The live stream whose status page could not be read; its track info is not fetched again. */
    volatile String lastErrorHtml;

    public Podcast24294() {
        super("Podcast24294", R.string.Podcast24294_activity_title, R.layout.podcast_list_row_podcast24294,
                R.array.Podcast24294_track_files, R.array.Podcast24294_track_titles, R.array.Podcast24294_track_descriptions,
                R.array.Podcast24294_track_types, Podcast24294_Episode.class, Podcast24294_PlaylistManager.class);
    }

    /** The PLAY request a finished download sends to AudioService; requestCode must differ between calls. */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Adds the manager's getActionPrefix and a load intent for Podcast24294_playlist.json to
        // the caller's values. Because it is static, only a Context is needed.
        return buildPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast24294_PlaylistManager.getActionPrefix(),
                Podcast24294_PlaylistManager.createLoadIntent(context, "Podcast24294_playlist.json"));
    }

    @Override
    PendingIntent newPlayIntent(Playlist playlist, int trackIndex, String title, int requestCode) {
        return createPlayIntent(this, playlist, trackIndex, title, requestCode);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Podcast24294_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Podcast24294_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        return Podcast24294_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    StreamInfoDownloader.DownloadListener newStreamInfoListener(AudioItem item) {
        // Each listener is bound to this activity and one item.
        return new TrackInfoDownloadListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable newShowTrackInfoRunnable(AudioItem item) {
        return new Podcast24294ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Podcast24294TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadHtml() {
        // Returns this screen's own field in place of the base value. The field is volatile, so a
        // write from another thread is visible here.
        return lastErrorHtml;
    }

    /** Forgets the finished track info request. */
    void cancelLoadTrackInfo() {
        // The runnable calls startTrackInfoFade right after this, so prepareTrackInfoDialog runs
        // twice on that path, both times before the fields are filled.
        clearTrackInfo();
        prepareTrackInfoDialog();
    }

    /** Dialog 2 is built anew for the fields just filled. */
    void updateTrackInfoImage() {
        // Only the views are updated and nothing is copied, so callers write the base fields
        // directly beforehand.
        updateTrackInfoViews();
    }

    /** This screen's pieces' name for prepareTrackInfoDialog(). */
    void startTrackInfoFade() {
        prepareTrackInfoDialog();
    }
}
