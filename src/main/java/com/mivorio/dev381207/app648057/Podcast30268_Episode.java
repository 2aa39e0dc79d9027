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

import com.mivorio.dev381207.app648057.AudioService.PlaybackState;
import com.mivorio.dev381207.app648057.CacheItem.CacheState;

// This activity displays a single podcast episode (known as a track in the code)
public class Podcast30268_Episode extends MivorioActivity
{
  // Index of this activity, resolved from its class name
  int activityId = -1;
  
  // Variable holding the current track number. -1 means an invalid track number to start off with
  private int trackIndex = -1;
  
  // If true we show the "Share" button in the toolbar
  private boolean showShareItem = true;
  
  // Player mode (stream or download). To start off defaults to streaming.
  // Player mode is read from the user preferences in onStart
  private PlayerType playerMode = PlayerType.STREAM;
  
  private AudioService audioService;              // Reference to the audio service (which plays the audio tracks)
  private AudioCacheService audioCacheService;    // Reference to the cache service (which handles downloading AND caching audio tracks)
  
  // The current playlist (of tracks/episodes)
  private Playlist playlist;
  
  // Variables to hold references to UI components 
  private ImageButton playButton;         // Reference to playing button 
  private ImageButton pauseButton;        // Reference to pause button
  private View buttonsView;               // Reference to the view containing playButton and pauseButton
  private TextView statusText;            // TextView containing the current status text
  private SeekBar seekBar;                // Reference to the seek bar (used for showing (and selecting) progress) 
  private TextView currentTimeText;       // Reference to text view with current playback time 
  private TextView totalTimeText;         // Reference to text view with total track length
  private ProgressBar downloadProgress;   // Reference to the download progress bar
  
  // Menu item objects that hold references to items in the toolbar menu
  private MenuItem gotoCurrentTrackItem;  // Reference to menu item for jumping to episode that's currently playing (assuming it's not shown)
  private MenuItem downloadItem;          // Reference to menu item for downloading episode (assuming it's currently not downloading)
  private MenuItem cancelDownloadItem;    // Reference to menu item for cancelling an active download
  private MenuItem deleteItem;            // Reference to menu item for deleting a cached/downloaded file
  
  // Local broadcast manager (used for receiving service information at the activity level)
  private LocalBroadcastManager localBroadcastManager; 
  
  // Instances of service receivers (for receiving information from the service) 
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  
  // Default download option. If "true" we show the download menu items; if "false" we don't.
  private static boolean downloadEnabled = true;
  
  // Handler used to refresh the status text after a delay
  private final Handler handler = new Handler();
  
  // Helper used to check whether the parent activity is reachable
  private static ActivityHelper activityHelper = new ActivityHelper();
  
  // Background color taken from the toolbar swatch
  private int toolbarColor;
  
  // Default tint color (the color overlaid on top of certain images used in this activity). -536870913 is 0xDFFFFFFF, a mostly opaque white.
  private int tintColor = -536870913;
  
  // Variables for playing and pausing
  private Podcast30268_Episode.PlayClickListener playClickListener = new Podcast30268_Episode.PlayClickListener();   // Click listener that starts playback
  private Podcast30268_Episode.PauseClickListener pauseClickListener = new Podcast30268_Episode.PauseClickListener(); // Click listener that pauses playback
  
  // Variables for the blinker (which blinks the current time text)
  private boolean blinkVisible; // Whether the next tick of the blinker shows the current time text
  private BlinkTimer blinkTimer; // The blinker that toggles the current time text between visible and invisible
  
