/*
 * Binds the generic list screen to podcast 24288's resources and playlist manager, and supplies
 * the callbacks its track info flow needs. PodcastListScreen calls the overridden hooks. Playlist
 * and busy state are reached only through static methods of Podcast24288_PlaylistManager, so this
 * class keeps no playlist of its own. The callbacks write the six track text fields on this object
 * and then call updateTrackDisplay(), which copies them into the base class and updates the views,
 * so all six must be set before that call.
 */
package com.mivorio.dev381207.app648057;

import android.app.PendingIntent;
import android.content.Context;

/**
 * List screen of podcast 24288 (see PodcastListScreen): its arrays, Podcast24288_PlaylistManager
 * and Podcast24288_Episode. The track info dialog gets its results through
 * Podcast24288TrackInfoResultListener, Podcast24288TrackInfoListener,
 * Podcast24288TrackInfoRunnable and Podcast24288TrackInfoErrorRunnable.
 */
public class Podcast24288 extends PodcastListScreen {

    /** The track info texts as this screen's pieces name them; updateTrackDisplay() hands them to the dialog. */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;

    public Podcast24288() {
        // Gives the base the screen tag, the title, the row layout, the four track arrays (files,
        // titles, descriptions, types) and the episode and manager classes.
        super("Podcast24288", R.string.Podcast24288_activity_title, R.layout.podcast_list_row_podcast24288,
                R.array.Podcast24288_track_files, R.array.Podcast24288_track_titles, R.array.Podcast24288_track_descriptions,
                R.array.Podcast24288_track_types, Podcast24288_Episode.class, Podcast24288_PlaylistManager.class);
    }

    /** The PLAY request a finished download sends to AudioService; requestCode must differ between calls. */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Adds the manager's prefix and a load intent for Podcast24288_playlist.json to the
        // caller's values. Because it is static, it needs only a Context and no screen instance.
        return buildPlayIntent(context, playlist, trackIndex, title, requestCode, Podcast24288_PlaylistManager.getPrefix(),
                Podcast24288_PlaylistManager.createLoadIntent(context, "Podcast24288_playlist.json"));
    }

    @Override
    PendingIntent newPlayIntent(Playlist playlist, int trackIndex, String title, int requestCode) {
        // The activity itself serves as the Context.
        return createPlayIntent(this, playlist, trackIndex, title, requestCode);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Podcast24288_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Podcast24288_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isManagerBusy() {
        // The manager owns the busy state, and this activity is passed in as its context.
        return Podcast24288_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    StreamInfoDownloader.DownloadListener newStreamInfoListener(AudioItem item) {
        // Each call builds a listener for one item, so a late result still names the item it was
        // requested for.
        return new Podcast24288TrackInfoResultListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Podcast24288TrackInfoListener(this, item);
    }

    @Override
    Runnable newShowTrackInfoRunnable(AudioItem item) {
        return new Podcast24288TrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Podcast24288TrackInfoErrorRunnable(this);
    }

    /** Dialog 2 is built anew for the texts just filled. */
    void updateTrackDisplay() {
        // The texts are copied into the base before the views update, so a field set after this
        // call is not shown until the next call.
        setTrackInfoTexts(trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription);
        updateTrackInfoViews();
    }

    /** This screen's pieces' name for prepareTrackInfoDialog(). */
    void refreshTrackInfo() {
        prepareTrackInfoDialog();
    }
}
