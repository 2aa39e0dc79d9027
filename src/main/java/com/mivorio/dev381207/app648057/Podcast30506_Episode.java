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
 * Extends MivorioActivity and overrides its hooks for content view, toolbar, analytics naming,
 * swatch colours and delayed ads. Both service fields stay null until their ServiceConnection
 * callbacks run, so every method here checks them before use.
 */
public class Podcast30506_Episode extends MivorioActivity
{
    // Context menu item ids
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_ONLY = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM_TRACK = 14;
    private static final int PLAY_TRACK = 15;
    private static final int PAUSE_PLAYBACK = 16;
    private static final int STOP_PLAYBACK = 17;
    private static final int REWIND_PLAYBACK = 18;
    private static final int DELETE_FILE = 19;
    /**
     * Static and private, and assigned only here, so the download entries in the options and
     * context menus depend on this flag together with the cache service being bound. It is shared
     * by every instance of the screen.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // Service access:  An audio streaming service plays the audio, and an
    // audio cache service manages cached copies of audio files.
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStarting is set as soon
     * as bindService is requested. onStop unbinds when either is set, and onStart skips binding
     * while either is set, so a bind request still in flight is not repeated.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * cacheStarted is set in onStart when the cache service is started and a bind is requested;
     * cacheBound is set in onServiceConnected. onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Obtained in onCreate; onStart registers and onStop unregisters all three receivers through
     * it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Current content:  Play lists are built from a feed.  Position within
    // the feed is tracked via the track index property.  The player
    // property indicates the preferred player for the activity.
    int activityId = -1;
    private Playlist playlist;
    /**
     * -1 means no episode is shown yet. Besides the restore of saved state in onCreate,
     * showEpisode is the only place that changes it, and only after confirming the playlist has an
     * item at the new index.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode, so this starting value matters
     * only before onStart. The play button and PLAY_TRACK use it, while STREAM_TRACK always passes
     * STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI controls:  The merged audio control view supports the play, pause,
    // and seek functions.  The download progress bar is used to show file
    // download progress.
    private final Handler handler = new Handler();
    /**
     * Starting tint for icons and time and status texts. applyThemeColor replaces it with the
     * toolbar theme's text colour or a given colour; when neither applies, this value stays in
     * use.
     */
    private int themeColor = -536870913;
    /**
     * Set from the primary colour passed to onToolbarSwatchReady and used as the background of the
     * controls and episode header.
     */
    private int swatchColor;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    /**
     * Stopped in onDestroy as well as when playback of the shown episode pauses.
     */
    private BlinkTimer blinkTimer;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;
    /**
     * Toggled on every blink tick, so successive ticks alternate the time field between shown and
     * hidden.
     */
    private boolean blinkVisible;