  private boolean audioBound; // True if the audio service is bound
  private boolean audioBindRequested; // True if we've asked for audio service to be bound (though it may not have actually bound yet)
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder) service;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      
      if (audioService == null) {
        return; 
      } 
      audioBound = true;
      
      // We first update the progress UI (even before getting/checking the playlist)
      refreshProgress();
      
      // Check to see if we have a playlist at this point
      if (playlist != null) {
        // Yes - so now check to see if the audio service has a playlist at this point
        Playlist svcPlaylist = audioService.getPlaylist();
        // Only a non-empty service playlist counts. With none, ours is handed over; with an equal
        // one, the service's object is adopted so both read the same current index and state. A
        // different playlist is replaced only if it isn't preparing, playing or paused, so audio
        // started elsewhere keeps running.
        if (svcPlaylist != null && svcPlaylist.size() != 0) {
          // yes - so compare the two playlists
          if (playlist.isSamePlaylist(svcPlaylist))
            playlist = svcPlaylist; // This is the same playlist - so use the service's playlist object 
          else if (svcPlaylist.playbackState != PlaybackState.Preparing && svcPlaylist.playbackState != PlaybackState.Playing && svcPlaylist.playbackState != PlaybackState.Paused) {
            // The service holds a different playlist that isn't active, so hand it ours
            audioService.setPlaylist(playlist);
            audioService.playerType = 2; // Player type used by this activity
          } 
        } else {
          audioService.setPlaylist(playlist); // Copy our playlist into the audio service and make this active
          audioService.playerType = 2; // Player type used by this activity
        }
        
        supportInvalidateOptionsMenu();
        // When the service is paused on this screen's track, the blinker is started. stopBlink()
        // starts the timer and startBlink() stops it.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
          AudioItem audioItem = playlist.getCurrentItem(); 
          if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) { 
            stopBlink();
          } 
        } 
      }
      else { // playlist == null, so check whether the service is playing a playlist that belongs to this activity
        Playlist svcPlaylist = audioService.getPlaylist(); // Pick up the audio service playlist
        // Without a local playlist, the service's playlist is adopted only if it is non-empty, was
        // set with player type 2, and its class name or class-name part matches this class. Then
        // the screen opens on the service's current track.
        if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
          // Adopt the service's playlist if it was created for this activity's class
          String thisClassName = Podcast30268_Episode.this.getClass().getName();
          if (thisClassName.equals(svcPlaylist.activityClassName) || thisClassName.contains(svcPlaylist.activityTag)) {
            playlist = svcPlaylist;
            loadTrack(playlist.getCurrentIndex());
          } 
        } 
      } 
    }
    
    public void onServiceDisconnected(ComponentName name) {
      audioBound = false;
      audioService = null;
    } 
  };
  
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder serviceBinder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      // Unlike the audio connection, cacheBound is set even when the weak reference is already
      // cleared. Later checks must therefore test audioCacheService for null, not just cacheBound.
      cacheBound = true;
      if (audioCacheService != null) {
        // Select the shared cache file and merge in this activity's cache file
        audioCacheService.selectFile("audio_cache.dat");
        // onStart repeats this same select-then-merge pair when the service is already bound, so
        // both paths leave the same cache files selected.
        audioCacheService.mergeFile("Podcast30268_cache.dat");
        
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // The status line is shown before the seek position is restored. The menu items are
            // refreshed below even when the track index has no item.
            updateStatusFor(audioItem.uri);
            if (audioService == null || !audioService.isPrepared() || (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)) // If there is no audioService available OR if it has no track prepared OR if the audioService has a different playlist OR if the audioService has a different current track ...
              restoreSeekProgress(audioItem.uri); // ... restore the seekbar to its prior position (i.e. as appropriate for the current track)
          } 
          updateCacheMenuItems();
        } 
      } 
    }
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      audioCacheService = null;
    } 
  };
  
  // Event receiver for receiving broadcasts from the audio service
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    // Handle broadcasts from the audio service (sent to indicate its current status and progress)
    @Override
    public void onReceive(Context context, Intent intent) {
      // Pull out the action from the intent that was received ...
      String action = intent.getAction();
      
      // ... and then process items based on the action
      if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
        // Pick out the state string, player type, and current item from the intent ...
        String stateName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
        // A missing player type defaults to 0, so such a broadcast never matches the player type 2
        // used by this screen.
        int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
        AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
        
        // ... now evaluate if the current item matches this activity and make appropriate state changes
        if (playerType == 2 && playlist != null && audioItem != null && 
            playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
          // The sender must put a valid PlaybackState name in the state extra; valueOf throws for
          // null or an unknown name.
          PlaybackState pbstate = PlaybackState.valueOf(stateName);
          
          // The pause button shows only while Playing. Paused, Stopped and Preparing all show the
          // play button.
          setPlayPauseVisible((pbstate == PlaybackState.Playing));
          if (pbstate == PlaybackState.Playing) {
            refreshProgress();
            startBlink();
            // A stored cache status such as STREAMING or DOWNLOADED wins over PLAYING. PLAYING is
            // shown only when the cache knows nothing about the file.
            CacheState curState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
            setStatusState(curState); // Update the status state (sets the status text line)
          }
          else
          if (pbstate == PlaybackState.Paused) {
            stopBlink();
            CacheState curState = CacheState.PAUSED;
            setStatusState(curState); // Update the status state (sets the status text line) 
          }
          else
          if (pbstate == PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            CacheState curState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
            setStatusState(curState); // Update the status state (sets the status text line)
          }
          else
          if (pbstate == PlaybackState.Preparing) {
            startBlink();
            // If the episode is remote and not in the cache, show a "buffering" indicator
            if (playlist != null) {
              AudioItem curAudioItem = playlist.getItem(trackIndex);
              if (curAudioItem != null) {
                if (curAudioItem.isRemote()) {
                  if (!(audioCacheService != null && audioCacheService.isCached(curAudioItem.uri))) { // Check to see if the item is currently in the cache
                    setStatusMessage( getString(R.string.buffering) );
                  }
                }
              }
            }
          }
          
          // The state is parsed a second time here, with the same rule as above. The "go to
          // current track" item is re-evaluated only on Playing.
          if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
            updateGotoTrackItem(); 
          } 
        }
        else {
          // Any state change for another track, another playlist or another player type puts this
          // screen back to idle: seek bar at this track's saved position (0:00 without one), play
          // button shown, time text steady.
          resetSeekBar();  
          restoreSeekProgress(getCurrentFile());
          setPlayPauseVisible(false);
          startBlink();
        }
      }
      else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) { 
        String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE"); // The name of the file (URL) that the sender is talking about
        
        // Check to see if the message is for the current track in this activity (an event for another file is ignored here)
        if (isCurrentFile(file)) {
          // The position is in milliseconds and is written to both the seek bar and the cache
          // service. The stored value is what restoreSeekProgress and startPlayback use to resume
          // later.
          int seekPosition = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
          
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime( TimeFormatter.formatMillis(seekPosition) );
          } 
          // The position is stored even when the seek bar isn't found, so leaving and coming back
          // still resumes from here.
          if (audioCacheService != null)
            audioCacheService.setProgress2(file, seekPosition);
        } 
      }
      else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
        // Pick out the new track index (a value of -1 indicates "no track") 
        int newTrackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
        
        // Check to see if the track change is for a different index than the current track
        if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
          // Switching tracks in the service moves this screen to the new track. An index of -1
          // still goes to loadTrack, which changes nothing if the playlist has no item there.
          loadTrack(newTrackIndex);
        } 
      }
      else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
        // Playback errors are shown only while the audio service is bound.
        if (audioService != null)
          setStatusState(CacheState.ERROR);
      } 
    } 
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    // Handles broadcasts from the cache service
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) { // The cache service has loaded a cache file
        // Only react if the loaded cache file is the default cache file or the one for this activity
        String cacheFileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME"); // The name of the cache file that has been loaded
        // Only the shared cache file and this screen's cache file refresh the menu. Loads of other
        // cache files are ignored.
        if (cacheFileName != null && 
            (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast30268_cache.dat"))) {
          updateCacheMenuItems();
        }
      }
      else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        // A download is starting; only react if it's for the current track
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        // Every cache broadcast is filtered by URI. An empty or missing URI never matches, even
        // when getCurrentFile() returns "" because no track is loaded.
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
        {
          updateCacheMenuItems();
        } 
      }
      else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // A download has completed (an "ALREADY_IN_CACHE" action is treated the same way)
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
        {
          hideDownloadProgress();
          
          updateCacheMenuItems();
          
          setStatusState(CacheState.DOWNLOADED);
          
          // Store the downloaded status, together with the playback position if it is known
          if (audioCacheService != null && playlist != null) {
            // -1 means the position is unknown. Then only the status is stored and the previously
            // stored position is kept.
            int progress;
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
              progress = audioService.getCurrentPosition();
            } else {
              progress = -1;
            }
            if (progress != -1) {
              audioCacheService.setProgressAndStatus(uri, progress, CacheState.DOWNLOADED); 
            } else {
              audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
            } 
          } 
        } 
      }
      else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
        // A cached item has been deleted; only react if it's for the current track
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
        {
          setStatusMessage(context.getString(R.string.status_deleted) );
          // The "deleted" message stays for 4500 ms (4.5 s). Then the status reverts to the
          // playing or paused state, or to whatever the cache reports for the file.
          if (handler != null)
            handler.postDelayed(new Runnable() {
                  public void run() {
                    if (audioService != null) {
                      if (audioService.isPlaying())
                        setStatusState(CacheState.PLAYING);
                      else if (audioService.isPaused())
                        setStatusState(CacheState.PAUSED);
                      else
                      if (audioCacheService != null)
                        setStatusState(audioCacheService.getStatus(getCurrentFile())); // There is no audio playing, so show the cached file status
                    }
                    else
                    if (audioCacheService != null) {
                      setStatusState(audioCacheService.getStatus(getCurrentFile())); // There is no audio service, so show the cached file status 
                    } 
                    updateCacheMenuItems();
                  } },  4500L); 
          // The toast appears at once, while the status line still shows the "deleted" message.
          Toast.makeText(Podcast30268_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        } 
      }
      else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
        {
          setStatusState(CacheState.CANCELLED);
          updateCacheMenuItems();
        } 
      }
      else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            // A non-empty error text from the sender is shown inside the error_message format.
            // Otherwise the generic ERROR status text is used.
            setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMessage }));
          } 
          else {
            setStatusState(CacheState.ERROR);
          } 
          updateCacheMenuItems();
        } 
      }
      else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
        if (file != null && file.length() > 0 && file.equals( getCurrentFile())) {
          String statusName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
          if (statusName != null) {
            // The status extra must be a CacheState name; valueOf throws for an unknown name. Null
            // is skipped just above.
            CacheState state = CacheState.valueOf(statusName);
            setStatusState(state);
            updateCacheMenuItems();
          } 
        } 
      }
    }
  }
  
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    // Handles broadcasts from the file downloader
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
        {
          long progress = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0L);
          long targetSize = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0L);
          // With no known total (0 or negative) only the byte count so far is shown, and the
          // progress bar is left as it is.
          if (targetSize > 0L) {
            setStatusMessage( TimeFormatter.formatByteProgress(context, progress, targetSize, context.getString(R.string.downloading_x_of_y_bytesize)) );
            // Both byte counts are scaled by the same helper so they fit the int range of
            // ProgressBar while keeping their ratio.
            int i_progress = TimeFormatter.toProgressUnits(progress);
            int i_targetSize = TimeFormatter.toProgressUnits(targetSize);
            
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            } 
            if (downloadProgress != null) {
              downloadProgress.setMax(i_targetSize);
              downloadProgress.setProgress(i_progress);
              // The bar hides itself once progress reaches the target. No separate "done"
              // broadcast from the downloader is needed for that.
              downloadProgress.setVisibility((i_progress < i_targetSize) ? View.VISIBLE : View.GONE);
            } 
          } else {
            setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
          } 
          updateCacheMenuItems();
        } 
      }
      else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
        {
          setStatusState(CacheState.CANCELLED);
          hideDownloadProgress();
          updateCacheMenuItems();
        } 
      }
      else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0)
            setStatusMessage(context.getString(R.string.error_message, new Object[] { errorMessage }));
          else
            setStatusState(CacheState.ERROR);
          hideDownloadProgress();
          updateCacheMenuItems();
        } 
      } 
    } 
  }
  
  
  // Sets up the blink timer and the seek bar progress updater
  public Podcast30268_Episode()
  {
    // Each tick flips the time text between visible and invisible, so two ticks make one blink.
    // blinkVisible holds the state for the next tick.
    blinkTimer = new BlinkTimer(new Runnable()
        {
          public void run() {
            if (currentTimeText != null) {
              currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
              blinkVisible = !blinkVisible; 
            } 
          }
        });
    // The updater reposts itself every 1000 ms only while playing. Pausing or stopping ends the
    // loop after one last update, so no cancel call is needed.
    progressUpdater = new Runnable()
      {
        public void run() {
          if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
            return;
          // Only update the seek bar if the service is on this activity's playlist and current track
          if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex) {
            int m_CurrentPos = audioService.getCurrentPosition();
            // A zero or negative position from the service is shown as 0:00.
            if (m_CurrentPos > 0) {
              seekBar.setProgress(m_CurrentPos);
              setCurrentTime( TimeFormatter.formatMillis(m_CurrentPos) );
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            } 
          } 
          
          if (audioService.isPlaying()) {
            // Only loop again if the track is still playing -- not if it is paused or stopped
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      };
  }

  @Override
  public String[] getParentClassNamesArray() { // returns the parent class names 
    return getResources().getStringArray(R.array.activity_000_classes); 
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return true; // Yes, this is a detail activity
  }

  @Override
  protected boolean isParentReachable() {
    // The parent is reachable only if the helper finds it under the "material" style.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true; // Yes, a toolbar should be created
  }

  @Override
  protected void onToolbarSwatchReady(int nBackgroundColor, int friendlyColor) { // called when a color swatch for the toolbar is ready 
    // A background colour of -1 means no swatch colour. The layouts keep their colour, but the
    // foreground tint is still applied.
    if (nBackgroundColor != -1) {
      toolbarColor = nBackgroundColor;
      LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (playerLayout != null) {
        playerLayout.setBackgroundColor(toolbarColor);
      }
      
      playerLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (playerLayout != null) {
        playerLayout.setBackgroundColor(toolbarColor);
      } 
    }
    applyToolbarColor(friendlyColor); // Update the color for the image buttons and texts
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast30268_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }
  
  // Sets the layout for this activity
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }
  
  // Method to handle the Back operation
  @Override
  public void onBackPressed() {
    // finish() runs before the default back handling.
    finish();
    super.onBackPressed();
  }
  
  // Method called to apply the tint color to the play/pause buttons and the text views of the player
  private void applyToolbarColor(int nForeColor) {

    // A foreground colour of -1 falls back to the toolbar theme's foreground colour. onCreate
    // calls it this way, before any swatch is ready.
    if (nForeColor == -1) { // -1 means: take the color from the toolbar theme
      int nThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (nThemeId != 0) {
        tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, nThemeId));
      }
      // If there is no toolbar theme the prior tint color is kept
    }
    else {
      tintColor = nForeColor;
    }

    // Apply the tint color to the play and pause buttons
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    // Apply the tint color to the text views
    TextView textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView)findViewById(R.id.status_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }

    textView = (TextView)findViewById(R.id.track_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    textView = (TextView)findViewById(R.id.date_text);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
  }
  
  // Method called after (re)-creating the activity to (re)create the UI
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Initialize the local broadcast manager instance
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    // Set up the toolbar title ...
    setToolbarTitle(R.string.Podcast30268_activity_title);
    
    // Set up the music controls (play, pause, etc.)
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.episode_controls);
      // With NO_ID the inflated controls keep the id from their own layout instead of taking the
      // stub's id.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (view == null)
        stub.setVisibility(View.GONE);
    } 

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) { 
      // Attach a listener for the on-click play operation
      playButton.setOnClickListener(playClickListener);
      // Set up the context menu for the button
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      // Set up the context menu
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    
    if (buttonsView != null) {
      // Set up the context menu
      registerForContextMenu(buttonsView);
    }
    
    if (activityId == -1) {
      // Resolved only once per instance. -1 means not resolved yet.
      activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30268");
    }
    
    if (savedInstanceState != null) {
      // Reload the saved instance state info
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1)
        loadTrack(trackIndex);
    } 
    
    if (playlist != null && trackIndex == -1) {
      Intent curIntent = getIntent();
      if (curIntent != null) {
        int newTrackIndex = curIntent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast30268_PlaylistManager.getCurrentPlaylist();
        loadTrack(newTrackIndex);
      } 
    } 

    LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, bannerLayout);
    
    // Direct the hardware volume buttons to the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // The first tint comes from the theme. onToolbarSwatchReady replaces it when the swatch colour
    // arrives.
    applyToolbarColor(-1); 
  }
  
  // Getter for the seekbar reference variable (looks it up if needed)
  private SeekBar getSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar); 
    return seekBar;
  }
  
  // Method for preparing the context menu of the player controls
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    
    if (menu == null)
      return; 
    
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    
    // Without the cache service or a playlist the menu has only its header. This early return also
    // keeps the isCached call at the end from running with a null service.
    if (audioCacheService == null || playlist == null)
      return;
    
    AudioItem currentAudioItem = playlist.getItem(trackIndex);
    // This branch is for remote episodes not yet in the cache. Local, bundled and cached episodes
    // go to the plain play/pause/stop branch below.
    if (currentAudioItem != null && currentAudioItem.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
      if (downloadEnabled && isDownloadable(getCurrentFile())) { // The current episode has not been cached and hence is downloadable ...
        // Activate the download/download-and-play contextual menu items ...
        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
        addMenuItem(menu, 12, R.string.audio_context_menu_download);
      }
      // QUEUED and DOWNLOADING both offer "cancel download". isDownloadable excludes these same
      // states, so download and cancel never show together.
      if (isDownloadQueued(getCurrentFile())) {
        // Activate the cancel download contextual menu item  ...
        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
      }

      {
        CacheState status;
        // Stream is offered only when the file is in none of the states STREAMING, DOWNLOADING,
        // DOWNLOADED, PLAYING or PAUSED.
        boolean notDownloading = audioCacheService != null && ((status = audioCacheService.getStatus(getCurrentFile())) != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED); // True if the episode is not streaming, downloading, downloaded, playing or paused
        if (notDownloading) {
          // Activate the stream menu item ...
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
      }
      if (isCurrentTrackActive() && audioService.isPlaying()) {
        // Activate the pause menu item ...
        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
      }
      if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
        // Activate the stop menu item ...
        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      } 
    } else {
      if (audioService != null) {
        if (!isCurrentTrackActive() || !audioService.isPlaying())
          addMenuItem(menu, 15, R.string.audio_context_menu_play); 
        if (isCurrentTrackActive() && audioService.isPlaying()) {
          // Activate the pause menu item ...
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
          // Activate the stop menu item ...
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        } 
      } else {
        if (!isCurrentTrackActive() || !audioService.isPlaying())
          addMenuItem(menu, 15, R.string.audio_context_menu_play); 
      } 
    } 
    // Rewind is offered only when the bar is past 0. This also holds when the position came from
    // the cache and nothing is playing.
    if (seekBar != null && seekBar.getProgress() > 0) {
      addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
    }
    
    if (audioCacheService.isCached(getCurrentFile())) {
      addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    } 
  }
  
  // Helper method to insert a context menu item if it isn't there yet. It is passed the contextual menu object, the item number, and a string resource value
  private static void addMenuItem(ContextMenu menu, int itemNo, int stringRes) {
    // The same menu can be built from the play button, the pause button or the buttons view. The
    // id check keeps each item in it only once.
    if (menu.findItem(itemNo) == null) {
      menu.add(0, itemNo, 0, stringRes);
    }
  }

  // Handles the selection of a context menu item
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    PendingIntent pendingIntent;
    
    switch (item.getItemId()) {
      case 17: // Context menu item 17: Stop
        // Stop is sent only if the service holds this playlist. It goes through startService so
        // the service gets the action even when not bound.
        if (isPlaylistPlaying()) {
          intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        } 
        return true;
      case 16: // Context menu item 16: Pause
        if (isCurrentTrackActive())
          pausePlayback(); 
        return true;
      
      case 14: // Context menu item 14: Stream
        startPlayback(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        return true;
      case 15: // Context menu item 15: Play
        startPlayback(playerMode);
        getActivityTitleForAnalytics();
        return true;
      case 18: // Context menu item 18: Rewind
        // Rewind stores 0 in the cache for this track, so a later play starts from the beginning.
        // The service seeks and the bar moves only if the service is on this track.
        if (isPlaylistPlaying()) {
          if (isCurrentTrackActive())
            audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              audioCacheService.setProgress2(audioItem.uri, 0);
            }
          } 
          if (getSeekBar() != null && isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          } 
        } 
        return true;
      case 11: // Context menu item 11: Download and Play
        if (playlist == null)
          return true; 
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          // A fresh request code per request keeps this PendingIntent from being matched to, and
          // overwriting, an earlier one.
          int nRequestCode = IdGenerator.nextId();
          pendingIntent = Podcast30268.createPlayIntent(this, playlist, trackIndex, audioItem.title, nRequestCode);
          if (audioCacheService != null) {
            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
          } else {
            // Without a bound cache service the same download is requested through an intent that
            // also starts the service, with autoplay on.
            Intent intent1 = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent1.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
            intent1.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
            intent1.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(intent1);
          } 
          getActivityTitleForAnalytics();
        } 
        return true;
      case 12: // Context menu item 12: Download
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFile(), false);
        } else {
          intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
          startService(intent);
        } 
        return true;
      case 13: // Context menu item 13: Cancel download
        if (audioCacheService != null)
          audioCacheService.cancelDownload(getCurrentFile()); 
        return true;
      case 19: // Context menu item 19: Delete
        if (audioCacheService != null) {
          audioCacheService.deleteFile(getCurrentFile());
        } else {
          intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
          startService(intent);
        } 
        return true;
    } 
    return super.onContextItemSelected(item);
  }
  
  // Listener class for playing
  private final class PlayClickListener implements View.OnClickListener
  {
    // This method is called when the PLAY button is clicked
    public void onClick(View v) {
      startPlayback(playerMode);
      getActivityTitleForAnalytics();
    }
  }
  
  // Listener class for pausing
  private final class PauseClickListener implements View.OnClickListener
  {
    // This method is called when the PAUSE button is clicked
    public void onClick(View v) {
      pausePlayback();
    }
  }
  
  // Starts playback of the current episode: local and cached episodes are played directly, remote ones are streamed or downloaded first
  private void startPlayback(PlayerType playerType) 
  {
    // A null playlist or an invalid track index does nothing: no intent is sent and no status text
    // changes.
    if (playlist == null || !playlist.isValidIndex(trackIndex))
      return;
    
    // The playlist and player type are handed over before any PLAY intent, so the track index in
    // that intent refers to this playlist.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }
    
    AudioItem audioItem = playlist.getItem(trackIndex);
    if (audioItem == null)
      return;
    
    // Bundled and local files play directly and skip every cache and storage check below.
    if (audioItem.isAsset() || audioItem.isLocalFile()) {
      // Local episode - play it directly
      Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
      // Playback starts from the seek bar position, which may be a position restored from the
      // cache. It is stored back first, so the resume point stays the same across restarts.
      int seekPosition = getSeekPosition();
      intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
      if (audioCacheService != null)
        audioCacheService.setProgress2(audioItem.uri, seekPosition);
      setStatusState(CacheState.PLAYING);
      startAudioService(intent);
      return;
    }
    
    // Live streams and items that are neither local nor remote are not played from this screen.
    if (audioItem.isLiveStream() || !audioItem.isRemote())
      return;
    
    if (audioCacheService == null) {
      Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      return;
    }
    
    // A cached episode plays from the cache in either player mode. The status shows STREAMING only
    // if the service is already streaming this same file.
    if (audioCacheService.isCached(audioItem.uri)) {
      // The episode is in the cache - play the cached file
      Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekPosition();
      intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
      audioCacheService.setProgress2(audioItem.uri, seekPosition);
      setStatusState((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);
      startAudioService(intent);
      return;
    }
    
    // In stream mode the status shows PLAYING only if the service is already playing this file
    // from local storage. Otherwise it shows STREAMING.
    if (playerType == PlayerType.STREAM) {
      // Stream the episode
      Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekPosition();
      intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
      audioCacheService.setProgress2(audioItem.uri, seekPosition);
      setStatusState((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) ? CacheState.PLAYING : CacheState.STREAMING);
      startAudioService(intent);
      return;
    }
    
    // In download mode the episode plays only through the download. Nothing happens if the file is
    // already queued, downloading, downloaded or playing.
    if (isDownloadable(audioItem.uri)) {
      // Download the episode (playback follows from the cache)
      String url = audioItem.uri;
      if (url != null && url.length() > 0) {
        // Downloads need external storage. Without it only a toast is shown and no position is
        // stored.
        if (StorageUtils.isExternalStorageAvailable()) {
          audioCacheService.setProgress2(audioItem.uri, getSeekPosition());
          if (!audioCacheService.download(url, true)) {
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
          }
          return;
        }
        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
      }
    }
  }
  
  // Starts the audio service with the given intent, binding to it if that hasn't happened yet
  private void startAudioService(Intent intent) {
    // Started before binding, so the service keeps running after this screen unbinds in onStop.
    startService(intent);
    if (!audioBound) {
      audioBindRequested = true;
      // The progress refresh is left to onServiceConnected, which calls refreshProgress itself.
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      return;
    }
    refreshProgress();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    if (playlist == null)
        playlist = Podcast30268_PlaylistManager.getCurrentPlaylist();
    
    if (playlist != null) {
      if (trackIndex != -1) { // Verify that we already have a valid track number 
        loadTrack(trackIndex); 
      } else {
        // No valid track number: take it from the intent (if any) 
        Intent intent = getIntent();
        if (intent != null) {
          int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (newTrackIndex != -1)
            loadTrack(newTrackIndex); 
        } 
      } 
    }
    
    // The play mode is re-read on every start, so a change made in the preferences screen applies
    // when returning here.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);
    
    // Bind to the audio service if that isn't done or requested yet. The audioConnection is the resulting callback.
    if (!audioBound && !audioBindRequested) { 
      // Set before bindService so a second onStart during a pending bind doesn't bind twice.
      // onStop clears it together with audioBound.
      audioBindRequested = true; 

      Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

      // This START intent is used only to bind, not to start the service. The service is started
      // later by the first PLAY intent.
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } 
    
    if (!cacheBound && !cacheBindRequested) { // Start the cache service and bind this activity to it
      cacheBindRequested = true;
      
      Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      // The earlier startService keeps the cache service alive past the unbind in onStop.
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else // already bound
    if (cacheBound && audioCacheService != null) {
      // Select the shared cache file and merge in this activity's cache file
      audioCacheService.selectFile("audio_cache.dat");
      // Already bound, so onServiceConnected won't run again. The cache files are selected here
      // instead.
      audioCacheService.mergeFile("Podcast30268_cache.dat");
    }
    
    // Set up the receivers for the broadcasts coming from the services
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
      audioServiceIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
      audioServiceIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
      audioServiceIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
      audioServiceIntentFilter.addCategory("android.intent.category.DEFAULT");
      
      audioServiceReceiver = new AudioServiceReceiver();
      
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver((BroadcastReceiver) audioServiceReceiver, audioServiceIntentFilter);
    }
    
    if (fileDownloaderReceiver == null) {
      IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
      fileDownloaderIntentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
      fileDownloaderIntentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
      fileDownloaderIntentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
      fileDownloaderIntentFilter.addCategory("android.intent.category.DEFAULT");
      
      fileDownloaderReceiver = new FileDownloaderReceiver();
      
      if (fileDownloaderReceiver != null)
        localBroadcastManager.registerReceiver((BroadcastReceiver) fileDownloaderReceiver, fileDownloaderIntentFilter);
    }
    
    if (audioCacheServiceReceiver == null) {
      IntentFilter audioCacheServiceReceiverFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
      audioCacheServiceReceiverFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
      audioCacheServiceReceiverFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
      audioCacheServiceReceiverFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
      audioCacheServiceReceiverFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
      audioCacheServiceReceiverFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
      audioCacheServiceReceiverFilter.addCategory("android.intent.category.DEFAULT");
      
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      
      if (audioCacheServiceReceiver != null)
        localBroadcastManager.registerReceiver((BroadcastReceiver) audioCacheServiceReceiver, audioCacheServiceReceiverFilter);
    } 
    
    refreshProgress();
  }

  @Override
  protected void onStop() {
    super.onStop();
    
    // Let the cache service save its state before unbinding
    AudioCacheService.saveCache(this, audioCacheService);

    // Unbind from the audio service if we are bound to it
    if (audioBound || audioBindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      // Cleared only after saveCache above has used it. Moving the save below this line would pass
      // null.
      audioCacheService = null;
    }
    
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver((BroadcastReceiver) audioServiceReceiver);
      audioServiceReceiver = null;
    } 
    
    if (fileDownloaderReceiver != null) {
    	localBroadcastManager.unregisterReceiver((BroadcastReceiver) fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    } 
    
    if (audioCacheServiceReceiver != null) {
    	localBroadcastManager.unregisterReceiver((BroadcastReceiver) audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    } 
    
    // Cleared so the next start looks the views up again. refreshProgress also looks up the seek
    // bar on every call.
    statusText = null;
    seekBar = null;
  }
  
  // Save the current track index into the instance state
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", trackIndex);
  }
  
  // Inflates the options menu and keeps references to the items whose visibility changes
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    
    if (showShareItem) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar instead of the
        // overflow.
        item.setShowAsAction(2);
      }
      if (item != null) {
    	  item.setShowAsAction(2);
    	  item.setIcon(R.drawable.ic_share_black_24dp);
      } 
    } else {
      menu.removeItem(R.id.share);
    } 
    
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  // Updates the visibility of the options menu items before the menu is shown
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        int currentTrackIndex = -1;
        boolean areEqualPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
        currentTrackIndex = playlist.getCurrentIndex();
        // "Go to current track" shows only when the service holds this playlist, has a current
        // track, and that track isn't the one shown here.
        boolean shouldActivate = !(!areEqualPlaylists || currentTrackIndex == -1 || currentTrackIndex == trackIndex);
      
        gotoCurrentTrackItem.setVisible(shouldActivate);
      }
      else {
        gotoCurrentTrackItem.setVisible(false);
      }
    }
    
    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String currentFile = getCurrentFile();
      AudioItem audioItem = playlist.getItem(trackIndex);
      // Download and cancel need a remote episode that isn't cached; delete needs a remote cached
      // one. Download adds a non-busy status; cancel adds QUEUED or DOWNLOADING.
      boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentFile));
      if (downloadItem != null) {
        downloadItem.setVisible((isDownloadable && isDownloadable(currentFile)));
      } 
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible((isDownloadable && isDownloadQueued(currentFile)));
      } 
      if (deleteItem != null) {
        deleteItem.setVisible((audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile())));
      }
    } 
    else {
      if (downloadItem != null)
          downloadItem.setVisible(false);
      if (cancelDownloadItem != null)
          cancelDownloadItem.setVisible(false);
      if (deleteItem != null)
          deleteItem.setVisible(false);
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
  protected void onDestroy() {
    super.onDestroy();
    blinkTimer.stop();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  // Picks up the current playlist and the track index of a new intent
  @Override
  protected void onNewIntent(Intent newIntent) {
    if (newIntent != null) {
      // setIntent makes later getIntent calls, such as the one in onStart, see the new track
      // index.
      setIntent(newIntent);
      
      Playlist current = Podcast30268_PlaylistManager.getCurrentPlaylist();
      if (current != null)
        playlist = current; // Pick up the last selected playlist
    
      int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
      
      // Without a track index in the new intent the current track stays on screen. The playlist
      // may still have been replaced above.
      if (newTrackIndex != -1)
        loadTrack(newTrackIndex);
    } 
  }
  
  // Handles options menu selections
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    String str;
    AudioItem audioItem;
    Intent intent;
    
    switch (item.getItemId()) {
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        return true;
      case R.id.goto_current_track:
        {
          int newTrackIndex = -1;
          if (playlist != null) {
            newTrackIndex = playlist.getCurrentIndex();
            
            if (newTrackIndex == -1) {
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              return true;
            }
          } else {
            // no playlist loaded, so indicate an error
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return true;
          } 
          
          loadTrack(newTrackIndex);
        }
        return true;
      case R.id.stop:
        if (isPlaylistPlaying()) {
          intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        } 
        return true;
      case R.id.rewind:
        if (isPlaylistPlaying()) {
          if (isCurrentTrackActive())
            audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              audioCacheService.setProgress2(audioItem.uri, 0);
            }
          } 
          if (getSeekBar() != null && isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          } 
        } 
        return true;
      case R.id.share: {
        str = "";

        String shareTitle = getTitle().toString();
        
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
          
          if (audioItem != null) {
            String episodeTitle = audioItem.title;
            String episodeArtist = audioItem.artist;
            String episodeAlbum = audioItem.album;
            String episodeAddDate = audioItem.date;
            
            boolean hasArtist = (episodeArtist != null && episodeArtist.length() > 0);
            boolean hasAlbum = (episodeAlbum != null && episodeAlbum.length() > 0);
            boolean hasAddDate = (episodeAddDate != null &&  episodeAddDate.length() > 0);
            
            if (hasArtist || hasAlbum || hasAddDate) {
              // Title "Ep 5", artist "Ann", album "Live" gives "Ep 5 (Ann, Live, <date>)". With
              // only a date the text reads "Ep 5 (<date>)", with no comma. The URL follows after a
              // space.
              String item_details = episodeTitle + " (";
              if (hasArtist) {
                item_details = item_details + episodeArtist;
                if (hasAlbum) {
                  item_details = item_details + ", " + episodeAlbum;
                }
                if (hasAddDate) {
                  Date addDate = DateParser.parse(episodeAddDate);
                  // A short date with no time. A date that doesn't parse is left out.
                  if (addDate != null)
                    item_details = item_details + ", " + DateUtils.formatDateTime(this, addDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              } else if (hasAlbum) {
                item_details = item_details + episodeAlbum;
                if (hasAddDate) {
                  Date addDate = DateParser.parse(episodeAddDate);
                  if (addDate != null)
                    item_details = item_details + ", " + DateUtils.formatDateTime(this, addDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                } 
              } else if (hasAddDate) {
                Date addDate = DateParser.parse(episodeAddDate);
                if (addDate != null)
                  item_details = item_details + DateUtils.formatDateTime(this, addDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
              } 
              
              episodeTitle = item_details + ")"; 
            } 
            str = episodeTitle + " ";
            str = str + audioItem.uri;
          }
          // With a playlist the shared text is the built line, not the activity title. The
          // activity title is used only when no playlist is loaded.
          shareTitle = str;
        }  
        
        intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareTitle));
        startActivity(intent);
      } 
      return true;
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFile(), false);
        } else {
          intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
          startService(intent);
        } 
        return true;
      case R.id.cancel_download:
        if (audioCacheService != null)
          audioCacheService.cancelDownload(getCurrentFile()); 
        return true;
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteFile(getCurrentFile());
        } else {
          intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
          startService(intent);
        } 
        return true;
    } 
    return super.onOptionsItemSelected(item);
  }
  
  // Stops the blink timer and makes the current time text visible
  private void startBlink() {
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    } 
  }
  
  // Method for pausing
  private void pausePlayback() {
    // Pause goes to the service only if it holds this playlist and this track. The cache status is
    // set to PAUSED before the service acts.
    if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
      if (audioCacheService != null)
        audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
      Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(intent);
    } 
  }
  
  // Starts the blink timer
  private void stopBlink() {
    if (blinkTimer != null)
      blinkTimer.start(); 
  }
  
  // Shows either the pause button (if isPauseVisible) or the play button and sets the matching click listener on the buttons view
  private void setPlayPauseVisible(boolean isPauseVisible) {
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause); 
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons); 
    
    if (buttonsView != null)
      buttonsView.setOnClickListener(isPauseVisible ? pauseClickListener : playClickListener); 
    if (playButton != null)
      playButton.setVisibility(isPauseVisible ? 8 : View.VISIBLE); 
    if (pauseButton != null) {
      pauseButton.setVisibility(isPauseVisible ? View.VISIBLE : 8);
    }
  }
  
  // Method for loading a track (and setting it to the target value)
  private void loadTrack(int nIndex) {
    if (playlist == null) // Nothing to do at this point
      return; 
    
    AudioItem audioItem = playlist.getItem(nIndex);
    
    if (audioItem != null) {
      String artistList, trackTitle;
      // trackIndex changes only when the playlist has an item at nIndex. An invalid index leaves
      // the previous track on screen.
      trackIndex = nIndex;
      
      trackTitle = audioItem.title;
      artistList = audioItem.description;
      
      String dateString = "";
      if (audioItem.date != null && audioItem.date.length() > 0) {
        Date addDate = DateParser.parse(audioItem.date);
        Date curTime = new Date();
        // The date is relative to now, with one-minute resolution; 0x50000 is
        // FORMAT_ABBREV_RELATIVE plus FORMAT_ABBREV_MONTH. A date that doesn't parse is shown as
        // the raw text.
        if (addDate != null)
          dateString = DateUtils.getRelativeTimeSpanString(addDate.getTime(), curTime.getTime(), 1000 * 60L, 0x50000).toString();
        else
          dateString = audioItem.date;
      } 
      
      TextView trackTitleView = (TextView)findViewById(R.id.title_text);
      if (trackTitleView != null)
        trackTitleView.setText(trackTitle);
      
      TextView trackNumberText = (TextView)findViewById(R.id.track_text);
      if (trackIndex != -1 && playlist != null) {
          // The index is 0-based but shown 1-based: index 4 in a playlist of 10 shows as "5 of
          // 10".
          String trackNumberString = getString(R.string.x_of_y, new Object[] { Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size())});
          if (trackNumberText != null) {
            trackNumberText.setText(trackNumberString);
            trackNumberText.setVisibility(View.VISIBLE); 
          } 
      } else if (trackNumberText != null) {
        trackNumberText.setVisibility(View.GONE); 
      }
      
      TextView dateTextView = (TextView)findViewById(R.id.date_text);
      if (dateString != null && dateString.length() > 0) {
        if (dateTextView != null) {
          dateTextView.setText(dateString);
          dateTextView.setVisibility(View.VISIBLE); 
        } 
      } else if (dateTextView != null) {
        dateTextView.setVisibility(View.GONE);
      }
      
      TextView descriptionText = (TextView)findViewById(R.id.description_text);
      if (descriptionText != null) {
        if (artistList == null)
          artistList = getString(R.string.no_description); 
        descriptionText.setText(artistList);
      }
      
      TextView artistHeaderTitle = (TextView)findViewById(R.id.artist_heading);
      View artistTopDivider = findViewById(R.id.artist_line);
      TextView artistsListText = (TextView)findViewById(R.id.artist_text);
      
      if (audioItem.artist != null && audioItem.artist.length() > 0) {
        if (artistHeaderTitle != null)
          artistHeaderTitle.setVisibility(View.VISIBLE);
        if (artistTopDivider != null)
          artistTopDivider.setVisibility(View.VISIBLE);
        if (artistsListText != null) {
          artistsListText.setText(audioItem.artist);
          artistsListText.setVisibility(View.VISIBLE); 
        } 
      } else {
        if (artistHeaderTitle != null) {
          artistHeaderTitle.setVisibility(View.GONE);
        }
        if (artistTopDivider != null) {
          artistTopDivider.setVisibility(View.GONE);
        }
        if (artistsListText != null) {
          artistsListText.setVisibility(View.GONE);
        }
      } 
      
      updateStatusFor(audioItem.uri);
      
      CacheState cacheState = CacheState.NONE;
      if (audioCacheService != null)
        cacheState = audioCacheService.getStatus(audioItem.uri);
      // The download bar stays only while the cache reports DOWNLOADING. Without a cache service
      // the state is NONE, so the bar is hidden.
      if (cacheState != CacheState.DOWNLOADING)
        hideDownloadProgress(); 
      
      // Duration is in seconds and the bar works in milliseconds: 90 s gives a maximum of 90000. A
      // duration of 0 leaves the previous maximum and total time.
      if (audioItem.duration > 0) {
        setTotalTime( TimeFormatter.formatSeconds(audioItem.duration) );
        SeekBar seekbar = getSeekBar();
        if (seekbar != null)
          seekbar.setMax(audioItem.duration * 1000);
      } 
      
      restoreSeekProgress(audioItem.uri);
      
      updateGotoTrackItem();
      updateCacheMenuItems();
      
      if (audioService != null) {
        setPlayPauseVisible(audioService.isPlaying());
        
        PlaybackState pbstate = audioService.getPlaybackState();
        if (pbstate == PlaybackState.Playing) {
          refreshProgress();
          startBlink();
          CacheState curState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
          setStatusState(curState);
        }
        else if (pbstate == PlaybackState.Paused) {
          stopBlink();
          CacheState curState = CacheState.PAUSED;
          setStatusState(curState);
        }
        else if (pbstate == PlaybackState.Stopped) {
          resetSeekBar();
          restoreSeekProgress(audioItem.uri);
          startBlink();
          CacheState curState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
          setStatusState(curState);
        }
        else if (pbstate == PlaybackState.Preparing) {
          startBlink();
          // If the episode is remote and not in the cache, show a "buffering" indicator
          if (playlist != null) {
            AudioItem curAudioItem = playlist.getItem(trackIndex);
            if (curAudioItem != null) {
              if (curAudioItem.isRemote()) {
                if (!(audioCacheService != null && audioCacheService.isCached(curAudioItem.uri))) // Check to see if the item is currently in the cache
                  setStatusMessage( getString(R.string.buffering) );
              }
            }
          }
        }
      }
  
      getActivityTitleForAnalytics();
      new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
    } 
  }
  
  // Method called to determine if the audio service holds this activity's playlist
  private boolean isPlaylistPlaying() {
    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
      return true; 
    return false;
  }
  
  // Method to check if the audio service's current track is this activity's current track (same playlist AND same track index)
  // It doesn't check to see if the track is currently cached or playing
  private boolean isCurrentTrackActive() {
    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
      return true; 
    return false;
  }
  
  // Method that compares the passed filename to the current file
  private boolean isCurrentFile(String filename) {
    // Null and empty names never match, so an empty current file can't match an event either.
    if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()))
      return true; 
    return false;
  }
  
  // Method to get the current file name (and, correspondingly, the current cache key)
  private String getCurrentFile() {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);

      if (audioItem != null)
        return audioItem.uri; 
    } 
    // Returns "" rather than null when no track is loaded, so callers can call equals on the
    // result.
    return "";
  }
  
  // Method to set the status message (to the one that is passed in its string parameter)
  private void setStatusMessage(String statusMessage) {
    if (statusText == null)
      statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null)
      statusText.setText(statusMessage);
  }
  
  // Method to set the status text to the text of the given cache state (empty for stopped and ready)
  private void setStatusState(CacheState status) {
    if (statusText == null)
      statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null)
      if (status == CacheState.STOPPED || status == CacheState.READY) {
        statusText.setText("");
      }
      else {
        statusText.setText( status.getLabel(this) );
      }
  }
  
  // Method to restore the seek bar to the position stored in the cache service for the given file
  private void restoreSeekProgress(String from_uri) {
    if (audioCacheService != null) {
      int nProgress = audioCacheService.getDownloadProgress(from_uri);
      // Only a positive stored position moves the bar. With 0 or none stored, the bar keeps its
      // current value.
      if (nProgress > 0) {
        SeekBar seekbar = getSeekBar();
        if (seekbar != null) {
          if (seekbar.getMax() < nProgress) seekbar.setMax(nProgress);
          seekbar.setProgress(nProgress);
          setCurrentTime( TimeFormatter.formatMillis(nProgress) );
        } 
      } 
    } 
  }
  
  // Method that determines based on the current status of the item whether it can be downloaded
  // Items that are queued, downloading, downloaded or being played cannot be downloaded
  private boolean isDownloadable(String from_uri) {
    if (audioCacheService == null)
      return false; 
    CacheState state = audioCacheService.getStatus(from_uri);
    // NONE, READY, STOPPED, PAUSED, STREAMING, CANCELLED and ERROR all count as downloadable.
    if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING)
      return true; 
    return false;
  }
  
  // Method called to determine if a download is queued or in progress
  private boolean isDownloadQueued(String from_uri) {
    if (audioCacheService == null)
      return false; 
    CacheState state = audioCacheService.getStatus(from_uri);
    if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
      return true; 
    return false;
  }
  
  // Method called to hide the download progress bar
  private void hideDownloadProgress() {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    if (downloadProgress != null)
      downloadProgress.setVisibility(View.GONE); 
  }

  private void setTotalTime(String totalTimeValue) {
    if (totalTimeText == null)
      totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setText(totalTimeValue);
  }
  
  // Shows the "Go To Current Track" menu item when the service plays another track of this playlist, and hides it otherwise
  private void updateGotoTrackItem() {
    if (gotoCurrentTrackItem != null) {
      boolean isVisible = gotoCurrentTrackItem.isVisible();
      boolean shouldActivate = false;
      // Shown when the service holds this playlist and its current track differs from the one on
      // screen.
      if (audioService != null && trackIndex != -1 && isPlaylistPlaying()) {
        if (playlist == null || playlist.getCurrentIndex() != trackIndex)
          shouldActivate = true; 
      }
      // The menu is invalidated only when visibility really changes, so frequent STATE_CHANGED
      // broadcasts don't rebuild it each time.
      if (isVisible != shouldActivate) {
        gotoCurrentTrackItem.setVisible(shouldActivate);
        supportInvalidateOptionsMenu();
      } 
    } 
  }

  private void setCurrentTime(String currentTimeText) {
    if (this.currentTimeText == null)
      this.currentTimeText = (TextView)findViewById(R.id.time_current);
    if (this.currentTimeText != null)
      this.currentTimeText.setText(currentTimeText);
  }
  
  // Method for updating the cache items of the options menu (download, cancel download and delete)
  private void updateCacheMenuItems() {
    boolean needsMenuUpdate = false;
    if (audioCacheService == null || playlist == null) {
      // Hide the items that are currently visible
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        needsMenuUpdate = true;
      } 
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        needsMenuUpdate = true;
      } 
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        needsMenuUpdate = true;
      }
    } 
    else {
      boolean filterResult = false;
      String currentFile = getCurrentFile();
      AudioItem audioItem = playlist.getItem(trackIndex);
      // Download and cancel need a remote, uncached episode; delete needs a remote, cached one.
      // Without a cache service or playlist all three are hidden.
      boolean isDownloadable = (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(currentFile));
      if (downloadItem != null) {
        boolean isVisible = downloadItem.isVisible();
        if (isDownloadable && isDownloadable(currentFile))
          filterResult = true; 
        if (isVisible != filterResult) {
          downloadItem.setVisible(filterResult);
          needsMenuUpdate = true;
        } 
      } 

      if (cancelDownloadItem != null) {
        boolean isVisible = cancelDownloadItem.isVisible();
        filterResult = false;
        // Here cancel shows only while DOWNLOADING. A download that is only QUEUED doesn't show it
        // from this method.
        if (isDownloadable && (audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheState.DOWNLOADING))
          filterResult = true; 
        if (isVisible != filterResult) {
          cancelDownloadItem.setVisible(filterResult);
          needsMenuUpdate = true;
        } 
      } 
      if (deleteItem != null) {
        boolean isVisible = deleteItem.isVisible();
        filterResult = false;
        if (audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFile()))
          filterResult = true; 
        if (isVisible != filterResult) {
          deleteItem.setVisible(filterResult);
          needsMenuUpdate = true;
        } 
      }
    } 
    
    if (needsMenuUpdate) {
      supportInvalidateOptionsMenu();
    }
  }

  private int getSeekPosition() {
    int nProgress = 0;
    SeekBar seekbar = getSeekBar();
    if (seekbar != null)
      nProgress = seekbar.getProgress();
    return nProgress;
  }

  private void resetSeekBar() {
    SeekBar seekbar = getSeekBar();
    if (seekbar != null)
      seekbar.setProgress(0);
    setCurrentTime("0:00");
  }
  
  // Returns the cache status of the given file, or the given default if the cache service knows no status for it
  private CacheState resolveCacheState(String from_uri, CacheState defStatus) {
    CacheState status = CacheState.NONE;
    if (audioCacheService != null) 
      status = audioCacheService.getStatus(from_uri);
    
    // NONE means the cache has no status for the file, and only then is the given default used.
    return (status != CacheState.NONE) ? status : defStatus; 
  }

  // Sets the status text to the cache status of the given file
  private void updateStatusFor(String from_uri) {
    if (audioCacheService != null) {
      CacheState status = audioCacheService.getStatus(from_uri);
      setStatusState(status);
    } 
  }

  private void refreshProgress()
  {
    // Looked up on every call, since onStop clears the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      
      boolean areEqualPlaylists = false;
      boolean isCurrentTrack = false;
      
      areEqualPlaylists = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) ? true : false);
      isCurrentTrack = (areEqualPlaylists && audioService.currentTrackIndex == trackIndex);
      
      // Live position and duration are used only when the service is prepared on this exact track.
      // Otherwise the bar shows the position stored in the cache, or 0.
      if (audioService.isPrepared() && isCurrentTrack) {
        seekBar.setMax(audioService.getDuration());
        
        String curTimeText;
        int m_CurrentPos = audioService.getCurrentPosition();
        if (m_CurrentPos > 0) {
          seekBar.setProgress(m_CurrentPos);
          curTimeText = TimeFormatter.formatMillis(m_CurrentPos);
        } else {
          seekBar.setProgress(0);
          curTimeText = "0:00";
        } 
        setCurrentTime(curTimeText);
        
        int totalLength = audioService.getDuration();
        curTimeText = "0:00";
        if (totalLength > 0)
          curTimeText = TimeFormatter.formatMillis(totalLength);
        setTotalTime(curTimeText);
        
        // Each call while playing schedules another updater.
        if (audioService.isPlaying()) // If we are still playing (i.e. not stopped or paused) restart the progress updates
          seekBar.postDelayed(progressUpdater, 1000L); 
      } else {
        AudioItem audioItem = null;
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
        }
        
        if (audioCacheService != null && audioItem != null) {
          String curTimeText;
          int nProgress = audioCacheService.getDownloadProgress(audioItem.uri);
          if (nProgress > 0) {
            if (seekBar.getMax() < nProgress) seekBar.setMax(nProgress);
            seekBar.setProgress(nProgress);
            curTimeText = TimeFormatter.formatMillis(nProgress);
          } else {
            seekBar.setProgress(0);
            curTimeText = "0:00";
          } 
          setCurrentTime(curTimeText);
        } else {
          seekBar.setProgress(0);
        } 
      } 
      
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              // A user drag seeks the service only when it is on this track. The position is
              // stored in the cache in either case, so the next play starts there.
              if (fromUser && audioService != null) {
                if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex)
                  audioService.seekTo(progress);
                setCurrentTime( TimeFormatter.formatMillis(progress) );
                if (audioCacheService != null)
                  audioCacheService.setProgress2(getCurrentFile(), progress);
              } 
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
          });
      
      // The pause button shows only when the service is playing this exact track. Playback of any
      // other track shows play here.
      setPlayPauseVisible((audioService.isPlaying() && isCurrentTrack));
    } 
  }

  private Runnable progressUpdater;
  
}
