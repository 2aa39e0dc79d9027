/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, download, cancel,
 * delete or share it through two services, an audio player and an audio cache. onStart gets the
 * playlist from Podcast24286_PlaylistManager and loads the shown track. It then binds both
 * services and registers three local broadcast receivers. The service connections reconcile this
 * screen's playlist with the player's playlist and restore the saved play position from the cache.
 * The receivers refresh the seek bar, status text, control buttons and menu items, but only for
 * broadcasts about the shown track's URL. The playlist, trackIndex, both service references and
 * the bound and binding flags are the state these parts share; onStop saves the cache, unbinds,
 * unregisters and drops the cached seek bar and status views.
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
 * Extends MivorioActivity and overrides its hooks for the toolbar, analytics, ads, parent
 * reachability and palette swatch. The playlist and trackIndex fields decide which episode every
 * handler below acts on.
 */
public class Podcast24286_Episode extends MivorioActivity {
    /**
     * One static helper is shared by all instances; it is used only in isParentReachable, with the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();

    // Shows or hides the download menu items
    private static boolean canDownload = true;

    // Context menu item ids
    private static final int DownloadAndPlay = 11;
    /**
     * Each id is a case label in onContextItemSelected, so the values must stay distinct. Any id
     * not listed there is passed on to the superclass.
     */
    private static final int Download = 12;
    private static final int CancelDownload = 13;
    private static final int StreamPlay = 14;
    private static final int Play = 15;
    private static final int Pause = 16;
    private static final int Stop = 17;
    private static final int Rewind = 18;
    private static final int DeleteCachedFile = 19;

    /**
     * These references are cached in onCreateOptionsMenu and stay null until the options menu is
     * inflated, so every method that uses them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Comes from Podcast24286_PlaylistManager in onCreate, onStart or onNewIntent.
     * onServiceConnected may replace it with the audio service's own equal playlist or with the
     * service's playlist. It is null until one of these finds a playlist, and most methods do
     * nothing without it.
     */
    private Playlist playlist;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onServiceDisconnected and onStop.
     * Every use checks it for null or goes through a helper that does.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    /**
     * -1 means no track is shown. Only loadTrack changes it, and only when the playlist has an
     * item at the new index. It is also read back from the "Track" bundle key in onCreate.
     */
    private int trackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private boolean showShareOption = true;
    /**
     * Overwritten in onStart from PodcastPreferences. The play button and the Play context item
     * use it, while the Stream context item always passes STREAM.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created when the activity is constructed, so it posts to the main thread. It is used for the
     * delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each blink tick by blinkTimer's runnable, so time_current alternates between
     * visible and invisible.
     */
    private boolean blinkPhase;
    /**
     * This start value is the tint until applyToolbarColor replaces it with a theme or palette
     * color. It is applied to the play and pause icons and the time, status, track and date texts.
     */
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * True from the bindService call until onStop. Together with serviceBound, it stops onStart
     * and startAndBind from binding a second time while a connection is still pending.
     */
    private boolean serviceBinding;
    private boolean audioCacheBinding;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Set in the connection callbacks and cleared in onStop; onStop unbinds when either this flag
     * or the matching binding flag is set.
     */
    private boolean audioCacheBound;
    private boolean serviceBound;

