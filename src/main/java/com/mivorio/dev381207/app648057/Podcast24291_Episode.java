/*
 * Shows one episode from the playlist held by Podcast24291_PlaylistManager and lets the user play,
 * pause, seek, rewind, share, download or delete it. Playback runs in AudioService, while download
 * state and saved positions live in AudioCacheService. onStart binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds both and unregisters the
 * receivers. trackIndex names the shown track, and most display, menu and playback paths read it
 * through getCurrentFile or playlist.getItem. Service callbacks and broadcasts feed loadTrack,
 * updateSeekBar and updateStatusText, which move the seek bar and buttons only when the service's
 * playlist and track match the shown one.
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

public class Podcast24291_Episode extends MivorioActivity
{
    /**
     * Static, so every instance shares it. When false, onPrepareOptionsMenu hides the download,
     * cancel and delete options, and the context menu leaves out its two download entries,
     * whatever the cache state.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static helper that isParentReachable asks, with this activity and the key "material",
     * whether the parent activity can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Analytics id. -1 means not resolved yet, so onCreate resolves it once from the fixed class
     * name. loadTrack later passes it to ActivityIdResolver.getActivityName.
     */
    int activityId = -1;
    /**
     * Index into playlist of the episode on screen; -1 means none. loadTrack changes it only after
     * playlist.getItem returns an item. onSaveInstanceState stores it under "Track" so a recreated
     * activity shows the same episode.
     */
    private int trackIndex = -1;
    /**
     * Playlist that the shown episode belongs to. onStart and onNewIntent fetch it from
     * Podcast24291_PlaylistManager. onServiceConnected may replace it with the audio service's own
     * instance, so that both read the same current index and playback state.
     */
    private Playlist playlist = null;
    /**
     * When true, the share action is pinned to the toolbar with its icon; when false,
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShareOption = true;

    // Default player type.
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Main-thread handler, used only to post the delayed status-text revert after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Next visibility that the blink runnable gives the current-time text: false hides it, true
     * shows it, and each tick flips it.
     */
    private boolean statusBlinkOn = false;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager = null;

    // Media player control.
    private AudioService audioService;
    /**
     * Set before bindService and cleared only in onStop. Without it, a second onStart before the
     * first connection arrives would bind again, and onStop could not unbind a bind that never
     * connected.
     */
    private boolean bindPending = false;  // Marks when bind has been requested
    /**
     * True only after onServiceConnected has obtained a non-null service. startAudioService binds
     * again whenever it is false.
     */
    private boolean audioServiceBound = false;
    /**
     * Non-null only while registered with broadcastManager. onStart registers it only when null,
     * and onStop unregisters and clears it, so registrations do not pile up across restarts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache download and file management.
    private AudioCacheService cacheService;
    /**
     * Set in onServiceConnected even when the binder's reference yields no service. This keeps
     * onStart from binding again until onStop clears it.
     */
    private boolean cacheBound = false;
    /**
     * Marks that bindService was called for the cache. Together with cacheBound it keeps onStart
     * from binding twice, and it lets onStop unbind a request that has not connected yet.
     */
    private boolean cacheBindRequested = false;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    // Status reports from the file downloader.
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Colors.
    private int toolbarColor;
    /**
     * ARGB tint for the control icons and text, starting as white at alpha 0xdf (223 of 255).
     * applyToolbarTint replaces it with a tint from the toolbar theme or the toolbar swatch.
     */
    private int tintColor = 0xdfffffff;

    // Controls.
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * seekBar and statusText are cleared in onStop, so their next use looks them up again with
     * findViewById. The other cached views are kept for the life of the activity.
     */
    private SeekBar seekBar;
    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;
    private ProgressBar downloadProgress;
    private View buttonsView;
    /**
     * The menu items are captured in onCreateOptionsMenu and stay null until the options menu is
     * built. Every method that changes their visibility therefore checks them for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Click handlers for the play and pause buttons.
    private PlayClickListener playListener = new PlayClickListener();
    /**
     * Both listeners are created once, so updateButtons can point the whole button strip at one or
     * the other without building new objects.
     */
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Receives the AudioService binder. On connect it reconciles this activity's playlist with the
     * one the service holds. On an unexpected disconnect it drops the reference, so every later
     * null check treats the service as gone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localService)
        {
            // The binder exposes the service through serviceReference. If get() yields null, the
            // callback returns before setting audioServiceBound. Otherwise the seek bar is
            // refreshed against the playlist this activity already holds, before the
            // reconciliation below can swap that playlist.
            ServiceBinder binder = (ServiceBinder) localService;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            // Set state.
            audioServiceBound = true;

            // Update the seek bar.
            updateSeekBar();

            // If we don't have a playlist, check the audio service for a
            // currently active playlist and use it instead.
            if (playlist != null) {
                // Three outcomes. If the service has no tracks, ours is installed. If it holds an
                // equal playlist, its instance is adopted so the live index and state are shared.
                // If its playlist is idle (not Preparing, Playing or Paused), ours replaces it. A
                // different playlist that is busy is left playing untouched.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // No active playlist. Send ours to the audio service.
                    audioService.setPlaylist(playlist);
                    // The player type value 2 is also sent in every PLAYER_TYPE extra. It is
                    // checked again when adopting the service's playlist below and in the
                    // STATE_CHANGED receiver.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(activePlaylist)) {
                    // The current playlist is the same one that's active.
                    // Use the instance that is used by the audio service.
                    playlist = activePlaylist;
                }
                else if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing
                        && activePlaylist.playbackState != AudioService.PlaybackState.Playing
                        && activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // The active playlist isn't in use; send ours to the audio service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu now that audioService is set, so onPrepareOptionsMenu
                // can decide whether to show the go-to-track item.
                supportInvalidateOptionsMenu();

                // If the player is paused on the track that this activity has loaded,
                // update the time display.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    // Only when the service is paused on the exact item this activity shows is the
                    // time text kept steady rather than blinking, matching the Paused branch of
                    // the state receiver.
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null
                            && audioItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else {
                // If the audio service already has a playlist that belongs to this
                // podcast, display its current track.
                Playlist activePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's playlist only
                // when all of these hold: the playlist is non-empty, the service's player type is
                // 2, and either its recorded activity class name equals this class or this class
                // name contains its activity tag.
                if (activePlaylist != null && activePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String currentClassName = getClass().getName();
                        if (currentClassName.equals(activePlaylist.activityClassName)
                                || currentClassName.contains(activePlaylist.activityTag)) {
                            playlist = activePlaylist;
                            // The shown track follows the service. For example, if the service is
                            // on index 3 of the adopted playlist, trackIndex becomes 3 and that
                            // episode's details, status and saved position are filled in.
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            audioService = null;
            // bindPending is left as it is, so onStart will not bind again until onStop has
            // unbound this connection.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder and loads the cache state files. If an episode is
     * shown, it then refreshes that episode's cache status, its saved position and the download
     * menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localService)
        {
            ServiceBinder binder = (ServiceBinder) localService;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // selectFile runs before mergeFile, and onStart repeats the same pair when the service
            // is already bound on a restart. This keeps the cache state loaded from both files
            // whenever the screen becomes visible.
            if (cacheService != null) {
                // Tell the cache service to load its state from file.
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeFile("Podcast24291_cache.dat");

                // Update track and cache status.
                if (playlist != null) {
                    // If getItem returns no item for trackIndex, the status and saved-position
                    // steps are skipped, but the menu items are still refreshed.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // If the audio service isn't running to play the current
                        // file, set the time and seek bar position to where it
                        // was the last time the current file was saved.
                        boolean notPlaying = audioService == null || !audioService.isPrepared()
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.currentTrackIndex != trackIndex;
                        // A saved position is restored only when the service does not have this
                        // playlist and track prepared. Otherwise updateSeekBar's live position
                        // would be overwritten with a stale one.
                        if (notPlaying) {
                            restoreProgress(audioItem.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            cacheService = null;
            cacheBound = false;
        }
    };

    /**
     * Drives the blinking current-time text. Each tick toggles timeCurrent between visible and
     * invisible using statusBlinkOn. startBlink starts it; stopBlink and onDestroy stop it.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                // Flips the flag, so ticks alternate. With the flag false the text goes INVISIBLE
                // and the flag becomes true; on the next tick the text goes VISIBLE and the flag
                // becomes false.
                statusBlinkOn =! statusBlinkOn;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Check to see if the current parent activity is available.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Returns an array of all potential parent class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast24291_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView()
    {
        // Uses audio_episode_main, whose music_controls stub onCreate fills with the episode
        // controls.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Builds the controls and wires their listeners before any track is loaded. onStart, which
     * runs after this, normally displays the track itself and binds the services.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Create member variables and perform other initialization tasks.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24291_activity_title);

        // Activate the player controls. Each theme has a section in its layout for these.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // Setting the inflated id to NO_ID makes the inflated controls keep their own root id
            // instead of taking the stub's id.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View buttonStripView = controlsStub.inflate();
            if (buttonStripView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set control click event handlers.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Long-pressing play, pause or the button strip opens onCreateContextMenu, which builds
        // the playback and download options for the shown track.
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get the analytics id.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast24291");
        }

        // If we have a saved instance state, restore what's needed.
        if (savedState != null) {
            // Read the original track index.
            trackIndex = savedState.getInt("Track");

            // Display the track.
            if (playlist != null && trackIndex != -1) {
                // playlist is assigned only in onStart, onNewIntent and the audio connection, so
                // on a fresh instance it is still null here. onStart then loads the restored
                // index.
                loadTrack(trackIndex);
            }
        }

        // Load the track passed in the intent if none was restored.
        if (playlist != null && trackIndex == -1) {
            Intent activityIntent = getIntent();
            if (activityIntent != null) {
                // A missing TRACK_INDEX extra gives -1.
                int extrasTrackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24291_PlaylistManager.getLoadedPlaylist();
                loadTrack(extrasTrackIndex);
            }
        }

        // Load ads.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this banner load into the same layout later.
        AdLoader.loadBanner(this, adLayout);

        // Adjust volume control for steaming audio.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set tint color and control colors.
        applyToolbarTint(-1);
    }

    /**
     * A color of -1 means the tint comes from the toolbar_theme attribute; if that attribute
     * resolves to 0, the previous tintColor is kept. Because -1 is the marker, opaque white
     * (0xFFFFFFFF, which is -1 as an int) cannot be passed as an explicit tint. The result goes to
     * the play and pause icons and to five text views.
     */
    private void applyToolbarTint(int color)
    {
        if (color != -1) {
            // Set the color.
            this.tintColor = color;
        }
        else {
            // Set color from the toolbar theme.
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Get tint color from toolbar theme.
                int tc = ThemeUtils.getThemeTextColor(this, toolbarTheme);
                this.tintColor = ThemeUtils.getTintColor(tc);
            }
        }

        // Apply tint color to various controls.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon pixel's alpha and replaces its color with the tint. The icon
            // keeps its shape but takes the toolbar's text color.
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Handles the swatch colors from the toolbar. A defaultColor other than -1 paints the controls
     * strip and the episode header. textColor always goes to applyToolbarTint, where -1 falls back
     * to the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int textColor)
    {
        // If the color received is not -1, use it as the background of the
        // controls and the episode header.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load ads.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Only trackIndex is saved. The playlist is fetched again from the playlist manager in
     * onStart, and the episode is reloaded from that.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        // Save the current track index.
        super.onSaveInstanceState(savedState);
        savedState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        // Restore state from the Bundle that was saved by onSaveInstanceState().
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Order matters here. The playlist and track are set up before bindService because
     * onServiceConnected is delivered later and reconciles against whatever playlist is held then.
     * playMode is re-read from preferences on each start, so a changed preference applies to the
     * next Play. The final updateSeekBar usually runs before the connection exists, so it mainly
     * caches the bar; the connection callback refreshes it again once bound.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // If we don't already have a play list, get it from the playlist manager.
        if (playlist == null) {
            playlist = Podcast24291_PlaylistManager.getLoadedPlaylist();
        }

        // Load the track.
        if (playlist != null) {
            // A track restored from state or set earlier takes priority over the intent's
            // TRACK_INDEX extra. The extra is read only while no track is shown.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent activityIntent = getIntent();
                if (activityIntent != null) {
                    int extrasTrackIndex = activityIntent.getIntExtra("TRACK_INDEX", -1);
                    if (extrasTrackIndex != -1) {
                        loadTrack(extrasTrackIndex);
                    }
                }
            }
        }

        // Get play mode from preferences.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action, and the bind intent carries player type 2 in its extras.
        if (!audioServiceBound && !bindPending) {
            // Set before bindService so that a second onStart before the connection arrives does
            // not bind again.
            bindPending = true;

            // Send the player type to the service.
            Intent startIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // Start up the audio cache service if it isn't already running.
            Intent startIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while it is bound.
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound && cacheService != null) {
            // Tell the cache service to load its state from file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Podcast24291_cache.dat");
        }

        // Set up a receiver to get notification of audio service update events.
        if (audioServiceReceiver == null) {
            // Registered afresh on each start because onStop unregisters and clears the receiver.
            // The filter lists the five audio service actions that AudioServiceReceiver dispatches
            // on.
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        // Listen for file download and error events.
        if (fileDownloaderReceiver == null) {
            // FileDownloaderReceiver acts on PROGRESS, CANCELLED and ERROR, and only for the shown
            // file.
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, broadcastFilter);
            }
        }

        // Listen for cache events.
        if (cacheServiceReceiver == null) {
            // AudioCacheServiceReceiver handles each of these six cache actions only when the
            // event's file equals the shown episode.
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, broadcastFilter);
            }
        }

        // Update the seek bar.
        updateSeekBar();
    }

    /**
     * Teardown mirrors onStart. The cache is saved while cacheService is still set, then both
     * services are unbound, all three receivers are unregistered, and the cached seek bar and
     * status text are dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save cache info.
        AudioCacheService.saveCache(this, cacheService);

        // Unbind from the audio service.
        if (audioServiceBound || bindPending) {
            // Unbinds even a bind that is still pending, so the connection is released whether or
            // not onServiceConnected ran.
            unbindService(audioConnection);
            audioServiceBound = false;
            bindPending = false;
            audioService = null;
        }

        // Unbind from the file cache service.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Stop the broadcast receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Null the controls that are cached.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Ends the blinker's scheduled ticks along with the activity.
        statusBlinker.stop();
    }

    /**
     * setIntent makes later getIntent calls, including onStart's, read the new extras. The
     * playlist is replaced only when the manager returns one, and a missing TRACK_INDEX leaves the
     * shown track as it is.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        // Load the track passed in the new intent.
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast24291_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu.
        MenuInflater mi = getMenuInflater();
        // After inflating, the item references are kept so that updateCacheMenuItems and
        // updateGotoTrackItem can change their visibility outside onPrepareOptionsMenu.
        mi.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to stable menu items.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is forced onto the toolbar with the share icon.
        // Otherwise it is removed, so neither the toolbar nor the overflow shows it.
        if (showShareOption) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The superclass variant receives the inflater and a flag, and its result is returned as
        // this method's result.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Each branch either sets handled or builds an intent. An intent is started at the end, and
     * only items that neither set handled nor produced an intent fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent = null;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Display the currently playing track for the current playlist.
                if (playlist != null) {
                    // This local shadows the field. loadTrack then moves the field to the
                    // playlist's current track: for example, if the shown track is 2 and the
                    // current one is 5, the screen switches to 5.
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

                // Indicate we've handled the option.
                handled = true;
                break;
            case R.id.share:
                // The share text starts as the activity title. Once a playlist exists it is
                // replaced by trackPath, which stays empty if no item is shown.
                String trackPath = "";
                String path = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String episodeName = track.title;
                        String episodeArtist = track.artist;
                        String episodeAlbum = track.album;
                        String episodeDate = track.date;
                        boolean hasArtist = (episodeArtist != null && episodeArtist.length() > 0);
                        boolean hasAlbum = (episodeAlbum != null && episodeAlbum.length() > 0);
                        boolean hasDate = (episodeDate != null && episodeDate.length() > 0);

                        // Append the available details in parentheses.
                        if (hasArtist || hasAlbum || hasDate) {
                            // Details are joined inside parentheses in the order artist, album,
                            // date, separated by commas. For title T, artist A, album B and a
                            // parseable date the result is "T (A, B, date)"; with only a date it
                            // is "T (date)". A date that cannot be parsed is left out.
                            episodeName = episodeName + " (";
                            if (hasArtist) {
                                episodeName = episodeName + episodeArtist;
                                if (hasAlbum) {
                                    episodeName = episodeName + ", " + episodeAlbum;
                                }
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(episodeDate);
                                    if (releaseDate != null) {
                                        episodeName += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                episodeName = episodeName + episodeAlbum;
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(episodeDate);
                                    if (releaseDate != null) {
                                        episodeName += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date releaseDate = DateParser.parse(episodeDate);
                                if (releaseDate != null) {
                                    episodeName += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            episodeName = episodeName + ")";
                        }
                        // The episode URI follows the name after a single space, for example "T
                        // (A)" then a space then the URI.
                        trackPath = episodeName + " " + track.uri;
                    }
                    path = trackPath;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // path is passed as the format argument of the listening_to string, and the share
                // chooser receives it as plain text.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, path));
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.stop:
                // Stop playback.
                if (isPlaylistActive()) {
                    // STOP is sent only when the service holds this activity's playlist, so
                    // playback from another playlist is not stopped from here.
                    Intent stopIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.rewind:
                // Rewind to the beginning of the track.
                if (isPlaylistActive()) {
                    // A rewind resets three things: the player, the saved position for the
                    // shown track, and the on-screen bar. The player and the bar are only reset
                    // when the shown track is the one playing.
                    if (isCurrentTrackPlaying()) {
                        audioService.seekTo(0);
                    }
                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            cacheService.setProgress2(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
                break;
            case R.id.download:
                // If the cache service is bound, it is asked directly. If not, it is started with
                // a DOWNLOAD intent carrying the file and AUTOPLAY false. getCurrentFile returns
                // an empty string when no episode is shown.
                if (cacheService != null) {
                    // Download the file without playing it.
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    // Cache service isn't available, start it up with the download request.
                    Intent downloadIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                handled = true;
                break;
            case R.id.cancel_download:
                // Cancelling needs a bound cache service. Unlike download and delete there is no
                // start-service path, so the item does nothing while unbound.
                if (cacheService != null) {
                    // Cancel any download from this player.
                    cacheService.cancelDownload(getCurrentFile());
                }
                handled = true;
                break;
            case R.id.delete:
                if (cacheService != null) {
                    // Delete the downloaded file.
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    // Cache service isn't available, start it up with the delete request.
                    Intent deleteIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                handled = true;
                break;
        }

        // Start a new activity if an intent was generated for it,
        // Otherwise call the default onOptionsItemSelected() method.
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        else if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Go-to-track shows when the service holds this playlist and its current index is set and
     * differs from the shown one. Download needs a downloadable, uncached item whose state is not
     * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Cancel needs an uncached downloadable item that
     * is QUEUED or DOWNLOADING. Delete needs a downloadable, cached item. With downloads off, or
     * no cache service or playlist, all three download items are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Enable/disable download-related menu items as appropriate for the
        // current state of the requested file in the download cache.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean currentPlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(currentPlaylistIsActive
                        && currentTrackIndex != -1
                        && currentTrackIndex != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (!downloadEnabled || cacheService == null || playlist == null) {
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
        else {
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadTrack = audioItem != null && audioItem.isDownloadable() && !cacheService.isCached(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadTrack && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadTrack && isDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && cacheService.isCached(getCurrentFile()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options are built only when the cache service and playlist are present; otherwise only the
     * header is set. Item ids 11 to 19 are the ones onContextItemSelected switches on. The
     * uncached-downloadable branch offers download, cancel, stream, pause and stop; the other
     * branch offers play, pause and stop. Rewind and delete can be added in either case.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null && track.isDownloadable() && !cacheService.isCached(getCurrentFile())) {
                // Download options.
                if (downloadEnabled &&
                        isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream
                String fileName = getCurrentFile();
                // NONE is only a fallback. cacheService is non-null in this branch, so the
                // service's own state for the file is always used here.
                CacheItem.CacheState cacheFileState = CacheItem.CacheState.NONE;
                if (cacheService != null) {
                    cacheFileState = cacheService.getStatus(fileName);
                }

                // Stream is offered only while the file is in none of these five states. For
                // example, it is hidden while DOWNLOADING but shown when CANCELLED or ERROR.
                boolean showStreamOption = cacheFileState != CacheItem.CacheState.STREAMING
                        && cacheFileState != CacheItem.CacheState.DOWNLOADING
                        && cacheFileState != CacheItem.CacheState.DOWNLOADED
                        && cacheFileState != CacheItem.CacheState.PLAYING
                        && cacheFileState != CacheItem.CacheState.PAUSED;
                if (showStreamOption) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    // Pause requires the service to be on this playlist and on the shown track,
                    // and actually playing.
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop
                if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    // Stop is offered for this track whether it is playing or paused.
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // Play
                    if ((playlist != null && !isCurrentTrackPlaying()) || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // Play
                    if ((playlist != null && !isCurrentTrackPlaying()) || !audioService.isPlaying()) {
                        // playlist is non-null here, so Play appears unless the service is
                        // currently playing this exact track.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Pause
                    if ((playlist != null && isCurrentTrackPlaying()) && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop
                    if ((playlist != null && isCurrentTrackPlaying()) && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // The seek bar may not have been looked up yet, so check it.
            if (seekBar != null) {
                // Rewind
                if (seekBar.getProgress() > 0) {
                    // Rewind is offered once the bar is past zero. A seek bar that has not been
                    // looked up yet means no rewind item.
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            if (cacheService.isCached(getCurrentFile())) {
                // Delete is offered for any cached file, whether or not its item is marked
                // downloadable.
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips ids that are already present, so an option added by two paths appears once. All items
     * share order 0, so they appear in the order they were added.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemTextResId)
    {
        // Add the item if it hasn't already been added.
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(Menu.NONE, itemId, 0, itemTextResId);
        }
    }

    /**
     * handled starts true, so every numbered case reports the event as consumed. Only unknown ids
     * reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId()) {
            case 11:
                // Download and Play
                if (playlist != null) {
                    String fileName = getCurrentFile();
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each request gets a fresh notification id. The pending intent, built
                        // from the playlist, track and title, is handed to the cache service
                        // either directly or through the AUTOPLAY_INTENT extra.
                        int notificationId = IdGenerator.nextId();
                        PendingIntent playIntentPending = Podcast24291.createPlaybackIntent(this, playlist,
                                trackIndex, audioItem.title, notificationId);

                        if (cacheService != null) {
                            // Download the file and play it when done.
                            cacheService.startDownload(fileName, false, true, playIntentPending);
                        }
                        else {
                            // Cache service isn't available, start it up with the download request.
                            Intent downloadIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fileName);
                            downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playIntentPending);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download
                if (cacheService != null) {
                    // Download the file without playing it.
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    // Cache service isn't available, start it up with the download request.
                    Intent downloadIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case 13:
                // Cancel Download
                if (cacheService != null) {
                    // Cancel any download from this player.
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            // Stream forces PlayerType.STREAM whatever the preferred play mode is, whereas Play
            // (id 15) uses the preference read in onStart.
            case 14:
                // Stream
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Play
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case 17:
                // Stop
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            // Same three-step rewind as the options item. The player and the bar are reset only on
            // the playing track, while the saved position is zeroed for the shown one.
            case 18:
                // Rewind
                if (isPlaylistActive())
                {
                    if (isCurrentTrackPlaying()) {
                        audioService.seekTo(0);
                    }
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.setProgress2(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                // Delete
                if (cacheService != null) {
                    // Delete the downloaded file.
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    // Cache service isn't available, start it up with the delete request.
                    Intent deleteIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * An empty or null name never matches, so when no track is shown (getCurrentFile returns an
     * empty string) no event can match it.
     */
    private boolean isCurrentFile(String fileName)
    {
        return fileName != null
                && fileName.length() > 0
                && fileName.equals(getCurrentFile());
    }

    /**
     * Chooses how to play the shown track. Local files and assets play at once. Remote, non-live
     * items play from the cache if cached, stream if playerType is STREAM, and are otherwise
     * downloaded with autoplay. Live streams, and items that are neither local, asset nor remote,
     * start nothing. Each PLAY intent carries the track index, player type 2 and the seek bar
     * position, and that position is stored in the cache first.
     */
    private void startPlayback(PlayerType playerType)
    {
        // Start playing the file.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // When bound, the service gets this playlist and is marked active before the PLAY
            // intent arrives. When not bound, the PLAY intent starts the service and
            // startAudioService binds to it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                    // The bar may hold a position restored from the cache. That value is sent as
                    // SEEK_TO and saved back as the episode's progress.
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress2(audioItem.uri, seekPosition);
                    }
                    updateStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    // Remote files need the cache service to know whether a local copy exists, so
                    // without it only a toast is shown.
                    if (cacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else if (cacheService.isCached(audioItem.uri)) {
                        Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress2(audioItem.uri, seekPosition);
                        CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                        // The file is already cached. The status reads STREAMING instead of
                        // PLAYING when the service is currently streaming this same file.
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming()) {
                            status = CacheItem.CacheState.STREAMING;
                        }
                        updateStatusText(status);
                        startAudioService(playIntent);
                    } else if (playerType == PlayerType.STREAM) {
                        // Play the file.
                        Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
                        // cacheService cannot be null here, because the first remote branch
                        // already handled the null case.
                        cacheService.setProgress2(audioItem.uri, seekPosition);
                        // Status defaults to STREAMING, but reads PLAYING if the service is
                        // already playing this file from a local copy.
                        CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isPlayingLocalFile()) {
                            status = CacheItem.CacheState.PLAYING;
                        }
                        updateStatusText(status);
                        startAudioService(playIntent);
                    } else {
                        // The file is neither cached nor in stream mode, so it is downloaded with
                        // autoplay. Nothing happens for an empty URI or for a file that is already
                        // queued, downloading, downloaded or playing. Missing external storage, or
                        // a download the service refuses, shows a toast.
                        String currentFile = audioItem.uri;
                        if (currentFile == null || currentFile.length() <= 0) {
                            return;
                        }

                        if (isDownloadable(currentFile)) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // The start position is saved before the download so that
                                // restoreProgress can show it again on this screen later.
                                cacheService.setProgress2(audioItem.uri, getSeekPosition());
                                if (!cacheService.download(currentFile, true)) {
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

    /**
     * startService delivers the intent even when unbound. Binding afterwards lets
     * onServiceConnected reconcile the playlists. When already bound, the seek bar is refreshed at
     * once.
     */
    private void startAudioService(Intent startIntent)
    {
        // Start the service, then bind to it if not yet bound; otherwise update the seek bar.
        startService(startIntent);
        if (!audioServiceBound) {
            bindPending = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Pauses only when the service is on this playlist and on the shown track, so another
     * episode's playback is never paused from here. The cache status is set to PAUSED before the
     * PAUSE intent is sent.
     */
    private void pausePlayback()
    {
        // Pause the file.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            if (audioService.currentTrackIndex == trackIndex)
            {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Returns the bar's progress, which loadTrack and updateSeekBar keep in milliseconds (a
     * 30-second item has max 30000). Returns 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * True when the service holds this playlist, whatever track or playback state it has.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks only that the service is on this playlist and at the shown index. Playback state is
     * not tested, so it is also true while paused or stopped on that track.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * STOPPED and READY clear the status text. Any other state shows the label from getLabel, for
     * example while a file is DOWNLOADING.
     */
    private void updateStatusText(CacheItem.CacheState state)
    {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                // Get the string that matches the state.
                statusText.setText(state.getLabel(this));
            }
        }
    }

    private void updateCacheStatus(String fileName)
    {
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(fileName);
            updateStatusText(state);
        }
    }

    /**
     * True unless the file is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE, CANCELLED or
     * ERROR all allow a new download. False whenever the cache service is unbound.
     */
    private boolean isDownloadable(String fileName)
    {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * QUEUED counts as downloading, so a file still waiting in the queue can be cancelled too.
     */
    private boolean isDownloading(String fileName)
    {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileName);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item.
     * isCurrentFile and the receivers reject empty names, so no event matches while nothing is
     * shown.
     */
    private String getCurrentFile()
    {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    @Override
    public void onBackPressed()
    {
        // Close the activity.
        finish();

        super.onBackPressed();
    }

    /**
     * Shows the episode at newTrackIndex. An index with no item is ignored and trackIndex is kept.
     * Otherwise it fills the title, position, date, description and artist views, then the cache
     * status, duration and saved position, then the menus. Finally it matches the buttons and
     * status to the service's playback state.
     */
    private void loadTrack(int newTrackIndex)
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(newTrackIndex);
            if (audioItem == null) {
                // Nothing to load.
                return;
            }
            trackIndex = newTrackIndex;

            String title = audioItem.title;
            String artist = audioItem.artist != null ? audioItem.artist : "";
            String releaseDate = audioItem.date;
            String description = audioItem.description;

            // Extract the release date.
            if (releaseDate != null && releaseDate.length() > 0) {
                // A parseable date is shown relative to now, at minute resolution with abbreviated
                // units and months, for example two days back in abbreviated form. A date that
                // cannot be parsed is shown as stored. A null or empty date hides the date view.
                Date releaseDateAsDate = DateParser.parse(releaseDate);
                Date currentDate = new Date();
                if (releaseDateAsDate != null) {
                    // Show the date in relative format.
                    releaseDate = DateUtils.getRelativeTimeSpanString(
                            releaseDateAsDate.getTime(),
                            currentDate.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else {
                    releaseDate = audioItem.date;
                }
            }
            else {
                releaseDate = "";
            }

            // Load track info into controls.
            TextView textView = (TextView) findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(title);
            }
            textView = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // x_of_y receives the 1-based position and the playlist size. For example,
                // trackIndex 4 in a 12-item playlist gives 5 and 12.
                String trackInformation = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (textView != null) {
                    textView.setText(trackInformation);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            textView = (TextView) findViewById(R.id.date_text);
            if (releaseDate != null && releaseDate.length() > 0) {
                if (textView != null) {
                    textView.setText(releaseDate);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            textView = (TextView) findViewById(R.id.description_text);
            if (textView != null) {
                // A null description shows the no_description text, while an empty one is shown as
                // empty.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                textView.setText(description);
            }
            TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
            View artistLineUnderHeadingView = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) findViewById(R.id.artist_text);
            // artist was set to an empty string above when null, so a missing or empty artist
            // hides the heading, its underline and the text together.
            if (artist.length() > 0) {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (artistLineUnderHeadingView != null) {
                    artistLineUnderHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.GONE);
                }
                if (artistLineUnderHeadingView != null) {
                    artistLineUnderHeadingView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Get original status of the track's cache file.
            updateCacheStatus(audioItem.uri);

            // Hide the download progress unless the file is downloading, then
            // restore the last saved position of the file.
            CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
            if (cacheService != null) {
                cacheState = cacheService.getStatus(audioItem.uri);
            }
            // The download bar stays only while DOWNLOADING, where FileDownloaderReceiver keeps
            // updating it.
            if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }
            // Set the track duration.
            if (audioItem.duration > 0) {
                // duration is in seconds and the bar in milliseconds, so 1800 s gives max
                // 1,800,000. With no positive duration, the previous max and total time stay.
                setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(audioItem.duration * 1000);
                }
            }
            // The saved position comes from the cache, so a partly played episode shows where it
            // stopped even when it is not playing.
            restoreProgress(audioItem.uri);

            // Update the cache menu items.
            updateGotoTrackItem();
            updateCacheMenuItems();

            // If the audio service is available, update the buttons, status text and seek bar.
            if (audioService != null) {
                // Set the transport button states.
                boolean isPlaying = audioService.isPlaying();
                // isPlaying here is the service's overall state, whatever track it is on. In the
                // Playing branch, updateSeekBar then narrows the buttons to the shown track.
                updateButtons(isPlaying);

                // Set the status text field.
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Playing) {
                    // Restore the current position to the seek bar.
                    updateSeekBar();
                    startBlink();
                    updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                } else if (state == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    updateStatusText(CacheItem.CacheState.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    // Stopped: the bar is zeroed and then the saved position is reapplied, so a
                    // saved position takes priority over zero.
                    resetSeekBar();
                    restoreProgress(audioItem.uri);
                    startBlink();
                    updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                } else if (state == AudioService.PlaybackState.Preparing) {
                    // For a remote file with no cached copy, the status shows the buffering
                    // message instead of a state label.
                    startBlink();

                    // Restore the "Buffering" status message.
                    if (playlist != null) {
                        AudioItem activeAudioItem = playlist.getItem(trackIndex);
                        if (activeAudioItem != null && activeAudioItem.isRemote()) {
                            if (cacheService == null || !cacheService.isCached(activeAudioItem.uri)) {
                                // Restore buffering message.
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }

            // Set the analytics value.
            String screenName = getActivityTitleForAnalytics();
            String label = "Podcast (" + ActivityIdResolver.getActivityName(this, activityId) + ")";
        }
    }

    /**
     * Shows only one of play and pause, and points the strip's click at the matching listener.
     * Tapping anywhere on the strip therefore plays when idle and pauses when playing.
     */
    private void updateButtons(boolean playing)
    {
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
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always looks the bar up again. When the service is prepared on this playlist and track, it
     * shows the live position and duration and, if playing, starts the one-second progressUpdater.
     * Otherwise it shows the position saved in the cache. A new change listener is set on every
     * call, and the buttons show pause only while this exact track plays.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean currentPlaylistIsActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean currentTrackIsActive = currentPlaylistIsActive && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && currentTrackIsActive) {
                // Get the track duration and max progress.
                seekBar.setMax(audioService.getDuration());

                // Position to the current location.
                String timeStamp;
                // getCurrentPosition and getDuration are both formatted with formatMillis, so
                // progress and max share the millisecond scale.
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    timeStamp = TimeFormatter.formatMillis(currentPosition);
                }
                else {
                    seekBar.setProgress(0);
                    timeStamp = "0:00";
                }
                setCurrentTime(timeStamp);

                // Set total time.
                int totalDuration = audioService.getDuration();
                String totalDurationTimeStamp;
                if (totalDuration > 0) {
                    totalDurationTimeStamp = TimeFormatter.formatMillis(totalDuration);
                }
                else {
                    totalDurationTimeStamp = "0:00";
                }
                setTotalTime(totalDurationTimeStamp);

                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties the updates to the view, and
                    // progressUpdater reposts itself while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Get the currently selected AudioItem.
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                // The cache holds this episode's last position under getDownloadProgress, the same
                // value that setProgress2 writes and restoreProgress reads.
                if (cacheService != null && audioItem != null) {
                    // Restore the last position.
                    int seekPosition = cacheService.getDownloadProgress(audioItem.uri);
                    String timeStamp;
                    if (seekPosition > 0) {
                        // Raises max when the saved position exceeds it. For example, with max 0
                        // and a saved 90000, max becomes 90000 and the bar shows full instead of
                        // clamping.
                        if (seekBar.getMax() < seekPosition) seekBar.setMax(seekPosition);
                        seekBar.setProgress(seekPosition);
                        timeStamp = TimeFormatter.formatMillis(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStamp = "0:00";
                    }
                    setCurrentTime(timeStamp);
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Process seek bar change events.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags act. The player seeks if it is on this track, the time text
                // follows the thumb, and the position is saved in the cache. On a track that is
                // not playing, the drag therefore sets where the next Play starts, because
                // startPlayback reads the bar.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Process only user-driven updates.
                    if (fromUser && audioService != null) {
                        boolean currentPlaylistIsActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrackIsActive = currentPlaylistIsActive && audioService.currentTrackIndex == trackIndex;
                        if (currentTrackIsActive) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress2(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }
            });

            // Update the play and pause buttons.
            boolean isPlaying = audioService.isPlaying();
            // Pause is shown only if the service is playing and is on the shown track.
            updateButtons(isPlaying && currentTrackIsActive);
        }
    }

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
     * Zeroes both the bar and the time text. The total time and the bar's max are kept.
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
     * Needs timeCurrent to have been looked up by setCurrentTime first; otherwise nothing blinks.
     * The text is made visible as blinking starts.
     */
    private void startBlink()
    {
        if (statusBlinker != null && timeCurrent != null) {
            statusBlinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink()
    {
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A known cache state takes priority over the playback default. For example, a DOWNLOADED file
     * shows DOWNLOADED while it plays. Only NONE, or no cache service, yields defaultState.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState defaultState)
    {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(fileName);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = defaultState;
        }
        return status;
    }

    /**
     * Uses the same rule as the go-to-track check in onPrepareOptionsMenu. The menu is invalidated
     * only when the visibility actually changes, so repeated calls do not rebuild it.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null) {
            boolean itemVisible = gotoTrackItem.isVisible();
            boolean newVisibility = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (itemVisible != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);

                // Force the option menu to reload to reflect the updated visibility.
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the download, cancel and delete rules outside onPrepareOptionsMenu, and invalidates
     * the menu only if some item changed. Here cancel shows only while DOWNLOADING, not while
     * QUEUED. Without a cache service or playlist, all three are hidden.
     */
    private void updateCacheMenuItems()
    {
        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadTrack = audioItem != null && audioItem.isDownloadable() && !cacheService.isCached(currentFile);
            boolean visibilityChanged = false;
            if (downloadItem != null) {
                boolean itemVisible = downloadItem.isVisible();
                boolean newVisibility = isDownloadTrack && isDownloadable(currentFile);
                if (itemVisible != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    visibilityChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean itemVisible = cancelDownloadItem.isVisible();
                boolean newVisibility = isDownloadTrack &&
                        (cacheService != null && cacheService.getStatus(currentFile)
                                == CacheItem.CacheState.DOWNLOADING);
                if (itemVisible != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    visibilityChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean itemVisible = deleteItem.isVisible();
                boolean newVisibility = audioItem != null && audioItem.isDownloadable() && cacheService.isCached(getCurrentFile());
                if (itemVisible != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    visibilityChanged = true;
                }
            }

            if (visibilityChanged) {
                // Force the option menu to reload to reflect the updated visibility.
                supportInvalidateOptionsMenu();
            }
        }
        else {
            // No play lists to show. Hide the download and delete menu items.
            boolean visibilityChanged = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                visibilityChanged = true;
            }

            if (visibilityChanged) {
                // Force the option menu to reload to reflect the updated visibility.
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows raw text, used for byte progress, error messages, the deleted notice and buffering, in
     * place of the state labels.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * With no cache service, or no positive saved position, the bar is left untouched. Otherwise
     * the bar (with max raised if needed) and the time text show the saved position.
     */
    private void restoreProgress(String fileName) {
        if (cacheService == null) {
            return;
        }

        // Set or restore the progress to the seekbar.
        int seekPosition = cacheService.getDownloadProgress(fileName);
        if (seekPosition > 0) {
            // Show the last previously played position
            if (getSeekBar() != null) {
                if (seekBar.getMax() < seekPosition) seekBar.setMax(seekPosition);
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
        }
    }

    /**
     * Polls the service every second while it plays. It updates the bar only when the service is
     * on the shown track, but reposts itself whenever the service is playing. A paused service
     * gets one last update and is not reposted.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // Update the seek bar to whatever's playing. It may not be
                // the currently selected track, so check before updating
                // the time information.
                boolean currentPlaylistIsActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean currentTrackIsActive = currentPlaylistIsActive && audioService.currentTrackIndex == trackIndex;
                if (currentTrackIsActive) {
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

                // Re-queue.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void hideDownloadProgress()
    {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Handles downloader events only for the shown file, matched by FROM_URI. PROGRESS shows a
     * byte count and a bar, while CANCELLED and ERROR hide the bar. Each branch ends by refreshing
     * the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Process update from the file downloader.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long bytesReceived = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
                    // With a known total, the message and bar show received of total. Both counts
                    // go through the same toProgressUnits call, and the bar hides itself once
                    // progress reaches max. A missing or zero total shows only the bytes received.
                    if (totalBytes > 0) {
                        String statusMessage = TimeFormatter.formatByteProgress(context, bytesReceived, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusMessage);

                        // Display a progress bar.
                        int progress = TimeFormatter.toProgressUnits(bytesReceived);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String statusMessage = TimeFormatter.formatBytes(context, bytesReceived,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(statusMessage);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Process update from the file downloader.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
                // Process update from the file downloader.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // If there's an error message available, show it.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Set the status message to the error message given.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        // Update the status message with the standard cache states.
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Keeps the screen in step with AudioService broadcasts: state changes, position ticks, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");

                // Is the change for the same track as the selected track?
                boolean currentPlaylistIsActive = playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex;
                // An event counts as this screen's only when the player type is 2, the playlist's
                // current index is the shown track and the broadcast item equals that current
                // item. Otherwise the screen falls back to the saved position with the play button
                // showing.
                if (playerType == 2 && currentPlaylistIsActive && audioItem != null && playlist != null && audioItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState episodeState = AudioService.PlaybackState.valueOf(state);
                    boolean isPlaying = episodeState == AudioService.PlaybackState.Playing;
                    updateButtons(isPlaying);

                    // Update the seek bar and status message with track state changes.
                    if (episodeState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (episodeState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        updateStatusText(CacheItem.CacheState.PAUSED);
                    } else if (episodeState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (episodeState == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        // Set the "Buffering" status message.
                        if (playlist != null) {
                            AudioItem activeAudioItem = playlist.getItem(trackIndex);
                            if (activeAudioItem != null && activeAudioItem.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(activeAudioItem.uri)) {
                                    // Set buffering message.
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only the Playing state refreshes the go-to-track item.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // Another episode or another player is playing, or nothing is playing.
                    resetSeekBar();
                    restoreProgress(getCurrentFile());
                    // Another episode or player is active, or nothing is: show the play button and
                    // a blinking time at this track's saved position.
                    updateButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // Process update from audio service.
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                // Position ticks for the shown file move the bar and time, and are saved to the
                // cache so the saved position follows live playback.
                if (isCurrentFile(file)) {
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
                // Nothing to do here.
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
                // Process update from audio service.
                int index = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when the service holds this playlist
                // and the index differs, so the track already shown is not reloaded.
                if (index != trackIndex && isPlaylistActive()) {
                    // Load the newly selected track.
                    loadTrack(index);
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                // Process update from audio service.
                if (audioService != null) {
                    // An audio error is shown only while the service is bound, and replaces the
                    // status with the ERROR label.
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Keeps the cache status, download bar and menus in step with AudioCacheService. Every branch
     * except LOADED acts only for the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                // A LOADED event matters only for the two state files that the cache connection
                // selects and merges.
                String fileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast24291_cache.dat"))) {
                    // Update the cache menu items now that the cache state is loaded.
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Process update from the cache service.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Process update from the cache service.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // DOWNLOADED and ALREADY_IN_CACHE both hide the bar and mark the shown file as
                    // DOWNLOADED, both on screen and in the cache.
                    hideDownloadProgress();
                    updateCacheMenuItems();

                    // Indicate that the file has been cached.
                    CacheItem.CacheState status = CacheItem.CacheState.DOWNLOADED;
                    updateStatusText(status);

                    // Update the cache.
                    if (cacheService != null && playlist != null) {
                        // -1 means the audio service is not playing or paused on this track. In that
                        // case only the state is stored and the saved position is left untouched.
                        int position = -1;
                        // isCurrentTrackPlaying alone is also true while stopped, so the
                        // playing-or-paused test decides whether the live position is saved.
                        if (audioService != null && isCurrentTrackPlaying()
                                && (audioService.isPlaying() || audioService.isPaused())) {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            cacheService.setProgressAndStatus(fromUri, position, status);
                        } else {
                            cacheService.setStatus(fromUri, status);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                // Process update from the cache service.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // status_deleted is shown for 4.5 seconds; then it is replaced by the current
                    // state and the menus are refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // Revert the status message to match the current playback state after a delay.
                    if (handler != null) {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Playback state takes priority over cache state. PLAYING or
                                // PAUSED is shown if the service reports it; otherwise the cache's
                                // current state for the shown file is shown.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheState.PAUSED);
                                    } else {
                                        // Restore the cache state status text.
                                        if (cacheService != null) {
                                            updateStatusText(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                }
                                else {
                                    if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500L);
                    }

                    // The toast confirms the delete separately from the status text.
                    Toast.makeText(Podcast24291_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Process update from the cache service.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Update the status message with the standard cache state value.
                    updateStatusText(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                // Process update from the cache service.
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // If there's an error message available, show it.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Set the status message to the error message given.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        // Update the status message with the standard cache states.
                        updateStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Process update from the cache service.
                String fileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                // STATUS carries a CacheState name. It is parsed with valueOf and shown, and the
                // menus are refreshed; a missing STATUS changes nothing.
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    // If there's a status available, update the status message with that status.
                    String statusText = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
                    if (statusText != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
                        updateStatusText(status);

                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays the shown track in the preferred play mode read in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view)
        {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this playlist and on the shown track, as pausePlayback
     * checks.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }
}
