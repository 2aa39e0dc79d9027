/*
 * Binds the shared podcast list screen to this podcast's resources, its static
 * Podcast30273_PlaylistManager and its episode class, and supplies the four helpers that finish a
 * track info request. The base screen calls the factory methods to get a fresh helper for each
 * item. The helpers fill the six track text fields declared here and then call
 * updateTrackInfoViews, which hands those texts on before the base update runs. Playlist reads,
 * writes and the busy check all go through the static manager, so that state is shared by
 * everything using that class rather than held per screen instance.
 */
package com.mivorio.dev381207.app648057;

import android.app.PendingIntent;
import android.content.Context;

/**
 * List screen of podcast 30273 (see PodcastListScreen): its arrays, Podcast30273_PlaylistManager
 * and Podcast30273_Episode. The track info dialog gets its results through
 * Podcast30273TrackInfoResult, Podcast30273TrackInfoLoaded,
 * Podcast30273ShowTrackInfo and Podcast30273TrackInfoError.
 */
public class Podcast30273 extends PodcastListScreen {

    /** The track info texts as this screen's pieces name them; updateTrackInfoViews() hands them to the dialog. */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;

    public Podcast30273() {
        // Passes the screen name, title, row layout, the four track arrays and the episode and
        // manager classes to the base screen in one call.
        super("Podcast30273", R.string.Podcast30273_activity_title, R.layout.podcast_list_row_podcast30273,
                R.array.Podcast30273_track_files, R.array.Podcast30273_track_titles, R.array.Podcast30273_track_descriptions,
                R.array.Podcast30273_track_types, Podcast30273_Episode.class, Podcast30273_PlaylistManager.class);
    }

    /** The PLAY request a finished download sends to AudioService; requestCode must differ between calls. */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The prefix argument comes from getActionPrefix, and the load intent is built for the
        // file Podcast30273_playlist.json, so the request carries this podcast's own prefix and
        // playlist file.
        return buildPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast30273_PlaylistManager.getActionPrefix(),
                Podcast30273_PlaylistManager.createLoadIntent(context, "Podcast30273_playlist.json"));
    }

    @Override
    PendingIntent newPlayIntent(Playlist playlist, int trackIndex, String title, int requestCode) {
        // Uses this screen as the Context for the static builder, so the base screen gets the same
        // intent a download would build.
        return buildPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Podcast30273_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Podcast30273_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        // Passes this screen as the argument, so the manager answers for this screen's context.
        return Podcast30273_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    StreamInfoDownloader.DownloadListener newStreamInfoListener(AudioItem item) {
        // A new listener for every request, holding the item so the result is shown for the row
        // that asked.
        return new Podcast30273TrackInfoResult(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Podcast30273TrackInfoLoaded(this, item);
    }

    @Override
    Runnable newShowTrackInfoRunnable(AudioItem item) {
        return new Podcast30273ShowTrackInfo(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Podcast30273TrackInfoError(this);
    }

    @Override
    void updateTrackInfoViews() {
        // The texts are handed over before the base update, so super.updateTrackInfoViews runs
        // with the six values the helpers just assigned.
        setTrackInfoTexts(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
        super.updateTrackInfoViews();
    }
}
