/*
 * Shows one episode from a podcast playlist, with play and pause buttons, a seek bar, elapsed and
 * total time, a status line, and options to download, cancel, delete, stream, rewind and share. In
 * onStart the activity binds to AudioService for playback and to AudioCacheService for cached
 * files and stored positions, and registers three local broadcast receivers; onStop undoes all of
 * this. Both connections arrive asynchronously, so the connection callbacks repeat the view
 * syncing that onStart attempts. The trackIndex and playlist fields drive every lookup: showTrack
 * sets trackIndex and redraws the page, and getCurrentFilePath turns that index into the uri used
 * as the key for every cache call and every broadcast match.
 */
package com.mivorio.dev381207.app648057;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Episode screen built on the shared base activity. Playback commands go to AudioService as
 * intents through startService, while queries and seeks go straight to the bound service object.
 * Cache work goes to the bound AudioCacheService when it is connected, and otherwise some actions
 * fall back to intents.
 */
public class Podcast30267_Episode extends MivorioActivity {
    /**
     * Index of the shown track in playlist, or -1 when none is shown. showTrack sets it only when
     * the playlist has an item at the new index, so a bad index leaves the previous track on
     * screen. It is saved under "Track" in onSaveInstanceState and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * When true, the share item is pinned to the toolbar with its icon; when false it is removed
     * from the menu. Nothing in this class assigns it after initialization.
     */
    private boolean showShareItem = true;
    /**
     * Mode used by the play button and the context menu's Play entry. It starts as STREAM and is
     * replaced from PodcastPreferences at every onStart, so a changed preference applies the next
     * time the screen becomes visible.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Set in onCreate and used to register the three receivers in onStart and remove them in
     * onStop, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cached options-menu items. They stay null until onCreateOptionsMenu runs, which is why every
     * method that touches them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Activity id resolved from the activity class name.
    int activityId = -1;

    /**
     * Inflates the episode options menu and keeps references to four of its items so that
     * onPrepareOptionsMenu, updateGotoItem and updateMenuItems can toggle their visibility later.
     * The visibility rules are applied in onPrepareOptionsMenu, not here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is forced to always show as an action, with a fixed share icon; with
        // sharing turned off it is removed outright rather than hidden.
        if (showShareItem) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes visibility for the goto, download, cancel and delete items whenever the menu is
     * prepared, which happens after each supportInvalidateOptionsMenu call from updateGotoItem,
     * updateMenuItems or the audio service connection.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Goto is shown only when the service holds this same playlist, that playlist has
                // a current track, and the current track is not the one on screen. Example: the
                // service plays index 3 while index 5 is shown, so the item is visible; with index
                // 3 shown it is hidden.
                gotoCurrentItem.setVisible(activePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // The download, cancel and delete items need download support enabled, a bound cache
        // service and a playlist; without all three they are all hidden in the else branch.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            // This local flag is true for remote items that are not yet cached. The download item
            // also needs the isDownloadable(file) status check, which excludes QUEUED,
            // DOWNLOADING, DOWNLOADED and PLAYING, while the cancel item needs the status to be
            // QUEUED or DOWNLOADING.
            boolean isDownloadable = (item != null && item.isRemote() && !audioCacheService.isCached(file));
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(file));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
            }

            if (deleteItem != null) {
                // Delete is offered only for remote items that already have a cached file; local
                // items never show it here.
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFilePath()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items. Rewind, stop, download, cancel and delete do the same work as the
     * matching context-menu entries handled in onContextItemSelected; anything not matched goes to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int messageId;

        Intent i;
        switch (item.getItemId()) {
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;

            // Builds the shared text as the item title, then an optional parenthesized part of
            // artist, album and date joined by ", ", then a space and the item uri. Example: title
            // "Ep 5", album "Show", no artist or date gives "Ep 5 (Show) " followed by the uri.
            // That text is passed into the listening_to format string.
            case R.id.share: {
                // With no playlist, the activity title is shared. When a playlist exists but has
                // no item at trackIndex, the title is replaced by this empty string.
                String shareString = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        StringBuilder shareStringBuilder = new StringBuilder().append(audioItem.title);
                        boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                        boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                        boolean hasDate = (audioItem.date != null && audioItem.date.length() > 0);
                        // Parentheses are added only when at least one of artist, album or date is
                        // non-empty. Artist is written first, then album, then date, and each
                        // later part is preceded by ", ". A date that DateParser cannot parse is
                        // dropped.
                        if (hasArtist || hasAlbum || hasDate) {
                            shareStringBuilder.append(" (");
                            if (hasArtist) {
                                shareStringBuilder.append(audioItem.artist);
                                if (hasAlbum) {
                                    shareStringBuilder.append(", " + audioItem.album);
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(audioItem.date);
                                    if (d != null) {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a date
                                        // without a time, using abbreviated month and weekday
                                        // names in the device locale.
                                        String s = DateUtils.formatDateTime(this, d.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                        shareStringBuilder.append(", " + s);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareStringBuilder.append(audioItem.album);
                                if (hasDate) {
                                    Date d = DateParser.parse(audioItem.date);
                                    if (d != null) {
                                        String s = DateUtils.formatDateTime(this, d.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                        shareStringBuilder.append(", " + s);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(audioItem.date);
                                if (d != null) {
                                    final String s = DateUtils.formatDateTime(this, d.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    shareStringBuilder.append(s);
                                }
                            }
                            shareStringBuilder.append(")");
                        }

                        shareStringBuilder.append(" ");
                        shareStringBuilder.append(audioItem.uri);
                        shareString = shareStringBuilder.toString();
                    }
                    title = shareString;
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            }

            // Jumps the page to the playlist's current track. When there is no current track
            // (index -1) or no playlist, a long toast explains why and the page stays as it is.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackToSelect = playlist.getCurrentIndex();
                    if (trackToSelect != -1) {
                        showTrack(trackToSelect);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }

                } else {
                    messageId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;

            // Play the current track from the beginning
            case R.id.rewind:
                // Rewind needs the service to hold this playlist. Only the stored progress is
                // reset when another track of that playlist is playing.
                if (isPlaylistActive()) {
                    // The stored progress is reset for the shown track. The service seeks to 0 and
                    // the bar and time reset only when the shown track is the one playing.
                    if (isPlayingThisTrack()) {
                        audioService.seekTo(0);
                    }

                    // Mark the item playback progress in cache
                    if (audioCacheService != null && playlist != null) {
                        // The stored position for the shown item becomes 0 even when it is not the
                        // one playing, so the next play of this item starts from the beginning.
                        AudioItem nowPlaying = playlist.getItem(trackIndex);
                        if (nowPlaying != null) {
                            audioCacheService.setProgress2(nowPlaying.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            // Stop file playback
            case R.id.stop:
                // Stop is sent as a STOP intent to AudioService rather than as a direct call, and
                // only when the service holds this playlist, whichever of its tracks is playing.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Download the file
            case R.id.download:
                // Queues a download without autoplay. A bound service is called directly;
                // otherwise the cache service is started with a DOWNLOAD intent carrying the uri
                // in FROM_URI and AUTOPLAY set to false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFilePath(), false);
                } else {
                    Intent i2 = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i2.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", (getCurrentFilePath()));
                    i2.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(i2);
                }
                return true;

            // Cancel the current download
            case R.id.cancel_download:
                // Unlike download and delete, cancel has no intent path and does nothing while the
                // cache service is not bound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;

            // Delete the current file
            case R.id.delete:
                // Deletes the cached copy of the current uri, either through the bound service or
                // through a DELETE intent that starts the cache service.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFilePath());
                } else {
                    i = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilePath());
                    startService(i);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Play the current track: local items are played directly, remote items are
     * played from cache, streamed or downloaded depending on the mode.
     *
     * @param mode Play mode to use when the item is not cached.
     */
    private void playWithMode(PlayerType mode) {
        // Nothing happens without a playlist or a valid trackIndex. The service is given this
        // playlist, player type 2 and the active flag before any PLAY intent goes out, so it
        // already holds this playlist when the intent's TRACK_INDEX arrives.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets are played directly, whatever the mode. The seek bar
                // position becomes both the SEEK_TO extra and the stored progress for the uri, so
                // playback resumes where the bar shows.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                    // The seek bar works in milliseconds: showTrack sets its max to duration times
                    // 1000, and the service reports positions in the same unit. Example: a bar at
                    // 90000 sends SEEK_TO 90000.
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(item.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Play the cached file if one exists for this item.
                    if (audioCacheService.isCached(item.uri)) {
                        Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress2(item.uri, seekPosition);
                        setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAudioService(playIntent);
                        return;
                    }

                    // In stream mode the item plays straight from its uri. The status shows
                    // PLAYING if the service is already playing this file from a local copy, and
                    // STREAMING otherwise.
                    if (mode == PlayerType.STREAM) {
                        Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress2(item.uri, seekPosition);
                        setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAudioService(playIntent);
                        return;
                    }

                    // Otherwise download the file and play it when done.
                    if (isDownloadable(item.uri)) {
                        String uriString = item.uri;
                        if (uriString != null && uriString.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCacheService.setProgress2(item.uri, getSeekPosition());
                                if (!audioCacheService.download(uriString, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30267_activity_title);
    }

    /**
     * Sets up views and listeners only; the playlist and the service bindings are handled in
     * onStart. Super runs first so the base class can lay out the screen before the views are
     * looked up here.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title text for the toolbar.
        setToolbarTitle(R.string.Podcast30267_activity_title);

        // Change the layout that gets inflated.
        ViewStub mcStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub's layout is swapped for episode_controls before inflate, because a ViewStub
        // inflates only once and is replaced in the view tree by the inflated layout. If inflation
        // returns nothing, the stub is hidden.
        if (mcStub != null) {
            mcStub.setLayoutResource(R.layout.episode_controls);

            // With View.NO_ID the inflated root keeps the id given in episode_controls.
            mcStub.setInflatedId(View.NO_ID);
            View controlsView = mcStub.inflate();
            if (controlsView == null) {
                mcStub.setVisibility(View.GONE);
            }
        }


        // Each control gets its click listener and is registered for a context menu, so a long
        // press on play, pause or the buttons area opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }


        // Resolved only once, while it still holds -1. The id is looked up from the class name
        // string passed here.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30267");
        }

        // The saved index is kept in trackIndex even when no playlist is loaded yet, so that
        // onStart can show that track once the playlist is fetched.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // When a playlist is present and no track was restored, the playlist is fetched again from
        // the playlist manager and the intent's TRACK_INDEX is shown; a missing extra gives -1.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30267_PlaylistManager.getCurrentPlaylist();
                showTrack(requestedIndex);
            }
        }

        // Loads a banner into contentAdLayout. onDelayedAdLoad repeats this with the same
        // container.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys on this screen change the music stream rather than the ringer
        // volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fall back on the toolbar theme color in the absence of a swatch color.
        applyToolbarTint(Color.WHITE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Adds an entry in group 0, order 0, only when no entry with that id already exists, so
     * neither the base class's entries nor repeated calls produce duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, title);
        }
    }


    /**
     * Built afresh on each long press from the current cache and service state. Remote items that
     * are not cached get download, cancel and stream choices; everything else gets play. Rewind
     * and delete are added for either case. Nothing is added without a bound cache service and a
     * playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Playlist can be empty if there was a problem getting the podcast feed.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a remote item with no cached copy. The else branch covers local
            // items, cached remote items, and the case where there is no item at trackIndex.
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFilePath())) {

                // Play item first, download it, and later play it from cache.
                if (downloadEnabled) {
                    // Both download entries, download-and-play (11) and download (12), need
                    // download support and a status that isDownloadable accepts.
                    if (isDownloadable(getCurrentFilePath())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentFilePath())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // If a file is already streaming, downloading, downloaded, playing or paused,
                // then it's not possible to (re)start streaming.
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFilePath());
                    // Any status not listed allows streaming. Example: NONE or QUEUED adds the
                    // Stream entry (14), while DOWNLOADING or PAUSED does not.
                    canStream = (status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING &&
                            status != CacheItem.CacheState.PAUSED);
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Option to pause if this track is playing.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Option to stop if this track is playing or paused.
                if (isPlayingThisTrack()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {

                // File is already local.
                // Option to play if the item is not already playing
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play (15) is offered unless the service is currently playing this very
                    // track; Pause (16) and Stop (17) are offered only when it is this track that
                    // is playing or paused.
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Option to pause if this track is playing.
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Option to stop if this track is playing or paused.
                    if (isPlayingThisTrack()) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }
            }

            // Option to rewind the track
            if (seekBar != null) {
                // Rewind (18) is offered only when the bar is past zero, whichever branch above
                // was taken.
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete (19) appears whenever the cache reports the current uri as cached.
            if (audioCacheService.isCached(getCurrentFilePath())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the numeric ids added in onCreateContextMenu. Download-and-play with an item, Stream
     * and Play break out of the switch to the shared ending; every other case returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            // Download-and-play
            case 11:
                // Download-and-play builds an autoplay PendingIntent for this playlist and track,
                // using a new id from IdGenerator. The intent goes to startDownload on the bound
                // service, or into the AUTOPLAY_INTENT extra of a DOWNLOAD intent. Without a
                // playlist or item, nothing is done and true is returned.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int commandId = IdGenerator.nextId();
                        PendingIntent autoPlay = Podcast30267.createAutoPlayIntent(this, playlist, trackIndex, audioItem.title, commandId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFilePath(), false, true, autoPlay);
                        } else {
                            i = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", (getCurrentFilePath()));
                            i.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(i);
                        }
                        break;
                    }
                }
                return true;

            // Download
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFilePath(), false);
                } else {
                    i = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", (getCurrentFilePath()));
                    i.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            // Cancel download
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;

            // Stream
            case 14:
                // Stream forces STREAM mode whatever the preference says, while Play uses the
                // playMode read in onStart.
                playWithMode(PlayerType.STREAM);
                break;

            // Play
            case 15:
                playWithMode(playMode);
                break;

            // Pause
            case 16: {
                // Pause is sent only when the service is on this track; otherwise the entry does
                // nothing.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            }

            // Stop
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Rewind
            case 18:
                // Same steps as the toolbar Rewind: seek to 0 only when this track is playing,
                // reset the stored position for the shown item, and reset the bar and label only
                // for the playing track.
                if (isPlaylistActive()) {
                    if (isPlayingThisTrack()) {
                        audioService.seekTo(0);
                    }

                    // Mark the item playback progress in cache
                    if (audioCacheService != null && playlist != null) {
                        AudioItem nowPlaying = playlist.getItem(trackIndex);
                        if (nowPlaying != null) {
                            audioCacheService.setProgress2(nowPlaying.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            // Delete cache file
            case 19:
                // Deletes the cached file through the bound service, or starts the cache service
                // with a DELETE intent when it is not bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFilePath());
                } else {
                    Intent di = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    di.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", (getCurrentFilePath()));
                    startService(di);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Display the current track and update the audio controls
     * to match the currently-track state.
     *
     * @param trackIndex Index of the track to show. The playlist
     *                   specified in the "playlist" member field is
     *                   used for the current playlist.
     */
    private void showTrack(int trackIndex) {
        // The page changes only when the playlist has an item at the index. trackIndex is assigned
        // before any view or cache lookup, because getCurrentFilePath and the status checks below
        // read it.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {

                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String dateString = "";
                String artist = item.artist != null ? item.artist : "";
                // A date that DateParser can parse is shown as relative time to the nearest
                // minute, with abbreviated units and months. A date it cannot parse is shown as
                // the raw string, and an empty date hides the view.
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    if (d != null) {
                        CharSequence ago = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateString = ago.toString();
                    } else {
                        dateString = item.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackInfo = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The position label is 1-based. Example: trackIndex 0 in a 12-item playlist
                    // gives x_of_y with 1 and 12.
                    String formatTrackSize = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackInfo != null) {
                        trackInfo.setText(formatTrackSize);
                        trackInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfo != null) {
                        trackInfo.setVisibility(View.GONE);
                    }
                }

                TextView tv = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (tv != null) {
                        tv.setText(dateString);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string, while an empty
                    // description is shown as it is, blank.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionView.setText(description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                // The artist heading, divider line and text are shown or hidden together, so a
                // missing artist leaves no empty heading behind.
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }


                // Restore the file status
                updateStatusFor(item.uri);

                // The download progress bar stays only while this file is DOWNLOADING. Without a
                // cache service the status counts as NONE, so the bar is hidden.
                String file = item.uri;
                CacheItem.CacheState fileStatus = (audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE);
                if (fileStatus != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Set the total time if the file length is available.
                if (item.duration > 0) {
                    String s = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(s);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Restore the seekbar position from cache.
                restoreProgress(item.uri);

                // Refreshes the goto, download, cancel and delete items for the new track; each
                // invalidates the menu only when a visibility actually changes.
                updateGotoItem();
                updateMenuItems();


                // The status line follows the service state. Playing syncs the bar and shows the
                // cached status or PLAYING. Paused starts the blinking time. Stopped resets the
                // bar to the stored position. Preparing shows buffering for remote items with no
                // cached copy.
                if (audioService != null) {
                    setPlayingState(audioService.isPlaying());
                    AudioService.PlaybackState s = audioService.getPlaybackState();
                    if (s == AudioService.PlaybackState.Playing) {
                        syncSeekBar();
                        stopBlink();

                        CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                        status = resolveCacheStatus(getCurrentFilePath(), status);
                        setStatusText(status);
                    } else if (s == AudioService.PlaybackState.Paused) {
                        startBlink();

                        CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                        setStatusText(status);

                    } else if (s == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        restoreProgress(item.uri);
                        stopBlink();

                        CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
                        status = resolveCacheStatus(getCurrentFilePath(), status);
                        setStatusText(status);
                    } else if (s == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(this.trackIndex);
                            if (cacheItem != null && cacheItem.isRemote()) {
                                if (audioCacheService == null
                                        || !audioCacheService.isCached(cacheItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
            }
        }
    }

    /**
     * Null or empty strings never match. Because of that, the empty path that getCurrentFilePath
     * returns when there is no item never matches either.
     */
    private boolean isCurrentFile(String s) {
        return (s != null && s.length() > 0) && (s.equals(getCurrentFilePath()));
    }

    /**
     * False without a bound cache service; otherwise true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * False without a bound cache service. Any status other than the four listed counts as
     * downloadable. Example: NONE or PAUSED gives true, and DOWNLOADED gives false.
     */
    private boolean isDownloadable(String file) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(file);

        // Not downloadable if already downloading or downloaded or playing.
        return (status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING);
    }

    /**
     * True when the bound service holds the same playlist as this page, as judged by
     * isSamePlaylist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Narrows isPlaylistActive to the shown track, by comparing the service's currentTrackIndex
     * with trackIndex. Many actions use it to decide whether to touch the service's position.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Writes free text, such as buffering, download progress or error text, into the same view
     * that setStatusText fills with state labels; whichever call runs last wins.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Uses the cache's getDownloadProgress value as a millisecond position. Zero or less leaves
     * the bar alone. When the bar's max is smaller, the max is raised first because SeekBar clamps
     * progress to its max. Example: max 0 and a stored 65000 gives max 65000 and progress 65000.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getDownloadProgress(file);

            if (progress > 0) {
                if (getSeekBar() != null) {
                    if (seekBar.getMax() < progress) seekBar.setMax(progress);
                    seekBar.setProgress(progress);
                    String s = TimeFormatter.formatMillis(progress);
                    setCurrentTime(s);
                }
            }
        }
    }

    /**
     * Helper method. Update the status text with the CacheStatus of
     * the URI of the currently display playlist track.
     *
     * @param file Name of the current file.
     */
    private void updateStatusFor(String file) {
        // Does nothing while the cache service is not bound, so the status line keeps its old text
        // until cacheConnection calls this again.
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            setStatusText(status);
        }
    }

    /**
     * Helper method. Get the URI of the current file
     *
     * @return The URI, or an empty string if there is no current item.
     */
    private String getCurrentFilePath() {
        // Every cache call and every broadcast match uses this uri as its key. The empty string
        // returned when there is no item makes the broadcast checks fail rather than match.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        // No current file if empty playlist.
        return "";
    }


    /**
     * STOPPED and READY clear the line. Every other state shows the text from its getLabel for
     * this context.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Start the audio service with this intent.
     */
    private void startAudioService(Intent i) {
        startService(i);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }


    /**
     * Show either the Play button or the Pause button.
     *
     * @param showPause true to reveal the Pause button and hide the Play button
     */
    private void setPlayingState(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Return the seek position.
     *
     * @return int Returns 0 if there is no seek bar.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Looks the bar up only when the field is null. onStop clears the field, so it is found again
     * after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Synchronize the seek bar, the times and the play/pause buttons
     * with the audio service.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean playlistActive = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));

                // No need to update the seekbar if this is not the track that is playing
                boolean slider = playlistActive && audioService.currentTrackIndex == trackIndex;
                // Only the service's own track gets live values. The max becomes the service's
                // duration, and a zero or negative position shows "0:00".
                if (audioService.isPrepared() && slider) {
                    seekBar.setMax(audioService.getDuration());
                    String time = "0:00";
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.formatMillis(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    int totalDuration = audioService.getDuration();
                    String dur = "0:00";
                    if (totalDuration > 0) {
                        dur = TimeFormatter.formatMillis(totalDuration);
                    }
                    setTotalTime(dur);

                    // Start the progress updates.
                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh loop, which updateProgress keeps
                        // re-posting while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }

                    // Get the seek position from cache
                    if (audioCacheService != null && item != null) {
                        int cachePosition = audioCacheService.getDownloadProgress(item.uri);

                        String time = "0:00";
                        if (cachePosition > 0) {
                            if (seekBar.getMax() < cachePosition) seekBar.setMax(cachePosition);
                            seekBar.setProgress(cachePosition);
                            time = TimeFormatter.formatMillis(cachePosition);
                        } else {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(time);
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // Attach the seek bar listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playlistActive = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                                boolean slider = playlistActive && audioService.currentTrackIndex == trackIndex;
                                if (slider) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.formatMillis(progress);
                                setCurrentTime(time);

                                // Mark the item playback progress in cache
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(getCurrentFilePath(), progress);
                                }
                            }
                        }
                    }
                });

                // Pause is shown only when the service is playing and is on the shown track.
                boolean showPause = (audioService.isPlaying() && slider);
                setPlayingState(showPause);
            }
        }
    }

