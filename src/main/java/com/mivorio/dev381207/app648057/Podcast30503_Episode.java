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
 * Episode detail screen for the Podcast category.
 *
 * Shows a selected episode's metadata and description together with playback controls,
 * and offers offline caching (download, cancel download, delete) from the options and
 * context menus, with the download status shown inline.
 */
@SuppressWarnings("ALL")
public class Podcast30503_Episode extends MivorioActivity {

    /**
     * Gates every download action in the options and context menus.
     */
    private static boolean downloadEnabled = true;

    // Playlist --------------------------------------------------------------

    private Playlist playlist;
    /**
     * -1 means no track is shown yet.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    private PlayerType playbackMode = PlayerType.STREAM;

    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    private int toolbarSwatch;
    private int toolbarColor = 0xdfffffff;

    // For posting actions to run later
    private final Handler handler = new Handler();

    // Options menu
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Cached references
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView blinkView;
    private View buttonsLayout;
    private TextView totalTimeView;

    /** Listens for audio playback events from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {

                String s = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                // 2 is the player type this screen sends with its own PLAY intents and sets on the
                // service, so any other value means another screen's player raised the event and
                // the controls are reset rather than updated.
                int type = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");

                // Reset the controls if the event is for another player or another track
                if (type != 2 || playlist == null || item == null
                        || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
                    // Reset playback controls
                    resetSeekBar();
                    restoreSavedProgress(getCurrentFileName());
                    updateControlButtons(false);
                    stopBlinking();
                    return;
                }

                // Update UI
                updateControlButtons(AudioService.PlaybackState.valueOf(s) == AudioService.PlaybackState.Playing);

                // s must be the name of a PlaybackState constant; valueOf throws on an unknown
                // name and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                if (state == AudioService.PlaybackState.Playing) {

                    syncPlaybackUi();
                    stopBlinking();
                    setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));

                } else if (state == AudioService.PlaybackState.Paused) {

                    startBlinking();
                    setStatusState(CacheItem.CacheState.PAUSED);

                } else if (state == AudioService.PlaybackState.Stopped) {

                    resetSeekBar();
                    stopBlinking();
                    setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));

                } else if (state == AudioService.PlaybackState.Preparing) {

                    // Playback is being prepared
                    stopBlinking();
                    // Show "Buffering" only if there's cacheable audio and it hasn't been cached yet.
                    if (playlist != null) {
                        AudioItem preparingItem = playlist.getItem(trackIndex);
                        // "Buffering" only appears for cacheable audio that isn't cached yet, or
                        // when the cache service isn't bound and the cache can't be checked.
                        if (preparingItem != null && preparingItem.isDownloadable()
                                && (cacheService == null || !cacheService.isCached(preparingItem.uri))) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }

                }

                // Update the Go to current track options menu item when playback starts
                if (AudioService.PlaybackState.valueOf(s) == AudioService.PlaybackState.Playing) {
                    // Playback starting may change whether the shown track differs from the
                    // playing one.
                    updateGotoTrackItem();
                }

            } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {

                // Extract filename
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");

                // Update seek bar if current episode matches
                if (isCurrentFile(filename)) {

                    int pos = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }

                    // Remember progress
                    if (cacheService != null) {
                        // setDownloadProgress stores the playback position in milliseconds under
                        // the file's key, not a download byte count; restoreSavedProgress and
                        // syncPlaybackUi read it back to place the seek bar.
                        cacheService.setProgress2(filename, pos);
                    }

                }

            } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Ignore

            } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {

                // -1 when the extra is missing; showTrack returns without change if the playlist
                // has no item at the index.
                int newTrack = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);

                // Update current track
                if (newTrack != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrack);
                }

            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {

                // Update status only if we have a current service
                if (audioService != null) {
                    // Player errors are shown only while bound to the audio service.
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean serviceBinding;
    private boolean serviceBound;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /** Listens for events from FileDownloader. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

                // Show progress if this download is for our track
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName())) {

                    long bytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);

                    // A total of 0 means the size is unknown, so only the bytes received so far
                    // are shown and the progress bar is left as it was.
                    if (total > 0) {

                        // Use % complete mode
                        showStatusMessage(TimeFormatter.formatByteProgress(context, bytes, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes int values, so the long byte counts are converted with
                        // toProgressUnits before use.
                        showDownloadProgress(TimeFormatter.toProgressUnits(bytes), TimeFormatter.toProgressUnits(total));

                    } else {

                        // Use file size mode
                        showStatusMessage(TimeFormatter.formatBytes(context, bytes, context.getString(R.string.downloading_x_bytesize)));

                    }

                    // Might need to update download menu items
                    updateCacheMenuItems();
                }

            } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Update status
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName())) {

                    // Show message we have cancelled download
                    setStatusState(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();

                    // Might need to enable download menu items
                    updateCacheMenuItems();

                }

            } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {

                // Show error message
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName())) {

                    String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {

                        showStatusMessage(context.getString(R.string.error_message, errorMessage));

                    } else {

                        setStatusState(CacheItem.CacheState.ERROR);

                    }

                    hideDownloadProgress();

                    // Might need to enable download menu items
                    updateCacheMenuItems();

                }

            }
        }
    }

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Listens for events from AudioCacheService.
     * Shows download status for the current audio file, if any, and updates menu
     * items depending on whether or not the current file is cached.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {

                // Update download menu items depending on cache state for the current audio item

                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // Only these two cache files are loaded by this screen, in cacheConnection and
                // onStart, so loads of other caches are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast30503_cache.dat"))) {

                    // Might need to enable download menu items
                    updateCacheMenuItems();

                }

            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName())) {

                    // Might need to enable download menu items
                    updateCacheMenuItems();
                }

            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // Show status message
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName())) {

                    hideDownloadProgress();

                    // Might need to update download menu items
                    updateCacheMenuItems();

                    // Status is set before the position is stored, and updateCacheProgressFromUI
                    // then records DOWNLOADED along with the player's position.
                    setStatusState(CacheItem.CacheState.DOWNLOADED);

                    // Store the current playback position along with the new status
                    updateCacheProgressFromUI(file, CacheItem.CacheState.DOWNLOADED);

                }

            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {

                // Show status message
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName())) {

                    // show "deleted" in the status area and revert to the appropriate status after a few seconds
                    showStatusMessage(context.getString(R.string.status_deleted));

                    // Delay a moment, and then change the status message
                    if (handler != null) {
                        // The "deleted" text stays for DISPLAY_DELETED_MESSAGE_DELAY, then is
                        // replaced by the player state or the cache state read at that time;
                        // either service may have been unbound by then.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // Set the status from the player state, else from the cache
                                if (audioService != null) {

                                    // Player state takes precedence: playing, then paused, and
                                    // only when the player is idle does the cache status show.
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusState(cacheService.getStatus(getCurrentFileName()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusState(cacheService.getStatus(getCurrentFileName()));
                                }

                                // Might need to enable download menu items
                                updateCacheMenuItems();

                            }
                        }, DISPLAY_DELETED_MESSAGE_DELAY);
                    }

                    // Notify the user also with a toast
                    Toast.makeText(Podcast30503_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

                }

            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {

                // Show status message
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName())) {

                    // Show message we have cancelled download
                    setStatusState(CacheItem.CacheState.CANCELLED);

                    // Might need to enable download menu items
                    updateCacheMenuItems();

                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {

                // Show error message
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName())) {

                    String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {

                        showStatusMessage(context.getString(R.string.error_message, errorMessage));

                    } else {

                        setStatusState(CacheItem.CacheState.ERROR);

                    }

                    // Might need to enable download menu items
                    updateCacheMenuItems();

                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // Update status only
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName())) {
                    String status = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
                    if (status != null) {

                        // The STATUS extra must be the name of a CacheState constant, otherwise
                        // valueOf throws.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);

                        // Show status message
                        setStatusState(state);

                        // Might need to enable download menu items
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * 4500 ms, so "deleted" stays visible for 4.5 seconds.
     */
    private static final long DISPLAY_DELETED_MESSAGE_DELAY = 4500L;