    /**
     * Receives the audio player's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it runs only while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // State changes carry the player type and current item, so the screen reacts only to
            // playback of its own track in a playlist that this activity type set.
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                AudioItem trackItem = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
                // The state change is applied only when the service runs with player type 2 and
                // its current item is this screen's track. Player type 2 is the value this
                // activity always sends. Any other state change resets the controls to the idle
                // look at the shown track's saved position, including one for another track or
                // another player.
                if (playerType == 2 && playlist != null && trackItem != null && playlist.getCurrentIndex() == trackIndex &&
                        trackItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant, because valueOf throws
                    // on any other string or on null.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Once playback starts, the go-to-current-track item may need to appear or
                        // disappear.
                        updateGotoTrackItem();
                    }
                }
                else {
                    resetSeekBar();
                    // The seek bar is reset first because restoreSavedProgress leaves it unchanged
                    // when no position above 0 is saved. For example, with a saved 42000 ms the
                    // bar shows 42000, and with none it stays at 0 and "0:00".
                    restoreSavedProgress(getCurrentTrackUrl());
                    updateControlButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts name the file, not the index, so the match is done on the
                // shown track's URL.
                String decodedActionUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (isCurrentFile(decodedActionUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    // getSeekBar finds the view lazily, and after that the field can be used
                    // directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    // Without a bound cache service, the position reaches only the seek bar and is
                    // not stored for the next visit.
                    if (audioCacheService != null) {
                        // Save the current position in milliseconds into the cache file
                        audioCacheService.setProgress2(decodedActionUri, position);
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This action is in the filter but needs no change on this screen.
                ; // Nothing to update
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
                // This local variable hides the field of the same name, so the field is reached
                // through Podcast24286_Episode.this.
                int trackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
                // The screen follows the player to the new track only when the player uses this
                // screen's playlist. loadTrack leaves everything as it is if the playlist has no
                // item at the new index.
                if (trackIndex != Podcast24286_Episode.this.trackIndex && isServicePlayingPlaylist()) {
                    loadTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                // An error from the player is shown as the ERROR cache state label, and only while
                // the service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives the cache service's local broadcasts, registered in onStart. Most branches act only
     * when the broadcast's URL equals getCurrentTrackUrl, so news about other episodes is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String fname = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                if (fname != null) {
                    // These are the two cache files that this activity selects and merges when the
                    // cache service connects. Loads of other files do not touch the menu.
                    if (fname.equals("audio_cache.dat") || fname.equals("Podcast24286_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String urlStr = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (urlStr != null && urlStr.length() > 0) {
                    // Check whether this file is the current file being played
                    if (urlStr.equals(getCurrentTrackUrl())) {
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled the same way: hide
                // the progress bar, refresh the menu and show DOWNLOADED.
                String urlStr = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (urlStr != null && urlStr.length() > 0) {
                    // Check whether this file is the current file being played
                    if (urlStr.equals(getCurrentTrackUrl())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusState(CacheItem.CacheState.DOWNLOADED);
                        // Update the cache file with progress
                        CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
                        if (urlStr != null) {
                            if (audioCacheService != null && playlist != null) {
                                // Get the current position in millisecs
                                int lastPositionMillis = -1;
                                // When isPlayingCurrentTrack is true, audioService is known to be
                                // non-null, so it can be dereferenced here.
                                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                                    lastPositionMillis = audioService.getCurrentPosition();
                                }
                                // -1 is the marker for "player not on this track". In that case
                                // only the status is written and any saved position is kept;
                                // otherwise the live position is stored along with DOWNLOADED.
                                if (lastPositionMillis != -1) {
                                    audioCacheService.setProgressAndStatus(urlStr, lastPositionMillis, status);
                                }
                                else {
                                    audioCacheService.setStatus(urlStr, status);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Check whether this file is the current file being played
                    if (fromUri.equals(getCurrentTrackUrl())) {
                        // The "deleted" message is shown at once and replaced after a delay, so
                        // the user sees it before the normal status comes back.
                        showStatusMessage(context.getString(R.string.status_deleted));
                        // Replace the "file deleted" status message after a delay
                        // with the playback or cache status
                        if (handler != null) {
                            // After 4500 ms the runnable reads the service fields again, and they
                            // may have been cleared by onStop in the meantime, which is why each
                            // one is checked.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Priority order: the player's playing state, then its paused
                                    // state, then the cache state of the shown track. The cache
                                    // state is also used when no player is bound.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheState.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentTrackUrl()));
                                        }
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentTrackUrl()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast uses the activity as its context, while the status text above
                        // uses the receiver's context for its string.
                        Toast.makeText(Podcast24286_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
                String urlStr = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (urlStr != null && urlStr.length() > 0) {
                    // Check whether this file is the current file being played
                    if (urlStr.equals(getCurrentTrackUrl())) {
                        // A cancelled cache job only updates the status and menu. The progress bar
                        // is hidden by the downloader's own CANCELLED broadcast below.
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                String urlStr = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (urlStr != null && urlStr.length() > 0) {
                    // Check whether this file is the current file being played
                    if (urlStr.equals(getCurrentTrackUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty message is put into the error_message template. With
                            // none, the generic ERROR label is shown instead.
                            String status = context.getString(R.string.error_message, errorMessage);
                            showStatusMessage(status);
                        }
                        else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the file under the FILE extra rather than FROM_URI, unlike
                // the other cache broadcasts.
                String uriStr = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (uriStr != null && uriStr.length() > 0) {
                    // Check whether this file is the current file being played
                    if (uriStr.equals(getCurrentTrackUrl())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
                        if (statusName != null) {
                            // STATUS must be a CacheState constant name, because valueOf throws on
                            // unknown names.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            setStatusState(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the file downloader's local broadcasts about progress, cancellation and errors for
     * the shown track. It drives the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String urlStr = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (urlStr != null && urlStr.length() > 0) {
                    // Check whether this file is the current file being played
                    if (urlStr.equals(getCurrentTrackUrl())) {
                        // PROGRESS_BYTES is the count done so far and TOTAL_BYTES is the full
                        // size. Either one is 0 when the extra is missing.
                        long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
                        // A total of 0 or less means the size is unknown, so only the bytes done
                        // are reported and the progress bar is left as it is.
                        if (fileSize > 0) {
                            // Report actual bytes transferred and the total size if the latter is known
                            String message = TimeFormatter.formatByteProgress(context, totalBytes, fileSize,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            showStatusMessage(message);
                            // Both counts go through the same conversion before they become the
                            // bar's int progress and max.
                            int progress = TimeFormatter.toProgressUnits(totalBytes);
                            int maxProgress = TimeFormatter.toProgressUnits(fileSize);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxProgress);
                                downloadProgress.setProgress(progress);
                                // The bar stays visible until progress reaches max. For example,
                                // progress 500 of max 500 hides it, while 499 of 500 keeps it
                                // shown.
                                downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
                            }
                        }
                        else {
                            // Report only the bytes transferred so far
                            String message = TimeFormatter.formatBytes(context, totalBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            showStatusMessage(message);
                        }
                        // The menu is refreshed on each progress broadcast.
                        // updateDownloadMenuItems only invalidates the menu when a visibility
                        // actually changes.
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String urlStr = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (urlStr != null && urlStr.length() > 0) {
                    // Check whether this file is the current file being played
                    if (urlStr.equals(getCurrentTrackUrl())) {
                        setStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
                String urlStr = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (urlStr != null && urlStr.length() > 0) {
                    // Check whether this file is the current file being played
                    if (urlStr.equals(getCurrentTrackUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String status = context.getString(R.string.error_message, errorMessage);
                            showStatusMessage(status);
                        }
                        else {
                            setStatusState(CacheItem.CacheState.ERROR);
                        }
                        // On a download error the progress bar is hidden, whichever message was
                        // shown.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Connects to the audio player. It reconciles this screen's playlist with the one the player
     * holds, and it can adopt the player's playlist when the screen has none yet.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder. If its reference yields no service, the method
            // returns without marking the service as bound.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // The seek bar is refreshed as soon as the service is known, so it shows the live
            // position if the service already has this track loaded.
            refreshSeekBar();
            // See if we can share the audio service's playlist
            if (playlist != null) {
                // Use the playlist loaded from PlaylistManager
                Playlist currentPlaylist = audioService.getPlaylist();
                // Three cases follow. If the player has the same playlist, its instance is shared.
                // If it has a different one that is preparing, playing or paused, the player is
                // left alone. Otherwise, or when the player has no playlist, this screen's
                // playlist is handed to it.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Switch to the audio service's shared playlist
                        playlist = currentPlaylist;
                    }
                    else {
                        // The playlist is different from what the audio service is using; replace it
                        // unless the service is busy with its own playlist
                        if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                                currentPlaylist.playbackState == AudioService.PlaybackState.Playing || currentPlaylist.playbackState == AudioService.PlaybackState.Paused) {
                            // Nothing else to do
                        }
                        else {
                            // Player type 2 is the value this activity always uses.
                            // AudioServiceReceiver and the adoption branch below both check it.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    // The service does not have a playlist, so set ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Refresh menu items
                supportInvalidateOptionsMenu();

                // When reconnecting to a player that is paused on this exact track, the time text
                // blinks just as it does after a live pause.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    // Blink the time_current TextView while this track is paused
                    AudioItem trackItem = playlist.getCurrentItem();
                    if (trackItem != null && trackItem.isSameAs(audioService.getCurrentItem()) == true) {
                        startBlinking();
                    }
                }
            }
            else {
                // Grab the playlist from the audio service
                Playlist activePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the player's non-empty
                // playlist, but only if it was set with player type 2.
                if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Only adopt the playlist if it belongs to this activity
                    String className2 = getClass().getName();
                    // The playlist must record this activity, either by exact class name or by a
                    // tag contained in the class name. Only then is it adopted and its current
                    // track loaded.
                    if (className2.equals(activePlaylist.activityClassName) ||
                            className2.contains(activePlaylist.activityTag)) {
                        playlist = activePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connects to the audio cache. It selects the cache files, shows the shown track's cache
     * status and, unless the player has that track prepared, restores its saved position.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            // The bound flag is set even if the reference yields no service, so onStop still
            // unbinds.
            audioCacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first and this podcast's file is merged into
                // it. onStart repeats the same two calls in the same order when the service is
                // already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast24286_cache.dat");
                // See if current file is cached and update the status TextView
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // Position at where the file was last played at if not playing now
                        boolean isPlayingCurrent =
                                (audioService != null && audioService.isPrepared() && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (isPlayingCurrent == false) {
                            restoreSavedProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * True when the player is bound, uses the same playlist and its current index is the shown
     * track. It does not check whether playback is running or paused.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (audioService.currentTrackIndex == trackIndex) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    /**
     * Without a bound cache service this returns false, so the cancel items stay hidden.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * Returns false without a cache service and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
     * Any other state, for example CANCELLED or ERROR, allows a new download.
     */
    private boolean isDownloadable(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING ||
                status == CacheItem.CacheState.DOWNLOADED ||
                status == CacheItem.CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////
    // Start of inner classes
    ////////////////////////////////////////////////////////////////////////

    private final class PlayClickListener implements View.OnClickListener {
        /**
         * The play button uses the preferred mode read in onStart, so a remote episode may be
         * streamed or downloaded depending on that setting.
         */
        @Override
        public void onClick(View view) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // End of inner classes
    ////////////////////////////////////////////////////////////////////////

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Each tick flips the current time text. blinkPhase starts false, so the first tick hides the
     * text and the next one shows it again. stopBlinking makes it visible again afterwards.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkPhase ? View.VISIBLE : View.INVISIBLE);
                blinkPhase = !blinkPhase;
            }
        }
    });

    /**
     * An id already in the menu is skipped, so items added earlier, for example by the superclass,
     * are not duplicated.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int stringResourceId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, stringResourceId);
        }
    }

    /**
     * Pauses only if the player is on the shown track. PAUSED is written to the cache before the
     * PAUSE intent is sent, so the stored status matches even if the broadcast arrives late.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isPlayingCurrent) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentTrackUrl(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Looks up the view only once. It returns null if the layout has no seek bar, and every caller
     * checks for that.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Always looks up the view again and takes the position from one of two sources. If the player
     * has this track prepared, the live duration and position are used; otherwise the cache's
     * saved position is used. For example, a live position of 65000 ms of 180000 sets max 180000
     * and progress 65000. A saved 30000 with max 20000 first raises max to 30000.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isPlayingCurrent = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isPlayingCurrent = (audioService.currentTrackIndex == trackIndex);
                }
                // Does the audio service have the current file loaded?
                if (audioService.isPrepared() && isPlayingCurrent) {
                    seekBar.setMax(audioService.getDuration());
                    int seekPosition = audioService.getCurrentPosition();
                    String timeStr;
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        timeStr = TimeFormatter.formatMillis(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        timeStr = TimeFormatter.formatMillis(duration);
                    }
                    else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);
                    // Update the time and seek bar position if we're playing
                    if (audioService.isPlaying()) {
                        // One update is scheduled here, and progressUpdater keeps rescheduling
                        // itself for as long as the player is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Use play position from AudioCacheService
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if (audioCacheService != null && item != null) {
                        // Read the saved current position
                        int seekPosition = audioCacheService.getDownloadProgress(item.uri);
                        if (seekPosition > 0) {
                            if (seekBar.getMax() < seekPosition) seekBar.setMax(seekPosition);
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                }
                // A new listener is installed on each refresh. It replaces the previous one, so
                // only the latest captured state is used.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user are handled. The player is sought only when it is
                        // on this track, but the time text and the saved position are updated
                        // either way, so the next play starts from the dragged point.
                        if (fromUser && audioService != null) {
                            boolean isPlayingCurrent = false;
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                isPlayingCurrent = (audioService.currentTrackIndex == trackIndex);
                            }
                            if (isPlayingCurrent) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            // Save the current position in milliseconds into the cache file
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(getCurrentTrackUrl(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        ;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        ;
                    }
                });
                // isPlayingCurrent is false unless the player uses this playlist on this track, so
                // the pause button shows only for this track's playback.
                updateControlButtons(audioService.isPlaying() && isPlayingCurrent);
            }
        }
    }

    /**
     * A null or empty URI never matches. This matters because getCurrentTrackUrl returns "" when
     * no track is shown.
     */
    private boolean isCurrentFile(String uri) {
        String currentUri = getCurrentTrackUrl();
        return (uri != null && uri.length() > 0 && uri.equals(currentUri));
    }

    /**
     * The seek bar position in milliseconds becomes the SEEK_TO extra of a play request. It is 0
     * if the view is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Sets the bar and the text to zero without touching the saved position in the cache.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Nothing happens until getTimeCurrent has found the view. Afterwards the timer is stopped and
     * the text is left visible, whatever the blink phase was.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blink interval and repetition are set by BlinkTimer. This only starts it, and
     * stopBlinking or onDestroy stop it.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Decision order: a local file or asset is played directly. A remote item that is not a live
     * stream is played from the cache if cached, streamed in STREAM mode, or otherwise downloaded
     * when downloadable. Live streams and other non-local items start nothing here.
     */
    private void playTrack(PlayerType mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The player gets this playlist and player type 2 before any PLAY intent, so the
                // TRACK_INDEX extra refers to this screen's list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService == null) {
                            // Remote items need the cache service to decide between cache, stream
                            // and download, so without it the user is told and nothing is played.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (audioCacheService.isCached(item.uri)) {
                            // Play the cached copy
                            Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
                            // The start position is stored before playback, so the cache holds it
                            // even if the player never reports a position.
                            audioCacheService.setProgress2(item.uri, seekPosition);
                            // STREAMING is shown if the player already has this file loaded as a
                            // stream; otherwise PLAYING is shown for the cached copy.
                            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBind(playIntent);
                            return;
                        }
                        if (mode == PlayerType.STREAM) {
                            // Stream the file
                            Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress2(item.uri, seekPosition);
                            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAndBind(playIntent);
                            return;
                        }
                        // In download mode an item that is queued, downloading, downloaded or
                        // playing is not downloaded again, and nothing else happens.
                        if (isDownloadable(item.uri)) {
                            // Download the file and play it once it's available
                            String url = item.uri;
                            if (url != null && url.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress2(item.uri, getSeekPosition());
                                    // The true argument differs from the Download menu items,
                                    // which pass false. A false return means the download could
                                    // not be started.
                                    if (!audioCacheService.download(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                // This is reached only when external storage is unavailable, and
                                // the position saved above is not written in that case.
                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                }
                else {
                    // Local files and assets skip the cache checks. The cache service is optional
                    // here and only stores the start position.
                    Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(item.uri, seekPosition);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAndBind(playIntent);
                }
            }
        }
    }

    /**
     * startService keeps the player running after this activity unbinds. The bind happens only
     * once, and if the service is already bound the seek bar is refreshed instead.
     */
    private void startAndBind(Intent serviceIntent)
    {
        startService(serviceIntent);
        if (serviceBound == false) {
            serviceBinding = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshSeekBar();
        }
    }

    /**
     * Only one of the two buttons is visible at a time, and a tap on the surrounding layout does
     * the same as the visible button.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps the player state to the controls: Playing refreshes the seek bar, Paused blinks the
     * time, Stopped resets it and Preparing may show buffering.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        updateControlButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            refreshSeekBar();
            stopBlinking();
            // A known cache state is shown in place of PLAYING. For example, DOWNLOADED is shown
            // while a downloaded copy plays, and PLAYING only when the cache reports NONE.
            setStatusState(resolveCacheState(getCurrentTrackUrl(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatusState(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            setStatusState(resolveCacheState(getCurrentTrackUrl(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || audioCacheService.isCached(item.uri) == false)) {
                    // Buffering is shown only for remote items with no cached copy, or when cached
                    // state can't be checked because no cache service is bound.
                    showStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens this activity can return to come from the activity_000_classes array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Resolved once in onCreate, and -1 until then. loadTrack reads it.
     */
    int activityId = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24286_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is also loaded in onCreate, and this loads it again when the superclass
        // signals a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * setIntent makes later getIntent calls, such as the one in onStart, see the new extras. The
     * playlist is replaced only when the manager has one, and a TRACK_INDEX extra loads that
     * track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist updatedPlaylist = Podcast24286_PlaylistManager.getCurrentPlaylist();
            if (updatedPlaylist != null) {
                playlist = updatedPlaylist;
            }
            // Refresh the view if a track index is provided
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24286_activity_title);

        // The episode controls are swapped into the stub. With NO_ID as the inflated id, the
        // inflated view keeps the id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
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
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }
        // The id is resolved once per instance, and it stays -1 until this runs.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast24286");
        }
        // See if we need to load the previous view from the bundle
        if (savedInstanceState != null) {
            // The saved index is restored here, but loadTrack runs now only if a playlist is
            // already set. Otherwise onStart loads trackIndex after fetching the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent callingIntent = getIntent();
                if (callingIntent != null) {
                    // This local variable hides the field. The playlist is taken from the manager
                    // before the intent's index is loaded.
                    int trackIndex = callingIntent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast24286_PlaylistManager.getCurrentPlaylist();
                    loadTrack(trackIndex);
                }
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Apply the theme's toolbar color until the color palette has been figured out
        applyToolbarColor(-1);
    }

    /**
     * An rgb of -1 means the palette gave no color, so the backgrounds keep their current color
     * but the tint is still updated.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
            view = (LinearLayout) findViewById(R.id.episode_header);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * A title color of -1 means the tint is taken from the toolbar theme's text color. If the
     * theme attribute resolves to 0, tintColor keeps its previous value.
     */
    private void applyToolbarColor(int titleColor) {
        if (titleColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                titleColor = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, themeId));
                tintColor = titleColor;
            }
        }
        else {
            tintColor = titleColor;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before super.onBackPressed, which also ends the activity when no other
        // handling applies.
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu from the current cache and playback state. Each entry is added
     * through addMenuItem, so rebuilding does not duplicate ids.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote episodes with no cached copy get download, cancel and stream choices. Cached
            // or local episodes get the simpler play, pause and stop set.
            if (item != null && item.isRemote() && audioCacheService.isCached(getCurrentTrackUrl()) == false) {
                // A remote file that is not yet downloaded
                if (canDownload && isDownloadable(getCurrentTrackUrl())) {
                    addMenuItem(menu, DownloadAndPlay, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, Download, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentTrackUrl())) {
                    addMenuItem(menu, CancelDownload, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState status = audioCacheService == null ? CacheItem.CacheState.NONE :
                        audioCacheService.getStatus(getCurrentTrackUrl());
                // Streaming is offered unless the episode is already streaming, downloading,
                // downloaded, playing or paused.
                boolean showStream = (audioCacheService != null && status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING &&
                        status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED);
                if (showStream) {
                    addMenuItem(menu, StreamPlay, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, Pause, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, Stop, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService == null) {
                    if (isPlayingCurrentTrack() == false || audioService.isPlaying() == false) {
                        addMenuItem(menu, Play, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (isPlayingCurrentTrack() == false || audioService.isPlaying() == false) {
                        addMenuItem(menu, Play, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, Pause, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, Stop, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Only enable this item if the seek position is past the start
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, Rewind, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the shown URL is cached, in either branch.
            if (audioCacheService.isCached(getCurrentTrackUrl())) {
                addMenuItem(menu, DeleteCachedFile, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu. Each action works on getCurrentTrackUrl, and
     * cache actions fall back to a service intent when the cache service isn't bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case DownloadAndPlay:
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // A fresh id gives each autoplay PendingIntent its own request code, because
                    // PendingIntents with an equal request code and intent would be shared.
                    int autoPlayId = IdGenerator.nextId();
                    PendingIntent autoPlayIntent = Podcast24286.buildPlayPendingIntent(this, playlist,
                            trackIndex, audioItem.title, autoPlayId);
                    if (audioCacheService != null) {
                        // The false and true arguments, together with the autoplay intent, make
                        // the cache play the episode once it is downloaded. The intent fallback
                        // sends the same URI, AUTOPLAY flag and PendingIntent.
                        audioCacheService.startDownload(getCurrentTrackUrl(), false, true, autoPlayIntent);
                    }
                    else {
                        Intent queueDownload = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        queueDownload.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentTrackUrl());
                        queueDownload.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                        queueDownload.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(queueDownload);
                    }
                    getActivityTitleForAnalytics();
                }
                break;
            case Download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentTrackUrl(), false);
                }
                else {
                    Intent queueDownload = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    queueDownload.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentTrackUrl());
                    queueDownload.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(queueDownload);
                }
                break;
            case CancelDownload:
                if (audioCacheService != null) {
                    // There is no fallback without a bound service, so a cancel request is dropped
                    // in that case.
                    audioCacheService.cancelDownload(getCurrentTrackUrl());
                }
                break;
            case StreamPlay:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case Play:
                playTrack(playerMode);
                getActivityTitleForAnalytics();
                break;
            case Pause:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case Stop:
                // Stop is sent only if the player uses this playlist, whichever track it is on.
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case Rewind:
                if (isServicePlayingPlaylist()) {
                    // The service is rewound and the seek bar reset only when it is on this track;
                    // the saved position of the track shown is cleared either way.
                    if (isPlayingCurrentTrack()) {
                        audioService.seekTo(0);
                    }
                    // Clear the cached current position
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getItem(trackIndex);
                        if (playingItem != null) {
                            audioCacheService.setProgress2(playingItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case DeleteCachedFile:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentTrackUrl());
                }
                else {
                    Intent deleteService = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteService.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentTrackUrl());
                    startService(deleteService);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Caches the four items that later state changes show or hide. When sharing is enabled the
     * share item is forced into the toolbar with its own icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove the share item
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Options menu actions mirror the context menu ones, plus go to current track, preferences and
     * share.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.rewind:
                // As with the context menu Rewind, the player is rewound only when it is on this
                // track, while the shown track's saved position is cleared whenever the player
                // uses this playlist.
                if (isServicePlayingPlaylist()) {
                    if (isPlayingCurrentTrack()) {
                        audioService.seekTo(0);
                    }
                    // Clear the cached current position
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getItem(trackIndex);
                        if (playingItem != null) {
                            audioCacheService.setProgress2(playingItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Loads the track the playlist marks as current. A toast is shown instead when there
            // is no current index or no playlist.
            case R.id.goto_current_track: {
                int currentIndex = -1;
                int messageId = -1;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    }
                    else {
                        messageId = R.string.no_current_track;
                    }
                }
                else {
                    messageId = R.string.error_no_playlist;
                }
                if (messageId != -1) {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentTrackUrl());
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentTrackUrl(), false);
                }
                else {
                    Intent queueDownload = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    queueDownload.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentTrackUrl());
                    queueDownload.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(queueDownload);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentTrackUrl());
                }
                else {
                    Intent deleteService = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteService.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentTrackUrl());
                    startService(deleteService);
                }
                return true;
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            // Builds "title (artist, album, date) uri", leaving out parts that are missing. For
            // example, "Ep 5" with artist "Host" and no album or date gives "Ep 5 (Host) uri".
            // With a playlist but no item at trackIndex the excerpt becomes ""; with no playlist
            // it stays the activity title.
            case R.id.share: {
                String title = "";
                String excerpt = getTitle().toString();
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        title = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        String added = item2.date;
                        Date dateAdded;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDateAdded = added != null && added.length() > 0;
                        if (hasArtist || hasAlbum || hasDateAdded) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDateAdded) {
                                    dateAdded = DateParser.parse(added);
                                    if (dateAdded != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateAdded.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                title += album;
                                if (hasDateAdded) {
                                    dateAdded = DateParser.parse(added);
                                    if (dateAdded != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateAdded.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDateAdded) {
                                dateAdded = DateParser.parse(added);
                                if (dateAdded != null) {
                                    // With only a date there is no leading comma. If the date does
                                    // not parse, the parentheses end up empty, as in "Ep 5 ()
                                    // uri".
                                    title = title + DateUtils.formatDateTime(this, dateAdded.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += item2.uri;
                    }
                    excerpt = title;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, excerpt));
                startActivity(sendIntent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets visibility before each menu display. The go-to item and the download items are worked
     * out separately, and everything download-related is hidden when downloads are disabled or the
     * cache service or playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // The go-to item is shown only when the player uses this playlist and that
                // playlist's current track is a different one. For example, current index 4 while
                // showing 2 makes it visible.
                enabled = isPlayingCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
            }
            gotoTrackItem.setVisible(enabled);
        }
        if (canDownload && audioCacheService != null && playlist != null) {
            boolean showDownloadItems = false;
            String currentFile = getCurrentTrackUrl();
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && audioCacheService.isCached(currentFile) == false) {
                showDownloadItems = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(showDownloadItems && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                // Here the cancel item shows for both QUEUED and DOWNLOADING, while
                // updateDownloadMenuItems shows it only for DOWNLOADING.
                cancelDownloadItem.setVisible(showDownloadItems && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentTrackUrl()));
            }
        }
        else {
            // Hide download menu items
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
     * Shows the go-to item when the player uses this playlist and the playlist's current index is
     * not the shown track. The menu is invalidated only when visibility actually flips.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean showGotoItem = false;
            boolean isCurrentlyVisible = gotoTrackItem.isVisible();
            if (audioService != null) {
                if (trackIndex != -1 && isServicePlayingPlaylist()) {
                    boolean playingCurrentTrack =
                            (playlist != null && playlist.getCurrentIndex() == trackIndex);
                    showGotoItem = !playingCurrentTrack;
                }
            }
            if (isCurrentlyVisible != showGotoItem) {
                gotoTrackItem.setVisible(showGotoItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the text. Every other state shows its own label from getLabel.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null && (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)) {
            statusText.setText("");
        }
        else if (statusText != null) {
            statusText.setText(state.getLabel(this));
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

    private void updateStatusFor(String includedFile) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(includedFile));
        }
    }

    /**
     * Returns the cache state of the file, or missingState when the cache reports NONE or no cache
     * service is bound.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState missingState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(file);
        }
        if (cacheState == CacheItem.CacheState.NONE) {
            return missingState;
        }
        return cacheState;
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache state between menu
     * displays. It collects changes in doUpdate, so the menu is invalidated at most once per call,
     * and only when something changed.
     */
    private void updateDownloadMenuItems() {
        boolean doUpdate = false;
        if (audioCacheService != null && playlist != null) {
            String uriStr = getCurrentTrackUrl();
            boolean canDownload = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && audioCacheService.isCached(uriStr) == false) {
                canDownload = true;
            }
            // Show/hide the "Download" item
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean setVisible = (canDownload && isDownloadable(uriStr));
                if (visible != setVisible) {
                    downloadItem.setVisible(setVisible);
                    doUpdate = true;
                }
            }
            // Show/hide the "Cancel Download" item
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Only DOWNLOADING shows cancel here. A QUEUED item gets its cancel item from
                // onPrepareOptionsMenu on the next menu display.
                boolean setVisible = (canDownload && audioCacheService != null &&
                        audioCacheService.getStatus(uriStr) == CacheItem.CacheState.DOWNLOADING);
                if (visible != setVisible) {
                    cancelDownloadItem.setVisible(setVisible);
                    doUpdate = true;
                }
            }
            // Show/hide the delete item
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean setVisible = item != null && item.isRemote() &&
                        audioCacheService.isCached(getCurrentTrackUrl()) ? true : false;
                if (visible != setVisible) {
                    deleteItem.setVisible(setVisible);
                    doUpdate = true;
                }
            }
        }
        else {
            // Hide download item(s)
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                doUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                doUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                doUpdate = true;
            }
        }
        if (doUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True when the player uses this screen's playlist, whichever track it is on.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; otherwise it returns the
     * item's uri unchanged. The receivers use this value to filter broadcasts.
     */
    private String getCurrentTrackUrl() {
        String result = "";
        if (playlist != null) {
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            if (currentAudioItem != null) {
                result = currentAudioItem.uri;
            }
        }
        return result;
    }

    /**
     * getDownloadProgress returns the position that setProgress2 stored. A value of 0 or less
     * leaves the bar untouched, which is why callers reset it first when they want a clean start.
     */
    private void restoreSavedProgress(String file) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getDownloadProgress(file);
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    if (seekBar.getMax() < seekPosition) seekBar.setMax(seekPosition);
                    seekBar.setProgress(seekPosition);
                    String timeStr = TimeFormatter.formatMillis(seekPosition);
                    setCurrentTimeText(timeStr);
                }
            }
        }
    }

    /**
     * Looks up the view once and keeps it. It is not cleared in onStop, unlike statusText and
     * seekBar.
     */
    private TextView getTimeCurrent() {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        return timeCurrent;
    }

    private void setCurrentTimeText(String text) {
        TextView timeCurrent = getTimeCurrent();
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private TextView getTimeTotal() {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        return timeTotal;
    }

    private void setTotalTimeText(String text) {
        TextView timeTotal = getTimeTotal();
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * Runs on the seek bar's queue. It updates the bar only while the player is on this track and
     * reschedules itself every 1000 ms while the player is playing; a paused player gets one last
     * update and the loop stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Only update the seek bar if we are playing this file
                boolean isPlayingCurrentTrack = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    isPlayingCurrentTrack = (audioService.currentTrackIndex == trackIndex);
                }
                if (isPlayingCurrentTrack) {
                    // Refresh the seek bar with the current play position
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Check the time again in 1 second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Fills the episode views from the playlist item and syncs the controls with the player.
     * trackIndex changes only when the index has an item, so an unknown index leaves the current
     * track shown.
     */
    private void loadTrack(int activeTrackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(activeTrackIndex);
            if (item != null) {
                trackIndex = activeTrackIndex;
                String title = item.title;
                String synopsis = item.description;
                String date = "";
                if (item.date != null && item.date.length() > 0) {
                    Date dt = DateParser.parse(item.date);
                    Date rightNow = new Date();
                    if (dt != null) {
                        // A parsed date is shown relative to now with minute resolution, such as
                        // "3 days ago". A date that does not parse is shown as the raw string.
                        date = DateUtils.getRelativeTimeSpanString(dt.getTime(), rightNow.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    else {
                        date = item.date;
                    }
                }
                // Update the views
                TextView view = (TextView) findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(title);
                }
                view = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The index is 0-based and the label is 1-based. For example, index 0 in a
                    // playlist of 12 gives the arguments 1 and 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (view != null) {
                        view.setText(trackText);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                view = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (view != null) {
                        view.setText(date);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                view = (TextView) findViewById(R.id.description_text);
                if (view != null) {
                    if (synopsis != null) {
                        view.setText(synopsis);
                    }
                    else {
                        view.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistSeparator = findViewById(R.id.artist_line);
                TextView artistTV = (TextView) findViewById(R.id.artist_text);
                String artist = item.artist != null ? item.artist : "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistTV != null) {
                        artistTV.setText(artist);
                        artistTV.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistTV != null) {
                        artistTV.setVisibility(View.GONE);
                    }
                }
                updateStatusFor(item.uri);
                String file = item.uri;
                CacheItem.CacheState status = resolveCacheState(file, CacheItem.CacheState.NONE);
                if (status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Use the item's duration as the total time
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Set current seek position
                restoreSavedProgress(item.uri);
                updateGotoTrackItem();
                updateDownloadMenuItems();
                // The buttons follow the player's global playing state here. The status branches
                // below then follow its playback state.
                if (audioService != null) {
                    updateControlButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        stopBlinking();
                        status = resolveCacheState(getCurrentTrackUrl(), CacheItem.CacheState.PLAYING);
                        setStatusState(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        status = CacheItem.CacheState.PAUSED;
                        setStatusState(status);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        // A stopped player means the saved position is shown again after the
                        // reset, so the bar does not drop to zero for a partly played episode.
                        restoreSavedProgress(item.uri);
                        stopBlinking();
                        status = resolveCacheState(getCurrentTrackUrl(), CacheItem.CacheState.STOPPED);
                        setStatusState(status);
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || audioCacheService.isCached(item.uri) == false)) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The index is saved under "Track", which onCreate reads back.
        super.onSaveInstanceState(savedState);
        // Save current track index for use in reloading the view
        savedState.putInt("Track", trackIndex);
    }

    /**
     * Loads the track, binds both services and registers the receivers. The track is loaded before
     * binding, so the connection callbacks find trackIndex already set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast24286_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else
            {
                Intent callingIntent = getIntent();
                if (callingIntent != null) {
                    // This local variable hides the field. An intent without TRACK_INDEX leaves
                    // the screen empty.
                    int trackIndex = callingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Bind the audio service
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheBound == false && audioCacheBinding == false) {
            audioCacheBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(serviceIntent);
            bindService(serviceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast24286_cache.dat");
            }
        }
        // Register to get audio service updates
        if (audioServiceReceiver == null) {
            IntentFilter mediaStateFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            mediaStateFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaStateFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            mediaStateFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            mediaStateFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            mediaStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, mediaStateFilter);
            }
        }
        // Register to get file downloader updates
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloadFilter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
            fileDownloadFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
            fileDownloadFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
            fileDownloadFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
            fileDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloadFilter);
            }
        }
        // Register to get audio cache service updates
        if (audioCacheReceiver == null) {
            IntentFilter fileDownloadFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            fileDownloadFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            fileDownloadFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            fileDownloadFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            fileDownloadFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            fileDownloadFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            fileDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, fileDownloadFilter);
            }
        }
        // This is a first pass with whatever services are bound. The connection callbacks refresh
        // again when they connect.
        refreshSeekBar();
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
        // The cache is saved before the cache service reference is cleared below.
        AudioCacheService.saveCache(this, audioCacheService);
        if (serviceBound || serviceBinding) {
            // The audio service keeps running after unbinding
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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
        // The cached views are dropped, so the next lookups find them again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so its runnable no longer touches the views after the activity is
        // destroyed.
        blinkTimer.stop();
    }
}
