/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching
 * through two bound services: one plays audio, the other downloads and tracks cached files. Each
 * onStart loads the playlist and the shown track, binds both services and registers three local
 * broadcast receivers. Each onStop saves the cache, unbinds the services and unregisters the
 * receivers, so the service references can only be used between those two calls. User actions from
 * the buttons, context menu, options menu and seek bar reach the services as direct calls or
 * started intents. The services answer with broadcasts that update the seek bar, play/pause
 * buttons, status text and menu visibility, all for the item picked by playlist and trackIndex.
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
 * Most of the short overrides in this class are hooks that MivorioActivity calls to set up the
 * toolbar, analytics and parent navigation; each returns a fixed value or a resource.
 */
public class Podcast30507_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate resolves it. showTrack then uses it to look up an activity name.
     */
    int activityId = -1;

    /**
     * Holds -1 while no track is shown. Only showTrack changes it, and only when the playlist has
     * an item at the requested index. onCreate also restores it from saved state. Every service
     * and cache comparison in this class checks the service's current track against this index.
     */
    private int trackIndex = -1;

    private boolean showShareItem = true;

    /**
     * Starts as STREAM and is replaced in each onStart from the podcast preferences. The play
     * button and context item 15 pass it to playTrack.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper. The
     * delayed status refresh posted after a delete therefore runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;

    /**
     * Default tint for the controls and labels. applyColors replaces it from the theme or from the
     * toolbar swatch.
     */
    private int toolbarTintColor = 0xDfffffff;

    private TextView currentTimeText;

    private TextView totalTimeText;

    private TextView statusText;

    private ProgressBar downloadProgressBar;

    private SeekBar seekBar;

    /**
     * Looks the view up on first use and caches it. onStop clears the field, so the next call
     * after a restart finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View controlsLayout;

    private Playlist playlist;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or onStop. Every use of
     * it must allow for null while the binding is still pending.
     */
    private AudioService audioService;

    private boolean audioServiceBound;

    /**
     * Set to true when a bind is requested, so onStart does not request a second bind while the
     * first one is still connecting. onStop resets it together with audioServiceBound.
     */
    private boolean audioServiceBinding;

    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    /**
     * Static, so the value is shared by every instance of this screen. It gates the download items
     * in the context menu and the options menu.
     */
    private static boolean downloadEnabled = true;

    private boolean cacheServiceBinding;

    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Assigned in onCreate. The receivers registered in onStart and removed in onStop use this
     * same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30507_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Returns the cache service's state for the key unless that state is NONE or the service is
     * not bound; in either of those cases the caller's fallback is returned. For example, with the
     * cache reporting DOWNLOADED and a fallback of PLAYING, the result is DOWNLOADED. With the
     * cache reporting NONE, the result is PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String key, CacheItem.CacheState currentState) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(key);
        }
        if (status != CacheItem.CacheState.NONE) {
            return status;
        }
        return currentState;
    }

    /**
     * Takes -1 to mean that no tint was supplied, and then derives the tint from the theme's
     * toolbar text color. Any other value is used as the tint directly. The tint is then applied
     * to the play/pause images and to the time, status, track and date labels.
     */
    private void applyColors(int tintColor) {
        if (tintColor == -1) {
            int themeRestId = ThemeUtils.resolveAttribute(Podcast30507_Episode.this, R.attr.toolbar_theme);
            // When the theme lacks the toolbar_theme attribute, the lookup returns 0 and the
            // previous toolbarTintColor is kept.
            if (themeRestId != 0) {
                int textColorId = ThemeUtils.getThemeTextColor(Podcast30507_Episode.this, themeRestId);
                toolbarTintColor = ThemeUtils.getTintColor(textColorId);
            }
        } else {
            toolbarTintColor = tintColor;
        }

        // Each view is looked up and null-checked one by one, so a layout without some of these
        // ids still gets the rest tinted.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(toolbarTintColor);
        }
        TextView statusTextLabel = (TextView) findViewById(R.id.status_text);
        if (statusTextLabel != null) {
            statusTextLabel.setTextColor(toolbarTintColor);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(toolbarTintColor);
        }
        TextView itemTitleLabel = (TextView) findViewById(R.id.track_text);
        if (itemTitleLabel != null) {
            itemTitleLabel.setTextColor(toolbarTintColor);
        }
        TextView dateTimeLabel = (TextView) findViewById(R.id.date_text);
        if (dateTimeLabel != null) {
            dateTimeLabel.setTextColor(toolbarTintColor);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onToolbarSwatchReady(int color, int tint) {

        // Update the controls background color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(toolbarColor);
            }

            // Reuses the same variable to paint the episode header the same color as the controls.
            controlsHolder = (LinearLayout) findViewById(R.id.episode_header);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(tint);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Static and shared by all instances. It is only consulted to decide whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30507_activity_title);

        // The controls are a ViewStub in the main layout and are inflated here with the
        // episode_controls layout before any of their buttons are looked up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the ViewStub does not overwrite the id of the inflated root view, so the
            // root keeps whatever id the episode_controls layout gives it.
            stub.setInflatedId(View.NO_ID);

            View result = stub.inflate();
            if (result == null) {
                // Hide the viewstub
                stub.setVisibility(View.GONE);
            }
        }

        // Set up click handlers for the play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons and their container means a long press opens the menu built
            // in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsLayout == null) {
            controlsLayout = findViewById(R.id.buttons);
        }
        if (controlsLayout != null) {
            registerForContextMenu(controlsLayout);
        }

        // Resolved once per instance, because the -1 check skips the lookup when the field is
        // already set.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(Podcast30507_Episode.this,
                    "com.mivorio.dev381207.app648057.Podcast30507");
        }

        // Reads back the index written under "Track" by onSaveInstanceState. The track is shown
        // here only when a playlist is already set; otherwise onStart shows it once the playlist
        // has been loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        // Runs only when a playlist is already set and no index came from saved state. It then
        // takes the index from the launching intent's TRACK_INDEX extra, or -1 when the extra is
        // absent.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex2 = intent.getIntExtra(
                            "TRACK_INDEX", -1);

                    playlist = Podcast30507_PlaylistManager
                            .getCurrentPlaylist();
                    showTrack(trackIndex2);
                }
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same banner load runs again from onDelayedAdLoad.
        AdLoader.loadBanner(Podcast30507_Episode.this, adLayout);

        // Set the volume controls to control the music not the ringtone
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize default colors
        applyColors(-1);
    }

    /**
     * Adds the item only when the menu does not already hold that id. This keeps the menu free of
     * duplicates even if several of the checks below choose the same action.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int titleResId) {
        MenuItem item = menu.findItem(menuItemId);
        if (item == null) {
            menu.add(0, menuItemId, 0, titleResId);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Podcast30507_Episode.this, adLayout);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from the live state of both services. Ids 11 to 19 are local
        // constants, and onContextItemSelected matches them to their actions. When the cache
        // service or the playlist is missing, only the header title is set.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            // Decide which menu items to show
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers remote items that are not yet cached, which can only be streamed
            // or downloaded. Local or cached items, and remote items that are already cached, fall
            // through to the else branches.
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFilePath())) {
                // This file is available only for streaming
                if (downloadEnabled) {
                    // Both download choices need downloadEnabled and a status that isDownloadable
                    // accepts, for example NONE or CANCELLED but not QUEUED or DOWNLOADED.
                    if (isDownloadable(getCurrentFilePath())) {
                        // Can be added to download queue
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                        // Can be added to download queue
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isDownloadPending(getCurrentFilePath())) {
                    // Can be cancelled
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only while the file is not already streaming, downloading,
                // downloaded, playing or paused in the cache's records.
                boolean showStream = false;
                if (audioCacheService != null) {
                    String path = getCurrentFilePath();
                    CacheItem.CacheState status = audioCacheService.getStatus(path);
                    showStream = (status != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED);
                }

                if (showStream) {
                    // Not currently in the process of streaming,
                    // downloading, or already downloaded.
                    // Can be queued for streaming.
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive is true only when audioService is set, so the isPlaying
                // calls that follow it never run against a null service.
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying()) {
                        // Can be paused
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying()
                            || audioService.isPaused()) {
                        // Can be stopped
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else if (audioService == null) {
                // In this branch audioService is null, which makes isCurrentTrackActive false; the
                // || stops after its first operand, so Play is always added.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    // Can be played
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Offers Play unless this exact track is already playing, for example when the
                // service is paused on it or busy with another track.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    // Can be played
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying()) {
                        // Can be paused
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying()
                            || audioService.isPaused()) {
                        // Can be stopped
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Uses the field directly rather than getSeekBar, so Rewind is left out while the
            // field is null after onStop, or when the bar already sits at 0.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered for any cached file, whatever branch was taken above.
            if (audioCacheService.isCached(getCurrentFilePath())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The ids are the same numeric constants that onCreateContextMenu passed to addMenuItem.
        switch (item.getItemId()) {
            case 14: // Stream
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 12: // Download
                // With the cache service bound, it is called directly. Otherwise the same request
                // goes out as a DOWNLOAD intent that starts the cache service, with AUTOPLAY
                // false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFilePath(), false);
                } else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh id for each request keeps the PendingIntents of separate
                        // download-and-play requests apart.
                        int callbackId = IdGenerator.nextId();
                        // The PendingIntent carries the playlist, the index and the title, so that
                        // this track can start playing once the download finishes. It is passed to
                        // startDownload, or put in the AUTOPLAY_INTENT extra when the service is
                        // not bound.
                        PendingIntent pi = Podcast30507
                                .buildPlayPendingIntent(Podcast30507_Episode.this,
                                        playlist, trackIndex, audioItem.title,
                                        callbackId);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFilePath(), false, true, pi);
                        } else {
                            intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilePath());
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                // When there is no playlist or item, the selection is still consumed and nothing
                // is sent.
                return true;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                    return true;
                }
                return true;
            case 15: // Play
                playTrack(playbackMode);
                getActivityTitleForAnalytics();
                return true;
            case 16: // Pause
                // Pause is sent only when the service is on this exact track; otherwise the
                // selection is swallowed.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                    return true;
                }
                return true;
            case 17: // Stop
                // Stop goes to the service as a started intent, and only while the service holds
                // this screen's playlist, even if it is on another track of that playlist.
                if (isPlaylistActive()) {
                    // Stop the service
                    intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            case 18: // Rewind
                // Rewind always resets the stored progress of the shown item. The service seek and
                // the seek bar reset happen only when the service is on this same track.
                if (isPlaylistActive()) {
                    // Update the service's seek position
                    if (isCurrentTrackActive()) {
                        audioService.seekTo(0);
                    }

                    // Update the cache progress
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            audioCacheService.setProgress2(playlistItem.uri, 0);
                        }
                    }

                    // Update the seek bar and time display
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            case 19: // Delete
                // Same bound or started fallback as the download case, but with the DELETE action.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFilePath());
                } else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Shared by the play button and, through updatePlayControls, by the controls container when
     * nothing is playing here.
     */
    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    };

    private final View.OnClickListener pauseClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            pausePlayback();
        }
    };

    private boolean blinkVisible;

    /**
     * The runnable flips the current-time label between visible and invisible on each tick, so a
     * paused track's time blinks. startBlink and stopBlink drive the timer, and stopBlink leaves
     * the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText
                        .setVisibility(blinkVisible ? View.VISIBLE
                                : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and copies it to the seek bar. It reschedules
     * itself only while the service is playing, so a pause or stop ends the loop after one more
     * run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    // The position is copied only when the service holds this playlist and is on
                    // this screen's track, so another track's position never lands on this bar.
                    boolean isOurPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isOurTrack = isOurPlaylist && audioService.currentTrackIndex == trackIndex;

                    if (isOurTrack) {
                        int position = audioService.getCurrentPosition();
                        // A position of 0 or below shows 0 and "0:00" instead of being formatted.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Re-finds the seek bar and fills it from the best source. A prepared service on this track
     * gives the duration and live position, and while it plays the once-a-second updater is
     * started. Otherwise the cache's stored progress is used. It also installs the drag listener
     * and sets the play/pause buttons. Nothing happens while the audio service is not bound.
     */
    private void syncSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isOurPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isOurTrack = isOurPlaylist && audioService.currentTrackIndex == trackIndex;

            // Both conditions are needed: the service must hold this playlist and be on this
            // track, and its player must be prepared before it can report a duration.
            if (audioService.isPrepared() && isOurTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime((duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00"));
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Used when the service is on another track or is not prepared: the last saved
                // progress for this item is shown instead.
                AudioItem audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && audioItem != null) {
                    int position = audioCacheService.getDownloadProgress(audioItem.uri);
                    if (position > 0) {
                        // SeekBar clamps progress to its max. The max is raised first, so a saved
                        // position of 90000 on a bar whose max is still 100 shows as 90000 and not
                        // 100.
                        if (seekBar.getMax() < position) seekBar.setMax(position);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, only the bar is reset; the time label
                    // keeps its previous text.
                    seekBar.setProgress(0);
                }
            }

            // Set a callback to receive seek updates
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are handled. Progress set from code, such as the
                    // updater or the broadcasts, also calls this listener and must not seek the
                    // service.
                    if (fromUser) {
                        // Update the service's seek position
                        if (audioService != null) {
                            boolean isOurPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isOurTrack = isOurPlaylist && audioService.currentTrackIndex == trackIndex;
                            // The service seeks only when it is on this track. The time label and
                            // the stored cache progress follow the drag either way, so a later
                            // play starts from the dragged spot through getSeekPosition.
                            if (isOurTrack) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(getCurrentFilePath(), progress);
                            }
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

            // Shows pause only when the service is actually playing this track. A paused or
            // prepared-but-idle track shows play.
            boolean isCurrent = isOurTrack && audioService.isPlaying();
            updatePlayControls(isCurrent);
        }
    }

    private boolean isCurrentTrackActive() {
        boolean isOurPlaylist = false;
        if (audioService != null) {
            isOurPlaylist = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
        }

        // When audioService is null, isOurPlaylist stays false and the && stops before
        // audioService is read.
        return isOurPlaylist
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * True when the service holds this screen's playlist, whichever of its tracks is current.
     */
    private boolean isPlaylistActive() {
        boolean isOurPlaylist = false;
        if (audioService != null) {
            isOurPlaylist = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isOurPlaylist;
    }

    private boolean isCurrentFile(String file) {
        // Null or empty input returns false, so the "" that getCurrentFilePath gives when there is
        // no item never counts as a match.
        if (file != null && file.length() > 0) {
            String path = getCurrentFilePath();
            return file.equals(path);
        }
        return false;
    }

    /**
     * Returns the shown item's uri, which serves as the key for every cache call and broadcast
     * match. It returns "" rather than null when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFilePath() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Exactly one of play and pause is visible. With isCurrent true, pause shows and a tap on the
     * container pauses; otherwise play shows and a tap on the container plays.
     */
    private void updatePlayControls(boolean isCurrent) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (controlsLayout == null) {
            controlsLayout = findViewById(R.id.buttons);
        }
        if (controlsLayout != null) {
            controlsLayout.setOnClickListener(isCurrent ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
        }
    }

    private void updateStatusText(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY show an empty label. Every other state shows the label that the
            // state supplies for this context.
            if (status == CacheItem.CacheState.STOPPED
                    || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                String statusString = status.getLabel(this);
                statusText.setText(statusString);
            }
        }
    }

    /**
     * Returns false while the cache service is unbound. Otherwise it excludes states where a
     * download is queued, running or done, or where the file is playing. ERROR or CANCELLED allow
     * a retry.
     */
    private boolean isDownloadable(String path) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(path);
        // Don't allow if already in the queue
        return status != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Pending means QUEUED or DOWNLOADING, the two states in which Cancel download is offered.
     */
    private boolean isDownloadPending(String path) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getStatus(path);
        // Is in the queue
        return status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Chooses how to play the shown track. Local files and assets play directly. Live streams and
     * non-remote items do nothing. A remote item needs the cache service: cached files play from
     * the cache, STREAM mode streams, and the download mode queues a download that plays when
     * done. Each PLAY intent carries player type 2 and the current seek bar position.
     */
    private void playTrack(PlayerType playType) {
        if (playlist != null) {
            // An out-of-range trackIndex, including -1, does nothing.
            if (playlist.isValidIndex(trackIndex)) {
                // A bound service is handed this screen's playlist before the PLAY intent arrives,
                // so the intent's TRACK_INDEX refers to this playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isLocalFile() || item.isAsset()) {
                        Intent intent = new Intent(
                                "com.mivorio.dev381207.app648057.audio.action.PLAY",
                                null, getApplicationContext(),
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                        // The seek position is read from the bar, which may show a cached or
                        // dragged position, and it is saved to the cache as well.
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(item.uri, seekPosition);
                        }

                        updateStatusText(CacheItem.CacheState.PLAYING);

                        startAndBindAudio(intent);
                    } else if (item.isLiveStream() || !item.isRemote()) {
                        // Nothing to play for this item

                    } else if (audioCacheService == null) {
                        // Remote items cannot be resolved without the cache service, so a toast is
                        // shown and nothing is started.
                        Toast.makeText(
                                Podcast30507_Episode.this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (audioCacheService.isCached(item.uri)) {
                        // Play from the cache
                        Intent intent = new Intent(
                                "com.mivorio.dev381207.app648057.audio.action.PLAY",
                                null, getApplicationContext(),
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress2(item.uri, seekPosition);

                        // The label reads STREAMING when the service is already streaming this
                        // same file, and PLAYING otherwise.
                        boolean isStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                        CacheItem.CacheState status = isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        updateStatusText(status);

                        startAndBindAudio(intent);
                    } else if (playType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY",
                                null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);

                        // audioCacheService is non-null here because the null case returned
                        // earlier in this chain.
                        audioCacheService.setProgress2(item.uri, seekPosition);

                        // The reverse of the cached branch: the label reads PLAYING only when the
                        // service is already playing this file from local storage, and STREAMING
                        // otherwise.
                        boolean isPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile();
                        CacheItem.CacheState status = isPlaying ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                        updateStatusText(status);

                        startAndBindAudio(intent);
                    } else if (isDownloadable(item.uri)) {
                        // Reached when the mode is not STREAM and the item is downloadable. The
                        // position is saved first, then download is called with true, and a false
                        // return shows an error toast. Without external storage only a toast is
                        // shown.
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // Save the seek bar progress to the cache
                                int seekPosition = getSeekPosition();
                                audioCacheService.setProgress2(item.uri, seekPosition);

                                if (!audioCacheService.download(uri, true)) {
                                    Toast.makeText(
                                            Podcast30507_Episode.this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(
                                        Podcast30507_Episode.this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service is on this exact track. The cache is marked PAUSED before the
     * PAUSE intent is sent, so the status broadcast that follows finds the cache already updated.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isOurPlaylist = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isOurTrack = isOurPlaylist
                    && audioService.currentTrackIndex == trackIndex;
            if (isOurTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFilePath(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE",
                        null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    //************************************************************************
    // Get the current seek position
    //************************************************************************
    private int getSeekPosition() {
        // Returns 0 when the seek bar cannot be found. playTrack passes this value as the start
        // position.
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    //************************************************************************
    // Restore the last known seek progress from the cache
    //************************************************************************
    private void restoreCachedProgress(String filePath) {
        // Positions of 0 or below leave the bar and label unchanged. Callers that want a reset
        // call resetSeekBar first.
        if (audioCacheService != null) {
            int position = audioCacheService.getDownloadProgress(filePath);
            if (position > 0) {
                if (getSeekBar() != null) {
                    if (seekBar.getMax() < position) seekBar.setMax(position);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    //************************************************************************
    // Show status message
    //************************************************************************
    private void showStatusMessage(String message) {
        // Writes the raw message into the same label that updateStatusText uses, so the next state
        // change overwrites it.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    //************************************************************************
    // Hide the progress bar
    //************************************************************************
    private void hideDownloadProgress() {
        // Looks the bar up on first use. Hiding is the only change made here.
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    //************************************************************************
    // Update the status display
    //************************************************************************
    private void updateCacheStatus(String file) {
        // Does nothing while the cache service is not bound.
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(file);
            updateStatusText(status);
        }
    }

    //************************************************************************
    // Show the correct state of the
    // cache-related items in the menu
    //************************************************************************
    private void updateCacheMenuItems() {
        // Brings the Download, Cancel and Delete options in line with the cache state. The menu is
        // invalidated only when some visibility actually changed, which avoids rebuilding it on
        // every progress broadcast.
        boolean updated = false;
        if (audioCacheService != null && playlist != null) {
            String path = getCurrentFilePath();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and Cancel apply only to remote items not yet cached. Delete depends only
            // on whether the file is cached.
            boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(path);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldVisible = canDownload && isDownloadable(path);
                if (visible != shouldVisible) {
                    downloadItem.setVisible(shouldVisible);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel is shown here only while the status is DOWNLOADING.
                boolean shouldVisible = canDownload && audioCacheService != null && audioCacheService.getStatus(path) == CacheItem.CacheState.DOWNLOADING;
                if (visible != shouldVisible) {
                    cancelDownloadItem.setVisible(shouldVisible);
                    updated = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldVisible = audioCacheService.isCached(path);
                if (visible != shouldVisible) {
                    deleteItem.setVisible(shouldVisible);
                    updated = true;
                }
            }
        } else {
            // Not applicable. Hide the cache-related items
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    updated = true;
                }
            }
        }

        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Restores the label to VISIBLE after stopping, because the blink may have left it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * startService comes first so the service keeps running after this screen unbinds. When
     * already bound, onServiceConnected will not fire again, so the seek bar is synced here
     * instead.
     */
    private void startAndBindAudio(Intent svc)
    {
        startService(svc);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(svc, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    /**
     * Receives the audio service once bound and reconciles playlists. An empty service playlist
     * takes ours. A matching one replaces ours with the service's instance. A different one is
     * replaced only when it is not preparing, playing or paused. With no playlist of our own, this
     * screen adopts the service's playlist when the service's player type is 2 and the playlist
     * names this activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference
                    .get();

            // When the binder yields no service, audioServiceBound stays false and nothing else is
            // set up.
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // syncSeekBar runs before the playlist checks, so it compares against the playlist as
            // it stood before reconciling.
            syncSeekBar();

            if (playlist != null) {
                // Make sure the service playlist is the saved one
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Playlist is not initialized;
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Playlist already initialized
                    playlist = svcPlaylist;
                } else {
                    // Different playlist
                    if (svcPlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && svcPlaylist.playbackState != AudioService.PlaybackState.Playing
                            && svcPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // A different playlist that is preparing, playing or paused is left in
                        // place, so opening this screen does not interrupt other playback.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                supportInvalidateOptionsMenu();

                // When the service is paused on this playlist's current track and the items match,
                // the blink starts at once, as it would for a Paused broadcast.
                boolean isCurrent = audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused;
                if (isCurrent) {
                    AudioItem currentPlaylistItem = playlist.getCurrentItem();
                    isCurrent = currentPlaylistItem != null && currentPlaylistItem.isSameAs(audioService.getCurrentItem());
                    if (isCurrent) {
                        startBlink();
                    }
                }
            } else {
                // Synchronize the playlist and track display
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null) {
                    if (svcPlaylist != null && svcPlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String className2 = getClass().getName();
                            // The service's playlist is adopted when its activityClassName equals
                            // this class's full name or the name contains its activityTag, and
                            // then its current track is shown.
                            if (className2.equals(svcPlaylist.activityClassName)
                                    || className2.contains(svcPlaylist.activityTag)) {
                                // Sync up
                                playlist = svcPlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        // Called when the service's process goes away. The bound flag is cleared, and the next
        // onStart binds again.
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference
                    .get();

            cacheServiceBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected before this podcast's file is merged. onStart
                // repeats the same pair when the service is already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast30507_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // Restore the position from the cached progress
                        boolean isPlaylistActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        // A prepared service on this track gets its position through syncSeekBar.
                        // Every other case restores the saved progress.
                        boolean isCurrent = isPlaylistActive && audioService.isPrepared() && audioService.currentTrackIndex == trackIndex;
                        // The prepared active track's position comes from the audio service through
                        // syncSeekBar. Only other tracks are restored from the cached progress.
                        if (!isCurrent) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        // Clears the reference so every cache-dependent path falls back to its unbound behavior.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                // Defaults to 0 when the extra is absent. Only broadcasts with player type 2 are
                // handled below.
                int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");

                boolean shouldUpdate = false;
                // Only broadcasts for player type 2, about the item at this screen's track, update
                // the controls. Anything else means another track owns playback, so this screen
                // falls back to the stopped look, at its own track's saved position.
                if (playerType == 2
                        && playlist != null
                        && currentItem != null) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        shouldUpdate = currentItem.isSameAs(playlist.getCurrentItem());
                    }
                }

                if (shouldUpdate) {
                    // valueOf throws IllegalArgumentException when the name matches no constant,
                    // and NullPointerException when the extra is missing.
                    AudioService.PlaybackState stateId = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayControls(stateId == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState state;
                    if (stateId == AudioService.PlaybackState.Playing) {
                        // Playing syncs the seek bar and starts the once-a-second updater; it also
                        // stops any blink and shows the cache state, falling back to PLAYING.
                        syncSeekBar();

                        stopBlink();

                        state = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.PLAYING);
                        updateStatusText(state);
                    } else if (stateId == AudioService.PlaybackState.Paused) {
                        startBlink();
                        state = CacheItem.CacheState.PAUSED;
                        updateStatusText(state);
                    } else if (stateId == AudioService.PlaybackState.Stopped) {
                        // Stopped resets the bar to 0 and shows the cache state, falling back to
                        // STOPPED, so a downloaded file still reads as downloaded.
                        resetSeekBar();
                        stopBlink();

                        state = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.STOPPED);
                        updateStatusText(state);
                    } else if (stateId == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        // Show "buffering..." if the item is streaming and not in the cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null
                                    && audioItem.isRemote()
                                    && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
                                // Buffering is shown only for remote items with no cached copy.
                                // Cached files have no buffering phase to report.
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    stateId = AudioService.PlaybackState.valueOf(stateName);
                    if (stateId == AudioService.PlaybackState.Playing) {
                        // When playback starts, the go-to-current-track item is refreshed, in case
                        // the playing track differs from the shown one.
                        updateGotoTrackItem();
                    }
                } else {
                    // Another track or player owns playback, so the controls return to play and
                    // the bar returns to this item's saved progress.
                    resetSeekBar();
                    restoreCachedProgress(getCurrentFilePath());
                    updatePlayControls(false);

                    stopBlink();
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                // Position broadcasts are matched by file uri, not by index, so only the shown
                // file moves the bar.
                boolean isCurrent = isCurrentFile(filePath);
                if (isCurrent) {
                    int seekBarPosition = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekBarPosition);
                        setCurrentTime(TimeFormatter
                                .formatMillis(seekBarPosition));
                    }

                    // Update the cache progress
                    if (audioCacheService != null) {
                        // Each reported position is also stored in the cache, so this track
                        // resumes there after leaving and returning.
                        audioCacheService.setProgress2(filePath, seekBarPosition);
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex2 = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
                // The shown track follows the service's track change only when the service holds
                // this playlist.
                if (trackIndex2 != trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex2);
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                // The ERROR state is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    //************************************************************************
    // Receive messages sent by the FileDownloaderService to show
    // progress and update the seek bar for downloaded files.
    //************************************************************************
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0) {
                    // Progress for other files is ignored. Only the shown file updates the label,
                    // the bar and the menu.
                    if (fromUri.equals(getCurrentFilePath())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
                        // With a known total, the label shows "x of y" and the bar is set. When
                        // the total is 0 or unknown, only the bytes received so far are shown.
                        if (totalBytes > 0) {
                            String message = TimeFormatter
                                    .formatByteProgress(
                                            context,
                                            progressBytes,
                                            totalBytes,
                                            context.getString(R.string.downloading_x_of_y_bytesize));
                            showStatusMessage(message);

                            int progressValue = TimeFormatter.toProgressUnits(progressBytes);
                            int maxValue = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgressBar == null) {
                                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(maxValue);
                                downloadProgressBar.setProgress(progressValue);
                                // The bar stays visible while progress is below max and hides once
                                // the two are equal.
                                downloadProgressBar.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String message = TimeFormatter
                                    .formatBytes(
                                            context,
                                            progressBytes,
                                            context.getString(R.string.downloading_x_bytesize));
                            showStatusMessage(message);
                        }

                        // Each progress tick also re-checks the Download, Cancel and Delete
                        // options.
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled download shows CANCELLED, hides the bar and makes Download
                    // available again.
                    if (fromUri.equals(getCurrentFilePath())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        String message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        // A non-empty error message from the downloader is shown inside the
                        // error_message template; otherwise the generic ERROR label is used.
                        if (message != null && message.length() > 0) {
                            showStatusMessage(context
                                    .getString(R.string.error_message,
                                            message));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows cache service events for the shown file: start, finish, delete, cancel, error and
     * status changes. Each updates the status label and the cache menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache file has been loaded completely
                String fileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // A loaded cache file refreshes the menu only when it is the shared cache file or
                // this podcast's file, the two that the connection selects and merges.
                if (fileName != null) {
                    if (fileName
                            .equals("audio_cache.dat")
                            || fileName.equals(
                            "Podcast30507_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (path.equals(getCurrentFilePath())) {
                        // Current file has begun downloading
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: both mean the shown
                // file is now local.
                String path = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (path.equals(getCurrentFilePath())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();

                        updateStatusText(CacheItem.CacheState.DOWNLOADED);

                        // The service's playback position is stored with the DOWNLOADED status. It
                        // keeps -1 unless the service is playing or paused on this track, and then
                        // only the status is set.
                        if (audioCacheService != null && playlist != null) {
                            int position = -1;
                            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                                position = audioService.getCurrentPosition();
                            }

                            if (position != -1) {
                                audioCacheService.setProgressAndStatus(path, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(path, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                // After a delete, the "deleted" label shows for 4500 ms. The runnable then shows
                // the service state if it is playing or paused, and the cache state otherwise, and
                // refreshes the menu.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        showStatusMessage(context
                                .getString(R.string.status_deleted));

                        if (handler != null) {
                            // Update the status after delay
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // The runnable may run after onStop, so both service
                                            // references are checked at that moment rather than
                                            // captured now.
                                            if (audioService != null) {
                                                if (audioService.isPlaying()) {
                                                    updateStatusText(CacheItem.CacheState.PLAYING);
                                                } else if (audioService.isPaused()) {
                                                    updateStatusText(CacheItem.CacheState.PAUSED);
                                                } else if (audioCacheService != null) {
                                                    updateStatusText(audioCacheService.getStatus(getCurrentFilePath()));
                                                }
                                            } else {
                                                if (audioCacheService != null) {
                                                    CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFilePath());
                                                    updateStatusText(status);
                                                }
                                            }

                                            updateCacheMenuItems();
                                        }
                                    }, 4500);
                        }


                        // The toast appears at once, apart from the delayed status refresh.
                        Toast.makeText(
                                Podcast30507_Episode.this,
                                context
                                        .getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        // The cache service's cancel is handled like the downloader's, except that
                        // the progress bar is left as it is.
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        String message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatusMessage(context
                                    .getString(R.string.error_message,
                                            message));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String statusPath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (statusPath != null && statusPath.length() > 0) {
                    // Status changes are matched by file uri. The status name is converted with
                    // valueOf, which throws when the name is not a CacheState constant.
                    boolean isCurrent = statusPath.equals(getCurrentFilePath());
                    if (isCurrent) {
                        String statusName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
                        if (statusName != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            updateStatusText(status);

                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Changes the item's visibility only when the desired value differs, and then invalidates the
     * menu. It is shown when the service holds this playlist, a track is shown, and the playlist's
     * current index is another track.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean canVisible = audioService != null && trackIndex != -1 && isPlaylistActive()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (visible != canVisible) {
                gotoCurrentTrackItem.setVisible(canVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Runs each time the menu is shown. Go-to-current-track appears when the playlist is the
     * service's and has a current index that is not the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem
                        .setVisible(isOurPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        boolean canDownload = false;
        // When downloadEnabled is false, Download and Cancel stay hidden whatever the cache state.
        if (downloadEnabled) {
            if (audioCacheService != null && playlist != null) {
                String path = getCurrentFilePath();
                AudioItem item = playlist.getItem(trackIndex);
                canDownload = item != null && item.isRemote() && !audioCacheService.isCached(path);
            }
        }

        if (downloadItem != null) {
            downloadItem.setVisible(canDownload && isDownloadable(getCurrentFilePath()));
        }
        if (cancelDownloadItem != null) {
            // Cancel is offered for both QUEUED and DOWNLOADING, through isDownloadPending.
            cancelDownloadItem.setVisible(canDownload && isDownloadPending(getCurrentFilePath()));
        }
        if (deleteItem != null) {
            // Delete also depends on downloadEnabled, unlike the context menu's Delete, which is
            // shown for any cached file.
            deleteItem.setVisible(downloadEnabled && audioCacheService != null && audioCacheService.isCached(getCurrentFilePath()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Same bound or started fallback as the context menu's Download item.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFilePath(), false);
                } else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilePath());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFilePath());
                } else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilePath());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Holds the toast message when there is nothing to jump to: no playlist, or a
                // current index of -1.
                int msgId = 0;
                if (playlist != null) {
                    int trackIndex2 = playlist.getCurrentIndex();
                    if (trackIndex2 != -1) {
                        showTrack(trackIndex2);
                        return true;
                    } else {
                        // No current index
                        msgId = R.string.no_current_track;
                    }
                } else {
                    // No playlist
                    msgId = R.string.error_no_playlist;
                }

                if (msgId != 0) {
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG)
                            .show();
                }
                return true;
            case R.id.preferences:
                {
                    // Opens the podcast preferences screen. The play mode chosen there is read
                    // back in the next onStart.
                    intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                    return true;
                }
            case R.id.rewind:
                // Same rewind as context item 18: the shown item's progress resets. The service
                // and the seek bar change only for the active track.
                if (isPlaylistActive()) {
                    // Update the service's seek position
                    if (isCurrentTrackActive()) {
                        audioService.seekTo(0);
                    }

                    // Update the cache progress
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            audioCacheService.setProgress2(playlistItem.uri, 0);
                        }
                    }

                    // Update the seek bar and time display
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // The same STOP intent as context item 17, again sent only while the service holds
            // this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent svc = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(svc);
                }
                return true;
            case R.id.share:
                AudioItem audioItem = null;
                // The text starts as the screen title. With a playlist it becomes the item's
                // details plus its uri. With a playlist but no item at trackIndex it becomes "".
                String bodyText = getTitle().toString();

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String audioTitle = audioItem.title;
                        String audioArtist = audioItem.artist;
                        String audioAlbum = audioItem.album;
                        String audioYear = audioItem.date;

                        bodyText = audioTitle;
                        boolean hasArtist = (audioArtist != null && audioArtist.length() > 0);
                        boolean hasAlbum = (audioAlbum != null && audioAlbum.length() > 0);
                        boolean hasYear = (audioYear != null && audioYear.length() > 0);
                        // Builds "title (artist, album, date) uri", skipping the empty parts. For
                        // example, an artist and a parsable date with no album give "Title
                        // (Artist, date) uri". A year that does not parse adds nothing.
                        if (hasArtist || hasAlbum || hasYear) {
                            bodyText += " (";
                            if (hasArtist) {
                                bodyText += audioArtist;
                                if (hasAlbum) {
                                    bodyText += ", " + audioAlbum;
                                }
                                if (hasYear) {
                                    Date date = DateParser.parse(audioYear);
                                    if (date != null) {
                                        bodyText += ", "
                                                + DateUtils
                                                .formatDateTime(
                                                        Podcast30507_Episode.this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                bodyText += audioAlbum;
                                if (hasYear) {
                                    Date date = DateParser.parse(audioYear);
                                    if (date != null) {
                                        bodyText += ", "
                                                + DateUtils
                                                .formatDateTime(
                                                        Podcast30507_Episode.this,
                                                        date.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasYear) {
                                // With only a date, no comma is added, so a parsable date gives
                                // "Title (date) uri". An unparsable one leaves "Title () uri".
                                Date date = DateParser.parse(audioYear);
                                if (date != null) {
                                    bodyText += DateUtils
                                            .formatDateTime(
                                                    Podcast30507_Episode.this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            bodyText += ")";
                        }
                        bodyText += " ";
                        bodyText += audioItem.uri;
                    } else {
                        bodyText = "";
                    }
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is sent with ACTION_SEND as plain text, wrapped in the listening_to
                // string.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, bodyText));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The item references are kept so that the cache and go-to-current-track updates can
        // toggle them later without looking them up again.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // showShareItem is always true here, so share is pinned to the action bar with its icon.
        // The else branch would remove it.
        if (showShareItem) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (itemShare != null) {
                    itemShare
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share menu item
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer, whose runnable touches this screen's time label.
        blinkTimer.stop();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the key that onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onNewIntent(Intent nuw) {
        if (nuw != null) {
            // Replaces the intent that later getIntent calls return, and refreshes the playlist
            // from the manager when one exists, keeping the old one otherwise.
            setIntent(nuw);

            Playlist currentPlaylist = Podcast30507_PlaylistManager
                    .getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int trackIndex2 = nuw.getIntExtra(
                    "TRACK_INDEX", -1);
            // The track changes only when the new intent carries a TRACK_INDEX extra.
            if (trackIndex2 != -1) {
                showTrack(trackIndex2);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Used when playback stops or another track owns playback. Unlike syncSeekBar, it leaves the
     * bar's max unchanged.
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playlist comes from the playlist manager, but only when none is set, so one adopted
        // from the service or from onNewIntent is kept.
        if (playlist == null) {
            playlist = Podcast30507_PlaylistManager
                    .getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored or earlier trackIndex takes priority over the intent's extra.
            if (trackIndex != -1) {
                // Make sure the correct track is shown
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex2 = intent.getIntExtra(
                            "TRACK_INDEX", -1);
                    if (trackIndex2 != -1) {
                        showTrack(trackIndex2);
                    }
                }
            }
        }

        // Re-read each start, so a mode changed in preferences takes effect when returning to this
        // screen.
        playbackMode = PodcastPreferences
                .getDefaultPlayMode(Podcast30507_Episode.this);

        // The first bind uses a START intent with player type 2 and is not started. playTrack
        // later starts the service through startAndBindAudio.
        if (!audioServiceBound && !audioServiceBinding) {
            // First bind to start the service
            audioServiceBinding = true;
            Intent svc = new Intent("com.mivorio.dev381207.app648057.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            svc.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(svc, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound with BIND_IMPORTANT. When it is already bound or
        // binding, the bound instance instead re-selects the shared cache file and merges this
        // podcast's file.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent svc = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(svc);
            bindService(svc, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast30507_cache.dat");
            }
        }

        // Receivers are created only when null, and onStop sets them back to null, so each start
        // registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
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

        // Runs at the end of each start. While the audio service is not yet bound it does nothing,
        // and onServiceConnected calls it again.
        syncSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cache
        AudioCacheService.saveCache(Podcast30507_Episode.this, audioCacheService);

        // Audio service
        if (audioServiceBound || audioServiceBinding) {
            // Unbinding happens after the cache has been saved, so the save above still receives
            // the bound cache service when there is one. Both flags are cleared, so the next
            // onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        // Cache service
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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

        // Cleared so the next start looks the views up again rather than using views cached before
        // the stop.
        statusText = null;
        seekBar = null;
    }

    /**
     * Makes the given index the shown track and refreshes everything tied to it: the texts, the
     * date, the total time, the seek bar, the cache status, the menu items and the play state. An
     * index with no item returns without changing trackIndex.
     */
    private void showTrack(int trackIndex2) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex2);
        if (audioItem != null) {
            trackIndex = trackIndex2;

            String audioTitle = audioItem.title;
            String audioSubtitle = audioItem.description;

            // Check pubdate
            String podcastDate = "";

            String pubDate = audioItem.date;
            if (pubDate != null && pubDate.length() > 0) {
                // Format pubdate
                Date date = DateParser.parse(pubDate);
                Date now = new Date();
                if (date != null) {
                    long timestamp = date.getTime();
                    CharSequence formattedDateTime = DateUtils
                            .getRelativeTimeSpanString(timestamp, now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                    podcastDate = formattedDateTime.toString();
                } else {
                    podcastDate = pubDate;
                }
            }

            TextView textView = (TextView) findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(audioTitle);
            }

            textView = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // The index is 0-based, so index 2 of a 10-item playlist shows with the arguments
                // 3 and 10.
                String trackNumberText = getString(R.string.x_of_y,
                        (trackIndex + 1), playlist.size());
                if (textView != null) {
                    textView.setText(trackNumberText);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            TextView dateText = (TextView) findViewById(R.id.date_text);
            if (podcastDate != null && podcastDate.length() > 0) {
                if (dateText != null) {
                    dateText.setText(podcastDate);
                    dateText.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
            }

            TextView descriptionText = (TextView) findViewById(R.id.description_text);
            if (descriptionText != null) {
                // A null description is replaced with the no_description text. An empty one is
                // shown as it is.
                if (audioSubtitle == null) {
                    audioSubtitle = getString(R.string.no_description);
                }

                descriptionText.setText(audioSubtitle);
            }

            // Hide, show, or update the artist text
            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);
            // A null artist is treated as empty, which hides the heading, the divider and the text
            // together.
            String artistString = audioItem.artist != null ? audioItem.artist : "";
            if (artistString.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artistString);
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

            updateCacheStatus(audioItem.uri);

            String currentFilePath = audioItem.uri;
            CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(currentFilePath) : CacheItem.CacheState.NONE;
            // The download bar stays only while this file is DOWNLOADING. It is hidden for every
            // other state, including when the cache service is unbound and the state is NONE.
            if (status != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }

            if (audioItem.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

                if (getSeekBar() != null) {
                    // The item's duration is formatted with formatSeconds, while positions use
                    // formatMillis. Multiplying by 1000 puts the max in the same unit as the
                    // positions, for example 90 becomes 90000.
                    seekBar.setMax(audioItem.duration * 1000);
                }
            }

            // Restore the position from the cached progress
            restoreCachedProgress(audioItem.uri);

            updateGotoTrackItem();

            updateCacheMenuItems();

            if (audioService != null) {
                // Mirrors the service state the same way as the STATE_CHANGED broadcast. Note that
                // updatePlayControls here looks only at whether the service is playing, not at
                // which track it plays.
                updatePlayControls(audioService.isPlaying());

                AudioService.PlaybackState currentState = audioService.getPlaybackState();
                if (currentState == AudioService.PlaybackState.Playing) {
                    syncSeekBar();
                    stopBlink();

                    CacheItem.CacheState stateId = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.PLAYING);
                    updateStatusText(stateId);
                } else if (currentState == AudioService.PlaybackState.Paused) {
                    startBlink();

                    CacheItem.CacheState stateId = CacheItem.CacheState.PAUSED;
                    updateStatusText(stateId);
                } else if (currentState == AudioService.PlaybackState.Stopped) {
                    // On Stopped, the bar is reset and then the saved progress is restored, so a
                    // track that was listened to partly shows its last position.
                    resetSeekBar();
                    restoreCachedProgress(audioItem.uri);

                    stopBlink();

                    CacheItem.CacheState stateId = resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.STOPPED);
                    updateStatusText(stateId);
                } else if (currentState == AudioService.PlaybackState.Preparing) {
                    stopBlink();

                    // Show "buffering..." if the item is streaming and not in the cache
                    if (playlist != null) {
                        AudioItem audioItem2 = playlist.getItem(trackIndex);
                        if (audioItem2 != null
                                && audioItem2.isRemote()
                                && (audioCacheService == null || !audioCacheService.isCached(audioItem2.uri))) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }

            getActivityTitleForAnalytics();
            String eventName = "Podcast ("
                    + ActivityIdResolver.getActivityName(this, activityId)
                    + ")";
        }
    }

    /**
     * Looks the label up on first use. The caller passes text that is already formatted.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * The same label that the blink timer hides and shows. The text is replaced even while it is
     * blinking.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }
}