    /**
     * -1 until onCreate resolves it from the category class name.
     */
    int activityId = -1;

    // Context menu IDs
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context menu IDs must stay distinct; onContextItemSelected switches on them and passes any
     * other ID to the superclass.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAYER_DEFAULT_MODE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    // Cached reference to seek bar control
    private SeekBar seekBar;

    /**
     * One instance of each listener is kept so updateControlButtons only swaps between them.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Starts playback of the current track, either from the cache, by streaming,
     * or by downloading it first, depending on the requested mode and the cache state.
     */
    private void playTrack(PlayerType playerType) {

        // Need a playlist with an item at the current position
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Hand the playlist to the audio service
        if (audioService != null) {
            // The service gets our playlist before the item is read so the PLAY intent's
            // TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // Local files and resources play directly and never go through the cache; the slider
        // position is saved and sent as the start position.
        if (item.isLocalFile() || item.isAsset()) {

            // Play directly
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
            if (cacheService != null) {
                cacheService.setProgress2(item.uri, position);
            }
            setStatusState(CacheItem.CacheState.PLAYING);
            startAudioIntent(intent);
            return;
        }

        // Live streams and non-cacheable remote audio have no play path here, so the button does
        // nothing for them.
        if (item.isLiveStream() || !item.isDownloadable()) {
            return;
        }

        // Every remaining path needs the cache service to check or fetch the file.
        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (cacheService.isCached(item.uri)) {

            // Play from the cache
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
            cacheService.setProgress2(item.uri, position);
            // A cached file still shows STREAMING when the service is already streaming this same
            // file.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            startAudioIntent(intent);
            return;
        }

        if (playerType == PlayerType.STREAM) {

            // Stream the file
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
            cacheService.setProgress2(item.uri, position);
            // Shows PLAYING instead of STREAMING when the service is already playing this file
            // from the cache.
            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            startAudioIntent(intent);
            return;
        }

        // Download the file first
        if (canDownload(item.uri)) {
            // In download mode the position is saved first and the download is asked to autoplay;
            // if canDownload is false because the file is queued, downloading or done, nothing
            // happens and no message is shown.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setProgress2(item.uri, getSeekPosition());
                    if (!cacheService.download(uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }

    }

    /** Listens for the play button. */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(final View v) {

            // Start playback
            playTrack(playbackMode);

            getActivityTitleForAnalytics();

        }

    }

    /** Listens for the pause button. */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(final View v) {

            // Pause playback
            pausePlayback();

        }

    }

    /** Pauses playback. */
    private void pausePlayback() {

        // Exit if there's no current media player or it's not the active player
        if (audioService == null || playlist == null) {
            return;
        }

        // Exit if this is not the active player
        if (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
            // Pause only acts when the service is on this playlist at the shown track, so it never
            // pauses another screen's playback.
            return;
        }

        // Mark the current item as paused in the cache
        if (cacheService != null) {
            // PAUSED is written to the cache before the PAUSE command, so the stored state is
            // already set when the service reports back.
            cacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
        }

        startService(new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));

    }

