/*
 * Shows one episode of a playlist with play, pause and seek controls, and drives playback and
 * offline caching through two bound services, AudioService and AudioCacheService. onStart fetches
 * the playlist and track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds both services and unregisters the receivers, so service
 * references are checked for null before use. User actions from the buttons, context menu, options
 * menu and seek bar become intents or direct service calls, and the services answer with
 * broadcasts that the receivers turn into status text, seek position, button state and menu
 * visibility. Positions are stored per URI in the cache service and restored whenever a track is
 * shown that the audio service is not playing.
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

/**
 * Activity that displays a podcast episode and its playback controls.
 */
public class Podcast24287_Episode extends MivorioActivity {

    /**
     * Identifier resolved once in onCreate from the activity's class name string; -1 means not yet
     * resolved. showTrack later passes it to ActivityIdResolver.getActivityName.
     */
    int activityId = -1;
    /**
     * Index of the current track.
     */
    private int trackIndex = -1;

    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
     * false the share item is removed from the menu altogether.
     */
    private boolean shareEnabled = true;

    /**
     * Player type handed to playCurrentItem by the play button and by ITEM_PLAY. It starts as
     * STREAM and is overwritten in every onStart from PodcastPreferences.getDefaultPlayMode, so a
     * change made on the preferences screen applies when this activity becomes visible again.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the delayed status restore after a deletion, run on the UI thread and may update
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so its value is shared by every instance of this activity. When false,
     * onPrepareOptionsMenu hides the download, cancel and delete items and the context menu offers
     * no download entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * Reference to our current playlist, if any.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether a parent screen can
     * be reached, passing "material".
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * The four menu item fields stay null until onCreateOptionsMenu inflates the options menu, and
     * each method that changes their visibility checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up by id the first time a progress broadcast or hideDownloadProgress needs it, then
     * kept for later calls.
     */
    private ProgressBar downloadProgress;

    /**
     * Cleared in onStop and found again by id. Its progress uses the same values as the positions
     * reported by the audio service and saved with setProgress2, so those numbers can be written
     * to it directly.
     */
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;