    /**
     * Looks the view up on first use; unlike seekBar and statusText, it is not cleared in onStop.
     */
    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Zeroes the bar and the label but keeps the bar's max, so the track length stays as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Uses the same conditions as onPrepareOptionsMenu, and invalidates the menu only when the
     * visibility actually changes, so that repeated calls do not rebuild the menu each time.
     */
    private void updateGotoItem() {
        // Show the "Goto Currently Playing Track" menu item.
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean display = (audioService != null && trackIndex != -1 && isPlaylistActive() && playlist.getCurrentIndex() != trackIndex);
            if (visible != display) {
                gotoCurrentItem.setVisible(display);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the visibility rules of onPrepareOptionsMenu, except that cancel here needs
     * DOWNLOADING rather than QUEUED or DOWNLOADING. Each item is set only if its visibility
     * changes, and the menu is invalidated once at the end if anything changed.
     */
    private void updateMenuItems() {
        boolean update = false;

        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isRemote() && !audioCacheService.isCached(file));

            if (downloadItem != null) {
                boolean menuVisible = downloadItem.isVisible();
                boolean disChanged = (menuVisible != (isDownloadable && isDownloadable(file)));
                if (disChanged) {
                    downloadItem.setVisible(isDownloadable && isDownloadable(file));
                    update = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean menuVisible = cancelDownloadItem.isVisible();
                boolean disChanged = (menuVisible != (isDownloadable && audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING));
                if (disChanged) {
                    cancelDownloadItem.setVisible(isDownloadable && audioCacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);
                    update = true;
                }
            }

            if (deleteItem != null) {
                boolean menuVisible = deleteItem.isVisible();
                boolean disChanged = (menuVisible != (item != null && item.isRemote() && audioCacheService.isCached(getCurrentFilePath())));
                if (disChanged) {
                    deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFilePath()));
                    update = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }

        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the shown index under "Track", the key that onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // The time view is left visible after stopping. If timeCurrent has not been looked up yet,
        // the timer is left running.
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist comes from the playlist manager when none is held. The saved track wins
        // over the intent's TRACK_INDEX, and a missing extra shows nothing.
        if (playlist == null) {
            playlist = Podcast30267_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedIndex != -1) {
                        showTrack(requestedIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started, with player type 2 in the intent.
        // serviceBinding blocks a second bind while this one is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound with BIND_IMPORTANT. When it is already bound,
        // the same cache file choice as in cacheConnection is applied: select the main file, then
        // merge this podcast's file.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {

            // If the service was already running and bound, just choose the primary cache file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast30267_cache.dat");
        }

        // Each receiver is registered only while its field is null. onStop unregisters each one
        // and clears its field, so every onStart registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // The services are usually still connecting at this point, so this call often does
        // nothing; onServiceConnected calls syncSeekBar again once the audio service is bound.
        syncSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer so it no longer toggles the time view after the activity is gone.
        blinkTimer.stop();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before the unbind below clears audioCacheService, so it is written
        // with the service reference still set.
        AudioCacheService.saveCache(this, audioCacheService);

        // Clearing both flags and the service references makes the next onStart bind again.
        // Methods that check for a null service skip their service work until then.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached status text view and seek bar are dropped so the next use looks them up
        // again. This also stops the updateProgress loop, which checks seekBar.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast30267_Episode.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    // Synchronize the play button and the progress bar
    // with the activity state. Will be called whenever the broadcast
    // receiver emits a service status intent.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts. STATE_CHANGED updates the controls only when the report
         * concerns the shown track, POSITION_CHANGED moves the bar for the current file,
         * TRACK_CHANGED follows the service to its new track, and ERROR sets the error status.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            // The intent provides the current service state.
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                AudioItem nowPlaying = (AudioItem) intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");

                // Applies only when the report is for player type 2, the reported item is the
                // playlist's current item, and that index is the shown track. Any other report
                // resets the controls, with the bar at the shown track's saved position.
                if (playerType == 2 && playlist != null && nowPlaying != null
                        && playlist.getCurrentIndex() == trackIndex && nowPlaying.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                    // constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    setPlayingState(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncSeekBar();
                        stopBlink();

                        CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                        status = resolveCacheStatus(getCurrentFilePath(), status);
                        setStatusText(status);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();

                        CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                        setStatusText(status);

                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();

                        CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
                        status = resolveCacheStatus(getCurrentFilePath(), status);
                        setStatusText(status);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem cacheItem = playlist.getItem(trackIndex);
                            if (cacheItem != null && cacheItem.isRemote()) {
                                if (audioCacheService == null
                                        || !audioCacheService.isCached(cacheItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                    }


                    // Update the "Goto Currently Playing Track" menu item.
                    AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
                    if (s == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Reset the controls if this track is not the one reported by the service.
                    resetSeekBar();
                    // After the reset, the shown track's stored position is put back, so a track
                    // that is not playing still shows where it was left.
                    restoreProgress(getCurrentFilePath());
                    setPlayingState(false);
                    stopBlink();
                }

            } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // The FILE extra must equal the current uri. The reported position moves the bar
                // and label and is stored in the cache as this file's progress.
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String time = TimeFormatter.formatMillis(position);
                        setCurrentTime(time);
                    }

                    // Mark the item playback progress in cache
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(file, position);
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update on this page.
            } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it holds this playlist and the
                // index differs from the one shown.
                int newTrack = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);

                // If changing track, reflect the change in the seekbar
                if (newTrack != trackIndex && isPlaylistActive()) {
                    showTrack(newTrack);
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                // The ERROR status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    // Sync the progress bar with
    // a progress action intent.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles download progress, cancel and error broadcasts, acting only when FROM_URI
         * matches the current uri; each path ends by refreshing the menu items.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y", and the bar uses the units
                    // from toProgressUnits for both values. Without a total, only the downloaded
                    // byte count is shown.
                    if (totalBytes > 0) {
                        String s = TimeFormatter.formatByteProgress(ctx, progressBytes, totalBytes, ctx.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(s);

                        int downloaded = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(downloaded);
                            // The bar hides itself once the downloaded units reach the total.
                            // Example: 100 of 100 units sets it to GONE.
                            downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String s = TimeFormatter.formatBytes(ctx, progressBytes, ctx.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(s);
                    }

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
                    // A non-empty ERROR_MESSAGE is shown through the error_message format;
                    // otherwise the ERROR state label is shown.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(ctx.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Looks the download bar up on first use and hides it; no other state changes.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Sync the status text and menu items
    // with the audio cache service broadcasts.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache broadcasts about the current uri by updating the status line, the download
         * bar and the menu items. LOADED is matched on the file name instead, refreshing the menus
         * when either of the two cache files this activity uses reports loaded.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast30267_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                // A finished download shows DOWNLOADED and stores that status. When the service is
                // playing or paused on this track, its position is stored with the status so the
                // cached copy resumes there.
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
                        setStatusText(status);
                        if (audioCacheService != null && playlist != null) {
                            // -1 means the audio service is not playing or pausing this track, and
                            // then only the status is stored.
                            int position = -1;
                            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                                position = audioService.getCurrentPosition();
                            }
                            if (position != -1) {
                                audioCacheService.setProgressAndStatus(uri, position, status);
                            } else {
                                audioCacheService.setStatus(uri, status);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
                        setStatusText(status);

                        if (audioCacheService != null && playlist != null) {
                            int position = -1;
                            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                                position = audioService.getCurrentPosition();
                            }

                            // Same handling as DOWNLOADED, keeping the playback position when the
                            // service plays or pauses this track.
                            if (position != -1) {
                                audioCacheService.setProgressAndStatus(uri, position, status);
                            } else {
                                audioCacheService.setStatus(uri, status);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        // The deleted message shows at once. After 4.5 seconds it is replaced by
                        // PLAYING, PAUSED or the cache's status for the current file, and the menu
                        // items are refreshed. The long toast is shown whether or not handler
                        // exists.
                        setStatusMessage(ctx.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // Should present the appropriate text in the status bar,
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                                            setStatusText(status);
                                        } else if (audioService.isPaused()) {
                                            CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                                            setStatusText(status);
                                        } else {
                                            if (audioCacheService != null) {
                                                CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFilePath());
                                                setStatusText(status);
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFilePath());
                                            setStatusText(status);
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast30267_Episode.this,
                                ctx.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(ctx.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFilePath())) {
                        // valueOf needs the STATUS extra to hold the exact name of a CacheState
                        // constant; a null extra is skipped.
                        String s = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
                        if (s != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(s);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Look up the status recorded in cache for a file, falling back on the
     * given status if the cache has none.
     */
    private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState status) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            result = audioCacheService.getStatus(file);
        }

        if (result == CacheItem.CacheState.NONE) {
            result = status;
        }
        return result;
    }

    /*
     * Listener for the play button
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /*
     * Listener for the pause button
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Shares pausePlayback with the context menu's Pause entry, so both check that this
            // track is the one playing.
            pausePlayback();
        }
    }


    /*
     * Pause button, or click anywhere on the album area
     */
    private void pausePlayback() {
        // Pauses only when the service is on the shown track. PAUSED is written to the cache
        // before the PAUSE intent goes out, so the stored status does not depend on the service
        // replying.
        if (audioService != null && playlist != null) {
            boolean playlistActive = (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean slider = playlistActive && audioService.currentTrackIndex == trackIndex;
            if (slider) {
                // Set the current file status in the audio cache to paused
                if (audioCacheService != null) {
                    String file = getCurrentFilePath();
                    CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                    audioCacheService.setStatus(file, status);
                }

                Intent pauseIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /*
     * Update the progress bar while it is moving.
     */
    private void updateProgress() {
        // The loop ends once seekBar is null, as after onStop, or once the service is no longer
        // playing; a paused service gets one last update and no re-post. The bar moves only for
        // the shown track, but the loop keeps running while any track plays.
        if (seekBar != null) {
            if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistActive = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean slider = playlistActive && audioService.currentTrackIndex == trackIndex;

                if (slider) {
                    String time;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.formatMillis(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                }

                // Update every 1 second while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    }

    // Used to post the delayed status refresh after a delete.
    private final Handler handler = new Handler();

    /**
     * The receivers are non-null only while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * View references looked up lazily on first use. statusText and seekBar are cleared in onStop.
     */
    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Click listeners for the play and pause controls.
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Client-side audio service. Provides the connection
    // between this activity and the AudioService.
    private AudioService audioService;

    // Set to true when attached to the service.
    private boolean serviceBound;

    // Set while a bind request to the service is pending.
    private boolean serviceBinding;


    // Periodically update the progress bar.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run performs one update, and updateProgress posts this runnable again after a
            // second while playback continues.
            updateProgress();
        }
    };

    // Make the current time blink on then off.
    private boolean blinkVisible;
    /**
     * Each tick shows or hides the current time view according to blinkVisible and then flips the
     * flag. Example: with the flag false, the view goes INVISIBLE and the flag becomes true, so
     * the next tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    // Whether the download options are offered.
    private static boolean downloadEnabled = true;

    // Service connection state for the audio cache.
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is true from onServiceConnected until a disconnect or onStop. cacheBinding is set
     * in onStart and cleared only in onStop, so together they stop onStart from binding twice.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Looked up lazily by the download receivers and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    // Helper for the parent navigation check.
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Gets the service through the binder's serviceReference. A null reference returns early
     * without setting serviceBound. Otherwise the bar is synced, and the playlist is handed over
     * or adopted before the menu is refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            ServiceBinder sBinder = (ServiceBinder) binder;
            audioService = (AudioService) sBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            syncSeekBar();

            if (playlist != null) {

                // Hand this activity's playlist to the service unless the service
                // already has the same playlist or is busy with another one.
                Playlist svcPlaylist = audioService.getPlaylist();
                // This page's playlist is given to the service when the service has none, or an
                // empty one. For the same playlist, the service's instance is adopted so both
                // share one current index. A different playlist replaces the service's only when
                // it is not preparing, playing or paused.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                    } else {
                        AudioService.PlaybackState s = svcPlaylist.playbackState;
                        if (s != AudioService.PlaybackState.Preparing && s != AudioService.PlaybackState.Playing
                                && s != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Adjust the state of the "Goto Playing Track" menu item when
                // bound to the service.
                supportInvalidateOptionsMenu();

                // If the last-playing state was Paused, restore the pause state for this track.
                if (audioService != null) {
                    // When the service is paused on the very item shown here, the time starts
                    // blinking, as it does for a Paused broadcast.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem cacheItem = playlist.getCurrentItem();
                            if (cacheItem != null &&
                                    (cacheItem.isSameAs(audioService.getCurrentItem()))) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // If the audio service is running a playlist that belongs to this activity
                // then synchronize with the service's current track.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null) {
                    if (svcPlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String activityName = getClass().getName();
                            // With no playlist held here, the service's playlist is adopted if its
                            // player type is 2 and it records this class name, or a tag contained
                            // in the name. The page then jumps to its current track.
                            if (activityName.equals(svcPlaylist.activityClassName) ||
                                    activityName.contains(svcPlaylist.activityTag)) {
                                playlist = svcPlaylist;

                                int index = playlist.getCurrentIndex();
                                showTrack(index);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag and the reference are cleared; serviceBinding stays as it was
            // until onStop.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // Selects the main cache file and merges this podcast's file before reading any
            // status, so that lookups see both. cacheBound is set even when the reference turns
            // out to be null.
            ServiceBinder sBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sBinder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast30267_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // Don't apply the cache position if the same is already being controlled by the service.
                        boolean playlistActive = audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean slider = playlistActive && audioService.isPrepared() && audioService.currentTrackIndex == trackIndex;
                        // When the service has this very track prepared, it owns the position.
                        // Restoring the cached value would pull the bar back to an older point.
                        if (!slider) {
                            // The stored position is used only when the service does not have this
                            // track prepared.
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * The playlist shown. It comes from the playlist manager in onStart or onNewIntent, or from
     * the service in audioConnection, and most methods do nothing while it is null.
     */
    private Playlist playlist;

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see the new request. The playlist is swapped only
        // when the manager returns one, and a TRACK_INDEX of -1 leaves the page as it was.
        if (intent != null) {
            setIntent(intent);

            Playlist p = Podcast30267_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }

            int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedIndex != -1) {
                showTrack(requestedIndex);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A non-white swatch colors the controls bar and the episode header. The text color then
        // tints the controls, and a white text color falls back to the theme in applyToolbarTint.
        if (color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }

            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        // Tint the controls with the swatch text color.
        int currentColor = textColor;
        applyToolbarTint(currentColor);
    }

    private void applyToolbarTint(int color) {

        // In case a swatch selection failed, fall back on the toolbar theme.
        int currentColor = color;
        // For white, the tint comes from the text color of the theme's toolbar_theme attribute.
        // When that attribute does not resolve to a resource, tintColor keeps its previous value.
        // The tint is applied to the play and pause icons and to five text views.
        if (currentColor == Color.WHITE) {
            int toolbar_theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                currentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, toolbar_theme));
                tintColor = currentColor;
            }
        } else {
            tintColor = currentColor;
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    /**
     * Tint used until applyToolbarTint assigns one from the theme or a swatch.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Set only by a non-white swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
}