    // Menu controls
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Runnables
    private Runnable seekUpdater;
    {
        // The instance initializer runs before any constructor body, so the listeners, blink timer
        // and seek updater already exist when onCreate registers the click listeners.
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // Each tick applies blinkVisible and then flips it; with the field starting false, the
        // first tick hides the time field and the second shows it again. Ticks before the time
        // view is looked up do nothing.
        blinkTimer = new BlinkTimer(new Runnable()
        {
            public void run()
            {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
            }
        });
        // Polls the playback service and re-posts itself after one second only while the service
        // is playing. It stops for good when the seek bar or service is gone or the service is
        // neither playing nor paused; while paused it updates once and does not re-post, so
        // polling resumes only when updateSeekBar posts it again.
        seekUpdater = new Runnable()
        {
            public void run()
            {
            if(seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused()))
            {return;}


            // The position is applied only when the service's playlist matches this one and its
            // current track is the shown episode, so playback of another episode leaves the bar
            // untouched while the loop itself keeps running.
            boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
            boolean isPlayingEpisode = isActivePlaylist && audioService.currentTrackIndex ==
                trackIndex;

            if(isPlayingEpisode)
            {
                int seekPos = audioService.getCurrentPosition();
                // A positive position such as 83000 ms is set as progress and formatted by
                // TimeFormatter.formatMillis; zero or a negative value shows 0:00 instead.
                if(seekPos > 0)
                {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormatter.formatMillis(seekPos));
                }
                else
                {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
                }
            }
            if(audioService.isPlaying())
            {
                // Posted on the seek bar view itself; after onStop nulls the seekBar field the
                // next run returns at the first check, which ends the loop.
                seekBar.postDelayed(seekUpdater, 1000);
            }
            }
        };
    }

    // Get the seek bar, looking it up if needed.
    private SeekBar getSeekBar()
    {
        // The looked-up view is kept in the field; onStop clears it, so the next call after a
        // restart looks it up again.
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Get cache state where the episode may be playing via an audio
    // service rather than via an audio cache service.
    private CacheItem.CacheState resolveCacheState(String uri,
                                                   CacheItem.CacheState
                                                       playerState)
    {
        // The cache service's status wins unless it is NONE or the service is unbound. For
        // example, a cache status of DOWNLOADED with playerState PLAYING returns DOWNLOADED, while
        // no cache service or a status of NONE returns PLAYING.
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if(audioCacheService != null)
        {
            state = audioCacheService.getStatus(uri);
        }
        return state != CacheItem.CacheState.NONE ? state : playerState;
    }

    /**
     * -1 means use the text colour of the toolbar theme attribute; any other value is used
     * directly. If the attribute resolves to 0, themeColor keeps its earlier value. onCreate
     * passes -1 and onToolbarSwatchReady passes the swatch text colour.
     */
    private void applyThemeColor(int color)
    {
        // Apply theme
        if(color == -1)
        {
            int themeAttr = ThemeUtils.resolveAttribute(this,
                R.attr.toolbar_theme);
            if(themeAttr != 0)
            {
                themeColor = ThemeUtils.getThemeTextColor(this, themeAttr);
            }
        }
        else
        {
            themeColor = color;
        }

        ImageView icon;
        TextView textView;

        // Each view is looked up fresh and skipped when absent, so a layout without any of these
        // ids still gets the rest tinted.
        icon = (ImageView) findViewById(R.id.play);
        if(icon != null)
        {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if(icon != null)
        {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if(textView != null)
        {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if(textView != null)
        {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if(textView != null)
        {
            textView.setTextColor(themeColor);
        }
    }

    // Start (request start of) and bind audio streaming service.
    private void startAndBind(Intent startIntent)
    {
        // startService is sent on every call so the PLAY intent always reaches the service.
        // Binding is requested only when not bound yet; when already bound, onServiceConnected
        // will not run again, so the seek bar is refreshed here instead.
        startService(startIntent);
        if(!serviceBound)
        {
            serviceStarting = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Adds an item only when its id is not already in the menu, so repeated calls for the same id
     * never create duplicates; items go into group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId,
                                    int resourceId)
    {
        MenuItem mi = menu.findItem(itemId);
        if(mi == null)
        {
            menu.add(0, itemId, 0, resourceId);
        }
    }

    // Callbacks
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // The binder is cast to ServiceBinder and its serviceReference is read; when that yields
        // null the callback returns early and serviceBound stays false.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if(audioService == null)
            {
                // Service connection is invalid
                return;
            }

            // Set before the playlist logic so that methods called below, such as updateSeekBar,
            // see the service as usable.
            serviceBound = true;

            // Update display.
            updateSeekBar();

            // If starting from a playlist, connect to the selected track.
            if(playlist != null)
            {
                // Get current service playlist.
                Playlist servicePlaylist = audioService.getPlaylist();

                // If no services playlist, start playing the new playlist.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Start of new playback session.
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks the service as driven by this screen;
                    // AudioServiceReceiver accepts state broadcasts only with this value, and the
                    // no-playlist branch below attaches only when the service reports it.
                    audioService.playerType = 2;
                }
                else
                {
                    // Services playlist is active.  See if it matches.
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Adopting the service's own playlist instance keeps getCurrentIndex in
                        // step with the track the service is actually on.
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        // Make sure the service isn't already loading data.
                        if(servicePlaylist.playbackState !=
                            AudioService.PlaybackState.Preparing &&
                            servicePlaylist.playbackState !=
                                AudioService.PlaybackState.Playing &&
                            servicePlaylist.playbackState !=
                                AudioService.PlaybackState.Paused)
                        {
                            // Not prepping or playing, so set the new list.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;

                        }
                    }
                }

                // Update menu to be sure we have correct 'now playing'.
                supportInvalidateOptionsMenu();

                // If this track is paused, stop the blink timer.
                if(audioService != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.playbackState == AudioService.PlaybackState.Paused)
                {
                    // Blinking is stopped only when the paused service item matches this
                    // playlist's current item and that index is the shown episode.
                    AudioItem currentItem = playlist.getCurrentItem();
                    if(currentItem != null && currentItem.isSameAs(
                        audioService.getCurrentItem()))
                    {
                        stopBlinking();
                    }
                }
            }
            else
            {
                // If currently playing and showing playing track, use it
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen attaches to the service's playlist only
                // when the service carries player type 2 and that playlist names this activity
                // class exactly or has an activity tag contained in the class name; it then shows
                // the service's current track.
                if(servicePlaylist != null && servicePlaylist.size() > 0)
                {
                    if(audioService.getPlayerType() == 2)
                    {
                        String thisClass = getClass().getName();
                        if(thisClass.equals(servicePlaylist.activityClassName) ||
                            thisClass.contains(
                                servicePlaylist.activityTag))
                        {
                            playlist = servicePlaylist;
                            showEpisode(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the playback fields are cleared here; the receivers stay registered until
            // onStop.
            serviceBound = false;
            audioService = null;
        }
    };

    // Connection to the audio cache service.
    private ServiceConnection audioCacheServiceConnection =
        new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // cacheBound is set even when the reference is null, so onStop still unbinds the
            // connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if(audioCacheService != null)
            {
            // The same two calls, in the same order, are made in onStart when the cache service is
            // already bound; the LOADED broadcast handler reacts to these same two names.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast30506_cache.dat");

            if(playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if(item != null)
                {
                    // Update UI.  If the audio service is bound to the same
                    // track, then its progress is shown by our connection to
                    // the service (above).
                    updateCacheStatus(item.uri);

                    // When the audio service has this same track prepared, its live position
                    // already drives the seek bar, so the stored cache position is not applied.
                    boolean isShowingPlaylistPlaylayer = audioService != null && audioService.isPrepared() &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;

                    // When the playback service is not prepared on this exact track, the position
                    // stored in the cache is applied so a resumed episode shows where it stopped.
                    if(!isShowingPlaylistPlaylayer)
                    {
                        updateProgressFromCache(item.uri);
                    }
                }

                // Menu visibility depends on the cache state, which only became readable now that
                // the service is bound.
                refreshMenuItems();
            }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // Receiver for player broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the broadcast action; each branch applies only when the event concerns the
         * shown episode, with the test for that differing per action.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra(
                        "com.mivorio.dev381207.app648057.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                AudioItem servicePlaylistItem = (AudioItem) intent.getParcelableExtra
                        ("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");

                // A broadcast counts for this screen only when it carries player type 2 (the value
                // this activity gives the service), a playlist is loaded, the playlist's current
                // index is the shown track, and the broadcast item matches that playlist item. Any
                // other broadcast resets the seek bar to this episode's saved position, shows the
                // play button and restarts blinking, so playback of another track shows this
                // episode as idle.
                boolean isValidBroadcast = playerType == 2 &&
                        playlist != null &&
                    servicePlaylistItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    servicePlaylistItem.isSameAs(playlist.getCurrentItem());
                if(!isValidBroadcast)
                {
                    // Message for a different player type or track.
                    resetSeekBar();
                    updateProgressFromCache(getCurrentFile());
                    updatePlayButtons(false);
                    startBlinking();
                    return;
                }

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other string and for null.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateString);
                // Only the Playing state shows the pause button; Paused, Stopped and Preparing all
                // show the play button.
                updatePlayButtons(state ==
                    AudioService.PlaybackState.Playing);

                if(state == AudioService.PlaybackState.Playing)
                {
                    updateSeekBar();
                    startBlinking();
                    CacheItem.CacheState cacheState = resolveCacheState
                            (getCurrentFile(),
                            CacheItem.CacheState.PLAYING);
                    // resolveCacheState lets a cache status such as DOWNLOADED be shown in place
                    // of the plain PLAYING label.
                    setStatusText(cacheState);
                }
                else if(state == AudioService.PlaybackState.Paused)
                {
                    stopBlinking();
                    // Stopping the blink leaves the time field in whatever visibility the last
                    // tick gave it.
                    setStatusText(CacheItem.CacheState.PAUSED);
                }
                else if(state == AudioService.PlaybackState.Stopped)
                {
                    // A stopped episode shows position zero and a blinking time field; the status
                    // comes from the cache, falling back to STOPPED, which setStatusText shows as
                    // an empty label.
                    resetSeekBar();
                    startBlinking();
                    CacheItem.CacheState cacheState = resolveCacheState
                        (getCurrentFile(),
                            CacheItem.CacheState.STOPPED);
                    setStatusText(cacheState);
                }
                else if(state == AudioService.PlaybackState.Preparing)
                {
                    // Buffering is shown only for remote items with no cached copy, since a cached
                    // or local file needs no network wait.
                    startBlinking();
                    if(playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(
                            trackIndex);
                        if(currentItem != null && currentItem.isRemote())
                        {
                            if(audioCacheService == null ||
                                !audioCacheService.isCached(currentItem.uri))
                            {
                                String status = getString(
                                    R.string.buffering);
                                setStatusMessage(status);
                            }
                        }
                    }
                }

                // The go-to-track menu item is refreshed only on Playing broadcasts.
                if(AudioService.PlaybackState.valueOf(stateString) ==
                    AudioService.PlaybackState.Playing)
                {
                    // Service is playing
                    updateGotoItem();
                }
            }
            else if("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(
                action))
            {
                // Set new seek position, but only if it is for the
                // currently displayed episode.
                String uri = intent.getStringExtra
                        ("com.mivorio.dev381207.app648057.extra.FILE");
                // Unlike the state branch, this check uses only the file uri, not the player type
                // or playlist. The position is also written to the cache so the episode resumes
                // there after playback moves elsewhere.
                if(isCurrentFile(uri))
                {
                    int seekPosition = intent.getIntExtra
                            ("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(
                            seekPosition));
                    }
                    if(audioCacheService != null)
                    {
                        // Update progress in audio cache file too
                        audioCacheService.setProgress2(uri, seekPosition);
                    }
                }
            }
            else if("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                action))
            {
                // Now playing text changes are not shown here.
            }
            else if("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action))
            {
                // The display follows the service to a new track only when the service is playing
                // this screen's playlist; a broadcast for the already shown index changes nothing.
                int newTrackIndex = intent.getIntExtra
                        ("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
                if(newTrackIndex != trackIndex && isPlaylistActive())
                {
                    // If playing new episode, switch display
                    showEpisode(newTrackIndex);
                }
            }
            else if("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action))
            {
                // The error label is shown only while the playback service is bound, without
                // checking which track the error concerns.
                if(audioService != null)
                {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    // Listener for cache events.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Acts only for the two cache file names this screen selects and merges when the cache
            // service connects.
            if("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action))
            {
                // Cache is loaded.  Update menu items.
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30506_cache.dat")))
                {
                    refreshMenuItems();
                }
            }
            else if("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // Starting file download
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                // Each cache branch below applies only when the broadcast's FROM_URI is non-empty
                // and equals the shown episode's file.
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
                {
                    // Update menu
                    refreshMenuItems();
                }
            }
            else if("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Download is complete.
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                // A finished download and a file already in the cache are handled alike: the
                // progress bar is hidden, the menus refreshed and DOWNLOADED shown.
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
                {
                    hideDownloadProgress();
                    refreshMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Store the final state, with the player position if known.
                    CacheItem.CacheState finalState = CacheItem.CacheState.DOWNLOADED;
                    // A progress of -1 means the service is not playing or paused on this track.
                    // Then only the status is stored, and any saved position is left untouched.
                    if(uri != null && audioCacheService != null && playlist != null)
                    {
                        int progress = -1;
                        // For example, with the service paused at 125000 ms on this episode,
                        // setProgressAndStatus stores 125000 together with DOWNLOADED; when
                        // another track is playing, only the status is stored.
                        if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            progress = audioService.getCurrentPosition();
                        }
                        if(progress != -1)
                        {
                            // Set both
                            audioCacheService.setProgressAndStatus(uri, progress, finalState);
                        }
                        else
                        {
                            // Set file status
                            audioCacheService.setStatus(uri, finalState);
                        }
                    }
                }
            }
            else if("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action))
            {
                // Update display if needed.
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                // The deletion notice is shown at once, then replaced later by the live or cached
                // state, and a long toast also reports it.
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
                {
                    // Current episode is deleted.  Change state.
                    String status = context.getString(R.string.status_deleted);
                    setStatusMessage(status);

                    // Dismiss status in a few seconds.
                    if(handler != null)
                    {
                        // After 4500 ms the notice gives way to PLAYING or PAUSED when the service
                        // reports those, otherwise to the cache status of the file shown at that
                        // moment, which may be another episode if the display has switched
                        // meanwhile.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(audioService != null)
                                {
                                if(audioService.isPlaying())
                                {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                }
                                else if(audioService.isPaused())
                                {
                                    setStatusText(CacheItem.CacheState.PAUSED);
                                }
                                else if(audioCacheService != null)
                                {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                }
                                else if(audioCacheService != null)
                                {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }

                                refreshMenuItems();
                            }
                        }, 4500);
                    }

                    // Notify user
                    Toast.makeText(Podcast30506_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // File download is cancelled.
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                // Only the status and menus change here; the FileDownloader CANCELLED branch also
                // hides the progress bar.
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
                {
                    // Update status message
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    refreshMenuItems();
                }
            }
            else if("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action))
            {
                // File download error.
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
                {
                    // Show error message.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                    // A non-empty message is inserted into the error_message string; otherwise the
                    // generic ERROR label is shown.
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        String status = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(status);
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    // Update menu
                    refreshMenuItems();
                }
            }
            else if("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Respond if current file.
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                // The STATUS extra must name a CacheItem.CacheState constant, as valueOf throws
                // for any other string; a missing extra is ignored.
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
                {
                    String statusString = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
                    if(statusString != null)
                    {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);

                        // Update status display
                        setStatusText(state);

                        // Update menu
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    // Receiver for download broadcasts.
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Reports download progress, cancellation and errors for the shown episode's file, matched
         * by FROM_URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Update download progress
                String uri = intent.getStringExtra(
                    "com.mivorio.dev381207.app648057.extra.FROM_URI");

                if(uri != null && uri.length() > 0 && uri.equals(
                    getCurrentFile()))
                {
                    long progressBytes = intent.getLongExtra
                        ("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra
                        ("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
                    // With a known total, for example 5000000 of 20000000 bytes, both counts go
                    // through toProgressUnits and setDownloadProgress hides the bar once converted
                    // progress reaches the converted maximum. With total 0 only the byte count
                    // text is shown and the bar is left as it was.
                    if(totalBytes > 0)
                    {
                        // Total size is known, so show the progress bar too.
                        String progress = TimeFormatter.formatByteProgress(context,
                            progressBytes, totalBytes,
                            context.getString(R.string
                                .downloading_x_of_y_bytesize));
                        setStatusMessage(progress);
                        // ProgressBar takes int values, so both long byte counts go through
                        // TimeFormatter.toProgressUnits before they are used as progress and maximum.
                        int progressIntval = TimeFormatter.toProgressUnits
                            (progressBytes);
                        int maxIntval = TimeFormatter.toProgressUnits(totalBytes);
                        setDownloadProgress(progressIntval, maxIntval);
                    }
                    else
                    {
                        String progress = TimeFormatter.formatBytes(context,
                            progressBytes, context.getString(R.string
                                .downloading_x_bytesize));
                        setStatusMessage(progress);
                    }

                    // Update menu
                    refreshMenuItems();
                }
            }
            else if("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // File is cancelled.
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                // Cancellation hides the bar here, since no further progress broadcasts are
                // expected for this file.
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
                {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
            else if("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Show error.
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                // Hides the progress bar after showing the error so a stalled partial bar is not
                // left on screen.
                if(uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        String status = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(status);
                    }
                    else
                    {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    // Update menu
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    /**
     * Plays with the preferred playerType, which onStart reads from settings.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pausing is ignored unless the service is playing the shown episode; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    // Start playback of the selected episode, streaming, playing from the
    // cache, or downloading it first, depending on the player type.
    private void playEpisode(PlayerType selectedPlayerType)
    {
        // Does nothing without a playlist or with an index the playlist rejects.
        if(playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        // The playlist is handed to the service before the item is examined, so this happens for
        // every valid index, including items that return below without playing.
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // Get audio item
        AudioItem item = playlist.getItem(trackIndex);
        if(item == null)
        {
            return;
        }

        // Local files and assets play at once with no cache involvement, whichever player type was
        // asked for.
        if(item.isLocalFile() || item.isAsset())
        {
            // Play directly
            Intent playIntent = new Intent(
                "com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            // The current seek bar position is sent as SEEK_TO and also stored for the uri, so a
            // bar at 60000 starts playback at 60000 and records that as the resume point.
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
            if(audioCacheService != null)
            {
                audioCacheService.setProgress2(item.uri, seekPosition);
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startAndBind(playIntent);
            return;
        }

        // Live streams and items that are neither local nor remote stop here without playing.
        if(item.isLiveStream() || !item.isRemote())
        {
            return;
        }

        // Every remaining path needs the cache service, so without it the user gets a toast and
        // nothing plays.
        if(audioCacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache,
                Toast.LENGTH_LONG).show();
            return;
        }

        // A cached copy is played through the same PLAY intent as a local file, whatever player
        // type was asked for.
        if(audioCacheService.isCached(item.uri))
        {
            // Play the cached copy
            Intent playIntent = new Intent(
                "com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress2(item.uri, seekPosition);
            // The label reads STREAMING only when the service is already on this file and reports
            // streaming; otherwise PLAYING.
            setStatusText(audioService != null &&
                isCurrentFile(audioService.getCurrentItem().uri) &&
                audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                : CacheItem.CacheState.PLAYING);
            startAndBind(playIntent);
            return;
        }

        // Streaming is chosen only for remote, uncached items when STREAM was asked for; the label
        // reads PLAYING only when the service is already on this file and playing a local copy.
        if(selectedPlayerType == PlayerType.STREAM)
        {
            // Stream
            Intent playIntent = new Intent(
                "com.mivorio.dev381207.app648057.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress2(item.uri, seekPosition);
            setStatusText(audioService != null &&
                isCurrentFile(audioService.getCurrentItem().uri) &&
                audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING
                : CacheItem.CacheState.STREAMING);
            startAndBind(playIntent);
            return;
        }

        // Reached for remote, uncached items when the player type is not STREAM. The resume
        // position is stored first, then download is called with true, while the menu's
        // download-only paths pass false.
        if(isDownloadable(item.uri))
        {
            // Download first, then play
            String uri = item.uri;
            if(uri != null && uri.length() > 0)
            {
                // Downloads need external storage; without it a toast is shown and nothing is
                // queued.
                if(StorageUtils.isExternalStorageAvailable())
                {
                    audioCacheService.setProgress2(item.uri, getSeekPosition());
                    if(!audioCacheService.download(uri, true))
                    {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_download,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_external_storage_not_available,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // finish is requested before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    // Show track details in the UI.
    private void showEpisode(int trackIndex)
    {
        // Update display
        if(playlist == null)
        {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if(item == null)
        {
            return;
        }

        // Get parameters
        this.trackIndex = trackIndex;
        String title = item.title;
        String artist = item.artist != null ? item.artist : "";
        String description = item.description;
        String dateText = "";

        // Show publication date relative to now
        if(item.date != null && item.date.length() > 0)
        {
            // A parsed date shows as time relative to now with minute resolution and abbreviated
            // month and relative words; a date string that cannot be parsed is shown as given.
            Date value = DateParser.parse(item.date);
            Date now = new Date();
            if(value != null)
            {
                long ticks = value.getTime();
                long nowTicks = now.getTime();
                dateText = (DateUtils.getRelativeTimeSpanString(
                    ticks, nowTicks, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_MONTH |
                        DateUtils.FORMAT_ABBREV_RELATIVE)).toString();
            }
            else
            {
                dateText = item.date;
            }
        }

        // Set track info
        if(description == null)
        {
            description = getString(R.string.no_description);
        }

        // Update UI
        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if(titleTextView != null)
        {
            titleTextView.setText(title);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if(this.trackIndex != -1 && playlist != null)
        {
            // The x_of_y string gets a 1-based position: index 2 in a 10-item playlist gives 3 and
            // 10.
            String info = getString(R.string.x_of_y, this.trackIndex + 1,
                playlist.size());
            if(trackTextView != null)
            {
                trackTextView.setText(info);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(trackTextView != null)
            {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if(dateText != null && dateText.length() > 0)
        {
            if(dateTextView != null)
            {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(dateTextView != null)
            {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descTextView = (TextView) findViewById(R.id.description_text);
        if(descTextView != null)
        {
            descTextView.setText(description);
        }

        TextView artistHeadingTextView = (TextView) findViewById(R.id
            .artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        // The artist heading, divider and text are shown or hidden together; a null artist was
        // turned into an empty string above, so it hides them.
        if(artist.length() > 0)
        {
            if(artistHeadingTextView != null)
            {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if(artistLine != null)
            {
                artistLine.setVisibility(View.VISIBLE);
            }
            if(artistTextView != null)
            {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(artistHeadingTextView != null)
            {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if(artistLine != null)
            {
                artistLine.setVisibility(View.GONE);
            }
            if(artistTextView != null)
            {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Update status label
        updateCacheStatus(item.uri);

        // Update progress.
        String uri = item.uri;
        CacheItem.CacheState cacheState = audioCacheService != null ?
            audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        // The progress bar stays visible only while the cache reports DOWNLOADING for this file,
        // so switching episodes does not leave another download's bar showing.
        if(cacheState != CacheItem.CacheState.DOWNLOADING)
        {
            hideDownloadProgress();
        }

        // Update total time
        if(item.duration > 0)
        {
            String total = TimeFormatter.formatSeconds(item.duration);
            setTotalTime(total);
            if(getSeekBar() != null)
            {
                // item.duration is in seconds while positions are in milliseconds, so 1800 seconds
                // gives a maximum of 1800000. With duration 0 or less the previous total and
                // maximum stay.
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Applies the stored resume position; when the service plays this episode, updateSeekBar
        // further down overwrites it with the live position.
        updateProgressFromCache(item.uri);

        // Allow menu to update
        updateGotoItem();
        refreshMenuItems();

        // Get service state
        if(audioService != null)
        {
            // These buttons follow the service's play state whatever track it is on; the Playing
            // branch's updateSeekBar narrows them to this episode.
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if(playbackState == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startBlinking();
                CacheItem.CacheState cacheState2 = resolveCacheState
                    (getCurrentFile(),
                    CacheItem.CacheState.PLAYING);
                setStatusText(cacheState2);
            }
            else if(playbackState == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            }
            else if(playbackState == AudioService.PlaybackState.Stopped)
            {
                // A stopped service shows the cached resume position after a reset, so an episode
                // with a stored position keeps it rather than showing zero.
                resetSeekBar();
                updateProgressFromCache(item.uri);
                startBlinking();
                CacheItem.CacheState cacheState2 = resolveCacheState
                    (getCurrentFile(),
                        CacheItem.CacheState.STOPPED);
                setStatusText(cacheState2);
            }
            else if(playbackState == AudioService.PlaybackState.Preparing)
            {
                startBlinking();
                if(playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(
                        this.trackIndex);
                    if(currentItem != null && currentItem.isRemote())
                    {
                        if(audioCacheService == null ||
                            !audioCacheService.isCached(currentItem.uri))
                        {
                            String status = getString(
                                R.string.buffering);
                            setStatusMessage(status);
                        }
                    }
                }
            }
        }

        // Analytics
        getActivityTitleForAnalytics();
        String category = "Podcast (" +
            ActivityIdResolver.getActivityName(this, activityId) + ")";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // False tells the base class not to apply its custom window colour handling to this
        // screen.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The toolbar title string is also used as the analytics title.
        return getString(R.string
            .Podcast30506_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed analytics type for every episode screen.
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Enables the toolbar that onCreate titles and onToolbarSwatchReady colours.
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Marks this screen as a detail view for the base class.
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen can be reached, passing the fixed key
        // it expects.
        return activityHelper.isReachable(this,
            "material");
    }

    private void setCurrentTime(String value)
    {
        // The view is looked up once and kept; unlike seekBar and statusText it is not cleared in
        // onStop.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    // Reset seekbar and current time.
    private void resetSeekBar()
    {
        // Clears only the position and time text; the maximum and the total time are left
        // unchanged.
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Update the download progress bar.
    private void setDownloadProgress(int progress, int maxProgress)
    {
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id
                .download_progress);
        }

        if(downloadProgress != null)
        {
            // The maximum is set before the progress so the new value is not clamped to an old
            // maximum. The bar is visible only while progress is below maximum, so 40 of 40 hides
            // it.
            downloadProgress.setMax(maxProgress);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < maxProgress ?
                View.VISIBLE : View.GONE);
        }
    }

    // Update the status message.
    private void setStatusMessage(String message)
    {
        // Shows free text such as buffering or download progress, bypassing the state labels used
        // by setStatusText.
        if(statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if(statusText != null)
        {
            statusText.setText(message);
        }
    }

    // Update the status text field using a status from the cache.
    private void setStatusText(CacheItem.CacheState state)
    {

        if(statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if(statusText != null)
        {
            // STOPPED and READY clear the label; every other state shows the text from its
            // getLabel.
            if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
            {
                // Don't show a status message for stopped or ready.
                statusText.setText("");
            }
            else
            {
                String message = state.getLabel(this);
                statusText.setText(message);
            }
        }
    }

    // Update status of actual file that may have been cached.
    private void updateCacheStatus(String uri)
    {
        // Update status label
        if(audioCacheService != null)
        {
            // Does nothing while the cache service is unbound, leaving the previous label in
            // place.
            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
            setStatusText(cacheState);
        }
    }

    // Update progress from the position stored in the cache.
    private void updateProgressFromCache(String uri)
    {
        // Only a positive stored position is applied, so a stored 0 leaves the bar as it was,
        // unlike updateSeekBar, which resets it. The maximum is raised when smaller, so a maximum
        // of 0 and a stored 45000 give a maximum of 45000 before the progress is set.
        int progress = 0;
        if(audioCacheService != null)
        {
            progress = audioCacheService.getDownloadProgress(uri);
            if(progress > 0)
            {
            if(getSeekBar() != null)
            {
                if(seekBar.getMax() < progress) seekBar.setMax(progress);
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
            }
        }
    }

    // Get the current file for our selected episode.
    private String getCurrentFile()
    {
        // Returns the empty string when there is no playlist or no item at trackIndex; the
        // receivers require a non-empty uri before comparing, so no broadcast matches while
        // nothing is shown.
        String uri = "";
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                uri = item.uri;
            }
        }
        return uri;
    }

    // Is this the file of the selected episode?
    private boolean isCurrentFile(String uri)
    {
        // Null and empty uris never match, even when the current file is also empty.
        return uri != null && uri.length() > 0 &&
            uri.equals(getCurrentFile());
    }

    // Hide the download progress bar.
    private void hideDownloadProgress()
    {
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id
                .download_progress);
        }
        if(downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Can the given file be downloaded, i.e. is it not queued, downloading,
    // downloaded or playing?
    private boolean isDownloadable(String uri)
    {
        // Returns false while the cache is unbound. Otherwise it is true for every state except
        // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so CANCELLED or ERROR allow a new download.
        if(audioCacheService == null)
        {
            return false;
        }

        CacheItem.CacheState statusInt = audioCacheService.getStatus(uri);
        boolean isQueuedOrDownloading = statusInt == CacheItem.CacheState
            .QUEUED || statusInt == CacheItem.CacheState.DOWNLOADING;
        boolean isAlreadyInCache = statusInt == CacheItem.CacheState.DOWNLOADED;
        boolean isPlaying = statusInt == CacheItem.CacheState.PLAYING;
        boolean isTransferred = isAlreadyInCache || isPlaying;
        return !isQueuedOrDownloading && !isTransferred;
    }

    /**
     * False while the cache service is unbound, so cancel entries are then hidden.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if(audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState statusInt = audioCacheService.getStatus(uri);
        return statusInt == CacheItem.CacheState.QUEUED ||
            statusInt == CacheItem.CacheState.DOWNLOADING;
    }

    private void pausePlayback()
    {
        // Pausing requires the service to be on this playlist and on the shown track; otherwise
        // the click does nothing.
        boolean isActivePlaylist = audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isPlayingEpisode = isActivePlaylist && audioService.currentTrackIndex ==
            trackIndex;

        if(isPlayingEpisode)
        {
            // Mark current file as paused in the audio cache.
            if(audioCacheService != null)
            {
                // The cache is marked PAUSED before the PAUSE intent goes out, so the stored
                // status is set even before the service broadcasts its own state.
                audioCacheService.setStatus(getCurrentFile(),
                    CacheItem.CacheState.PAUSED);
            }

            // Pause.
            Intent pauseIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    // Update download menu items with current download status.
    private void refreshMenuItems()
    {
        // Sets visibility only where it differs and invalidates the options menu once at the end
        // if anything changed. It does not consult downloadsEnabled, and it shows cancel only for
        // DOWNLOADING, while onPrepareOptionsMenu also counts QUEUED.
        boolean needsUpdate = false;

        if(audioCacheService != null && playlist != null)
        {
            String uri = getCurrentFile();

            // Streamable and not yet cached?
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items without a cached copy; delete applies
            // to any cached copy.
            boolean isDownloadable = (audioItem != null &&
                audioItem.isRemote()) && !audioCacheService.isCached(
                uri);

            // Download menu item
            if(downloadItem != null)
            {
                boolean shouldShowDownload = isDownloadable &&
                    isDownloadable(uri);
                if(downloadItem.isVisible() != shouldShowDownload)
                {
                    downloadItem.setVisible(shouldShowDownload);
                    needsUpdate = true;
                }
            }

            // Cancel download menu item
            if(cancelDownloadItem != null)
            {
                boolean shouldShowCancel = isDownloadable &&
                    audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                if(cancelDownloadItem.isVisible() != shouldShowCancel)
                {
                    cancelDownloadItem.setVisible(shouldShowCancel);
                    needsUpdate = true;
                }
            }

            // Delete menu item
            if(deleteItem != null)
            {
                boolean shouldShowDelete = audioCacheService.isCached
                    (getCurrentFile());
                if(deleteItem.isVisible() != shouldShowDelete)
                {
                    deleteItem.setVisible(shouldShowDelete);
                    needsUpdate = true;
                }
            }
        }
        else
        {
            if(downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                needsUpdate = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }

            if(deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                needsUpdate = true;
            }
        }

        // One invalidation rebuilds the menu through onPrepareOptionsMenu, which recomputes the
        // same items.
        if(needsUpdate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    // Get the seek position.
    private int getSeekPosition()
    {
        // Falls back to 0 when the seek bar view is missing, so playback then starts from the
        // beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    // Is the service playing this playlist at this track?
    private boolean isPlayingThisTrack()
    {
        // True only when the service is bound, its playlist matches this one and its current track
        // index is the shown episode.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex
            == trackIndex;
    }

    private boolean isPlaylistActive()
    {
        // Like isPlayingThisTrack but without the track check, so stop and rewind work while
        // another episode of this playlist plays.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }


    // Menu events

    // When menu is prepared, updates their state.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update 'Go to current track'
        if(gotoTrackItem != null)
        {
            // Go-to-track is offered only when the service is playing this playlist and its
            // current index is set and differs from the shown episode.
            if(playlist != null && audioService != null)
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService
                    .getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                boolean show = isPlayingPlaylist && playlistTrackIndex !=
                    -1 && playlistTrackIndex != trackIndex;
                gotoTrackItem.setVisible(show);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // Update download menu items
        if(downloadsEnabled && audioCacheService != null && playlist !=
            null)
        {
            // Same visibility rules as refreshMenuItems, but recomputed on every menu preparation
            // and gated by downloadsEnabled.
            String uri = getCurrentFile();

            // Streamable and not yet cached?
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = (audioItem != null &&
                audioItem.isRemote()) && !audioCacheService.isCached(
                uri);

            // Download menu item
            if(downloadItem != null)
            {
                downloadItem.setVisible(isDownloadable && isDownloadable(
                    uri));
            }

            // Cancel download menu item
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isDownloadable &&
                    isQueuedOrDownloading(uri));
            }

            // Delete menu item
            if(deleteItem != null)
            {
                deleteItem.setVisible(audioCacheService.isCached
                    (getCurrentFile()));
            }
        }
        else
        {
            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        // The base class finishes preparation after these items are set.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shown when the service is on this playlist at a different track than the one displayed; the
     * menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoItem()
    {
        if(gotoTrackItem != null)
        {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean isActivePlaylist = audioService != null &&
                trackIndex != -1 && isPlaylistActive();
            boolean
                playlistIsOurs =
                isActivePlaylist && playlist.getCurrentIndex() == trackIndex;
            boolean shouldShow = isActivePlaylist && !playlistIsOurs;
            if(isVisible != shouldShow)
            {
                gotoTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Handle context menu item selection.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // DOWNLOAD_AND_PLAY, STREAM_TRACK and PLAY_TRACK break out to the end, where the analytics
        // title is read before returning true; the other handled cases return true directly.
        switch(item.getItemId())
        {
            case DOWNLOAD_AND_PLAY:
            {
                if(playlist == null)
                {
                    return true;
                }
                // Get audio item
                AudioItem audioItem = playlist.getItem(trackIndex);
                if(audioItem == null)
                {
                    return true;
                }

                // Queue download message
                Intent intent;

                // Include an intent for starting playback after the
                // download is complete.
                int intentId = IdGenerator.nextId();
                // A pending play intent for this track is built with a new id from IdGenerator and
                // handed to the cache service so playback can begin once the download finishes.
                PendingIntent playIntent =
                    Podcast30506.buildPlayIntent(this, playlist, trackIndex,
                        audioItem.title, intentId);

                if(audioCacheService != null)
                {
                    audioCacheService.startDownload(getCurrentFile(),
                        false, true, playIntent);
                }
                else
                {
                    // Without a bound cache service the same request goes out as a DOWNLOAD intent
                    // carrying the uri, AUTOPLAY true and the pending intent, which also starts
                    // the service.
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI",
                        getCurrentFile());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT",
                        playIntent);

                    // Send request to cache service
                    startService(intent);
                }
            }
            break;

            case DOWNLOAD_ONLY:
            {
                if(audioCacheService != null)
                {
                    // Download-only passes false, where the play path in playEpisode passes true.
                    audioCacheService.download(getCurrentFile(), false);
                }
                else
                {
                    // Queue download message
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                    // Add uri to message
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI",
                        getCurrentFile());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);

                    // Send request to cache service
                    startService(intent);
                }
                return true;
            }

            case CANCEL_DOWNLOAD:
            {
                if(audioCacheService != null)
                {
                    // Cancelling needs a bound cache service; there is no intent fallback as there
                    // is for download and delete.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case STREAM_TRACK:
            {
                // Stream track.
                playEpisode(PlayerType.STREAM);
            }
            break;

            case PLAY_TRACK:
            {
                // Play with the preferred player.
                playEpisode(playerType);
            }
            break;

            case PAUSE_PLAYBACK:
            {
            if(isPlayingThisTrack())
            {
                // Pause
                pausePlayback();
            }
            }
            return true;

            case STOP_PLAYBACK:
            {
            if(isPlaylistActive())
            {
                // Stop
                Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(),
                    AudioService.class);
                startService(intent);
            }
            }
            return true;

            case REWIND_PLAYBACK:
            {
            // The cache progress is reset for the track shown here. The service and the seek bar
            // reset only when the service is on that track.
            if(isPlaylistActive())
            {
                if(isPlayingThisTrack())
                {
                    // The player is moved to zero only when it is on this exact track.
                    audioService.seekTo(0);
                }
                // Update progress for cached file
                if(audioCacheService != null && playlist != null)
                {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if(currentAudioItem != null)
                    {
                    audioCacheService.setProgress2(currentAudioItem.uri, 0);
                    }
                }

                // The bar is reset here only when the service plays this track; otherwise the
                // stored zero appears next time the cached position is shown.
                if(getSeekBar() != null && isPlayingThisTrack())
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            }
            return true;

            case DELETE_FILE:
            {
                // Delete media file
                if(audioCacheService != null)
                {
                    // With the service unbound the request goes out as a DELETE intent instead;
                    // the DELETED broadcast then updates the status.
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    // Queue delete message
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(),
                        AudioCacheService.class);

                    // Add uri to message
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI",
                        getCurrentFile());

                    // Send request to cache service
                    startService(intent);
                }
                return true;
            }

            default:
            // Default event
            return super.onContextItemSelected(item);
        }

        // Handled
        getActivityTitleForAnalytics();
        return true;
    }

    // Show options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The item references are kept so refreshMenuItems and onPrepareOptionsMenu can toggle
        // them later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Keep menu items to permit hide/show later.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        // Get download items too.
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Show share menu item
        if(shareEnabled)
        {
            // When sharing is enabled the share item is pinned to the action bar with the share
            // icon; otherwise it is removed from the menu.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem
                    .SHOW_AS_ACTION_ALWAYS);
                MenuItem item = shareMenuItem;
                if(item != null)
                {
                    item.setShowAsAction(MenuItem
                        .SHOW_AS_ACTION_ALWAYS);

                        item.setIcon(R.drawable
                            .ic_share_black_24dp);

                }
            }
        }
        else
        {
            // Always remove menu item when disabled.
            menu.removeItem(R.id.share);
        }
        // Delegates to the base class's three-argument overload with the inflater and the true
        // flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    // Add context menu items depending on the playable state of the
    // item.  Cached and local tracks play locally.  Streamable tracks can
    // be downloaded (if enabled), or played via streaming.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        // Prepare menu
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null)
        {
            return;
        }

        // Items are added only when both the cache service and a playlist are available; otherwise
        // the menu keeps just its header.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService != null && playlist != null)
        {
            // Populate menu depending on the file state.
            AudioItem item = playlist.getItem(trackIndex);
            // Remote episodes without a cached copy get download, cancel, stream, pause and stop
            // entries by state; local or cached ones get play, pause and stop.
            if(item != null && item.isRemote() && !audioCacheService
                .isCached(getCurrentFile()))
            {
                // Streamable file is not already in the audio cache.

                // Show download menu option if downloads are enabled
                if(downloadsEnabled)
                {
                    if(isDownloadable(getCurrentFile()))
                    {
                        addMenuItem(menu, DOWNLOAD_AND_PLAY, R.string
                            .audio_context_menu_download_and_play);
                        addMenuItem(menu, DOWNLOAD_ONLY, R.string
                            .audio_context_menu_download);
                    }
                }

                if(isQueuedOrDownloading(getCurrentFile()))
                {
                    addMenuItem(menu, CANCEL_DOWNLOAD, R.string
                        .audio_context_menu_cancel_download);
                }

                String uri = getCurrentFile();
                boolean isPlayable = false;
                if(audioCacheService != null)
                {
                    CacheItem.CacheState statusInt = audioCacheService.getStatus(
                        uri);
                    // Streaming is offered only when the cache reports none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED for the file.
                    isPlayable = statusInt !=
                        CacheItem.CacheState.STREAMING &&
                        statusInt != CacheItem.CacheState.DOWNLOADING &&
                        statusInt != CacheItem.CacheState.DOWNLOADED &&
                        statusInt !=
                            CacheItem.CacheState.PLAYING && statusInt !=
                        CacheItem.CacheState.PAUSED;
                }

                if(isPlayable)
                {
                    addMenuItem(menu, STREAM_TRACK, R.string
                        .audio_context_menu_stream);
                }

                // Add Pause/Stop if we are playing here.
                if(isPlayingThisTrack() && audioService.isPlaying())
                {
                    // Pause is offered only while this exact track is playing, and stop while it
                    // is playing or paused.
                    addMenuItem(menu, PAUSE_PLAYBACK, R.string
                        .audio_context_menu_pause);
                }

                if(isPlayingThisTrack() && (audioService.isPlaying() ||
                    audioService.isPaused()))
                {
                    addMenuItem(menu, STOP_PLAYBACK, R.string
                        .audio_context_menu_stop);
                }
            }
            else
            {
                // File is local or already in the audio cache.

                // Add state controls depending on current playing state.
                if(audioService == null)
                {
                    // By default, start playing.
                    if(!isPlayingThisTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, PLAY_TRACK, R.string
                            .audio_context_menu_play);
                    }
                }
                else
                {
                    // Play is offered unless this exact track is already playing, so a paused
                    // track gets both play and stop.
                    if(!isPlayingThisTrack() || !audioService.isPlaying())
                    {
                        addMenuItem(menu, PLAY_TRACK, R.string
                            .audio_context_menu_play);
                    }
                    if(isPlayingThisTrack() && audioService.isPlaying())
                    {
                        addMenuItem(menu, PAUSE_PLAYBACK, R.string
                            .audio_context_menu_pause);
                    }
                    if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, STOP_PLAYBACK, R.string
                            .audio_context_menu_stop);
                    }
                }
            }

            // Can rewind if we have a valid seek position
            if(seekBar != null && seekBar.getProgress() > 0)
            {
                // Rewind is offered whenever the bar shows a position above zero, even when the
                // service is not on this track.
                addMenuItem(menu, REWIND_PLAYBACK, R.string
                    .audio_context_menu_rewind);
            }

            // Add delete menu option if file is in the audio cache
            if(audioCacheService.isCached(getCurrentFile()))
            {
                // Delete appears for any episode with a cached copy, in either branch above.
                addMenuItem(menu, DELETE_FILE, R.string
                    .audio_context_menu_delete);
            }
        }
    }

    // Handle options menu selection.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        Intent i;
        // Handled cases either return true directly or break to the final return true; unknown ids
        // go to the base class.
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            // Switch to the current selection.
            if(playlist != null)
            {
                // Jumps to the playlist's current index; -1 means no current track and shows a
                // toast instead.
                int currentTrackId = playlist.getCurrentIndex();
                if(currentTrackId != -1)
                {
                    showEpisode(currentTrackId);
                }
                else
                {
                    String errorText = getString(R.string.no_current_track);
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String errorText = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            }
            return true;

            case R.id.share:
            {
                // Recommend.
                String message = "";
                // The shared text defaults to the screen title and is replaced by the episode text
                // when a playlist exists. For example, title Episode 5, artist Host and album
                // Season 1 with a parsed date give Episode 5 (Host, Season 1, date) followed by a
                // space and the uri.
                String musicTitle = getTitle().toString();
                if(playlist != null)
                {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if(item2 != null)
                    {
                        String title = item2.title;
                        String artist = item2.artist;
                        String album = item2.album;
                        String pubDate = item2.date;
                        boolean useArtist = artist != null && artist.length() > 0;
                        boolean useAlbum = album != null && album.length() > 0;
                        boolean useDate = pubDate != null && pubDate.length() > 0;
                        boolean showDetails = useArtist || useAlbum || useDate;
                        if(showDetails)
                        {
                            // Build details string
                            title += " (";
                            if(useArtist)
                            {
                                // We have artist, so use all details.
                                title += artist;
                                if(useAlbum)
                                {
                                    title += ", " + album;
                                }
                                if(useDate)
                                {
                                    // A date that cannot be parsed is left out, though the
                                    // parentheses are still added when the artist or album is
                                    // present.
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null)
                                    {
                                        title += ", " +
                                            (DateUtils.formatDateTime(this, date
                                                .getTime(), DateUtils
                                                .FORMAT_ABBREV_ALL | DateUtils
                                                .FORMAT_SHOW_DATE));
                                    }
                                }
                            }
                            else if(useAlbum)
                            {
                                // We don't have artist; show album and then date.
                                title += album;
                                if(useDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null)
                                    {
                                        title += ", " +
                                            (DateUtils.formatDateTime(this, date
                                                .getTime(), DateUtils
                                                .FORMAT_ABBREV_ALL | DateUtils
                                                .FORMAT_SHOW_DATE));
                                    }
                                }
                            }
                            else if(useDate)
                            {
                                // Only date is available.
                                Date date = DateParser.parse(pubDate);
                                if(date != null)
                                {
                                    title += (DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils
                                            .FORMAT_ABBREV_ALL | DateUtils
                                            .FORMAT_SHOW_DATE));
                                }
                            }
                            title += ")";
                        }
                        // The uri follows the title so the recipient gets a link to the audio.
                        message = title + " " + item2.uri;
                    }
                    musicTitle = message;
                }

                // Share as text
                i = new Intent(Intent.ACTION_SEND);
                // Sent as plain text inside the listening_to string, leaving the choice of
                // receiving app to the system chooser.
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, musicTitle));
                startActivity(i);
                return true;
            }

            case R.id.download:
            {
                if(audioCacheService != null)
                {
                    // Same download-only request as the context menu: a direct call when bound,
                    // otherwise a DOWNLOAD intent with AUTOPLAY false.
                    audioCacheService.download(getCurrentFile(), false);
                }
                else
                {
                    // Queue download message
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);

                    // Add uri to message
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI",
                        getCurrentFile());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);

                    // Send request to cache service
                    startService(intent);
                }
            }
            break;

            case R.id.cancel_download:
            {
                if(audioCacheService != null)
                {
                    // As in the context menu, cancel does nothing while the cache service is
                    // unbound.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
            }
            break;

            case R.id.delete:
            {
                // Delete media file
                if(audioCacheService != null)
                {
                    audioCacheService.deleteFile(getCurrentFile());
                }
                else
                {
                    // Queue delete message
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(),
                        AudioCacheService.class);

                    // Add uri to message
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI",
                        getCurrentFile());

                    // Send request to cache service
                    startService(intent);
                }
            }
            break;

            case R.id.stop:
            {
                // Stop
                if(isPlaylistActive())
                {
                    // STOP is sent whenever the service plays this playlist, even when it is on
                    // another track.
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(),
                        AudioService.class);
                    startService(intent);
                }
            }
            break;

            case R.id.rewind:
            {
                if(isPlaylistActive())
                {
                    if(isPlayingThisTrack())
                    {
                        // Same rewind rules as the context menu: the stored position for the shown
                        // track is always zeroed, the player and bar only when on this track.
                        audioService.seekTo(0);
                    }
                    // Update progress for cached file
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
                            audioCacheService.setProgress2(audioItem.uri, 0);
                        }
                    }

                    if(getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            break;


            case R.id.preferences:
            // Preferences
            i = new Intent(this, PodcastPreferences.class);
            // Opens the podcast settings; the default play mode chosen there is read again in
            // onStart.
            startActivity(i);
            return true;

            // Ids not handled here, such as navigation, go to the base class.
            default:
            // If we didn't handle it, call parent handler
            return super.onOptionsItemSelected(item);
        }

        // Handled status
        return true;
    }


    // Support methods
    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner into the same container that onCreate uses.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // A primary colour of -1 leaves the controls and header backgrounds unchanged, but the
        // text colour is still applied below, where -1 means the theme colour.
        if(primaryColor != -1)
        {
            // Use swatch
            swatchColor = primaryColor;

            LinearLayout musicControlsView;
            musicControlsView = (LinearLayout) findViewById(R.id
                .music_controls);
            if(musicControlsView != null)
            {
                musicControlsView.setBackgroundColor(swatchColor);
            }

            LinearLayout episodeHeaderView;
            episodeHeaderView = (LinearLayout) findViewById(R.id
                .episode_header);
            if(episodeHeaderView != null)
            {
                episodeHeaderView.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onStop()
    {
        // The cache is saved while audioCacheService still holds the bound instance; it is cleared
        // only after unbinding below.
        super.onStop();

        // Save audio cache state
        AudioCacheService.saveCache(this, audioCacheService);

        // Disconnect and unbind services
        if(serviceBound || serviceStarting)
        {
            // Unbinds even when only serviceStarting is set, matching the bind request made in
            // onStart or startAndBind.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
            audioService = null;
        }

        if(cacheBound || cacheStarted)
        {
            // cacheStarted covers a bind still pending when the screen stops.
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Disconnect receiver
        if(audioServiceReceiver != null)
        {
            // Each receiver field is nulled so onStart registers a fresh receiver next time.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect receiver
        if(fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Disconnect receiver
        if(audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Release UI
        statusText = null;
        // Cleared so later lookups find the views again; the null seek bar also ends any pending
        // seekUpdater loop at its first check.
        seekBar = null;
    }

    @Override
    protected void onPause()
    {
        // No work beyond the base class; services and receivers are released in onStop instead.
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        // Runs on every return to the foreground, rebuilding what onStop released.
        super.onStart();

        // Get playlist from PlaylistManager
        if(playlist == null)
        {
            // The playlist is taken from the manager only when none is held, so one adopted from
            // the service is kept.
            playlist = Podcast30506_PlaylistManager.getLoadedPlaylist();
        }

        // Display correct UI
        if(playlist != null)
        {
            int newTrackIndex = -1;
            // A known trackIndex, from saved state or an earlier showEpisode, is redisplayed;
            // otherwise the TRACK_INDEX extra of the launch intent is used.
            if(trackIndex != -1)
            {
                newTrackIndex = trackIndex;
                showEpisode(newTrackIndex);
            }
            else
            {
                Intent startIntent = getIntent();
                if(startIntent != null)
                {
                    newTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if(newTrackIndex != -1)
                    {
                        showEpisode(newTrackIndex);
                    }
                }
            }
        }

        // Select player from settings
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind service
        if(!serviceBound && !serviceStarting)
        {
            // Bind service
            serviceStarting = true;
            // The audio service is only bound here, not started; startAndBind sends the start
            // request when playback is asked for.
            Intent startIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(),
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start service
        if(!cacheBound && !cacheStarted)
        {
            // Start the cache service.
            cacheStarted = true;
            // The cache service is both started and bound, with BIND_IMPORTANT, so it keeps
            // running after this screen unbinds.
            Intent startIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);

            // Bind service
            bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheBound)
        {
            if(audioCacheService != null)
            {
                // When the cache service is already bound, its cache file selection is renewed,
                // since the connected callback will not run again.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast30506_cache.dat");
            }
        }

        if(audioServiceReceiver == null)
        {
            // Register receiver for player updates
            IntentFilter filter = new
                IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            // These five actions match the branches of AudioServiceReceiver.
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(fileDownloaderReceiver == null)
        {
            // Register receiver for downloader updates
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
            // The PROGRESS, CANCELLED and ERROR actions match the branches of
            // FileDownloaderReceiver.
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if(audioCacheReceiver == null)
        {
            // Register receiver for cache updates
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            // These actions feed the AudioCacheServiceReceiver branches for status changes,
            // completed downloads, deletions, cancellations and errors.
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Update UI with current player state
        updateSeekBar();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The blink timer is stopped here, after onStop has already released services and
        // receivers.
        blinkTimer.stop();
    }

    @Override
    protected void onResume()
    {
        // Call parent resume handler
        super.onResume();
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this hook to supply the episode layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restoring the track is done in onCreate, which reads the same Track key.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save the selected episode for restore later
        super.onSaveInstanceState(outState);
        // Stores the shown index under Track; onCreate reads it back after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Get the entry list from PlaylistManager and show the requested track.
        if(intent != null)
        {
            // The new intent replaces the stored one so later getIntent calls read the new
            // TRACK_INDEX.
            setIntent(intent);

            Playlist loadedPlaylist = Podcast30506_PlaylistManager
                .getLoadedPlaylist();
            if(loadedPlaylist != null)
            {
                // A newly loaded playlist replaces the current one; when the manager has none, the
                // current one is kept.
                playlist = loadedPlaylist;
            }

            // Without a TRACK_INDEX extra the current episode stays on screen.
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(newTrackIndex != -1)
            {
                showEpisode(newTrackIndex);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be obtained before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30506_activity_title);

        // Inflate the episode controls.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id
            .music_controls);
        if(controlsViewStub != null)
        {
            // The stub is inflated with the episode_controls layout; NO_ID keeps the inflated
            // view's own id, and a null result hides the stub.
            controlsViewStub.setLayoutResource(R.layout.episode_controls);
            controlsViewStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controlsViewStub.inflate();
            if(inflatedView == null)
            {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        // Bind to player buttons (for the context menu)
        if(playButton == null)
        {
            // Play and pause buttons and the button area all open the same context menu, so a long
            // press anywhere on the controls gives the episode actions.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if(activityId == -1)
        {
            // Resolved once per instance; showEpisode uses it to name the activity for analytics.
            activityId = ActivityIdResolver.resolve(this,
                "com.mivorio.dev381207.app648057.Podcast30506");
        }

        if(savedInstanceState != null)
        {
            // Restores the index saved under Track; the episode is shown here only if a playlist
            // is already held, otherwise onStart shows it.
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && (trackIndex != -1))
            {
                showEpisode(trackIndex);
            }
        }

        if(playlist != null && trackIndex == -1)
        {
            int newTrackIndex;
            Intent startIntent = getIntent();
            if(startIntent != null)
            {
                newTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);

                // Get preloaded playlist
                Playlist loadedPlaylist = Podcast30506_PlaylistManager
                    .getLoadedPlaylist();
                playlist = loadedPlaylist;

                // Show episode
                showEpisode(newTrackIndex);
            }
        }

        // Load ads
        LinearLayout contentAdLayout = (LinearLayout)
            findViewById(R.id.contentAdLayout);
        // Ads are requested right away as well as again through onDelayedAdLoad.
        AdLoader.loadBanner(this, contentAdLayout);

        // Set media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set layout color
        applyThemeColor(-1);
    }

    // Update the seek bar from the player or the cache.
    private void updateSeekBar()
    {
        // Looks the seek bar up again on every call, replacing any cached field, so the bar is
        // found after onStop cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null && audioService != null)
        {
            boolean isActivePlaylist = playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist());
            boolean isPlayingEpisode = isActivePlaylist && audioService.currentTrackIndex ==
                trackIndex;

            // The live position is used only when the service is prepared and on this playlist's
            // shown track; otherwise the cached resume position is shown.
            if(audioService.isPrepared() && isPlayingEpisode)
            {
                // With the service active, both maximum and total time come from the service's
                // duration, overriding the item duration set by showEpisode.
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getCurrentPosition();
                if(seekPos > 0)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatMillis(seekPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis
                    (totalTime) : "0:00");
                // The poll loop starts only while playing; a paused episode shows its position
                // once.
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            else
            {
                // Not playing this track, so show the position stored in
                // the cache.
                AudioItem item = playlist != null ? playlist.getItem
                    (trackIndex) : null;
                // Unlike updateProgressFromCache, a stored position of 0 or less resets the bar
                // and shows 0:00.
                if(audioCacheService != null && item != null)
                {
                    int progress = audioCacheService.getDownloadProgress(
                        item.uri);
                    if(progress > 0)
                    {
                        if(seekBar.getMax() < progress) seekBar.setMax(progress);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    // Without the cache service or an item only the bar is reset; the time text
                    // keeps its last value.
                    seekBar.setProgress(0);
                }
            }

            // Respond to changes of the seekbar
            seekBar.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener()
            {
                // Only user drags act: they seek the service when it plays this track, update the
                // time text, and store the position as the resume point for the shown file.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser)
                {
                    // Set new service seek position if playing current
                    // track.
                    if(fromUser && audioService != null)
                    {
                        boolean isActivePlaylist = playlist != null && playlist
                            .isSamePlaylist(audioService.getPlaylist());
                        boolean servicePlayingOurTrack =
                            isActivePlaylist && audioService.currentTrackIndex ==
                                trackIndex;

                        if(servicePlayingOurTrack)
                        {
                            // Move the player to the new seek position
                            audioService.seekTo(progress);
                        }

                        // Always update timer
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        String uri;
                        if(audioCacheService != null)
                        {
                            // Update progress for cached file
                            uri = getCurrentFile();
                            audioCacheService.setProgress2(uri, progress);
                        }
                    }
                }

                // Touch start and end need no handling, since every user change is applied in
                // onProgressChanged.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Set visibility of button/buttons
            updatePlayButtons(audioService.isPlaying() && isPlayingEpisode);
        }
    }

    // Show the play or the pause button.
    private void updatePlayButtons(boolean isPlaying)
    {
        // The views are looked up lazily and kept, so calls made before the controls exist are
        // skipped.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null)
        {
            // Tapping the button area performs whichever action the visible button offers, pausing
            // while playing and playing otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener
                : playClickListener);
        }

        if(playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // Stop the blink timer.
    private void stopBlinking()
    {
        // Stops ticks without resetting visibility, so the time field stays as the last tick left
        // it.
        if(blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    // Start the blink timer and show the current time field.
    private void startBlinking()
    {
        if(blinkTimer != null)
        {
            if(currentTimeView != null)
            {
                // Starts only once currentTimeView has been looked up by setCurrentTime; the field
                // is then shown so the blink begins from a visible state.
                blinkTimer.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

}