    /**
     * Cleared in onStop; showStatus and setStatusMessage look it up again when they next run.
     */
    private TextView statusText;
    /**
     * Toggled by the blink timer; holds the visibility to apply on the next tick, so the current
     * time text alternates between visible and invisible.
     */
    private boolean statusVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container of the play and pause buttons. updatePlayPauseButtons swaps its click listener
     * between play and pause, so a tap anywhere on it does what the visible button would.
     */
    private View buttonsView;
    /**
     * The receivers are created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so each start registers exactly one instance of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Background colour for the controls and header, assigned only when the dark swatch colour
     * passed to onToolbarSwatchReady is not 0xFFFFFFFF.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the control texts. It starts at 0xDFFFFFFF and is
     * replaced in applyToolbarColor; it keeps its previous value when 0xFFFFFFFF is passed and the
     * theme attribute resolves to 0.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * Obtained in onCreate. All three receivers are registered with it, so they only receive
     * broadcasts sent through LocalBroadcastManager inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receiver to handle broadcast messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Each branch first checks that the broadcast concerns the shown episode by comparing its
         * URI extra with getCurrentFileUri, and ignores broadcasts for other episodes.
         * getCurrentFileUri returns an empty string when nothing is shown; the length checks keep
         * empty extras from matching it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");

                if (filename != null) {
                    // A loaded cache file matters only for the two names that this activity
                    // selects and merges when the cache service connects and in onStart.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24287_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // ALREADY_IN_CACHE takes the same path as DOWNLOADED, so a download request for a
                // file already in the cache still hides the progress bar, shows the downloaded
                // label and records the state.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        showStatus(CacheItem.CacheState.DOWNLOADED);

                        // Record DOWNLOADED in the cache. While the audio service plays or pauses
                        // this track, the current playback position is stored with it. -1 here
                        // stands for any other case.
                        if (audioCacheService != null && playlist != null) {
                            // Example: the service is paused at 42000 on the shown track, so 42000
                            // is stored together with DOWNLOADED. If the service is on another
                            // track, stopped or unbound, position is -1 and only the status is
                            // written. isCurrentTrackActive runs first and returns false without a
                            // service, so audioService is non-null when its methods are called.
                            int position = isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getCurrentPosition() : -1;

                            if (position != -1) {
                                audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // The deleted message stays for 4.5 seconds; the runnable posted below
                        // then replaces it with a label derived from the current state.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // After the delay the label is PLAYING or PAUSED whenever the audio
                            // service reports that state, otherwise the state the cache records
                            // for the shown URI. When the cache service is unbound in that last
                            // case, the deleted message stays on screen.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            showStatus(CacheItem.CacheState.PAUSED);
                                        }
                                        else {
                                            if (audioCacheService != null) {
                                                CacheItem.CacheState state = audioCacheService.getStatus(getCurrentFileUri());
                                                showStatus(state);
                                            }
                                        }
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            CacheItem.CacheState state = audioCacheService.getStatus(getCurrentFileUri());
                                            showStatus(state);
                                        }
                                    }

                                    // Menu visibility is refreshed only after the delay, at the
                                    // same time as the status text.
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast appears at once with LENGTH_LONG, while the status text change
                        // waits for the delayed runnable.
                        Toast.makeText(Podcast24287_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // A non-empty error text from the cache service is shown in the
                        // error_message format; a missing or empty one falls back to the generic
                        // ERROR label.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");

                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        // STATUS_CHANGE carries the URI in the FILE extra rather than FROM_URI.
                        // The status must be the exact name of a CacheState constant, because
                        // Enum.valueOf throws IllegalArgumentException for any other string; a
                        // missing status leaves the screen unchanged.
                        String status = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            showStatus(state);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver to handle broadcast messages from the FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles progress, cancel and error broadcasts from the downloader for the shown
         * episode's URI, updating the status text and the progress bar, and then re-evaluating
         * which cache menu items are visible.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
                        // With a known total the status reads as "x of y" and the bar is scaled to
                        // it. A total of 0, which is also the default when the extra is missing,
                        // means the size is unknown, so only the downloaded size is shown and the
                        // bar is left as it was.
                        if (totalBytes > 0) {
                            setStatusMessage(

                                TimeFormatter.formatByteProgress(
                                    context,
                                    progressBytes,
                                    totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)
                                )
                            );

                            // Both byte counts go through the same TimeFormatter.toProgressUnits
                            // call, so the bar's maximum and progress stay on one scale.
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int total = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once progress reaches the total: 100 of 100
                                // units gives GONE, while 40 of 100 keeps it visible.
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            // Total size unknown - only show the downloaded size.
                            setStatusMessage(
                                TimeFormatter.formatBytes(
                                    context,
                                    progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)
                                )
                            );
                        }

                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        showStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            showStatus(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receiver to handle broadcast messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns playback broadcasts into screen state: button visibility, seek position, blinking
         * of the time text and the status label. It also follows track changes while this playlist
         * is the one the service holds.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");

                // A state change is applied only when all of these hold: the player type extra is
                // 2, the same value this activity sends when it binds and plays; the playlist's
                // current index is the shown track; and the broadcast item is the same as the
                // playlist's current item. Every other state change takes the else branch below.
                if (playerType == 2 && playlist != null && currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex && (currentItem.isSameAs(playlist.getCurrentItem()))) {
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                    // The pause button shows only in Playing; Paused, Stopped and Preparing all
                    // show the play button.
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

                    // Playing: updateSeekBar syncs the bar and starts the once-a-second updater.
                    // The label prefers the cached state of the URI and falls back to PLAYING when
                    // the cache reports NONE or the cache service is unbound.
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        CacheItem.CacheState status = getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                        showStatus(status);
                    }
                    else if (newState == AudioService.PlaybackState.Paused) {
                        // The blink timer stops in Paused; every other state here starts it.
                        stopBlinking();
                        showStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (newState == AudioService.PlaybackState.Stopped) {
                        // Stopped: the bar returns to 0:00 and the label falls back to STOPPED,
                        // which showStatus renders as empty text.
                        resetSeekBar();
                        startBlinking();
                        CacheItem.CacheState status = getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                        showStatus(status);
                    }
                    else if (newState == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        // Preparing: "buffering" is shown only for downloadable items not yet in
                        // the cache; cached and non-downloadable items keep their current status
                        // text.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null && item.isDownloadable()) {
                                boolean isCached = audioCacheService != null && audioCacheService.isCached(item.uri);

                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (newState == AudioService.PlaybackState.Playing) {
                        // The goto-current-track item is re-evaluated only when playback starts.
                        updateGotoMenuItem();
                    }
                }
                else {
                    // The broadcast concerns some other item or player, so the controls go back to
                    // idle for the shown episode, at its saved position.
                    resetSeekBar();
                    // resetSeekBar zeroes the bar first, then restoreCachedProgress puts back the
                    // position saved for the shown URI; with no saved position the bar stays at
                    // 0:00.
                    restoreCachedProgress(getCurrentFileUri());
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                String currentFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");

                // Position updates apply only when FILE matches the shown URI. Each one is also
                // saved with setProgress2, so the position can be restored the next time this
                // episode is shown.
                if (isCurrentFile(currentFile)) {
                    int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);

                    // getSeekBar looks the bar up again if onStop cleared it, so seekBar is
                    // non-null inside this block.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(currentFile, position);
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);

                // Follows the service to its new track only while this playlist is the service's,
                // and skips the redraw when that index is already shown.
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                // An error from the audio service shows the ERROR label whichever track it
                // concerns, as long as the service is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Click handler for the play button, and for the buttons container while not playing; plays
     * the shown track in the preferred playback mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playCurrentItem(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click handler for the pause button, and for the container while playing. pausePlayback
     * ignores the tap when the service is on another playlist or track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Binding callbacks for AudioService. The binder is cast to ServiceBinder and its
     * serviceReference supplies the service; when that reference is empty the callback returns
     * with serviceBound still false.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Bound to AudioService - get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;
            updateSeekBar();

            // An activity with its own playlist hands it to a service that has none. When both
            // describe the same playlist it adopts the service's instance, so index changes are
            // shared. A different playlist in the service is replaced only when it is not
            // preparing, playing or paused.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist - use the service's instance
                        playlist = servicePlaylist;
                    } else {
                        // Different playlist - see if we can replace the service's playlist
                        AudioService.PlaybackState state = servicePlaylist.playbackState;

                        if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused) {
                            // Service's current playlist is not playing/preparing to play/paused - safe to replace
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        // Else it's different & currently playing/preparing/paused so just leave it.
                    }
                }

                // Rebuilds the options menu, because the goto item depends on whether this
                // playlist is now the service's.
                supportInvalidateOptionsMenu();

                // If we were paused we might need to stop blinking if this is the current track
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // No playlist - grab current service playlist (if any)
                Playlist servicePlaylist = audioService.getPlaylist();

                // An activity without a playlist adopts the service's playlist only when it has
                // items, the player type is 2, and the playlist was recorded for this activity,
                // either by exact class name or by its tag contained in the class name. It then
                // shows that playlist's current track.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast24287_Episode.this.getClass().getName();

                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityTag)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Android calls this when the connection is lost unexpectedly, not on unbindService.
        // Clearing the reference makes the guarded calls skip the service until it reconnects.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Flag to indicate whether or not we are currently bound to the audio service.
     */
    private boolean serviceBound;

