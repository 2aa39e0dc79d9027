/*
 * Shows one episode of a playlist and controls its playback and offline copy through two bound
 * services: an AudioService that plays and an AudioCacheService that downloads files and stores
 * positions. onCreate builds the control row, onStart loads the track at trackIndex, binds both
 * services and registers three local broadcast receivers, and onStop saves the cache, unbinds and
 * unregisters them. Between those points either service reference can be null, so the helpers
 * check for it. After the connections reconcile the shown playlist with the player's, broadcasts
 * update the seek bar, buttons, status text and menu items, mostly only when their file or track
 * is the shown one.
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

import com.mivorio.dev381207.app648057.CacheItem.CacheState;

import java.util.Date;

/**
 * Views are looked up lazily and kept in fields because the control row comes from a ViewStub
 * inflated in onCreate. onStop drops statusText and seekBar so the next start finds them again.
 * Positions are in milliseconds everywhere: on the seek bar, in the time labels and in what is
 * stored per file in the cache service.
 */
public class Podcast24294_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate resolves it from the activity name; loadTrack passes it to
     * ActivityIdResolver.getActivityName.
     */
    int activityId = -1;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set as soon as a bind is issued, before the connection reports back, so a second onStart
     * does not bind again while the first bind is pending; onStop unbinds when either this or
     * audioServiceBound is set.
     */
    private boolean audioBindRequested;
    /**
     * True only after onServiceConnected received a non-null service; cleared on disconnect and in
     * onStop.
     */
    private boolean audioServiceBound;
    /**
     * Null until the connection delivers it and again after onStop or a disconnect, which is why
     * every reader checks for null first or goes through isPlaylistActive or isCurrentTrack.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same pattern as the audio bind flags, except that cacheServiceBound is set before the
     * delivered service is checked for null, so it can be true while audioCacheService is null.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    /**
     * Answers per-file queries (cache state, whether cached, stored position) and runs downloads;
     * while it is null, download and delete fall back to startService with action intents and the
     * menus hide their cache items.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * -1 means no track is shown. loadTrack assigns it only after the playlist returns an item for
     * the index, so an index with no item leaves the previous track in place.
     */
    private int trackIndex = -1;
    /**
     * Comes from Podcast24294_PlaylistManager.getCurrentPlaylist, or is swapped for the service's
     * own instance when both describe the same playlist, so current-index changes the service
     * makes are seen here.
     */
    private Playlist playlist;

    /**
     * Static and only read in this file; when false, onPrepareOptionsMenu hides the cache items
     * and the context menu offers no download entries.
     */
    private static boolean downloadEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Replaced in onStart with the preference default. playEpisode streams an uncached remote file
     * for STREAM and otherwise downloads it first.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private ProgressBar downloadProgress;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentTrackItem;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * Created on the thread that constructs the activity; used to restore the status text 4500 ms
     * after a deletion notice.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so one instance serves every instance of this activity.
     */
    private static final MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Flipped on every blink tick, so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    /**
     * Used until applyToolbarColor replaces it from the toolbar theme or from
     * onToolbarSwatchReady; it tints the play and pause icons and the text views of the control
     * row.
     */
    private int toolbarIconColor = 0xDFFFFFFF;
    // Toggles the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Before the time label has been looked up, a tick does nothing and the flag does not
            // flip.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Callers test the return value and then use the seekBar field directly, relying on this call
     * having filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24294_activity_title);
    }

    /**
     * Refreshes the bar once per second while the player plays the shown track. It only writes the
     * bar when the service holds this playlist at this index. It stops rescheduling as soon as the
     * service is not playing, so a pause ends the loop after one last update and updateSeekBar has
     * to post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }
            // Neither playing nor paused means stopped or preparing; the loop ends here without
            // reposting.
            if (!audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }
            boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (currentTrack) {
                int pos = audioService.getCurrentPosition();
                // A zero or negative position shows 0:00 instead of being formatted.
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            // While paused the runnable returns here without a repost, so only active playback
            // keeps the refresh going.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Shows exactly one of the play and pause buttons and points the whole control container at
     * the matching listener, so a tap anywhere on it does what the visible button would. For
     * playing=true the pause button shows and a tap on the container pauses.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the shown track in the preferred play mode held in playMode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Pauses only when the service is on the shown track; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Adds an entry once: an id already in the menu is left alone, so a second call for the same
     * id does not duplicate it. All entries share group 0 and order 0, so they appear in the order
     * they are added.
     */
    private static void addContextItem(
            ContextMenu menu,
            int itemId,
            int resId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, resId);
        }
    }

    /**
     * True when the service holds the same playlist, whatever track it is on; stop and rewind
     * require this.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Like isPlaylistActive but also requires the service to be on the shown index. A null service
     * or playlist yields false, which lets callers such as onCreateContextMenu call audioService
     * methods after it without a separate null check.
     */
    private boolean isCurrentTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares against the shown track's URI, not the service's. Null or empty input is false, so
     * the empty string getCurrentFileUri returns when no item is shown never matches.
     */
    private boolean isPlayingFile(String mediaFile) {
        if (mediaFile == null || mediaFile.length() == 0) {
            return false;
        }
        String cur = getCurrentFileUri();
        return mediaFile.equals(cur);
    }

    /**
     * The shown item's URI, or an empty string when there is no playlist or no item at trackIndex;
     * the receivers compare broadcast URIs with this.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem ai = playlist.getItem(trackIndex);
            if (ai != null) {
                return ai.uri;
            }
        }
        return "";
    }

    /**
     * Treats a waiting and an active download alike; false whenever the cache service is unbound.
     */
    private boolean isQueued(String fileToCheck) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(fileToCheck);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Any state other than queued, downloading, downloaded or playing allows a download, including
     * NONE, ERROR and CANCELLED; with no cache service nothing can be downloaded.
     */
    private boolean canDownload(String fileToCheck) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(fileToCheck);
        return status != CacheState.QUEUED
                && status != CacheState.DOWNLOADING
                && status != CacheState.DOWNLOADED
                && status != CacheState.PLAYING;
    }

    /**
     * A recorded cache state wins over the caller's playback-derived default, and NONE, also used
     * when the cache service is unbound, falls back to it. For a Playing broadcast on a file
     * recorded as DOWNLOADED this shows DOWNLOADED; for a file with no record it shows PLAYING.
     */
    private CacheState resolveCacheState(
            String audioFile,
            CacheState defaultState) {
        CacheState status = audioCacheService != null
                ? audioCacheService.getStatus(audioFile)
                : CacheState.NONE;
        if (status != CacheState.NONE) {
            return status;
        }
        return defaultState;
    }

    /**
     * Re-reads the bar from the layout each time, then fills it from the player when the player
     * has the shown track prepared, or from the stored position otherwise. It also reattaches the
     * drag listener and sets the buttons. It returns early while the audio service is unbound, so
     * the connection callback calls it again once the service arrives.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        // Service holding this playlist at this index; the same test as isCurrentTrack, written
        // out.
        boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (audioService.isPrepared() && currentTrack) {
            // The player's duration in milliseconds replaces the estimate loadTrack set from the
            // item's duration in seconds.
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getCurrentPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // A duration of zero or less shows 0:00.
            int dur = audioService.getDuration();
            setTotalTime(dur > 0 ? TimeFormatter.formatMillis(dur) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the once-per-second refresh; progressUpdater keeps reposting itself while
                // playback lasts.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Not the prepared current track, so restore the position from the audio cache
            AudioItem ai = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && ai != null) {
                int progress = audioCacheService.getDownloadProgress(ai.uri);
                if (progress > 0) {
                    // The max is raised so a stored position beyond it is not clamped: with max 0
                    // and a stored 90000 ms, max becomes 90000 and the bar shows the full
                    // position.
                    if (seekBar.getMax() < progress) seekBar.setMax(progress);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // With no cache service or no item the bar goes to zero, but the time label keeps
                // whatever it showed.
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls made in code arrive with fromUser false and are ignored, so
                // only a drag seeks or stores a position.
                if (!fromUser || audioService == null) {
                    return;
                }
                boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                // Only the track the service is on is seeked; for any other track the drag just
                // picks a start point.
                if (currentTrack) {
                    audioService.seekTo(progress);
                }
                // The label and the stored position update even when the track isn't playing, so
                // the next play starts at the dragged point because playEpisode reads
                // getSeekPosition.
                setCurrentTime(TimeFormatter.formatMillis(progress));
                if (audioCacheService != null) {
                    // Also store progress info in cache
                    audioCacheService.setProgress2(getCurrentFileUri(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unused
            }
        });

        // Pause shows only when the service is playing this track; playing another track leaves
        // the play button here.
        updatePlayButtons(audioService.isPlaying() && currentTrack);
    }

    /**
     * Only the progress and label go to zero; the max stays, so a later restoreProgress places the
     * stored position on the same scale.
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
     * Visible when the service holds this playlist and the playlist's current index is a different
     * track from the shown one. The menu is invalidated only when visibility changes, which avoids
     * rebuilding it on every Playing broadcast.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem == null) {
            return;
        }
        boolean visible = gotoCurrentTrackItem.isVisible();
        boolean enable = audioService != null && trackIndex != -1 && isPlaylistActive() &&
                (playlist == null || playlist.getCurrentIndex() != trackIndex);
        if (visible != enable) {
            gotoCurrentTrackItem.setVisible(enable);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the label up once and writes nothing if the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time label.
     */
    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Starts the timer whose ticks run the toggle defined with blinkTimer.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the label visible after stopping, so a tick that hid it does not leave it hidden.
     * While the label has not been looked up yet, the timer is left running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes raw text into the status line; used for download progress, errors, deletion and
     * buffering.
     */
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the line, so an idle track shows no status; every other state shows
     * the text getLabel gives for it.
     */
    private void showCacheStatus(CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText == null) {
            return;
        }
        if (status == CacheState.STOPPED || status == CacheState.READY) {
            statusText.setText("");
        } else {
            statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Hides the download bar; only a PROGRESS broadcast for the shown file makes it visible again.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Brings the download, cancel and delete items in line with the cache state without waiting
     * for onPrepareOptionsMenu, and invalidates the menu only if at least one item changed
     * visibility. Here cancel shows only while the file is DOWNLOADING, not while QUEUED, and
     * downloadEnabled is not read. Items stay null until onCreateOptionsMenu has run and are
     * skipped until then.
     */
    private void updateDownloadMenuItems() {
        boolean invalidateMenu = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        } else {
            String fileToCheck = getCurrentFileUri();
            AudioItem ai = playlist.getItem(trackIndex);
            // A file counts as downloadable here only if its item is downloadable and not cached
            // yet; download and cancel depend on this, delete on the reverse.
            boolean cacheableFile = ai != null
                && ai.isDownloadable()
                && !audioCacheService.isCached(fileToCheck);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean enable = cacheableFile && canDownload(fileToCheck);
                if (visible != enable) {
                    downloadItem.setVisible(enable);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean enable = cacheableFile
                        && audioCacheService.getStatus(fileToCheck) == CacheState.DOWNLOADING;
                if (visible != enable) {
                    cancelDownloadItem.setVisible(enable);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete is shown only for a downloadable item whose file is cached.
                boolean enable = ai != null && ai.isDownloadable() && audioCacheService.isCached(getCurrentFileUri());
                if (visible != enable) {
                    deleteItem.setVisible(enable);
                    invalidateMenu = true;
                }
            }
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Registered in onStart for five player actions and unregistered in onStop, so it only sees
     * broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // STATE_CHANGED carries the new state name, the player type and the item being played.
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                final String newStateName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                final AudioItem ai = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
                // The controls follow a broadcast only when it is for player type 2, which is the
                // type this activity sets on the service, and when its item is the one the
                // playlist marks current while that is also the shown track. Any other broadcast
                // returns the controls to idle, at the shown track's saved position.
                boolean valid = playerType == 2
                        && playlist != null
                        && ai != null
                        && playlist.getCurrentIndex() == trackIndex
                        && ai.isSameAs(playlist.getCurrentItem());
                if (!valid) {
                    resetSeekBar();
                    // restoreProgress puts back the shown track's stored position after the reset;
                    // a stored zero leaves the bar at zero.
                    restoreProgress(getCurrentFileUri());
                    updatePlayButtons(false);
                    stopBlinking();
                    return;
                }
                // The state extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
                updatePlayButtons(newState == AudioService.PlaybackState.Playing);
                // Playing refreshes the bar, which also starts the per-second refresh, and shows
                // the recorded cache state, falling back to PLAYING.
                if (newState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlinking();
                    String audioFile = getCurrentFileUri();
                    CacheState cacheState = resolveCacheState(audioFile, CacheState.PLAYING);
                    showCacheStatus(cacheState);
                } else if (newState == AudioService.PlaybackState.Paused) {
                    // Paused makes the current time blink and shows the PAUSED label.
                    startBlinking();
                    showCacheStatus(CacheState.PAUSED);
                } else if (newState == AudioService.PlaybackState.Stopped) {
                    // Stopped resets the bar to zero and shows the recorded cache state, falling
                    // back to STOPPED, which showCacheStatus renders as an empty line.
                    resetSeekBar();
                    stopBlinking();
                    String audioFile = getCurrentFileUri();
                    CacheState cacheState = resolveCacheState(audioFile, CacheState.STOPPED);
                    showCacheStatus(cacheState);
                } else if (newState == AudioService.PlaybackState.Preparing) {
                    stopBlinking();
                    // While preparing, buffering is shown only for a downloadable file without a
                    // local copy; a cached or local file prepares without that message.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null
                            && item.isDownloadable()
                            && (audioCacheService == null
                                || !audioCacheService.isCached(item.uri)
                            )
                         ) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                if (AudioService.PlaybackState.valueOf(newStateName) == AudioService.PlaybackState.Playing) {
                    // The go-to item is reconsidered once playback runs; other states leave it as
                    // it was.
                    updateGotoTrackItem();
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED applies only when its file is the shown one; the position is
                // shown and also stored, so leaving the track and returning restores it.
                final String mediaFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (isPlayingFile(mediaFile)) {
                    final int pos = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    if (audioCacheService != null) {
                        // Also store progress info in cache
                        audioCacheService.setProgress2(mediaFile, pos);
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This event is currently ignored
            } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to a new track only when it plays this playlist; a broadcast
                // for the track already shown does nothing.
                int newIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(newIndex);
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action) && audioService != null) {
                showCacheStatus(CacheState.ERROR);
            }
        }
    }

    /**
     * Reports download progress, cancellation and errors for the shown file; a broadcast with a
     * missing or empty FROM_URI, or for another file, is dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFile = getCurrentFileUri();
                    if (fromUri.equals(currentFile)) {
                        long bytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
                        // With a known total the status shows bytes of total and the bar tracks
                        // the download; with a total of zero only the byte count is shown and the
                        // bar is left alone.
                        if (total > 0) {
                            showStatusMessage(TimeFormatter.formatByteProgress(context, bytes, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both values go through the same conversion, so max and progress stay
                            // on one scale.
                            final int progress = TimeFormatter.toProgressUnits(bytes);
                            final int max = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar hides once progress reaches max, so a finished download
                                // does not leave a full bar on screen.
                                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatusMessage(TimeFormatter.formatBytes(context, bytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Each progress update re-checks the menu items, so download and cancel
                        // follow the cache state as it changes.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFile = getCurrentFileUri();
                    if (fromUri.equals(currentFile)) {
                        showCacheStatus(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFile = getCurrentFileUri();
                    if (fromUri.equals(currentFile)) {
                        // A message from the broadcast is shown as text; without one the generic
                        // ERROR label is used.
                        String message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache actions listed there; the file-based branches act only
     * when their URI equals the shown one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24294_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFile = getCurrentFileUri();
                    if (fromUri.equals(currentFile)) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached are handled alike: bar
                // hidden, menu re-checked, DOWNLOADED shown and stored.
                final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFile = getCurrentFileUri();
                    if (fromUri.equals(currentFile)) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();

                        showCacheStatus(CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // Unless the player is playing or paused on this track the position is
                            // -1, so only the status is stored.
                            final int pos = isCurrentTrack()
                                    && (audioService.isPlaying() || audioService.isPaused())
                                    ? audioService.getCurrentPosition()
                                    : -1;
                            if (pos != -1) {
                                audioCacheService.setProgressAndStatus(fromUri, pos, CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFile = getCurrentFileUri();
                    if (fromUri.equals(currentFile)) {
                        showStatusMessage(context.getString(R.string.status_deleted));
                        // The deletion notice stays for 4500 ms, after which the line shows what
                        // the player or cache reports at that time. The runnable reads the service
                        // fields when it runs, so if onStop has cleared them it only re-checks the
                        // menu, which then hides the cache items.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            CacheState status = audioCacheService.getStatus(getCurrentFileUri());
                                            showCacheStatus(status);
                                        }
                                    } else if (audioCacheService != null) {
                                        CacheState status = audioCacheService.getStatus(getCurrentFileUri());
                                        showCacheStatus(status);
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }
                        Toast toast = Toast.makeText(Podcast24294_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFile = getCurrentFileUri();
                    if (fromUri.equals(currentFile)) {
                        showCacheStatus(CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFile = getCurrentFileUri();
                    if (fromUri.equals(currentFile)) {
                        String message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Here the file comes from the FILE extra rather than FROM_URI. The STATUS extra
                // must name a CacheState constant: a missing one is ignored and an unknown one
                // makes valueOf throw.
                final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    final String currentFile = getCurrentFileUri();
                    if (fromUri.equals(currentFile)) {
                        final String newStateName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
                        final CacheState newState = newStateName != null
                                ? CacheState.valueOf(newStateName)
                                : null;
                        if (newState != null) {
                            showCacheStatus(newState);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Connection for the player. The service arrives through the binder's serviceReference; a null
     * result returns before audioServiceBound is set, so nothing treats the player as present.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            updateSeekBar();

            // With a playlist shown: a service without a playlist takes this one. A service
            // holding another playlist takes it only when that one is not preparing, playing or
            // paused, so other playback is not cut off. A service already holding the same
            // playlist lends its instance, so both share one current index.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (!playlist.isSamePlaylist(servicePlaylist)) {
                        AudioService.PlaybackState state = servicePlaylist.playbackState;
                        if (state != AudioService.PlaybackState.Preparing
                                && state != AudioService.PlaybackState.Playing
                                && state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value the state receiver requires before it
                            // follows a broadcast.
                            audioService.playerType = 2;
                        }
                    } else {
                        playlist = servicePlaylist;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to and cache items depend on the playlist now in use, so the menu is
                // rebuilt.
                supportInvalidateOptionsMenu();

                // Restores the blinking time when the player is already paused on the shown track
                // at bind time.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem ai1 = playlist.getCurrentItem();
                    if (ai1 != null && ai1.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // With no playlist yet, the activity adopts the service's playlist only when the
                // player type is 2 and the playlist names this activity class exactly or by a tag
                // the class name contains; it then shows that playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String thisClass = Podcast24294_Episode.this.getClass().getName();
                        if (thisClass.equals(servicePlaylist.activityClassName)
                                || thisClass.contains(servicePlaylist.activityTag)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the reference so later calls see the player as absent. audioBindRequested
            // stays set, so onStart does not bind again until onStop has unbound.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Connection for the cache. The file selection and merge below run before any per-file
            // query, in the same order onStart uses when the connection already exists.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService == null) {
                return;
            }
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast24294_cache.dat");
            // Shows the shown track's cache state and refreshes the menu, which hid the cache
            // items while no service was bound.
            if (playlist != null) {
                AudioItem ai = playlist.getItem(trackIndex);
                if (ai != null) {
                    updateCacheStatus(ai.uri);
                    boolean currentTrack = audioService != null && audioService.isPrepared()
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;
                    // For the track the player holds prepared, the seek bar follows the player.
                    // Only other tracks take their stored position.
                    if (!currentTrack) {
                        restoreProgress(ai.uri);
                    }
                }
                updateDownloadMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Keeps references to the items that updateGotoTrackItem and updateDownloadMenuItems toggle
     * later; those methods skip them while these fields are null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // Share sits on the action bar with its own icon when enabled; otherwise it is removed so
        // it cannot be chosen.
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share action if sharing isn't enabled
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes every item each time the menu is invalidated. The go-to item compares the
     * playlist's current index with the shown one, so -1, no current track, hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(currentPlaylist
                        && currentTrack != -1
                        && currentTrack != trackIndex);
            }
        }

        // Without downloads enabled, a cache service or a playlist, all three cache items are
        // hidden.
        if (!downloadEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String fileToCheck = getCurrentFileUri();
            AudioItem ai = playlist.getItem(trackIndex);
            boolean cacheableFile = ai != null
                    && ai.isDownloadable()
                    && !audioCacheService.isCached(fileToCheck);
            if (downloadItem != null) {
                downloadItem.setVisible(cacheableFile && canDownload(fileToCheck));
            }
            if (cancelDownloadItem != null) {
                // Cancel is offered here for queued as well as running downloads.
                cancelDownloadItem.setVisible(cacheableFile && isQueued(fileToCheck));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(ai != null && ai.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Shows the playlist's current track; without a playlist, or with no current index, a
            // toast says which case applies.
            case R.id.goto_current_track:
                int errorMessage;
                if (playlist != null) {
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        loadTrack(current);
                        return true;
                    } else {
                        errorMessage = R.string.no_current_track;
                    }
                } else {
                    errorMessage = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return true;
            // A bound cache service downloads directly; otherwise an action intent starts the
            // service with the file and autoplay off.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancel needs a bound cache service; without one the selection does nothing.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            // Builds the shared text from the title, then in brackets whichever of artist, album
            // and a short formatted date exist, separated by commas, then a space and the URI. For
            // an item titled Ep 5 with artist Host, album Show and no date, the text is Ep 5
            // (Host, Show) followed by the URI; it is then placed into the listening_to string.
            case R.id.share:
                String message = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        message = ai.title;
                        String creator = ai.artist;
                        String source = ai.album;
                        String date = ai.date;
                        boolean haveCreator = creator != null && creator.length() > 0;
                        boolean haveSource = source != null && source.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;
                        if (haveCreator || haveSource || haveDate) {
                            message += " (";
                            if (haveCreator) {
                                message += creator;
                                if (haveSource) {
                                    message += ", " + source;
                                }
                                if (haveDate) {
                                    // A date that DateParser cannot parse is left out of the text.
                                    Date dPubDate = DateParser.parse(date);
                                    if (dPubDate != null) {
                                        message += ", " + DateUtils.formatDateTime(this, dPubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveSource) {
                                message += source;
                                if (haveDate) {
                                    Date dPubDate = DateParser.parse(date);
                                    if (dPubDate != null) {
                                        message += ", " + DateUtils.formatDateTime(this, dPubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveDate) {
                                Date dPubDate = DateParser.parse(date);
                                if (dPubDate != null) {
                                    message += DateUtils.formatDateTime(this, dPubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            message += ")";
                        }
                        message += " ";
                        message += ai.uri;
                    }
                    title = message;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            case R.id.rewind:
                // The shown track's stored position becomes zero, but the service and the bar
                // reset only when the service is on the shown track.
                if (isPlaylistActive()) {
                    if (isCurrentTrack()) {
                        audioService.seekTo(0);
                    }
                    if (audioCacheService != null && playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            audioCacheService.setProgress2(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Stop goes to the service as an action intent, and only when it holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ids 11 to 19 are the entries added by onCreateContextMenu. Entries that return directly skip
     * the analytics call after the switch; 14, 15 and an 11 that found its item break out to reach
     * it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                // Download and Play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        // A fresh id is generated for each request and passed with the playlist,
                        // index and title to build the pending intent that the cache service
                        // receives with autoplay set.
                        int notificationId = IdGenerator.nextId();
                        PendingIntent pi = Podcast24294.createPlayIntent(
                                this,
                                playlist,
                                trackIndex,
                                ai.title,
                                notificationId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, pi);
                        } else {
                            intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at trackIndex, so nothing is
                // started.
                return true;
            case 12:
                // Download Only
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel Download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14:
                // Stream Only
                playEpisode(PlayerType.STREAM);
                break;
            case 15:
                // Play
                playEpisode(playMode);
                break;
            case 16:
                // Pause
                if (isCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    if (isCurrentTrack()) {
                        audioService.seekTo(0);
                    }
                    if (audioCacheService != null && playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            audioCacheService.setProgress2(ai.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the long-press menu for the control row. The header is set even when no entries
     * follow; entries need a bound cache service and a playlist. A downloadable file not yet
     * cached gets download, cancel, stream, pause and stop as its state allows; any other file
     * gets play, pause and stop. Rewind and delete can be added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem ai = playlist.getItem(trackIndex);
        boolean cacheableFile = ai != null
                && ai.isDownloadable()
                && !audioCacheService.isCached(getCurrentFileUri());
        if (cacheableFile) {
            if (downloadEnabled && canDownload(getCurrentFileUri())) {
                addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addContextItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueued(getCurrentFileUri())) {
                addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            String file = getCurrentFileUri();
            boolean allowStream = false;
            if (audioCacheService != null) {
                CacheState status = audioCacheService.getStatus(file);
                // Streaming is offered only when the file is in none of the listed states, in
                // which it is already being fetched or played.
                allowStream = status != CacheState.STREAMING
                        && status != CacheState.DOWNLOADING
                        && status != CacheState.DOWNLOADED
                        && status != CacheState.PLAYING
                        && status != CacheState.PAUSED;
            }
            if (allowStream) {
                addContextItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrack() && audioService.isPlaying()) {
                addContextItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addContextItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService == null) {
                // With no audio service isCurrentTrack is false, so the condition short-circuits
                // and Play is added without a call on the null service.
                if (!isCurrentTrack() || !audioService.isPlaying()) {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrack() || !audioService.isPlaying()) {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack() && audioService.isPlaying()) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind is offered only when the bar is past zero; the bar holds either the player's
        // position or the stored one.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addContextItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any cached file; audioCacheService is non-null here because of the
        // return above.
        if (audioCacheService.isCached(getCurrentFileUri())) {
            addContextItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Runs on every start. The playlist and track come first so the bind callbacks and the seek
     * bar see them. Binds and receiver registrations are guarded by flags and null fields, so a
     * second start before onStop adds nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // A playlist kept from an earlier start is reused rather than fetched again.
            playlist = Podcast24294_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known index is reloaded; otherwise the TRACK_INDEX extra of the launching intent
            // selects one, and -1 leaves nothing loaded.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int position = intent.getIntExtra("TRACK_INDEX", -1);
                    if (position != -1) {
                        loadTrack(position);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            // The bind intent carries player type 2, the value this activity also sets on the
            // service in playEpisode.
            Intent service = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
            service.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running after onStop unbinds, since a
            // started service outlives its bindings until it is stopped.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast24294_cache.dat");
        }
        // The receivers are recreated on each start because onStop unregisters them and sets these
        // fields to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Returns early while the player is not connected yet; the connection callback repeats the
        // call.
        updateSeekBar();
    }

    /**
     * Sends the play intent, then binds with it if the player is not bound yet, so the connection
     * callback refreshes the bar; when already bound it refreshes the bar itself. The request flag
     * is set so onStop unbinds.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * The bar position in milliseconds is where playback starts; with no bar it is zero.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void updateCacheStatus(String fileToCheck) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(fileToCheck);
            showCacheStatus(status);
        }
    }

    /**
     * Plays the shown track along one of three paths. A local file or asset plays at once. A
     * remote downloadable file that isn't a live stream plays from the cache if stored, streams in
     * STREAM mode, or else is downloaded first. Each path stores the bar position for the file
     * before starting; the local path only does so with a bound cache service.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets this playlist first so the TRACK_INDEX extra refers to it, and player
        // type 2 makes the state receiver follow its broadcasts.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem ai = playlist.getItem(trackIndex);
        if (ai == null) {
            return;
        }
        Intent intent;
        if (ai.isLocalFile() || ai.isAsset()) {
            intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

            int pos = getSeekPosition();
            intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", pos);
            if (audioCacheService != null) {
                audioCacheService.setProgress2(ai.uri, pos);
            }
            showCacheStatus(CacheState.PLAYING);
            startAudioService(intent);
        } else if (!ai.isLiveStream() && ai.isDownloadable()) {
            // A remote file cannot be played without the cache service, which decides whether a
            // local copy exists.
            if (audioCacheService == null) {
                Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            if (audioCacheService.isCached(ai.uri)) {
                intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

                int pos = getSeekPosition();
                intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", pos);
                audioCacheService.setProgress2(ai.uri, pos);
                // Shows STREAMING if the player is already streaming this file, otherwise PLAYING
                // for the cached copy.
                CacheState cacheState = audioService != null
                        && isPlayingFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming()
                        ? CacheState.STREAMING
                        : CacheState.PLAYING;
                showCacheStatus(cacheState);
                startAudioService(intent);
            } else if (playerType == PlayerType.STREAM) {
                // Stream without downloading the file
                intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

                int pos = getSeekPosition();
                intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", pos);
                audioCacheService.setProgress2(ai.uri, pos);
                // Shows PLAYING if the player is already playing a local copy of this file,
                // otherwise STREAMING.
                CacheState cacheState = audioService != null
                        && isPlayingFile(audioService.getCurrentItem().uri)
                        && audioService.isPlayingLocalFile()
                        ? CacheState.PLAYING
                        : CacheState.STREAMING;
                showCacheStatus(cacheState);
                startAudioService(intent);
            } else {
                // A file already queued, downloading, downloaded or playing is not requested
                // again, and no message is shown.
                if (canDownload(ai.uri)) {
                    String fromUri = ai.uri;
                    if (fromUri != null && fromUri.length() > 0) {
                        // Downloads need external storage; without it a toast explains and nothing
                        // starts.
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // Store the current seek position
                            int pos = getSeekPosition();
                            audioCacheService.setProgress2(ai.uri, pos);

                            // Passes true where the download-only menu path passes false; a false
                            // result means the service did not take the request, and a toast
                            // reports it.
                            boolean started = audioCacheService.download(fromUri, true);
                            if (!started) {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * A pause for a track other than the one the service plays is ignored. The cache state is set
     * to PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }

        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
        if (currentTrack) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Reads the file's stored value as a position in milliseconds and puts it on the bar, raising
     * the max if needed. A stored value of zero or less leaves bar and label untouched, which is
     * why callers reset first when they want zero.
     */
    private void restoreProgress(String fileToCheck) {
        if (audioCacheService != null) {
            int pos = audioCacheService.getDownloadProgress(fileToCheck);
            if (pos > 0 && getSeekBar() != null) {
                if (seekBar.getMax() < pos) seekBar.setMax(pos);
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            }
        }
    }

    /**
     * Makes the given index the shown track. It fills title, position in the playlist, relative
     * date, description and artist, then the cache status, the stored position and the menu items.
     * It ends by matching the controls to the player's current state. An index with no item
     * changes nothing, trackIndex included.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem ai = playlist.getItem(trackIndex);
        if (ai == null) {
            return;
        }
        this.trackIndex = trackIndex;
        String title = ai.title;
        String description = ai.description;
        String timeAgo = "";
        // A parsable date becomes an abbreviated relative span at minute resolution; an unparsable
        // one is shown as stored, and no date hides the line.
        if (ai.date != null && ai.date.length() > 0) {
            Date dPubDate = DateParser.parse(ai.date);
            Date dNow = new Date();
            if (dPubDate != null) {
                timeAgo = DateUtils.getRelativeTimeSpanString(dPubDate.getTime(), dNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                timeAgo = ai.date;
            }
        }
        TextView txtTitle = (TextView) findViewById(R.id.title_text);
        if (txtTitle != null) {
            txtTitle.setText(title);
        }
        TextView txtTrack = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Shows a one-based position: index 2 in a playlist of 10 fills the string with 3 and
            // 10.
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (txtTrack != null) {
                txtTrack.setText(trackText);
                txtTrack.setVisibility(View.VISIBLE);
            }
        } else if (txtTrack != null) {
            txtTrack.setVisibility(View.GONE);
        }
        TextView txtDate = (TextView) findViewById(R.id.date_text);
        if (timeAgo != null && timeAgo.length() > 0) {
            if (txtDate != null) {
                txtDate.setText(timeAgo);
                txtDate.setVisibility(View.VISIBLE);
            }
        } else if (txtDate != null) {
            txtDate.setVisibility(View.GONE);
        }
        TextView txtDescription = (TextView) findViewById(R.id.description_text);
        if (txtDescription != null) {
            // Only a null description falls back to the placeholder; an empty one is shown empty.
            txtDescription.setText(description == null ? getString(R.string.no_description) : description);
        }
        TextView txtArtistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView txtArtist = (TextView) findViewById(R.id.artist_text);
        String artist = ai.artist != null ? ai.artist : "";
        // Heading, divider and text for the artist are shown or hidden together.
        if (artist.length() > 0) {
            if (txtArtistHeading != null) {
                txtArtistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (txtArtist != null) {
                txtArtist.setText(artist);
                txtArtist.setVisibility(View.VISIBLE);
            }
        } else {
            if (txtArtistHeading != null) {
                txtArtistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (txtArtist != null) {
                txtArtist.setVisibility(View.GONE);
            }
        }
        updateCacheStatus(ai.uri);
        // Hide the download progress unless this file is being downloaded
        CacheState status = audioCacheService != null
                ? audioCacheService.getStatus(ai.uri)
                : CacheState.NONE;
        if (status != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The item's duration is in seconds and the bar works in milliseconds, so 1800 s gives a
        // max of 1800000. With no duration the total label and the bar max keep their previous
        // values.
        if (ai.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(ai.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(ai.duration * 1000);
            }
        }
        restoreProgress(ai.uri);
        updateGotoTrackItem();
        updateDownloadMenuItems();

        // Order matters here. restoreProgress above set the stored position; a playing service
        // then overwrites it through updateSeekBar, and a stopped one sets it again after
        // resetSeekBar.
        if (audioService != null) {
            // Pause shows here while the player plays any track; in the Playing case updateSeekBar
            // narrows this to the shown track when the bar exists.
            updatePlayButtons(audioService.isPlaying());
            AudioService.PlaybackState newState = audioService.getPlaybackState();
            if (newState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                String audioFile = getCurrentFileUri();
                CacheState cacheState = resolveCacheState(audioFile, CacheState.PLAYING);
                showCacheStatus(cacheState);
            } else if (newState == AudioService.PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheState.PAUSED);
            } else if (newState == AudioService.PlaybackState.Stopped){
                resetSeekBar();
                restoreProgress(ai.uri);
                stopBlinking();
                String audioFile = getCurrentFileUri();
                CacheState cacheState = resolveCacheState(audioFile, CacheState.STOPPED);
                showCacheStatus(cacheState);
            } else if (newState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    // Re-reads the item at the shown index, the same item loaded at the top.
                    ai = playlist.getItem(this.trackIndex);
                    if (ai != null
                            && ai.isDownloadable()
                            && (audioCacheService == null
                                || !audioCacheService.isCached(ai.uri)
                            )
                       ) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache, then unbinds whichever connection was bound or requested and resets both
     * flags, so the next onStart binds again. Receivers are unregistered so broadcasts no longer
     * update the stopped screen.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Runs while audioCacheService is still set; after the unbind below the reference is null.
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the track index is saved, under Track; onCreate reads it back.
        outState.putInt("Track", trackIndex);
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
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer is stopped only here; onStop leaves it running.
        blinkTimer.stop();
    }

    /**
     * Sets up what lasts for the activity's lifetime: broadcast manager, inflated control row with
     * listeners and context menus, activity id, restored track index, banner and tint. The track
     * itself is loaded in onStart, which reads the trackIndex set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24294_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            // If nothing was inflated, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the container opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast24294");
        }
        if (savedInstanceState != null) {
            // Restores the index saved by onSaveInstanceState; loadTrack runs here only if a
            // playlist is already set.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24294_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the icon color from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * A swatch color of -1 means none was found: the backgrounds stay and only the icon color is
     * applied, where -1 again selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    // -1 takes the icon color from the toolbar theme, if one is set
    private void applyToolbarColor(int iconColor) {
        // When the theme lookup returns 0, no theme is set and the current color is kept.
        if (iconColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, themeResId));
            }
        } else {
            toolbarIconColor = iconColor;
        }

        // The chosen color is applied to both icons and to five text views of the control row.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(toolbarIconColor);
        }
        txtView = (TextView) findViewById(R.id.status_text);
        if (txtView != null) {
            txtView.setTextColor(toolbarIconColor);
        }
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(toolbarIconColor);
        }
        txtView = (TextView) findViewById(R.id.track_text);
        if (txtView != null) {
            txtView.setTextColor(toolbarIconColor);
        }
        txtView = (TextView) findViewById(R.id.date_text);
        if (txtView != null) {
            txtView.setTextColor(toolbarIconColor);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new launch intent replaces the stored one so later getIntent calls see it. A null
        // playlist from the manager keeps the current one, and an index of -1 keeps the shown
        // track.
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast24294_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Called by the base class when loading is deferred; repeats the banner load from onCreate
        // into the same layout.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
