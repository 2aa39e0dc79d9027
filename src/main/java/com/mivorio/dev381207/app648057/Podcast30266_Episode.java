/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services: an audio player service and an audio cache service. onStart pulls
 * the playlist from Podcast30266_PlaylistManager, fills the screen with loadTrack, binds both
 * services and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them again. The service connections reconcile this screen's playlist with the
 * player's, and most broadcasts are matched against the shown track's URI or index before they
 * touch the seek bar, status text, play/pause buttons or menu items. Play, pause and stop reach
 * the player as intents, while rewind calls its seekTo directly; download, delete and cancel go to
 * the cache service directly when it is bound. The shown track's position is stored in the cache
 * service on seek, play and position broadcasts, and read back when the player is not on that
 * track.
 */
package com.mivorio.dev381207.app648057;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast30266_Episode extends MivorioActivity {

    /**
     * Static, so one helper is shared by every instance of this screen; its only use here is
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set in onCreate; onStart registers the three receivers with it and onStop unregisters them,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Gates the download, cancel-download and delete items of the options menu and the two
     * download items of the context menu; when false, onPrepareOptionsMenu hides all three options
     * items.
     */
    private static boolean downloadsEnabled = true;

    // Audio player members
    private Podcast30266_Episode.AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers one
     * only when the field is null, and onStop unregisters it and clears the field, so repeated
     * start/stop cycles never register a receiver twice.
     */
    private Podcast30266_Episode.AudioCacheServiceReceiver cacheReceiver;
    private Podcast30266_Episode.FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Both service references are null until their connection callback runs, and are cleared again
     * on disconnect and in onStop; most uses below check for null or go through isPlaylistActive
     * or isCurrentTrackPlaying, which do.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The binding flags are set before bindService so onStart does not bind a second time while a
     * connection is still pending; onStop unbinds when either the bound or the binding flag is
     * set, then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * After onServiceConnected this may be the very instance the player holds, so the player's
     * changes to its current index and state show up here; playlists are compared with
     * isSamePlaylist, never by reference.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate resolves it from the podcast activity's class name.
     */
    int activityId = -1;
    /**
     * Index of the shown track, -1 when none; it is saved under KEY_TRACK_ID across recreation. It
     * is distinct from playlist.getCurrentIndex(), the playlist's own current index that the
     * go-to-current-track item jumps to.
     */
    private int currentTrackIndex = -1;
    private boolean blinkVisible;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Cached view reference, cleared in onStop and re-found lazily; refreshPlaybackUi always looks
     * it up again. Its max and progress are milliseconds, as shown by the formatMillis calls and
     * the duration * 1000 in loadTrack.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private boolean showShareAction = true;
    /**
     * Play mode used by the play button and the Play context item; STREAM plays an uncached remote
     * episode directly, any other mode downloads it instead. onStart reloads it from preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the activity, so its delayed runnable (the restore after a delete) runs on the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Audio player code
    private Podcast30266_Episode.PlayClickListener playClickListener = new Podcast30266_Episode.PlayClickListener();
    private Podcast30266_Episode.PauseClickListener pauseClickListener = new Podcast30266_Episode.PauseClickListener();

    /**
     * Set on the play button, and on the buttons container by updatePlayPauseButtons whenever the
     * shown track is not playing, so a tap there starts the preferred play mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playEpisode(playerType);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Counterpart of PlayClickListener; set on the pause button and on the buttons container while
     * the shown track plays.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Handles binding to the player. On connect it refreshes the UI and then reconciles playlists,
     * because both the player and this screen may already hold one; on disconnect it only drops
     * the reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // A null reference from serviceReference leaves serviceBound false, so nothing below
            // treats the service as available.
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Runs before the playlist reconciliation, so it compares this screen's playlist as it
            // stood on connect; the blink and menu steps below then use the reconciled one.
            refreshPlaybackUi();

            // If we have a playlist and the service does not, then set the service playlist to the current playlist
            if (playlist != null) {
                // Three cases follow: the player has no tracks, so it takes this playlist; it
                // holds an equal playlist, so this screen adopts the player's instance; or it
                // holds a different one, which is replaced only when it is not preparing, playing
                // or paused, so another episode that is in use keeps going.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Value 2 is the player type that the STATE_CHANGED filter and the recovery
                    // branch below require before treating the player's playlist as this screen's.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already uses this playlist, so adopt the service's instance
                    playlist = servicePlaylist;
                }
                else {
                    // The service is using a different playlist, so if it is neither preparing, playing nor paused, then its safe to replace it
                    if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The go-to-track and download items depend on audioService and the reconciled
                // playlist, so the options menu is rebuilt now that both are known.
                supportInvalidateOptionsMenu();
                // Stop blinking if the service has this track paused
                if (audioService != null && (playlist.getCurrentIndex() == currentTrackIndex)) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            stopStatusBlink();
                        }
                    }
                }
            }
            else {
                // No playlist yet, so recover the playlist held by the player if it belongs to this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // Recovery path for a screen opened without a playlist: a non-empty player
                // playlist of type 2 is adopted only when its recorded activity class name equals
                // this class's name, or this class's name contains its activity tag.
                if (servicePlaylist != null && servicePlaylist.size() > 0) {

                    if (audioService.getPlayerType() == 2) {

                        // If this is actually a playlist for our class, then update the activity playlist and load the track details
                        String activityClassName = Podcast30266_Episode.this.getClass().getName();
                        // Example: with an activityClassName equal to this class's full name the
                        // first test matches; a tag such as Podcast30266 matches by substring,
                        // since this class's name contains it.
                        if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityTag)) {
                            playlist = servicePlaylist;
                            // Loads the player's current index, so the screen shows the track the
                            // player holds rather than staying empty.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process goes away; the bind stays registered, so onStop
            // still unbinds since serviceBinding was never cleared.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Handles binding to the cache service; on connect it selects the cache files, then restores
     * the shown track's status, saved position and menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService == null) {
                return;
            }

            // The same select-then-merge pair runs in onStart when the cache is already bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Podcast30266_cache.dat");

            // Without a playlist there is no shown track, so status, position and menu items are
            // left until loadTrack runs later.
            if (playlist == null) {
                return;
            }

            // Restore last seek position for current track
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                // Status comes from the cache before the position logic below, so the label is
                // right even when the saved position is skipped.
                refreshCacheStatus(item.uri);

                // Saved progress is restored only when the service does not have this exact track
                // prepared. Otherwise refreshPlaybackUi already shows the live position, and this
                // call would overwrite it with an older one.
                if (audioService == null || !audioService.isPrepared() ||
                        (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != currentTrackIndex)) {
                    restoreSavedProgress(item.uri);
                }
            }

            updateCacheMenuItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Reacts to the player's local broadcasts: state changes, position ticks, track changes and
     * errors. Only STATE_CHANGED for this screen's playlist and track, and POSITION_CHANGED for
     * the shown file, change the player UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter registered in onStart limits which actions arrive; actions outside
            // it never reach this method.
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");

                // Make sure the broadcast is for our currently loaded playlist.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == currentTrackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {

                    // The pause button is shown only for Playing; Paused, Stopped and Preparing
                    // all show the play button. The state extra must be the exact name of a
                    // PlaybackState constant, as valueOf requires.
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState cacheState;
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // For Playing, refreshPlaybackUi also reschedules progressUpdater every
                        // 1000 ms, and the status prefers the cache's state: a DOWNLOADED file
                        // shows DOWNLOADED, while NONE falls back to PLAYING.
                        refreshPlaybackUi();
                        // The time text blinks while playing, stopped or preparing and holds
                        // steady only when paused.
                        startStatusBlink();
                        cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        setStatusText(cacheState);
                    }
                    else if  (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                        setStatusText(cacheState);
                    }
                    else if  (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        // Stopped puts the bar back to 0 and shows the cache state, or blank
                        // through setStatusText when the fallback STOPPED is used.
                        resetSeekBar();
                        startStatusBlink();
                        cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatusText(cacheState);
                    }
                    else if  (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        // Buffering is shown only for a remote item that the cache does not hold;
                        // local, asset or cached files skip the message.
                        startStatusBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrackIndex);
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }

                    // The go-to-track item can only change visibility once the player is actually
                    // playing, so it is rechecked only then.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                }
                else {
                    // The service is busy with something else, so this screen shows its own track
                    // as idle, at its saved position.
                    resetSeekBar();
                    // resetSeekBar first zeroes the bar, then any saved position above 0 replaces
                    // it; with nothing saved the bar stays at 0.
                    restoreSavedProgress(getCurrentFile());
                    updatePlayPauseButtons(false);
                    startStatusBlink();
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks are matched by file URI, not by index, so they apply to the shown
                // episode even when it sits in another playlist.
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (isCurrentFile(file)) {
                    // The position in milliseconds both moves the bar and is stored with
                    // setProgress2, so it is on record when the screen is left mid-play.
                    int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress2(file, position);
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to its new track only while it holds this playlist; a missing
                // extra gives -1.
                int trackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex && isPlaylistActive()) {
                    loadTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                // Update status text
                if (audioService != null) {
                    // Errors are not matched to a track; they show ERROR whenever the player is
                    // bound.
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts for the shown file: finished or already present downloads,
     * deletes, cancels, errors and status changes, updating status text and the download menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast30266_cache.dat"))) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Item started to download.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Item downloaded or already in cache.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                // Both DOWNLOADED and ALREADY_IN_CACHE end a download for the shown file: the
                // progress bar hides and the menu switches from download to delete.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // When the audio service plays or pauses this track, the play position is saved
                    // together with DOWNLOADED. Otherwise the position is -1 and only the status is
                    // written, which keeps whatever position was saved before.
                    if (cacheService != null && playlist != null) {
                        // Save the current play position, if known, together with the downloaded status
                        int position;
                        // isCurrentTrackPlaying checks audioService for null first, so the calls
                        // after && run only with a bound player on the shown track.
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            position = audioService.getCurrentPosition();
                        }
                        else {
                            position = -1;
                        }
                        if (position != -1) {
                            cacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                // For a delete of the shown file, the deleted message stays for 4500 ms, then the
                // runnable replaces it with the current state.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showStatus(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // Order: a playing player gives PLAYING, a paused one PAUSED,
                            // otherwise the cache's status for the shown file; with no cache
                            // service bound the deleted message stays.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CacheItem.CacheState cacheState;
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            cacheState = CacheItem.CacheState.PLAYING;
                                            setStatusText(cacheState);
                                        }
                                        else if (audioService.isPaused()) {
                                            cacheState = CacheItem.CacheState.PAUSED;
                                            setStatusText(cacheState);
                                        }
                                        else {
                                            if (cacheService != null) {
                                                cacheState = cacheService.getStatus(getCurrentFile());
                                                setStatusText(cacheState);
                                            }
                                        }
                                    }
                                    else {
                                        if (cacheService != null) {
                                            cacheState = cacheService.getStatus(getCurrentFile());
                                            setStatusText(cacheState);
                                        }
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast is shown at once, independently of the delayed status restore.
                        Toast.makeText(Podcast30266_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                // If the cache service encounters error
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A non-empty message is inserted into the error_message format; a null or
                        // empty one shows the generic ERROR label.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The cache status of a file changed
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                // An empty name never matches, even though getCurrentFile returns an empty string
                // when no track is shown.
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
                        CacheItem.CacheState cacheState;
                        if (status != null) {
                            // The status extra must be the exact name of a CacheState constant, as
                            // valueOf requires; a null status leaves everything unchanged.
                            cacheState = CacheItem.CacheState.valueOf(status);
                            setStatusText(cacheState);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows download progress for the shown file as byte counts in the status text and a progress
     * bar, and hides the bar on cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Item progress ready.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A total of 0 means the size is unknown: only the downloaded bytes are
                        // shown and the bar is left as it was.
                        long bytesDownloaded = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0L);
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0L);
                        if (bytesTotal > 0) {
                            showStatus(TimeFormatter.formatByteProgress(context, bytesDownloaded, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts go through TimeFormatter.toProgressUnits before
                            // reaching the ProgressBar, whose max and progress are ints.
                            int value = TimeFormatter.toProgressUnits(bytesDownloaded);
                            int max = TimeFormatter.toProgressUnits(bytesTotal);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(value);
                                // The bar stays visible only while value is below max, for example
                                // 50 of 100, and hides once value reaches max.
                                downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            showStatus(TimeFormatter.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Called on every tick, but updateCacheMenuItems rebuilds the menu only
                        // when a visibility actually changed.
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    // Toggles the current time text on and off to make it blink
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it, so consecutive ticks alternate the
        // time text between visible and invisible; nothing happens before currentTimeText is
        // found.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns the cache's status for the file unless it is NONE or no cache is bound, in which
     * case the given fallback is returned. Example: status DOWNLOADED with fallback PLAYING
     * returns DOWNLOADED; status NONE returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState secondaryState) {
        // Try to get the cache state, but if it is NONE then assign the secondary state
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getStatus(file);
        }
        if (cacheState != CacheItem.CacheState.NONE) {
            return cacheState;
        }
        else {
            return secondaryState;
        }
    }

    /**
     * Stops the timer only; the text's visibility is not changed here.
     */
    private void stopStatusBlink() {
        if (blinkTimer != null) blinkTimer.stop();
    }

    /**
     * Does nothing until currentTimeText has been found; after starting the timer the text is made
     * visible.
     */
    private void startStatusBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starting tint, kept until applyTintColor assigns a theme or swatch color.
     */
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * A color of -1 leaves the player and header backgrounds alone; the title color is always
     * passed on, where -1 means use the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(titleTextColor);
    }

    /**
     * With -1 the tint comes from the toolbar_theme attribute; if that resolves to 0 the previous
     * tintColor is kept. The tint then goes to the play and pause icons and to the time, status,
     * track count and date texts.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            int resolvedToolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resolvedToolbarTheme != 0) {
                int resId = ThemeUtils.getThemeTextColor(this, resolvedToolbarTheme);
                tintColor = ThemeUtils.getTintColor(resId);
            }
        }
        else {
            tintColor = color;
        }

        // Tint items in the player area
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its color, so the icon is drawn
            // entirely in the tint color.
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(tintColor);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }

        TextView trackCount = (TextView) findViewById(R.id.track_text);
        if (trackCount != null) {
            trackCount.setTextColor(tintColor);
        }

        TextView publishDate = (TextView) findViewById(R.id.date_text);
        if (publishDate != null) {
            publishDate.setTextColor(tintColor);
        }
    }

    //region transport control
    private void pausePlayback() {
        // Pauses only when the player holds this playlist and is on the shown track; otherwise a
        // tap does nothing. PAUSED is written to the cache before the intent goes out.
        if (audioService == null) return;

        if (playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == currentTrackIndex) {
                    if (cacheService != null) {
                        cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                    }
                    // An explicit intent to AudioService; startService delivers the action to the
                    // service whether or not it is bound.
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Picks a path by source: local or asset files play at once; remote non-live files play when
     * cached, stream when uncached and mode is STREAM, and otherwise download. A live stream, or
     * an item that is neither local, asset nor remote, gets no action here.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) return;
        if (audioService != null) {
            // The player is handed this playlist first, so the TRACK_INDEX in the intent refers to
            // it; any playlist the player held before is replaced.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(currentTrackIndex);
        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                // The bar's max is set from durationSeconds * 1000, or raised to a saved position
                // past it, so this resumes from where the bar stands. The value is 0 when there is
                // no seek bar.
                int seekPos = getSeekPosition();
                intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPos);
                if (cacheService != null) {
                    // The start position is written to the cache so the same position is on record
                    // as the one sent in SEEK_TO.
                    cacheService.setProgress2(item.uri, seekPos);
                }
                setStatusText(CacheItem.CacheState.PLAYING);
                startAndBindService(intent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                // Remote files need the cache to know whether a local copy exists, so without it
                // only a toast is shown.
                if (cacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                if (cacheService.isCached(item.uri)) {
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPos);
                    cacheService.setProgress2(item.uri, seekPos);

                    // Show STREAMING only if the audio service is already streaming this file, otherwise PLAYING
                    CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                    // Example: when the player is already streaming this same URI, a second play
                    // keeps the STREAMING label instead of showing PLAYING.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        cacheState = CacheItem.CacheState.STREAMING;
                    }
                    setStatusText(cacheState);
                    startAndBindService(intent);
                } else {
                    // The cacheService calls below need no null check because the branch above
                    // returned when it was null.
                    if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", currentTrackIndex);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                        int seekPos = getSeekPosition();
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPos);
                        cacheService.setProgress2(item.uri, seekPos);
                        // If audio service is already playing this file, and is playing from cache, change to CacheItem.CacheState.PLAYING
                        CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                            cacheState = CacheItem.CacheState.PLAYING;
                        }
                        setStatusText(cacheState);
                        startAndBindService(intent);
                    } else {
                        // Download mode starts a download only when isDownloadable allows it, the
                        // URI is non-empty and external storage is available; the current bar
                        // position is stored first.
                        if (isDownloadable(item.uri)) {
                            String url = item.uri;
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress2(item.uri, getSeekPosition());
                                    if (!cacheService.download(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Always starts the service, so it keeps running once unbound; binds only if not bound yet,
     * otherwise refreshes now because onServiceConnected will not run again.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Exactly one of play and pause is visible, and the buttons container gets the listener
     * matching the hidden action's opposite: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
    //endregion

    //region OptionsMenu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // With the cache bound the download is requested directly; otherwise an intent starts
            // the cache service with the URI and AUTOPLAY false.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Cancel has no intent fallback: with no cache service bound nothing happens.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.rewind:
                // Rewind acts only when the service holds this playlist. The saved position of the
                // shown track is set to 0. The service and the seek bar reset only if the service
                // is on the shown track.
                if (isPlaylistActive()) {
                    // isCurrentTrackPlaying checks audioService for null, so seekTo is reached
                    // only with a bound player on the shown track.
                    if (isCurrentTrackPlaying()) audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrackIndex);
                        if (audioItem != null) cacheService.setProgress2(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Stop is sent only while the player holds this playlist, whichever of its tracks is
            // current.
            case R.id.stop:
                if (isPlaylistActive()) {
                    // Pass stop intent.
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Builds the share text as title, an optional parenthesised part, then the URI.
            // Example: title T, artist A, album S and a parseable date give "T (A, S, date) uri";
            // only a date gives "T (date) uri".
            case R.id.share: {
                String msg = getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String subtitle = audioItem.album;
                        String publishDate = audioItem.date;

                        boolean hasArtist =  (artist != null && artist.length() > 0);
                        boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                        boolean hasDate = (publishDate != null && publishDate.length() > 0);

                        // A date that DateParser cannot parse is dropped, but the brackets stay:
                        // an item with only such a date shares "T () uri".
                        if (hasArtist || hasSubtitle || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasSubtitle) {
                                    title += ", " + subtitle;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSubtitle) {
                                title += subtitle;
                                if (hasDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date date = DateParser.parse(publishDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }

                        title += " ";
                        title += audioItem.uri;
                        shareText = title;
                    }
                    // Without an item at the shown index the message becomes empty; without a
                    // playlist it stays the screen title.
                    msg = shareText;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The message is wrapped in the listening_to format and sent as plain text to
                // whichever app the user picks.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, msg));
                startActivity(sendIntent);
                return true;
            }
            // Jumps the screen to the playlist's current index; -1 shows a no-current-track toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-track is shown only when the player holds this playlist and its current index is a
        // real track other than the shown one.
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isPlaylistMatch && index != -1 && index != currentTrackIndex);
            }
            else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Download items need downloads enabled, a bound cache and a playlist; otherwise all three
        // are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            // Cacheable means a remote item the cache does not hold yet, so download and cancel
            // apply only to it, while delete needs a remote item that is cached.
            boolean isCacheable = (item != null && item.isRemote() && !cacheService.isCached(uri));
            if (downloadItem != null) {
                downloadItem.setVisible(isCacheable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isCacheable && isDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFile()));
            }
        }
        else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    //endregion

    //region ContextMenu
    private static final int CM_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context menu ids 11 to 19, matched in onContextItemSelected; addMenuItemIfAbsent uses them
     * to keep each item once.
     */
    private static final int CM_DOWNLOAD = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_STREAM = 14;
    private static final int CM_PLAY = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_REWIND = 18;
    private static final int CM_DELETE = 19;
    /**
     * Builds the context menu for the play, pause and buttons views from the cache and player
     * state; nothing is added until both cacheService and playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            // First branch: a remote file not in the cache, offering download, cancel, stream,
            // pause and stop as the state allows.
            if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, CM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, CM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isDownloading(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, CM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Add if not streaming, downloading, downloaded, playing or paused
                CacheItem.CacheState status;
                String uri = getCurrentFile();
                if (cacheService != null) {
                    status = cacheService.getStatus(uri);
                    // Stream is offered only when the cache isn't already streaming, downloading,
                    // downloaded, playing or paused the file; for example NONE or CANCELLED allow
                    // it.
                    boolean cacheStatusEligibleForStreaming = status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING &&
                            status != CacheItem.CacheState.PAUSED;
                    if (cacheStatusEligibleForStreaming) {
                        addMenuItemIfAbsent(menu, CM_STREAM, R.string.audio_context_menu_stream);
                    }
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, CM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, CM_STOP, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                // With no player, isCurrentTrackPlaying is false, so the condition is true without
                // calling isPlaying and Play is always added.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, CM_PLAY, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, CM_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, CM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, CM_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered whenever the bar sits past 0, whether or not the player is on this
            // track.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, CM_REWIND, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isCached(getCurrentFile())) {
                addMenuItemIfAbsent(menu, CM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }
    /**
     * Adds the item only if its id is not in the menu yet, so an id reached by two branches
     * appears once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int title) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, title);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download-and-play builds a PendingIntent for this playlist and track under a fresh
            // notification id from IdGenerator, then hands it to the cache with the download
            // request.
            case CM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        int notificationId = IdGenerator.nextId();
                        String notificationTitle = audioItem.title;
                        PendingIntent pi = Podcast30266.createPlayIntent(this, playlist, currentTrackIndex, notificationTitle, notificationId);
                        if (cacheService != null) {
                            // Without a bound cache the same request travels as an intent with
                            // AUTOPLAY true and the PendingIntent under AUTOPLAY_INTENT.
                            cacheService.startDownload(getCurrentFile(), false, true, pi);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CM_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CM_STREAM:
                // Stream ignores the preferred play mode, unlike Play below, which uses
                // playerType.
                playEpisode(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                return true;
            case CM_PLAY:
                playEpisode(playerType);

                getActivityTitleForAnalytics();
                return true;
            // pausePlayback repeats the same playlist and track checks, so this guard only skips
            // the call early.
            case CM_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case CM_STOP:
                if (isPlaylistActive()) {
                    // Pass stop intent.
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CM_REWIND:
                if (isPlaylistActive()) {
                    if (isCurrentTrackPlaying()) audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrackIndex);
                        if (audioItem != null) cacheService.setProgress2(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CM_DELETE:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case CM_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }
    //endregion

    private Runnable progressUpdater = new Runnable() {
        // Polls the player every 1000 ms while it plays, moving the bar and time text for the
        // shown track; polling ends once the player is neither playing nor paused, or the bar or
        // player reference is gone.
        @Override
        public void run() {
            if (seekBar == null || audioService == null) return;

            // When the player is stopped the runnable returns without rescheduling, which ends the
            // polling loop.
            if (!audioService.isPlaying() && !audioService.isPaused()) return;

            boolean musicPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            // The bar is written only for the shown track, yet polling goes on while another track
            // of any playlist plays.
            boolean isCurrentTrackPlaying = musicPlaying && audioService.currentTrackIndex == currentTrackIndex;
            if (isCurrentTrackPlaying) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                // Posted on the seek bar itself; onStop clears seekBar, so the next run returns at
                // the first check.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Looks the bar up only when the field is null; the field is set as a side effect, which
     * callers rely on when they use seekBar directly afterwards.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    /**
     * Always re-finds the bar, then shows either the player's live position or the saved one; with
     * no player bound it only refreshes the field.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean musicPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            // Only show the service's progress if the loaded track is the one the service is playing
            boolean isCurrentTrackPlaying = musicPlaying && audioService.currentTrackIndex == currentTrackIndex;
            // Live mode applies only when the player is prepared on the shown track; max then
            // comes from the player's duration in milliseconds.
            if (audioService.isPrepared() && isCurrentTrackPlaying) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of 0 or less shows 0:00 as the total.
                int totalTime = audioService.getDuration();
                String duration;
                if (totalTime > 0) {
                    duration = TimeFormatter.formatMillis(totalTime);
                }
                else {
                    duration = "0:00";
                }
                setTotalTime(duration);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Saved mode: the shown track's position comes from the cache service's
                // getDownloadProgress.
                AudioItem item = null;
                if (playlist != null) item = playlist.getItem(currentTrackIndex);
                if (cacheService != null && item != null) {
                    int seekPosition = cacheService.getDownloadProgress(item.uri);
                    if (seekPosition > 0) {
                        // The bar's max is raised when the saved position is past it: max 60000
                        // with a saved 75000 becomes 75000, so setProgress is not clamped.
                        if (seekBar.getMax() < seekPosition) seekBar.setMax(seekPosition);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache or item the bar goes to 0 but the time text keeps its old
                    // value.
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every refresh, and it reacts only to user drags, not to
            // the programmatic setProgress calls above.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService == null) return;
                        boolean musicPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrackPlaying = musicPlaying && audioService.currentTrackIndex == currentTrackIndex;
                        // If this track is playing, let the audio service seek
                        if (isCurrentTrackPlaying) {
                            // On another track nothing seeks; the position is only stored, and
                            // playEpisode later reads it from the bar as SEEK_TO.
                            audioService.seekTo(progress);
                        }
                        // Update the time and remember the position in the cache service
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress2(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the player plays the shown track of this playlist.
            updatePlayPauseButtons(audioService.isPlaying() && musicPlaying && isCurrentTrackPlaying);
        }
    }
    /**
     * Recomputes the go-to-track visibility and rebuilds the menu only on a change, so frequent
     * callers do not cause needless invalidations.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null && currentTrackIndex != -1 && isPlaylistActive() &&
                    (playlist == null || playlist.getCurrentIndex() != currentTrackIndex));
            if (isVisible != shouldBeVisible) {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    private void showStatus(String status) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(status);
    }
    private void refreshCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(uri);
            setStatusText(status);
        }
    }
    /**
     * STOPPED and READY show an empty status; every other state shows its label from getLabel.
     */
    private void setStatusText(CacheItem.CacheState status) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    /**
     * Only positions above 0 are applied, so a 0 or missing saved value leaves the bar as it was;
     * the max is raised first, as in refreshPlaybackUi.
     */
    private void restoreSavedProgress(String uri) {
        if (cacheService != null) {
            int currentPosition = cacheService.getDownloadProgress(uri);
            if (currentPosition > 0 && getSeekBar() != null) {
                if (seekBar.getMax() < currentPosition) seekBar.setMax(currentPosition);
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            }
        }
    }
    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    /**
     * A file can be downloaded unless it is queued, downloading, downloaded or playing; with no
     * cache bound it never can.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService == null) return false;

        CacheItem.CacheState status = cacheService.getStatus(uri);
        return (status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING);
    }
    /**
     * Queued and downloading both count, so cancel is offered before bytes start to arrive.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) return false;

        CacheItem.CacheState status = cacheService.getStatus(uri);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
    }
    /**
     * Applies the same download, cancel and delete visibility rules as onPrepareOptionsMenu to the
     * cached items, counting changes so the menu is rebuilt only when needed.
     */
    private void updateCacheMenuItems() {
        int counter = 0;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isCacheable = (item != null && item.isRemote() && !cacheService.isCached(uri));
            boolean isVisible;
            boolean shouldBeVisible;

            if (downloadItem != null) {
                isVisible = downloadItem.isVisible();
                shouldBeVisible = isCacheable && isDownloadable(uri);
                if (isVisible != shouldBeVisible) {
                    counter++;
                    downloadItem.setVisible(shouldBeVisible);
                }
            }
            if (cancelDownloadItem != null) {
                isVisible = cancelDownloadItem.isVisible();
                // Here cancel shows only for DOWNLOADING; onPrepareOptionsMenu uses isDownloading,
                // which also counts QUEUED.
                shouldBeVisible = isCacheable && (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
                if (isVisible != shouldBeVisible) {
                    counter++;
                    cancelDownloadItem.setVisible(shouldBeVisible);
                }
            }
            if (deleteItem != null) {
                isVisible = deleteItem.isVisible();
                shouldBeVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentFile());
                if (isVisible != shouldBeVisible) {
                    counter++;
                    deleteItem.setVisible(shouldBeVisible);
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                counter++;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                counter++;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                counter++;
                deleteItem.setVisible(false);
            }
        }

        if (counter != 0) {
            // This should only be called if visibility changed
            supportInvalidateOptionsMenu();
        }
    }
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * True when the player holds this playlist and its index is the shown one, even when paused or
     * stopped, so callers add isPlaying or isPaused where they need more.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == currentTrackIndex);
    }
    /**
     * Resets progress and time to 0 but keeps the bar's max.
     */
    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    /**
     * A null or empty URI never matches, so broadcasts without a file are ignored even when no
     * track is shown.
     */
    private boolean isCurrentFile(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()));
    }
    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at the
     * index.
     */
    private String getCurrentFile() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) uri = item.uri;
        }
        return uri;
    }
    /**
     * Position in milliseconds from the bar, or 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) seekPosition = seekBar.getProgress();
        return seekPosition;
    }

    private ProgressBar downloadProgress;

    private void setTotalTime(String value) {
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(value);
    }
    private void setCurrentTime(String value) {
        if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(value);
    }
    /**
     * Shows the track at index; an index with no item changes nothing, not even currentTrackIndex.
     * It fills the text views, status, total time and saved position, then syncs the buttons and
     * status with the player's state.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                currentTrackIndex = index;
                String title = item.title;
                String description = item.description;
                String publishDate = "";
                // A parseable date shows as a relative span against now at minute resolution; an
                // unparseable one is shown as given.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        publishDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        publishDate = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackCountText = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // The count is one-based: index 0 in a five-track playlist fills the x_of_y
                    // format with 1 and 5.
                    String trackCount = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (trackCountText != null) {
                        trackCountText.setText(trackCount);
                        trackCountText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackCountText != null) {
                        trackCountText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (publishDate != null && publishDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(publishDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistLabelText = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);

                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (item.artist != null && item.artist.length() > 0) {
                    if (artistLabelText != null) artistLabelText.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(item.artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistLabelText != null) artistLabelText.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                refreshCacheStatus(item.uri);

                // The download bar stays only for DOWNLOADING; every other state, including
                // QUEUED, hides it.
                CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.CacheState.NONE;
                boolean isDownloading = (status == CacheItem.CacheState.DOWNLOADING);
                if (!isDownloading) {
                    hideDownloadProgress();
                }

                // Duration is in seconds, the bar in milliseconds: 90 gives total 1:30 via
                // formatSeconds and a max of 90000. A duration of 0 keeps the previous max and
                // total.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
                }

                // Runs after the max is set, so a saved position within the duration fits without
                // raising it.
                restoreSavedProgress(item.uri);

                updateGoToTrackItem();
                updateCacheMenuItems();

                // Mirrors the STATE_CHANGED handling, but uses the player's overall state without
                // checking which track it holds.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    CacheItem.CacheState cacheState;
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startStatusBlink();
                        cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        setStatusText(cacheState);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                        setStatusText(cacheState);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Reset the seek bar to the saved position and start blinking time
                        resetSeekBar();
                        restoreSavedProgress(item.uri);
                        startStatusBlink();
                        cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        setStatusText(cacheState);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        if (playlist != null) {
                            item = playlist.getItem(currentTrackIndex);
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                }

                String label = getActivityTitleForAnalytics();
                String category = ActivityIdResolver.getActivityName(this, activityId);
                label = "Podcast (" + category + ")";
            }
        }
    }
    //endregion

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30266_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    //region Activity class extensions
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the shared helper with the key material.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    //endregion

    //region OnActivityResult and state
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views, click and context menu registration, and the track index; services and
        // receivers are left for onStart.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30266_activity_title);

        // This is where the player controls get inserted.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking one from
        // the stub, so later lookups by id find the views it defines.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All three views open the context menu on long press; the buttons container gets its
        // click listener later from updatePlayPauseButtons.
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

        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30266");
        }

        // Restore the saved track
        if (savedInstanceState != null) {
            // The index is restored, but the track is loaded here only if a playlist already
            // exists; otherwise onStart loads it after pulling the playlist.
            currentTrackIndex = savedInstanceState.getInt(KEY_TRACK_ID);
            if (playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }

        // Runs only when a playlist exists and no index was restored; the playlist is then
        // replaced with the manager's current one before loading.
        if (playlist != null && currentTrackIndex == -1) {
            Intent data = getIntent();
            if (data != null) {
                int index = data.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30266_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyTintColor(-1);
    }
    /**
     * The screen is reused for a new episode: the manager's playlist replaces this one when
     * present, and a TRACK_INDEX other than -1 is loaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast30266_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }
    /**
     * Keeps references to the items that later code shows and hides, and either pins share as an
     * always-shown icon or removes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Share is kept and pinned only while showShareAction is true.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                int shareIcon;
                shareIcon = R.drawable.ic_share_black_24dp;
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(shareIcon);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    //endregion

    //region Activity lifecycle
    @Override
    protected void onStart() {
        // Pulls the playlist, loads the track, binds both services and registers the receivers;
        // onStop undoes all of it, so this work repeats on every return to the screen.
        super.onStart();

        // Pull the current playlist from Podcast30266_PlaylistManager if not otherwise set
        if (playlist == null) {
            playlist = Podcast30266_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A remembered index wins over the intent's TRACK_INDEX; with neither, nothing is
            // loaded until the player connection recovers a playlist.
            if (currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
            else {
                Intent data = getIntent();
                if (data != null) {
                    int index = data.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Refresh default play mode each time we start as it might have been changed in preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The player is only bound here, and BIND_AUTO_CREATE creates it if needed; it is started
        // with startService only when playback is requested.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind cache on start to reflect progress back to activity UI
        if (!cacheServiceBound && !cacheServiceBinding) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it.
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound) {
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeFile("Podcast30266_cache.dat");
            }
        }

        // Receivers are registered only for the actions in their filters.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Register for download status messages from the downloader
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        // Register for download status messages from the cache
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        // Re-finds the seek bar; the progress part needs the player, which is usually not bound
        // yet, in which case onServiceConnected repeats this call.
        refreshPlaybackUi();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the cache
        AudioCacheService.saveCache(this, cacheService);

        // The cache is saved before the reference is dropped. Unbinding also covers a bind still
        // in progress, and the flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = serviceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = cacheServiceBinding = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // View references are cleared and looked up again lazily, which also ends progressUpdater
        // at its next run.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the shown index so onCreate can restore it after the activity is recreated.
        savedInstanceState.putInt(KEY_TRACK_ID, currentTrackIndex);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    //endregion

    //region General
    static final String KEY_TRACK_ID = "Track";
    //endregion
}