    /**
     * Set when bindService is issued and cleared in onStop. Together with serviceBound it keeps
     * onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBinding;

    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private boolean cacheServiceBound;
    /**
     * Same role for the cache service: set when onStart requests the bind and cleared in onStop.
     */
    private boolean cacheBindRequested;

    /**
     * On connection the cache service selects audio_cache.dat and merges Podcast24287_cache.dat,
     * the same pair onStart reselects when already bound. It then refreshes the shown track's
     * status, saved position and cache menu items. cacheServiceBound is set even when the
     * reference turns out empty.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast24287_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateStatusFromCache(item.uri);

                        // Restore the saved cache position only when the service does not have
                        // this track prepared. When it does, updateSeekBar shows the live position
                        // instead.
                        boolean isSame = audioService != null && audioService.isPrepared() &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;

                        if (!isSame) {
                            restoreCachedProgress(item.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Polls the service once per second and writes the live position to the seek bar when the
     * service is on the shown track. It reposts itself only while playing, so pausing or stopping
     * ends the loop; updateSeekBar starts it. Example: position 61000 is shown through
     * formatMillis(61000), while 0 or a negative position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSame = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

                if (isSame) {
                    int position = audioService.getCurrentPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Each tick applies statusVisible to the current time text and then flips it, so the text
     * alternates between visible and invisible. stopBlinking and onDestroy stop the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Returns the kept seek bar, or looks it up again after onStop cleared it; null when the
     * layout has no seekbar view.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns the cache service's state for file, or defaultStatus when that state is NONE or the
     * service is unbound. Example: a downloaded file that is playing shows DOWNLOADED, while a
     * file unknown to the cache shows the PLAYING passed in.
     */
    private CacheItem.CacheState getCacheStatus(String file, CacheItem.CacheState defaultStatus)
    {
        CacheItem.CacheState newState = audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;

        if (newState == CacheItem.CacheState.NONE) {
            newState = defaultStatus;
        }

        return newState;
    }

