/*
 * Binds the shared podcast list screen to this podcast's resources, its static
 * Podcast30507_PlaylistManager and its episode class, and supplies the helpers that finish a track
 * info request. The base screen calls the factory methods to get a new helper per item. Playlist
 * reads, writes and the busy check all go through the static manager. Three extra package-level
 * methods let those helpers reach showTrackInfo, updateTrackInfoViews and prepareTrackInfoDialog
 * under other names.
 */
package com.mivorio.dev381207.app648057;

import android.app.PendingIntent;
import android.content.Context;

/**
 * List screen of podcast 30507 (see PodcastListScreen): its arrays, Podcast30507_PlaylistManager
 * and Podcast30507_Episode. The track info dialog gets its results through
 * Podcast30507TrackInfoResult, Podcast30507TrackInfoLoaded,
 * Podcast30507ShowTrackInfo and Podcast30507TrackInfoError.
 */
public class Podcast30507 extends PodcastListScreen {

    public Podcast30507() {
        // Passes the screen name, title, row layout, the four track arrays and the episode and
        // manager classes to the base screen in one call.
        super("Podcast30507", R.string.Podcast30507_activity_title, R.layout.podcast_list_row_podcast30507,
                R.array.Podcast30507_track_files, R.array.Podcast30507_track_titles, R.array.Podcast30507_track_descriptions,
                R.array.Podcast30507_track_types, Podcast30507_Episode.class, Podcast30507_PlaylistManager.class);
    }

    /** The PLAY request a finished download sends to AudioService; requestCode must differ between calls. */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The prefix argument is the manager's getPrefsKeyPrefix value, and the load intent is
        // built for Podcast30507_playlist.json.
        return buildPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast30507_PlaylistManager.getPrefsKeyPrefix(),
                Podcast30507_PlaylistManager.createLoadIntent(context, "Podcast30507_playlist.json"));
    }

    @Override
    PendingIntent newPlayIntent(Playlist playlist, int trackIndex, String title, int requestCode) {
        // Uses this screen as the Context for the static builder.
        return buildPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Podcast30507_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Podcast30507_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        // Passes this screen, so the manager answers for this screen's context.
        return Podcast30507_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    StreamInfoDownloader.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new listener for every request, holding the item so the result reaches the row that
        // asked.
        return new Podcast30507TrackInfoResult(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Podcast30507TrackInfoLoaded(this, item);
    }

    @Override
    Runnable newShowTrackInfoRunnable(AudioItem item) {
        return new Podcast30507ShowTrackInfo(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Podcast30507TrackInfoError(this);
    }

    /** A live stream's status, as this screen's pieces call showTrackInfo. */
    void applyTrackInfo(AudioItem item, StreamInfo info) {
        // Forwards the item and info unchanged to showTrackInfo.
        showTrackInfo(item, info);
    }

    /** Dialog 2 is built anew for the fields just filled. */
    void refreshTrackView() {
        // Only calls updateTrackInfoViews; no dialog is shown or built here.
        updateTrackInfoViews();
    }

    /** This screen's pieces' name for prepareTrackInfoDialog(). */
    void savePlaylistState() {
        // Calls prepareTrackInfoDialog and nothing else.
        prepareTrackInfoDialog();
    }
}