    /** Shows a status message in the status area. */
    private void showStatusMessage(String statusMessage) {

        // Show status message
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }

    }

    /** Shows the download progress bar while the download is incomplete. */
    private void showDownloadProgress(int bytes, int total) {

        // Show progress
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(bytes);
            // The bar hides itself once bytes reach total: 500 of 500 gives GONE, 499 of 500 stays
            // visible.
            downloadProgress.setVisibility(bytes < total ? View.VISIBLE : View.GONE);
        }

    }

    /** Hides the download progress bar. */
    private void hideDownloadProgress() {

        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }

    }

    /** Gets the current position of the seek bar scrubber. */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            // Without a seek bar playback starts from 0.
            return 0;
        }
    }

    /** Cached reference to download progress control. */
    private ProgressBar downloadProgress;

    /** Tests if the specified file is the current track's file. */
    private boolean isCurrentFile(String file) {
        // An empty or null name never counts as the current file, even when no track is selected
        // and the current name is also empty.
        return file != null && file.length() > 0 && file.equals(getCurrentFileName());
    }

    /** Updates the status area according to the given cache state. */
    private void setStatusState(CacheItem.CacheState state) {

        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY leave the status line empty; every other state shows its display
            // name.
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }

    }

    /** Updates the total time control. */
    private void setTotalTime(String totalTime) {

        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }

    }

    /** Updates the current time control. */
    private void setCurrentTime(String currentTime) {

        if (blinkView == null) {
            blinkView = findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(currentTime);
        }

    }

    /** Show / hide the buttons and register click listeners. */
    private void updateControlButtons(final boolean playing) {

        // Update buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }

        if (buttonsLayout != null) {
            // Tapping the whole controls area toggles playback: it pauses while playing and plays
            // otherwise.
            buttonsLayout.setOnClickListener(playing ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /** The visibility state of the blinking text. */
    private boolean blinkVisible;

    /** The timer managing the blinking text. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (blinkView != null) {
                blinkView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips only when the view exists, so blinking always resumes from the
                // same phase once the view is found.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Starts blinking the current time. */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /** Stops blinking and leaves the current time visible. */
    private void stopBlinking() {
        if (blinkTimer != null && blinkView != null) {
            blinkTimer.stop();
            // Leaves the time visible, so stopping never strands it in the hidden half of a blink.
            blinkView.setVisibility(View.VISIBLE);
        }

    }

    /** Shows the track at the given index. */
    private void showTrack(int index) {

        // Exit if there's no playlist
        if (playlist == null) {
            return;
        }

        // Get the specified item
        AudioItem current = playlist.getItem(index);

        // Exit if there's no item at that index
        if (current == null) {
            // Returning here keeps the previous trackIndex, so an invalid index leaves the screen
            // on the old track.
            return;
        }

        // Set the current track index (required by the player)
        trackIndex = index;

        // Get metadata for the item
        String title = current.title;
        String description = current.description;
        String date = "";

        // Format as relative date if possible
        if (current.date != null && current.date.length() > 0) {
            Date d = DateParser.parse(current.date);
            Date now = new Date();
            if (d != null) {
                // Dates are shown relative to now at minute resolution with abbreviated units; an
                // unparseable date is shown as the raw string.
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = current.date;
            }
        }

        // Update UI elements

        TextView titleText = findViewById(R.id.title_text);

        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackLabel = findViewById(R.id.track_text);

        // Show "track 1 of 10" only if there's a current playlist

        if (trackIndex != -1 && playlist != null) {
            // The label is 1-based: trackIndex 0 in a 10-item playlist reads as "1 of 10".
            String trackOfNumTracks = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (trackLabel != null) {
                trackLabel.setText(trackOfNumTracks);
                trackLabel.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackLabel != null) {
                trackLabel.setVisibility(View.GONE);
            }
        }

        TextView dateText = findViewById(R.id.date_text);

        if (date == null || date.length() <= 0) {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        } else {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionText = findViewById(R.id.description_text);

        if (descriptionText != null) {
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descriptionText.setText(description);
        }

        String artist = current.artist != null ? current.artist : "";

        // Only show the artist section if it has something in it
        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);

        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Update status area appropriate to the cache state
        refreshCacheState(current.uri);

        CacheItem.CacheState status = CacheItem.CacheState.NONE;

        // Keep the download progress bar only while this file is downloading
        if (cacheService != null) {
            status = cacheService.getStatus(current.uri);
        }

        // The progress bar is kept only while this file is downloading, so it doesn't linger from
        // the previous track.
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // If we have a duration for this item, use it to update total time in the display
        if (current.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(current.duration));
            if (getSeekBar() != null) {
                // The item duration is multiplied by 1000 to match the seek bar's position units:
                // a duration of 95 gives a maximum of 95000.
                seekBar.setMax(current.duration * 1000);
            }
        }

        // Restore any saved position for this file
        restoreSavedProgress(current.uri);

        updateGotoTrackItem();
        updateCacheMenuItems();

        // Update status and visibility of control buttons
        if (audioService != null) {

            updateControlButtons(audioService.isPlaying());

            // This mirrors the STATE_CHANGED handling in AudioServiceReceiver so a newly shown
            // track gets the same status; the two blocks must change together.
            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state == AudioService.PlaybackState.Playing) {

                syncPlaybackUi();
                stopBlinking();
                setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));

            } else if (state == AudioService.PlaybackState.Paused) {

                startBlinking();
                setStatusState(CacheItem.CacheState.PAUSED);

            } else if (state == AudioService.PlaybackState.Stopped) {

                resetSeekBar();
                restoreSavedProgress(current.uri);
                stopBlinking();
                setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));

            } else if (state == AudioService.PlaybackState.Preparing) {

                // Playback is being prepared
                stopBlinking();
                // Show "Buffering" only if there's cacheable audio and it hasn't been cached yet.
                if (playlist != null) {
                    AudioItem preparingItem = playlist.getItem(trackIndex);
                    if (preparingItem != null && preparingItem.isDownloadable()
                            && (cacheService == null || !cacheService.isCached(preparingItem.uri))) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }

            }

        }

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");

    }

    /** Returns the seek bar, looking it up if needed. */
    private SeekBar getSeekBar() {

        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;

    }

    /** Sends a command to the audio service, binding to it if needed. */
    private void startAudioIntent(Intent intent) {

        startService(intent);

        // Start bind if needed
        if (!this.serviceBound) {
            // startService comes first so the player keeps running after unbinding; a bind is only
            // requested when none exists, otherwise the UI is synced at once because
            // onServiceConnected won't run again.
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }

    }

    /** Adds a context menu item unless it's already there. */
    private static void addContextMenuItem(ContextMenu menu, int menuId, int stringResId) {

        // Exit if that item is already in the menu
        if (menu.findItem(menuId) == null) {
            // Items are added only once per ID, since several branches may ask for the same entry.
            menu.add(0, menuId, 0, stringResId);
        }

    }

    /** Returns true if the audio service is using our playlist. */
    private boolean isPlaylistPlaying() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

    }

    /** Returns true if the audio service is on the current track of our playlist. */
    private boolean isCurrentTrackPlaying() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

    }

    /** Returns true if the item has a cache item in the queued or downloading state. */
    private boolean isQueuedOrDownloading(String file) {

        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState s = cacheService.getStatus(file);
        return s == CacheItem.CacheState.QUEUED
                || s == CacheItem.CacheState.DOWNLOADING;

    }

    /**
     * Refreshes status area to reflect the cache item state.
     *
     * @param file The item's file
     */
    private void refreshCacheState(String file) {

        if (cacheService != null) {
            setStatusState(cacheService.getStatus(file));
        }

    }

    /** Returns the current audio file. */
    private String getCurrentFileName() {

        // Exit if there's no playlist
        if (playlist == null) {
            // An empty name is returned when nothing is selected; every caller that compares it
            // against an extra first requires a non-empty extra, so an empty value never matches.
            return "";
        }

        // Get current item info
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return "";
        }

        return currentItem.uri;

    }

    /** Restores the saved position of the file into the seek bar and current time. */
    private void restoreSavedProgress(String file) {

        if (cacheService != null) {

            int progress = cacheService.getDownloadProgress(file);
            // A saved position of 0 or less leaves the slider untouched.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    if (seekBar.getMax() < progress) seekBar.setMax(progress);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }

        }

    }

    /** Tests if a cacheable file can be downloaded. */
    private boolean canDownload(String file) {

        if (cacheService == null) {
            return false;
        }

        // Return true if file is eligible
        CacheItem.CacheState state = cacheService.getStatus(file);
        // A file already queued, downloading, downloaded or playing can't be downloaded again; any
        // other state, including NONE, allows it.
        return state != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;

    }

    /** Synchronizes playback UI to the audio service's current playback state. */
    private void syncPlaybackUi() {

        // The seek bar is looked up on every call because onStop sets the cached reference to
        // null.
        seekBar = findViewById(R.id.seekbar);

        // Nothing is synced until the audio service is bound; onServiceConnected calls this again
        // once it is.
        if (seekBar != null && audioService != null) {

            // Mimic duration and progress of active player, unless it's a different track
            boolean isCurrentTrack = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            // Show current track's progress and duration
            if (audioService.isPrepared() && isCurrentTrack) {

                // Use audio service
                seekBar.setMax(audioService.getDuration());

                int pos = audioService.getCurrentPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Only a playing track starts the one-second position loop; a paused or
                    // stopped player leaves the slider where it is.
                    seekBar.postDelayed(positionUpdater, 1000);
                }

            } else {

                // Use cache service
                AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

                // When the player is on another track or not prepared, the slider shows this
                // file's saved position, or 0:00 if none was saved.
                if (cacheService != null && currentItem != null) {

                    // Show saved position if it's greater than 0,
                    // or rewind seek bar/current time to 0:00.
                    int pos = cacheService.getDownloadProgress(currentItem.uri);
                    if (pos > 0) {
                        if (seekBar.getMax() < pos) seekBar.setMax(pos);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                } else {

                    seekBar.setProgress(0);

                }

            }

            // Seek playback when user moves the seek bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags seek the player; setProgress calls made from broadcasts and
                    // positionUpdater report fromUser as false, so they never feed back into
                    // seekTo.
                    if (fromUser && audioService != null) {

                        // Seek audio if it's the current track
                        boolean isCurrentTrack = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        // Update time label
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        // Remember the position, even if it's not the current track
                        if (cacheService != null) {
                            // The position is saved even when another track is playing, so a later
                            // playTrack sends it as SEEK_TO and playback starts where the user
                            // left the slider.
                            cacheService.setProgress2(getCurrentFileName(), progress);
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

            // Update visibility of control buttons
            updateControlButtons(audioService.isPlaying() && isCurrentTrack);

        }

    }

    /** Periodically updates the seek bar and current time during playback. */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {

            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                // Update current time display if this is the current track
                boolean isCurrentTrack = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack) {
                    int pos = audioService.getCurrentPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Repost clock update if we're playing
                if (audioService.isPlaying()) {
                    // The updater reposts itself every 1000 ms only while playing, so a pause ends
                    // the loop and syncPlaybackUi must start it again on resume.
                    seekBar.postDelayed(positionUpdater, 1000);
                }

            }

        }
    };

    /** Manages connection to the audio service. */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference that may be cleared; if it gives null, serviceBound
            // stays false and nothing is synced.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }

            // Set only after a non-null service is obtained, so the bound flag never describes a
            // missing service.
            serviceBound = true;

            // Update button states
            syncPlaybackUi();

            if (playlist != null) {

                // Use the service's playlist if it's the same one, otherwise hand ours over unless the service is busy
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Adopt the service's own instance of the same playlist so getCurrentIndex
                        // reflects what the service is actually playing.
                        playlist = audioPlaylist;
                    } else if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            audioPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // A different playlist is only replaced when the service is idle, so
                        // opening this screen never takes over a list that is preparing, playing
                        // or paused elsewhere.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuild the menu so the goto, download and share items reflect the newly bound
                // service.
                supportInvalidateOptionsMenu();

                // Blink the current time if the current track is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }

                return;

            }

            // Since no playlist yet, see if we can use the service's one instead
            Playlist audioPlaylist = audioService.getPlaylist();
            // With no playlist of our own, borrow the service's list only when it was built for
            // player type 2 and for this activity class, matched either by exact name or by the
            // recorded prefix.
            if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {

                // Only share the playlist if it was created for this activity
                String currentActivity = Podcast30503_Episode.this.getClass().getName();
                // The prefix test lets related activities of the same category share the list.
                boolean isSameActivity = (currentActivity.equals(audioPlaylist.activityClassName) || currentActivity.contains(audioPlaylist.activityTag));

                if (isSameActivity) {
                    playlist = audioPlaylist;
                    showTrack(playlist.getCurrentIndex());
                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    /** Manages connection to the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {

                // Make sure we have each cache's status
                cacheService.selectFile("audio_cache.dat");
                // The shared audio cache is selected first and this category's cache merged into
                // it, so statuses from both are visible through the one service.
                cacheService.mergeFile("Podcast30503_cache.dat");

                // Update the status depending on the current track in the cache
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {

                        refreshCacheState(currentItem.uri);

                        // Restore the saved position unless the player has this track prepared
                        boolean isCurrentTrackPlaying = audioService != null && audioService.isPrepared() &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        // The player's live position is shown by syncPlaybackUi when it has this
                        // track prepared; the saved position is restored only otherwise, so it
                        // can't overwrite the live one.
                        if (!isCurrentTrackPlaying) {
                            restoreSavedProgress(currentItem.uri);
                        }

                    }

                    // Might need to enable download menu items
                    updateCacheMenuItems();

                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /** Updates the download options menu items according to the current cache state. */
    private void updateCacheMenuItems() {

        boolean needsUpdate = false;

        if (cacheService != null && playlist != null) {

            // Retrieve current item
            String file = getCurrentFileName();
            AudioItem currentItem = playlist.getItem(trackIndex);

            // True if the current file is cacheable remote audio that isn't cached yet
            boolean isRemoteAudioForDownload = (currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(file));

            // Update download menu items
            if (downloadItem != null) {
                boolean show = (isRemoteAudioForDownload && canDownload(file));
                // Visibility is only changed, and the menu only invalidated, when it actually
                // differs, so repeated progress broadcasts don't rebuild the menu each time.
                if (downloadItem.isVisible() != show) {
                    downloadItem.setVisible(show);
                    needsUpdate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean show = (isRemoteAudioForDownload && (cacheService != null && cacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING));
                if (cancelDownloadItem.isVisible() != show) {
                    cancelDownloadItem.setVisible(show);
                    needsUpdate = true;
                }
            }

            if (deleteItem != null) {
                boolean show = (currentItem != null && currentItem.isDownloadable() && cacheService.isCached(getCurrentFileName()));
                if (deleteItem.isVisible() != show) {
                    deleteItem.setVisible(show);
                    needsUpdate = true;
                }
            }

        } else {

            // No items visible
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsUpdate = true;
            }

        }

        if (needsUpdate) {
            supportInvalidateOptionsMenu();
        }

    }

    /** Shows or hides the Go to current track menu item. */
    private void updateGotoTrackItem() {

        if (gotoTrackItem != null) {

            boolean current = gotoTrackItem.isVisible();
            // Go to current track shows only while the service plays our playlist at another index
            // than the one shown.
            boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex));

            if (current != newVisible) {

                // Update visible state
                gotoTrackItem.setVisible(newVisible);

                // Invalidate the menu
                supportInvalidateOptionsMenu();

            }

        }

    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState transientFallback) {
        CacheItem.CacheState s = (cacheService != null) ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
        // The stored cache state wins over the playback state. Only NONE, which is also what an
        // unbound cache gives, falls back: a DOWNLOADED file reported as playing still shows
        // DOWNLOADED, while an unknown file shows the fallback.
        return (s != CacheItem.CacheState.NONE) ? s : transientFallback;
    }

    private void updateCacheProgressFromUI(String file, CacheItem.CacheState state) {
        if (file != null && cacheService != null && playlist != null) {
            int pos = (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) ? audioService.getCurrentPosition() : -1;
            // -1 means the service is not playing or paused on this track; then only the state is
            // stored and any saved position is kept.
            if (pos != -1) {
                cacheService.setProgressAndStatus(file, pos, state);
            } else {
                cacheService.setStatus(file, state);
            }
        }
    }

    /** Applies the toolbar text color to the controls; -1 means use the toolbar theme's color. */
    private void applyToolbarColor(int color) {
        // -1 asks for the toolbar theme's color; if the theme gives no resource, toolbarColor
        // keeps its previous value.
        if (color == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, resId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        ImageView playImg = findViewById(R.id.play);
        if (playImg != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the toolbar color.
            playImg.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTv = findViewById(R.id.time_current);
        if (currentTimeTv != null) {
            currentTimeTv.setTextColor(toolbarColor);
        }

        TextView statusTv = findViewById(R.id.status_text);
        if (statusTv != null) {
            statusTv.setTextColor(toolbarColor);
        }

        TextView totalTimeTv = findViewById(R.id.time_total);
        if (totalTimeTv != null) {
            totalTimeTv.setTextColor(toolbarColor);
        }
        TextView trackTv = findViewById(R.id.track_text);
        if (trackTv != null) {
            trackTv.setTextColor(toolbarColor);
        }

        TextView dateTv = findViewById(R.id.date_text);
        if (dateTv != null) {
            dateTv.setTextColor(toolbarColor);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_episode_main);

    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30503_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The items are kept so updateCacheMenuItems and updateGotoTrackItem can toggle them
        // without a menu rebuild.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {

            // Always show the share button in the action bar
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {

            // Do not show share item if share is disabled
            menu.removeItem(R.id.share);

        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update goto current track menu item
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Hidden when the service has no current index (-1) or is already on the shown
                // track.
                gotoTrackItem.setVisible(sameList && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Update download, cancel download and delete menu items
        if (downloadEnabled && cacheService != null && playlist != null) {

            // Download items appear only for cacheable remote audio that isn't cached yet and only
            // while downloadEnabled is set.
            String currentFile = getCurrentFileName();

            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isRemoteAudioForDownload = (currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(currentFile));

            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteAudioForDownload && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemoteAudioForDownload && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && cacheService.isCached(getCurrentFileName()));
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        // Only preferences and share break out of the switch to reach startActivity; every other
        // handled item returns early.
        switch (item.getItemId()) {

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.share:

                String postDescription = "";
                String postTitle = getTitle().toString();

                // Share the current item's title, details and link
                if (playlist != null) {
                    AudioItem mCurrentItem = playlist.getItem(trackIndex);
                    if (mCurrentItem != null) {

                        String title = mCurrentItem.title;
                        String artist = mCurrentItem.artist;
                        String album = mCurrentItem.album;
                        String date = mCurrentItem.date;

                        boolean includeArtist = artist != null && artist.length() > 0;
                        boolean includeAlbum = album != null && album.length() > 0;
                        boolean includeDate = date != null && date.length() > 0;

                        if (includeArtist || includeAlbum || includeDate) {
                            title += " (";
                            if (includeArtist) {
                                title += artist;
                                if (includeAlbum) {
                                    title += ", " + album;
                                }
                                if (includeDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includeAlbum) {
                                title += album;
                                if (includeDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (includeDate) {
                                // Date only
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            // Close description

                            title += ")";
                        }

                        // Share playable link
                        title += " ";
                        // The shared text is the title, an optional parenthesised artist, album
                        // and date, then the link: "Ep 1" by "A" with a parsable date gives "Ep 1
                        // (A, <date>) " followed by the item's uri.
                        postDescription = title + mCurrentItem.uri;

                    }
                    postTitle = postDescription;
                }

                // Create share intent
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, postTitle));

                break;

            case R.id.delete:

                if (cacheService != null) {
                    // Pass to cache service
                    cacheService.deleteFile(getCurrentFileName());
                } else {
                    // Pass this to AudioCacheService
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }

                return true;

            case R.id.download:

                if (cacheService != null) {
                    // Pass to cache service
                    cacheService.download(getCurrentFileName(), false);
                } else {
                    // Pass this to AudioCacheService
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case R.id.goto_current_track:

                // 1 is the value of Toast.LENGTH_LONG.
                int toastType = 1;
                int msgResid;

                if (playlist == null) {
                    msgResid = R.string.error_no_playlist;
                } else {

                    // Show the current track if there is one
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex == -1) {
                        msgResid = R.string.no_current_track;
                    } else {
                        showTrack(currentIndex);

                        return true;
                    }

                }

                Toast.makeText(this, msgResid, toastType).show();

                return true;

            case R.id.cancel_download:

                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }

                return true;

            case R.id.rewind:

                // Rewind playback
                if (isPlaylistPlaying()) {

                    if (isCurrentTrackPlaying()) {
                        audioService.seekTo(0);
                    }

                    if (cacheService != null && playlist != null) {
                        // The rewind clears the saved position of the shown track; the player and
                        // the slider move only when the shown track is the one playing.
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            cacheService.setProgress2(currentItem.uri, 0);
                        }
                    }

                    // Move slider to start
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                }

                return true;

            case R.id.stop:

                // Stop playback
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        // Start selected activity
        startActivity(intent);
        return true;

    }

    @Override
    public void onBackPressed() {

        finish();

        super.onBackPressed();

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        Intent intent;

        switch (menuItem.getItemId()) {

            case MENU_DOWNLOAD_AND_PLAY:

                if (playlist == null) {
                    return true;
                }

                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null) {
                    return true;
                }

                // Each PendingIntent gets a fresh request code so it doesn't replace a pending
                // play intent created earlier for another episode.
                int requestCode = IdGenerator.nextId();
                PendingIntent pendingIntent = Podcast30503.buildPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                if (cacheService != null) {

                    cacheService.startDownload(getCurrentFileName(), false, true, pendingIntent);

                } else {

                    // Pass this to AudioCacheService for download and auto play
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);

                    // Pending intent to play the selected episode when caching is complete
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pendingIntent);

                    startService(intent);
                }

                // Cases that break rather than return reach the analytics call after the switch.
                break;

            case MENU_DOWNLOAD:

                if (cacheService != null) {

                    cacheService.download(getCurrentFileName(), false);

                } else {

                    // Pass this to AudioCacheService
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case MENU_CANCEL_DOWNLOAD:

                if (cacheService != null) {

                    cacheService.cancelDownload(getCurrentFileName());

                }

                return true;

            case MENU_STREAM:

                playTrack(PlayerType.STREAM);
                break;

            case MENU_PLAYER_DEFAULT_MODE:

                playTrack(playbackMode);
                break;

            case MENU_PAUSE:

                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case MENU_STOP:

                // Stop playback
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case MENU_REWIND:

                if (isPlaylistPlaying()) {

                    if (isCurrentTrackPlaying()) {
                        audioService.seekTo(0);
                    }

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem2 = playlist.getItem(trackIndex);
                        if (currentItem2 != null) {
                            cacheService.setProgress2(currentItem2.uri, 0);
                        }
                    }

                    // Move slider to start if we're playing the current track
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                }
                return true;

            case MENU_DELETE:
                if (cacheService != null) {

                    cacheService.deleteFile(getCurrentFileName());

                } else {

                    // Pass this to AudioCacheService
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileName());

                    startService(intent);

                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        getActivityTitleForAnalytics();

        return true;

    }

    /** Creates the context menu according to whether we are streaming, caching or playing. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // Show context menu header title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The header is set even when a service or playlist is missing; then the menu opens with
        // no items.
        if (cacheService == null || playlist == null) {
            return;
        }

        // Retrieve current item
        AudioItem currentItem = playlist.getItem(trackIndex);

        // Offer download actions only for cacheable remote audio that isn't cached yet
        boolean isRemoteAudioForDownload = (currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(getCurrentFileName()));
        if (!isRemoteAudioForDownload) {

            if (audioService == null) {
                // Without a service isCurrentTrackPlaying is false, so the right side of this test
                // is never evaluated and Play is always offered.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, MENU_PLAYER_DEFAULT_MODE, R.string.audio_context_menu_play);
                }
            } else {

                // No play item if already playing current track
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, MENU_PLAYER_DEFAULT_MODE, R.string.audio_context_menu_play);
                }

                // Add pause item if we're playing the current track
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                // Add stop item if we're playing or paused on the current track
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }

            }

            // Add rewind item if seek bar is greater than 0
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Add delete item if file is cached
            if (cacheService.isCached(getCurrentFileName())) {
                addContextMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }

            return;

        }

        // Download actions are offered only while downloadEnabled is set and the file isn't
        // already queued, downloading, downloaded or playing.
        if (downloadEnabled && canDownload(getCurrentFileName())) {

            addContextMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);

            addContextMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);

        }

        // Add "Cancel download" item if item is currently queued or downloading
        if (isQueuedOrDownloading(getCurrentFileName())) {
            addContextMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }

        // Add Stream item unless the item is already streaming, downloading, downloaded, playing or paused
        String currentFile = getCurrentFileName();

        boolean isItemStreamable = false;

        if (cacheService != null) {

            CacheItem.CacheState state;
            state = cacheService.getStatus(currentFile);
            // A state in this set means the file is already playing, paused, downloaded or on its
            // way, so Stream is left out.
            boolean canAlreadyStream = (state == CacheItem.CacheState.STREAMING
                    || state == CacheItem.CacheState.DOWNLOADING
                    || state == CacheItem.CacheState.DOWNLOADED
                    || state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.PAUSED);

            isItemStreamable = !canAlreadyStream;
        }

        if (isItemStreamable) {
            addContextMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
        }

        // Add pause item if we're playing the current track
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            // isCurrentTrackPlaying is checked first and is only true with a bound service, so
            // audioService is not null when isPlaying runs.
            addContextMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
        }

        // Add stop item if we're playing or paused on the current track
        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addContextMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
        }

        // Add rewind item if seek bar is greater than 0
        if (seekBar != null && seekBar.getProgress() > 0) {
            addContextMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        // Add delete item if file is cached
        if (cacheService.isCached(getCurrentFileName())) {
            addContextMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // Reuse the shared playlist only when none is held yet, so one restored or set by
            // onNewIntent is kept.
            playlist = Podcast30503_PlaylistManager.getSharedPlaylist();
        }

        if (playlist != null) {

            int track = -1;

            // Keep the restored index
            if (this.trackIndex != -1) {

                // A track index from saved state or an earlier start takes priority over the
                // launching intent's extra.
                track = this.trackIndex;
                showTrack(track);

            } else {

                Intent intent = getIntent();
                if (intent != null) {

                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }

                }

            }

        }

        // Read on every start so a change made in the preferences screen applies on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if it isn't already bound
        if (!serviceBound && !serviceBinding) {

            // Set before bindService so a second onStart can't issue another bind while the first
            // connection is still pending.
            serviceBinding = true;

            Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);

            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

            // The audio service is only bound here, not started; startAudioIntent starts it when
            // playback is actually requested.
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);

        }

        // Start and bind to the cache service if it isn't already bound
        if (!cacheBound && !cacheBindRequested) {

            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service outlives this screen's binding.
            startService(intent);

            // BIND_IMPORTANT raises the cache service's priority while bound; startService above
            // keeps it running after this screen unbinds in onStop.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound && cacheService != null) {

            // Make sure we have each cache's status
            cacheService.selectFile("audio_cache.dat");
            // Already bound: reselect the caches so statuses changed while stopped are current.
            cacheService.mergeFile("Podcast30503_cache.dat");

        }

        // Listen for audio service events
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {

                // broadcastManager is set in onCreate, which always runs before onStart.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }

        }

        // Listen for downloader and cache events
        if (fileDownloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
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

        // Restore the playback UI whenever we re-enter this activity
        syncPlaybackUi();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30503_activity_title);
        // Add custom controls layout using ViewStub
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {

            viewStub.setLayoutResource(R.layout.episode_controls);

            int id = -1;
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of being given a new one.
            viewStub.setInflatedId(id);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }

        }

        // Hook up button handlers
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Long-pressing the play, pause or controls area opens the playback context menu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30503");
        }

        // Restore values on rotate

        if (savedInstanceState != null) {

            // On a fresh instance playlist is still null here, so usually only trackIndex is
            // restored, and onStart shows that track once it has fetched the shared playlist.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }

        }

        if (playlist != null && trackIndex == -1) {

            Intent intent = getIntent();
            if (intent != null) {

                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast30503_PlaylistManager.getSharedPlaylist();

                // Show current track
                showTrack(trackIndex);

            }

        }

        // Load the ad
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the control colors from the toolbar theme
        applyToolbarColor(-1);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The "Track" key must match the one read in onCreate.
        super.onSaveInstanceState(outState);

        // Save track on rotate
        outState.putInt("Track", this.trackIndex);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        if (intent != null) {
            setIntent(intent);

            // Select the playlist
            Playlist list = Podcast30503_PlaylistManager.getSharedPlaylist();

            // Replace the old playlist instance
            if (list != null) {
                // The old playlist is kept when the manager has none to share.
                playlist = list;
            }

            // -1 means the intent names no track, and the current one stays on screen.
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            // Show the track specified in the intent extra
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

    }

    @Override
    protected void onStop() {
        // The cache is saved before the unbind below, because cacheService is cleared to null
        // after that.
        super.onStop();

        // Save the cache
        AudioCacheService.saveCache(this, cacheService);

        // Disconnect from the audio service
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            // Clearing both the bound and binding flags lets the next onStart bind again;
            // audioService is nulled by hand because onServiceDisconnected is not called for a
            // deliberate unbind.
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // Disconnect from the cache service
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Stop listening for playback changes
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            // Receivers are nulled after unregistering so onStart registers fresh ones; while
            // stopped this screen gets no service or cache events, and onStart and the service
            // connections resync the UI.
            audioReceiver = null;
        }

        // Stop listening for download events
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Stop listening for cache events
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Remove references to UI elements

        statusText = null;
        // onStop drops these cached views so they are looked up again; syncPlaybackUi looks up the
        // seek bar every time anyway.
        seekBar = null;

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int fallbackColor) {
        // Color the controls and header with the toolbar swatch
        if (swatch != -1) {
            // -1 means no swatch, and the backgrounds keep their layout colors; the text and icon
            // colors are still applied from the fallback.
            toolbarSwatch = swatch;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }

            LinearLayout header = findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarSwatch);
            }
        }
        // A fallback of -1 makes applyToolbarColor use the toolbar theme's color.
        applyToolbarColor(fallbackColor);
    }

}