    /**
     * A colour of 0xFFFFFFFF is replaced by a tint derived from the theme's toolbar text colour,
     * and nothing changes when the theme attribute resolves to 0. Any other colour is used
     * directly. The result tints the play and pause icons and colours the time, status, track and
     * date texts.
     */
    private void applyToolbarColor(int color) {
        if (color == 0xFFFFFFFF) {
            int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                int theme = ThemeUtils.getThemeTextColor(this, themeAttr);
                color = ThemeUtils.getTintColor(theme);
                iconColor = color;
            }
        }
        else {
            iconColor = color;
        }

        ImageView btn = (ImageView) findViewById(R.id.play);

        if (btn != null) {
            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);

        if (btn != null) {
            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        tv = (TextView) findViewById(R.id.status_text);

        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        tv = (TextView) findViewById(R.id.time_total);

        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.track_text);

        if (tv != null) {
            tv.setTextColor(iconColor);
        }

        tv = (TextView) findViewById(R.id.date_text);

        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Supplies the localized activity title string.
        return getString(R.string.Podcast24287_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of a parent screen is decided by the shared navigation helper.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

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
    public void onBackPressed() {
        // finish ends the activity before the superclass runs its default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the entries added in onCreateContextMenu. Download and delete go straight to the
        // cache service when it is bound; otherwise the same request is sent as a startService
        // intent, so it still runs without a binding. Unknown ids go to the superclass, and every
        // handled one returns true.
        switch (item.getItemId()) {
            case ITEM_STREAM: {
                playCurrentItem(PlayerType.STREAM);
                break;
            }

            case ITEM_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        // A fresh id from IdGenerator is passed to buildPlayIntent along with the
                        // playlist, track and title. The resulting PendingIntent goes to the cache
                        // service as the autoplay intent, either through startDownload or as the
                        // AUTOPLAY_INTENT extra.
                        int requestId = IdGenerator.nextId();
                        PendingIntent autoplay = Podcast24287.buildPlayIntent(
                            this,
                            playlist,
                            trackIndex,
                            currentItem.title,
                            requestId
                        );

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, autoplay);
                        }
                        else {
                            Intent msg = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
                            msg.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                            msg.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoplay);
                            startService(msg);
                        }
                    }
                }
                break;
            }

            case ITEM_DOWNLOAD: {
                if (audioCacheService != null) {
                    // A plain download sends AUTOPLAY false and no PendingIntent.
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else {
                    Intent msg = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    msg.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
                    msg.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(msg);
                }

                break;
            }

            case ITEM_PLAY: {
                playCurrentItem(playbackMode);
                break;
            }

            case ITEM_PAUSE: {
                // Pause applies only when the service is on the shown track of this playlist.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            }

            case ITEM_STOP: {
                // Stop is sent only when this playlist is the service's; the track it is playing
                // need not be the shown one.
                if (isPlaylistActive()) {
                    Intent msgIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(msgIntent);
                }
                break;
            }

            case ITEM_REWIND: {
                if (isPlaylistActive()) {
                    // Rewinding also saves position 0 to the cache for the shown track. The
                    // service and the seek bar are reset only if the service is on that track.
                    if (isCurrentTrackActive()) {
                        audioService.seekTo(0);
                    }

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);

                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            }

            case ITEM_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            }

            case ITEM_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUri());
                }
                else {
                    Intent msg = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    msg.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
                    startService(msg);
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        getActivityTitleForAnalytics();
        return true;
    }
    @Override
    public void onCreate( Bundle savedInstanceState) {

        // Inflates the episode controls into the music_controls stub, wires play and pause for
        // clicks and context menus, and restores trackIndex from the "Track" key. The playlist
        // field is still null on a fresh instance, so onStart shows the restored index after it
        // fetches the playlist. Ads are loaded, the volume keys control the music stream, and
        // colours start from the theme.
        super.onCreate( savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24287_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID keeps the inflated layout's own root id instead of giving it the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
            // Resolved only while still -1, so it happens once per instance.
            activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast24287");
        }

        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast24287_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        // Load Ads
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(0xFFFFFFFF);
    }

    /**
     * Context menu ids, 11 to 19, matched by the switch in onContextItemSelected.
     */
    private static final int ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_DOWNLOAD = 12;
    private static final int ITEM_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_STREAM = 14;
    private static final int ITEM_PLAY = 15;
    private static final int ITEM_PAUSE = 16;
    private static final int ITEM_STOP = 17;
    private static final int ITEM_REWIND = 18;
    private static final int ITEM_DELETE = 19;

    /**
     * Adds the item only if the menu has no item with that id, so branches can request the same id
     * more than once without creating duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem(itemId) != null) {
            return;
        }

        menu.add( 0, itemId, 0, stringId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Built each time the play or pause button, or their container, is long-pressed. Without
        // both the cache service and a playlist only the header appears. A non-downloadable or
        // already cached item gets play, pause and stop entries, an uncached downloadable item
        // gets download, cancel and stream entries, and rewind and delete depend on the seek
        // position and cache state.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item == null || !item.isDownloadable() ||  audioCacheService.isCached(getCurrentFileUri())) {
            // Streaming items and cached items have play & pause
            if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, ITEM_PLAY, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, ITEM_PLAY, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, ITEM_PAUSE, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
        }
        else {
            // Download entries need the static switch and canDownload, so they are hidden while
            // the file is queued, downloading, downloaded or playing.
            if (downloadEnabled && canDownload(getCurrentFileUri())) {
                addMenuItem(menu, ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }

            // Cancel is offered while the file is queued or downloading.
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            // Non-cached cacheable item. Only show the Stream option if the item is not
            // already streaming, downloading, downloaded, playing or paused.
            boolean displayStream = false;

            String fileUri = getCurrentFileUri();

            if (audioCacheService != null) {
                CacheItem.CacheState status = audioCacheService.getStatus(fileUri);

                if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING &&
                        status != CacheItem.CacheState.PAUSED) {
                    displayStream = true;
                }
            }

            if (displayStream) {
                addMenuItem(menu, ITEM_STREAM, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, ITEM_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, ITEM_STOP, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears only once the bar is past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, ITEM_REWIND, R.string.audio_context_menu_rewind);
        }

        // audioCacheService is non-null here because the method returned earlier when it was null.
        if (audioCacheService.isCached(getCurrentFileUri())) {
            addMenuItem(menu, ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the goto, download, cancel and delete items so that later broadcasts
        // can toggle them without rebuilding the menu; their visibility is set in
        // onPrepareOptionsMenu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Always show the share action with its icon
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer is stopped only when the activity is destroyed; onStop leaves it as it
        // is.
        blinkTimer.stop();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        // setIntent makes later getIntent calls, such as the one in onStart, return the new
        // intent. The playlist is replaced only if the manager has one, and a missing or -1
        // TRACK_INDEX leaves the shown track unchanged.
        if (newIntent != null) {
            setIntent(newIntent);

            Playlist newPlaylist = Podcast24287_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int track = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch( item.getItemId()) {

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUri());
                }
                else {
                    Intent msg = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                    msg.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
                    startService(msg);
                }

                return true;
            }

            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else {
                    Intent msg = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    msg.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
                    msg.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(msg);
                }

                return true;
            }

            case R.id.goto_current_track: {
                // Shows the playlist's current track. A toast explains otherwise:
                // error_no_playlist without a playlist, no_current_track when the current index is
                // -1.
                int currentIndex = -1;
                int message = 0;

                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    else {
                        message = R.string.no_current_track;
                    }
                }
                else {
                    message = R.string.error_no_playlist;
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.rewind: {
                // Same steps as the context ITEM_REWIND: the service seeks to 0 only on the shown
                // track, 0 is stored as the saved position, and the bar is zeroed only while the
                // service is on that track.
                if (isPlaylistActive()) {
                    if (isCurrentTrackActive()) {
                        audioService.seekTo(0);
                    }

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }

            case R.id.share: {
                // Builds "title (author, album, date) uri" from whichever fields are present.
                // Example: title T, author A, no album and a parseable date give "T (A, <formatted
                // date>) <uri>"; with none of the three the text is "T <uri>". An unparseable date
                // is skipped after the parenthesis opens, so only such a date gives "T () <uri>".
                String title = "";
                String caption = getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        String itemTitle = currentItem.title;
                        String itemAuthor = currentItem.artist;
                        String itemAlbum = currentItem.album;
                        String itemDate = currentItem.date;

                        boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
                        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                        boolean hasDate = itemDate != null && itemDate.length() > 0;

                        if (hasAuthor || hasAlbum || hasDate) {
                            String details = itemTitle + " (";

                            if (hasAuthor) {
                                details += itemAuthor;

                                if (hasAlbum) {
                                    details += ", " + itemAlbum;
                                }

                                if (hasDate) {
                                    Date date = DateParser.parse(itemDate);

                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                details += itemAlbum;

                                if (hasDate) {
                                    Date date = DateParser.parse(itemDate);

                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date date = DateParser.parse(itemDate);

                                if (date != null) {
                                    details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            itemTitle = details + ")";
                        }

                        title = itemTitle + " ";
                        title = title + currentItem.uri;
                    }

                    // Without a playlist the caption stays the activity title. With a playlist but
                    // no item at trackIndex, title is still "" and the caption is empty.
                    caption = title;
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The caption is wrapped in listening_to and sent as ACTION_SEND text/plain, so
                // any app that accepts plain text can share it.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, caption));
                startActivity(sendIntent);

                return true;
            }

            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent msgIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                    startService(msgIntent);
                }

                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu ( Menu menu) {

        // goto is visible when this playlist is the service's, its current index is set, and that
        // index differs from the shown track. Example: current index 3 while showing track 1 gives
        // visible; showing track 3 gives hidden.
        if (gotoCurrentTrackItem != null) {
            boolean isSame = playlist != null && audioService != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            boolean isValid = (playlist != null ? currentIndex : -1) != -1 &&
                currentIndex != trackIndex;

            gotoCurrentTrackItem.setVisible(isSame && isValid);
        }

        // Download shows for a downloadable uncached item that canDownload allows, cancel while
        // queued or downloading, and delete once cached. Without the static switch, the cache
        // service or a playlist, all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isCacheable = currentItem != null && currentItem.isDownloadable();

            boolean isCached = isCacheable && audioCacheService.isCached(fileUri);
            boolean enableDownload = isCacheable && !isCached;

            if (downloadItem != null) {
                downloadItem.setVisible(enableDownload && canDownload(fileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(enableDownload && isQueuedOrDownloading(fileUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(isCacheable && audioCacheService.isCached(getCurrentFileUri()));
            }
        }
        else {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "Track" and read back in onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        // Playlist and track come first, so the service callbacks, which Android delivers after
        // this method returns, already see trackIndex. Then both services are bound, the receivers
        // are registered, and updateSeekBar syncs the bar with any service already connected.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24287_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int track = -1;

            // A trackIndex kept from earlier, from saved state or a previous start, wins. Only
            // when it is -1 is TRACK_INDEX read from the launching intent.
            if (trackIndex != track) {
                track = trackIndex;
                showTrack(track);
            }
            else {
                Intent intent = getIntent();

                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);

                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The activity is about to become visible - make sure we're bound to the audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so another onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent msg = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            msg.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(msg, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent msg = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);

            // A started service keeps running after unbindService until it is stopped, so the
            // cache service continues beyond this activity's onStop.
            startService(msg);

            // BIND_IMPORTANT raises the cache service's priority to match this client while bound.
            bindService(msg, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast24287_cache.dat");
        }

        // Set up our audio receiver
        if (audioServiceReceiver == null)  {
            IntentFilter intentFilter =  new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter =  new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter cacheServiceFilter =  new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, cacheServiceFilter);
            }
        }

        // Syncs the bar with a service that is already connected; a fresh bind syncs again in
        // onServiceConnected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved first, while audioCacheService still refers to the bound service; it is nulled
        // below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (serviceBound || serviceBinding) {
            // Also called while a bind is only pending, which cancels that pending connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropped view references are looked up again by id the next time they are needed.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor) {
        // A dark swatch colour of 0xFFFFFFFF leaves the control and header backgrounds unchanged;
        // the primary colour is still applied to the icons and texts.
        if (primaryDarkColor != 0xFFFFFFFF) {
            toolbarColor = primaryDarkColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);

            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(primaryColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Sends the command intent, then binds with the same intent when not yet bound, so
     * onServiceConnected performs the sync. When already bound it re-syncs the seek bar directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * STOPPED and READY show empty text; every other state shows its label from getLabel.
     */
    private void showStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Play whatever (if anything) is specified by our current playlist/trackIndex.
     * Local and remote items are played directly. A cacheable item that isn't cached
     * is streamed or downloaded, depending on the specified player type.
     *
     * @param playerType The player type to use (see PlayerType).
     */
    private void playCurrentItem(PlayerType playerType) {
        // Does nothing for an invalid index. The service receives this playlist and player type 2
        // and is made active before any PLAY intent, so the TRACK_INDEX extra refers to this
        // playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null) {
                if (currentItem.isLocalFile() || currentItem.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                    // SEEK_TO is the bar's current position, so playback resumes where the bar
                    // shows, and the same value is saved for the URI.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(currentItem.uri, seekTo);
                    }

                    showStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
                else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(currentItem.uri)) {
                            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress2(currentItem.uri, seekTo);
                            // Shows STREAMING when the service's current item is this file and is
                            // playing from a local file, and PLAYING otherwise.
                            CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingLocalFile() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            showStatus(status);
                            startAudioService(intent);
                        } else {
                            // STREAM plays the remote URI at once; any other player type downloads
                            // the file instead.
                            if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress2(currentItem.uri, seekTo);
                                // Shows PLAYING when the service's current item is this file and
                                // already streaming, and STREAMING otherwise.
                                CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                                showStatus(status);
                                startAudioService(intent);
                            } else {
                                // The download starts only when canDownload allows it, the URI is
                                // non-empty and external storage is available. The seek position
                                // is saved first, and download(fromUri, true) returning false
                                // shows an error toast.
                                if (canDownload(currentItem.uri)) {
                                    String fromUri = currentItem.uri;
                                    if (fromUri != null && fromUri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            audioCacheService.setProgress2(currentItem.uri, getSeekPosition());

                                            if (!audioCacheService.download(fromUri, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the container's click listener follows the
     * same choice.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without the cache service. Otherwise, example: NONE, CANCELLED or ERROR give
     * true, while QUEUED, DOWNLOADING, DOWNLOADED and PLAYING give false.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
            status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Returns without changes when the playlist has no item at track. Otherwise it sets trackIndex
     * and fills the title, position, date, description and artist views, then refreshes status,
     * duration, saved position, menus and play state.
     */
    private void showTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);

            if (item != null) {
                trackIndex = track;

                String title = item.title;
                String description = item.description;
                String date = "";

                if (item.date != null && item.date.length() > 0) {
                    Date parsed = DateParser.parse(item.date);
                    Date now = new Date();

                    if (parsed != null) {
                        // The date is shown relative to now with minute resolution and abbreviated
                        // units and months. A date that DateParser cannot parse is shown as the
                        // raw string.
                        date = DateUtils.getRelativeTimeSpanString(
                            parsed.getTime(), now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                        ).toString();
                    }
                    else {
                        date = item.date;
                    }
                }

                TextView view = (TextView) findViewById(R.id.title_text);

                if (view != null) {
                    view.setText(title);
                }

                view = (TextView) findViewById(R.id.track_text);

                if (trackIndex != -1 && playlist != null) {
                    int totalTracks = playlist.size();
                    // The position label is 1-based: index 0 in a playlist of 12 tracks is
                    // formatted with 1 and 12.
                    String label = getString(R.string.x_of_y, trackIndex + 1, totalTracks);

                    if (view != null) {
                        view.setText(label);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else if (view != null) {
                    view.setVisibility(View.GONE);
                }

                view = (TextView) findViewById(R.id.date_text);

                if (date != null && date.length() > 0) {
                    if (view != null) {
                        view.setText(date);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else if (view != null) {
                    view.setVisibility(View.GONE);
                }

                view = (TextView) findViewById(R.id.description_text);

                if (view != null) {
                    // A null description shows the no_description placeholder; an empty one is set
                    // as is.
                    if (description == null) {
                        String noDescription = getString(R.string.no_description);
                        view.setText(noDescription);
                    }
                    else {
                        view.setText(description);
                    }
                }

                view = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView authorView = (TextView) findViewById(R.id.artist_text);
                String author = item.artist != null ? item.artist : "";

                if (author.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (authorView != null) {
                        authorView.setText(author);
                        authorView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (authorView != null) {
                        authorView.setVisibility(View.GONE);
                    }
                }

                updateStatusFromCache(item.uri);

                String cacheFile = item.uri;
                CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(cacheFile) : CacheItem.CacheState.NONE;

                // The progress bar stays only while the cache reports DOWNLOADING for this URI.
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Item duration is multiplied by 1000 for the bar: 90 becomes a maximum of 90000,
                // the scale of the positions written to the bar elsewhere. A duration of 0 or less
                // leaves the total time and maximum unchanged.
                if (item.duration > 0) {
                    String displayDuration = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(displayDuration);

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // A saved position larger than the maximum raises the maximum, so it is not
                // clamped.
                restoreCachedProgress(item.uri);

                updateGotoMenuItem();
                updateCacheMenuItems();

                // Mirrors the receiver's state handling for the newly shown track; Stopped also
                // restores the saved position after the reset.
                if (audioService != null) {

                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.getPlaybackState();

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        CacheItem.CacheState displayStatus = getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                        showStatus(displayStatus);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        CacheItem.CacheState displayStatus = CacheItem.CacheState.PAUSED;
                        showStatus(displayStatus);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        restoreCachedProgress(item.uri);
                        startBlinking();
                        CacheItem.CacheState displayStatus = getCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                        showStatus(displayStatus);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);

                            if (currentItem != null && currentItem.isDownloadable()) {
                                boolean isCached = (audioCacheService != null) && audioCacheService.isCached(currentItem.uri);

                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String screenName = getActivityTitleForAnalytics();
                screenName = "Podcast (" + ActivityIdResolver.getActivityName(this, activityId) + ")";
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSamePlaylist reports as this one,
     * on any track.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns false without the cache service; otherwise true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service's track index must also equal the shown track.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex
        );
    }

    /**
     * Null or empty paths never match, even when getCurrentFileUri returns an empty string.
     */
    private boolean isCurrentFile(String file) {
        boolean result = (
            file != null && file.length() > 0 && file.equals(getCurrentFileUri())
        );

        return result;
    }

    /**
     * Pause playback (if appropriate for current item).
     */
    private void pausePlayback() {
        // PAUSED is written to the cache before the PAUSE intent is sent; nothing happens when the
        // service is on another playlist or track.
        if (audioService != null && playlist != null) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            if (isSame) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }

                Intent msgIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
                startService(msgIntent);
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns the bar's progress, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int seekTo = 0;

        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }

        return seekTo;
    }

    /**
     * Skipped while the cache service is unbound, which leaves the current text unchanged.
     */
    private void updateStatusFromCache(String fromUri) {
        if ( audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
            showStatus(status);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; receivers compare against it
     * after checking their own extras are non-empty.
     */
    private String getCurrentFileUri() {
        String fileUri = "";

        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null) {
                fileUri = currentItem.uri;
            }
        }

        return fileUri;
    }

    /**
     * The cache service's stored value for the URI is written to the bar as a position only when
     * it is positive. Example: maximum 60000 and stored 75000 raise the maximum to 75000, because
     * SeekBar clamps progress to its maximum.
     */
    private void restoreCachedProgress(String fromUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getDownloadProgress(fromUri);

            if (progress > 0) {
                if (getSeekBar() != null) {
                    if (seekBar.getMax() < progress) seekBar.setMax(progress);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Visible when the service holds this playlist, a track is shown, and the playlist's current
     * index differs from it.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() &&
                !(playlist != null && playlist.getCurrentIndex() == trackIndex);

            // Ensure we invalidate options if our visibility changes.
            if (currentVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(String message) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(message);
        }
    }

    /**
     * Changes only the items whose visibility differs and invalidates the menu once at the end.
     * Here cancel is visible only for DOWNLOADING, and all three items are hidden without the
     * cache service or a playlist.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isCacheable = currentItem != null && currentItem.isDownloadable();

            boolean isCached = isCacheable && audioCacheService.isCached(fileUri);
            boolean enableDownload = isCacheable && !isCached;

            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = enableDownload && canDownload(fileUri);

                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = enableDownload && (audioCacheService != null && audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING);

                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean newVisible = isCacheable && audioCacheService.isCached(getCurrentFileUri());

                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        // Redraw the options menu if any item's visibility changed.
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Zeroes the bar if it exists and always resets the current time text to 0:00.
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
     * Always looks the bar up again. Does nothing without the bar or a bound service. When the
     * service is prepared on the shown track it uses the live duration and position; otherwise it
     * uses the saved position. It then attaches the drag listener and sets the buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isSame) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getDownloadProgress(item.uri);

                    if (progress > 0) {
                        if (seekBar.getMax() < progress) seekBar.setMax(progress);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser separates drags from the setProgress calls made in this class, so
                    // only a drag seeks the service, which happens only on the shown track, and
                    // stores the position for the URI.
                    if (fromUser && audioService != null) {
                        boolean isSame = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;

                        if (isSame) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            String filename = getCurrentFileUri();
                            audioCacheService.setProgress2(filename, progress);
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

            // The pause button shows only while the service is playing the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && isSame);
        }
    }

    /**
     * Stops the timer without resetting the time text's visibility.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Runs only once the current time text has been found; it is made visible as the timer starts.
     */
    private void startBlinking()
    {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
}
