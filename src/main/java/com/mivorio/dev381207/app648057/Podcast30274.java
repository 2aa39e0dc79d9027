/*
 * Shows a podcast episode list in a RecyclerView and lets the user play, stream, download, share
 * and inspect each track. The activity binds to an audio playback service and an audio cache
 * service in onStart. In onStop it unbinds both and unregisters four local broadcast receivers.
 * The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded in the background by a playlist manager service whose broadcasts replace the playlist
 * field and push it to the audio service. A background CacheStatusTask brings cache entries in
 * line with the playlist and the files on disk whenever a service connects or a cache file loads.
 * A progress dialog followed by an info dialog presents track details, driven through showDialog
 * and onPrepareDialog, and their state is carried across rotation in the saved instance state.
 */
package com.mivorio.dev381207.app648057;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the playback control views and as the episode-click and
 * context-menu listener for its PlaylistAdapter, so the adapter calls straight back into this
 * activity.
 */
public class Podcast30274 extends MivorioActivity implements View.OnClickListener, 
  PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

  //
  // Constants
  //
  
  private final static int DIALOG_TRACK_INFO = 2;
  /**
   * Both dialog ids go through showDialog; onCreateDialog builds each dialog once and
   * onPrepareDialog fills or starts it before every show.
   */
  private final static int DIALOG_GET_INFO_PROGRESS = 3;
  /**
   * Request code for the system write-settings screen, checked in onActivityResult; it is kept
   * apart from the storage permission request codes 1 to 3 used by requestStorageThenSave.
   */
  private final static int REQUEST_WRITE_SETTINGS = 50;
  
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed to the playlist manager as the maximum age of a
   * saved playlist on a normal load.
   */
  private final static long ONE_DAY_MILLIS = 86400000;
  
  /**
   * Set as detailActivityClassName on every playlist this activity builds.
   */
  private final static String PLAYLIST_ID = "com.mivorio.dev381207.app648057.Podcast30274_Episode";
  /**
   * Used as the builder id both for the directly built playlist and for the empty one handed to
   * the manager before expansion.
   */
  private final static String PLAYLIST_NAME = "Podcast30274/podcast_playlist_648057_381207_30274";
  /**
   * Named in the load, save and expand intents and in the nested load intent built by
   * createAutoPlayIntent, so all of them refer to the same saved file.
   */
  private final static String PLAYLIST_FILENAME = "Podcast30274_playlist.json";
  /**
   * The per-screen cache file, merged into the shared one after it is selected; a LOADED broadcast
   * naming either file restarts the cache sync task.
   */
  private final static String CACHE_FILENAME = "Podcast30274_cache.dat";
  private final static String SHARED_CACHE_FILENAME = "audio_cache.dat";

  /**
   * Static, so the value is shared by every instance of this activity; it decides whether download
   * entries appear in the item context menu.
   */
  private static boolean downloadMenuEnabled = true;
  /**
   * Shared static helper asked by isParentReachable whether the parent screen can be reached.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  
  //
  // UI related fields
  //
  
  int activityId = -1;                                            // Title string id of this activity
  private int toolbarColor;                                       // Color of the Toolbar loaded from the Image
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView trackTitleView;                                // TextView containing "now playing" title
  private TextView currentTimeView;                               // TextView containing current time "mm:ss"
  private SeekBar seekBar;                                        // SeekBar that may be slide to seek 
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;                              // If set, state data should be retained on screen rotation
  /**
   * Saved in the instance state; showRefreshAction sets it when the refresh item does not exist
   * yet, and onCreateOptionsMenu acts on it once the item is created.
   */
  private boolean progressWhenReady;                              // If set, start refresh progress when Menu Action is created
  /**
   * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; it is true exactly
   * when the playlist is expandable.
   */
  private boolean refreshNeeded;                                  // If set, show a Refresh Menu Action button
  /**
   * Controls whether onStop saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;                             // If set, expand the playlist before use

  /**
   * Inflated in onCreateDialog and kept so that onPrepareDialog and onSaveInstanceState can reach
   * the dialog's views.
   */
  private View trackInfoView;                                     // Layout for Dialog displaying track info
  /**
   * Cleared by the dialog's OK button and by cancelling the dialog, so a closed dialog is not
   * reopened after rotation.
   */
  boolean showingTrackInfo;                                       // If set, Track Info Dialog should be shown
  /**
   * Captured from the live ScrollView in onSaveInstanceState and applied again after layout in
   * onPrepareDialog.
   */
  int trackInfoScrollY;                                           // Vertical scroll in Track Info Dialog before rotation
  String trackInfoTitle;                                          // Remembered Track Info items across rotation
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  private MenuItem refreshMenuItem;                               // The Menu "Refresh" Action
  private String statusText;                                      // "now playing" text
  private Toast statusToast = null;                               // For temporary messages e.g "Repeat one on"
  private int backgroundColor = -536870913;
  private int textColor = -536870913;

  //
  // Receivers for Broadcast Intents
  //
  
  private AudioCacheServiceReceiver audioCacheReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
 
  //
  // Audio player related fields
  //
  
  private PlayerType playerType = PlayerType.STREAM;              // Current audio player type
  private AudioService audioService;                              // Audio service used to play the audio files
  private AudioCacheService audioCacheService;                    // Audio cache service
  private CacheSnapshot cacheSource;                              // Audio cache used by items on UI thread
  private Playlist playlist;                                      // Current playlist for this app
  /**
   * Read from the AutoPlayTrack extra only on a fresh launch. It is reset to -1 by whichever of
   * onServiceConnected and refreshList handles it first, so the request is acted on at most once.
   */
  private int autoPlayTrack = -1;                                 // If set, autostart playing track with this index
  /**
   * Reset to false in onCreate; onServiceConnected and refreshList play track 0 when it is set and
   * no explicit track index is waiting.
   */
  private boolean autoStartPending;                               // If set, autostart playing when playlist is ready
  /**
   * At most one sync task is kept here. Each start cancels the previous task, and onStop cancels
   * and clears this one.
   */
  private CacheStatusTask cacheStatusTask;                        // Task for making sure cache and playlist are in sync
  /**
   * 1 means ringtone, 2 notification and 3 alarm; -1 means nothing is pending. The same number is
   * used as the runtime permission request code, so onRequestPermissionsResult can map it back.
   */
  private int permissionRequestType = -1;                         // Type of permission requested (ringtone,notification,alarm)
  /**
   * The track index that goes with permissionRequestType while a permission dialog or the
   * write-settings screen is open; it is reset to -1 together with the type.
   */
  private int permissionRequestTrack = -1;                        // Index of track to set as sound e.g. ringtone
  private boolean ringtoneMenuEnabled = false;                    
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Set by onServiceConnected and cleared in onServiceDisconnected and onStop; playTrack binds
   * again only while it is false.
   */
  private boolean serviceBound = false;                           // If set, audio service is bound to activity
  private boolean cacheBound;                                     // If set, audio cache service is bound to activity
  /**
   * Set as soon as bindService is called, so onStart does not bind twice and onStop unbinds even
   * if the connection has not been delivered yet.
   */
  private boolean serviceBindRequested = false;                   // If set, we are currently trying to bind the audio service
  /**
   * Plays the same role for the cache service connection, which is started as well as bound in
   * onStart.
   */
  private boolean cacheBinding;                                   // If set, we are currently trying to bind the cache service
  /**
   * Display rotation read at the end of onCreate; it stays -1 when no display is returned.
   */
  private int initialRotation = -1;                               // Display rotation when the activity was created
  
  /**
   * Each run flips the current-time view between visible and invisible, giving a blinking time
   * display.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { 
    @Override
    public void run() { 
      // Does nothing until the current-time view has been looked up, which happens on the first
      // position update.
      if ( currentTimeView != null ) {
        currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
        blinkVisible = !blinkVisible;
      }
    } 
  });
  
  private boolean blinkVisible = false;                           // If set, current time display is shown, else hidden (for blinking effect)
  
  //
  // Handler for posting work to the UI thread
  //
  
  private final Handler handler = new Handler();            
  
  //
  // Process data for "get track info" dialog and task
  //
  
  AudioItem pendingInfoItem;                                        // AudioItem for which we are fetching info
  /**
   * Holds the running metadata task so that cancelling the progress dialog or onDestroy can cancel
   * it.
   */
  TrackInfoTask infoTask;                                           // Task fetching track info
  /**
   * Volatile because fetch callbacks may read it off the UI thread. It is restored from and saved
   * under the LastBad7Html key.
   */
  volatile String lastInfoHtml;                                     // Stream URL compared against before fetching its info again
  
  //
  // Received a Playlist from the Playlist Manager Service so do some updating with it
  //
  
  private void applyPlaylistToService( Playlist newPlaylist ) {
    // Returns early when either the service or the new playlist is missing. If the service holds a
    // playlist other than the activity's, the new one is applied only when it is the same
    // playlist, and the service's current item is then selected again in it. The service's
    // playback state is copied across before the handover.
    if ( audioService == null || newPlaylist == null ) return;
  
    Playlist oldPlaylist = audioService.getPlaylist();
    if ( oldPlaylist != null ) {
      Playlist.prepare();
      if ( ! oldPlaylist.sameAs( playlist ) ) {
        // The service is playing an unrelated playlist, so it is left alone.
        if ( ! oldPlaylist.isSamePlaylist( newPlaylist ) ) return;
        // Same playlist - reselect the item the service is playing
        int selected = oldPlaylist.getCurrentIndex();
        // The old index is reused only while it still points at the item the service reports as
        // current; otherwise the item is searched for, first by identity and then by URI. Example:
        // the service plays URI U, and U now sits at position 5 in the new list, so 5 becomes the
        // new current index.
        if ( selected == -1 || ! AudioItem.areSame( oldPlaylist.getItem( selected ), audioService.getCurrentItem() ) ) {
          AudioItem currentItem = audioService.getCurrentItem();
          if ( currentItem != null ) {
            // Try to find the current item in the new playlist
            selected = newPlaylist.indexOf( currentItem );
            if ( selected == -1 ) {
              // If not found look it up by its URL
              selected = newPlaylist.indexOfUri( currentItem.uri );
            }
          }
          else selected = -1;
        }
        // An index of -1 or one outside the range leaves the new playlist's own current index as
        // it is.
        if ( newPlaylist.isValidIndex( selected ) ) newPlaylist.setCurrentIndex( selected );
      }
      // Runs whenever the service had a playlist, including when it was already the activity's
      // own, so the new object reports the live playback state.
      newPlaylist.playbackState = audioService.getPlaybackState();
    }
    // Every intent in this file passes the same player type value 2 as its PLAYER_TYPE extra, and
    // the service field is set to match.
    audioService.setPlaylist( newPlaylist );
    audioService.playerType = 2;
  }

  //
  // Application level services that allow basic background playing and controls are started here. 
  //

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // Called once the bind made in onStart or playTrack completes. A non-empty service playlist
    // that is the same playlist as the activity's replaces the activity's playlist, keeping the
    // service's position and modes. An empty or missing service playlist is replaced by the
    // activity's. A different non-empty playlist is left playing untouched.
    @Override
    public void onServiceConnected( ComponentName className, IBinder binder ) {
      // The service is reached through the binder's serviceReference; the null check below covers
      // a reference that yields nothing.
      ServiceBinder receiver = (ServiceBinder) binder;
      audioService = (AudioService) receiver.serviceReference.get();
      serviceBound = true;
      // If we have a loaded playlist, pass it to the audio service
      if ( playlist != null && audioService != null ) {
        Playlist oldPlaylist = audioService.getPlaylist();
        if ( oldPlaylist != null && oldPlaylist.size() != 0 ) {
          if ( playlist.isSamePlaylist( oldPlaylist ) ) {
            // Same playlist. Old playlist retains service state (advance mode, position etc.)
            playlist = oldPlaylist;
            audioService.playerType = 2;
            audioService.setActive( true );
            // The adapter is pointed at the service's playlist object so that list highlighting
            // follows what is actually playing.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
              adapter.setPlaylist( oldPlaylist );
            } 
          }
        }
        else {
          // New playlist. Tell audio service to use it for playing.           
          audioService.setPlaylist( playlist );
          audioService.playerType = 2;
          audioService.setActive( true );
        }
        // The cache sync task is also started on cache bind and on each cache LOADED broadcast;
        // each start cancels the one before, so onStop cancels the one held in this field.
        if ( cacheStatusTask != null ) cacheStatusTask.cancel( true );
        cacheStatusTask = new CacheStatusTask();
        if ( cacheStatusTask != null ) cacheStatusTask.execute();
        // An explicit track index from the launch intent takes precedence over the generic
        // auto-start of track 0. Both flags are cleared after one attempt, even if playTrack finds
        // no item to play.
        if ( autoPlayTrack >= 0 ) {
          // A track index to auto-start was passed in
          playTrack( autoPlayTrack );
          autoPlayTrack = -1;
          autoStartPending = false;
        }
        else if ( autoStartPending ) {
          playTrack( 0 );
          autoStartPending = false;
        }

      }
      // Rebuilds the options menu so that onPrepareOptionsMenu can show "go to current track" now
      // that the service is known.
      supportInvalidateOptionsMenu();
    }
    
    @Override
    public void onServiceDisconnected( ComponentName className ) {
      // Only the flag is cleared; the audioService field still points at the last service until
      // onDestroy clears it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected( ComponentName className, IBinder binder ) {
      // Selects the shared cache file before merging this screen's file into it; onStart repeats
      // the same two calls when the service is already bound.
      ServiceBinder receiver = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) receiver.serviceReference.get();
      cacheBound = true;
      audioCacheService.selectFile( SHARED_CACHE_FILENAME );
      audioCacheService.mergeFile( CACHE_FILENAME );
      // Marks the service active only when it already holds the same playlist as this screen.
      if ( audioService != null && playlist != null 
           && playlist.isSamePlaylist( audioService.getPlaylist() ) ) {
        audioService.setActive( true );
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The service itself is handed to the adapter as its cache snapshot, so rows read download
      // state live from it.
      if ( adapter != null ) adapter.setCacheSnapshot( audioCacheService );
      if ( cacheStatusTask != null ) cacheStatusTask.cancel( true );
      cacheStatusTask = new CacheStatusTask();
      if ( cacheStatusTask != null ) cacheStatusTask.execute();
    }

    // Clears the adapter's snapshot so that rows stop reading from a disconnected service.
    @Override
    public void onServiceDisconnected( ComponentName className ) {
      cacheBound = false;
      cacheSource = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if ( adapter != null ) adapter.setCacheSnapshot( null );
    }
  };

  //
  // Builds the pending intent that starts playing a track once its download completes
  //

  static PendingIntent createAutoPlayIntent( Context context, Playlist playlist, int index, 
      String title, int requestCode ) {
    // Builds a PLAY intent for the audio service with the track index, player type, playlist id,
    // manager action prefix, an optional title and a nested pending intent that loads the saved
    // playlist file. Download-and-play hands the result to the cache service as its status intent.
    Intent intent = new Intent( "com.mivorio.dev381207.app648057.audio.action.PLAY", null, 
      context, AudioService.class );
    intent.putExtra( "com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index );
    intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2 );
    if ( playlist != null ) {
      intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id );
    }
    intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", 
      Podcast30274_PlaylistManager.getActionPrefix() );
    // The title extra is left out for a null or empty title.
    if ( title != null && ! title.isEmpty() ) {
      intent.putExtra( "com.mivorio.dev381207.app648057.extra.TITLE", title );
    }
    // Every call gets its own request code from IdGenerator. Pending intents whose request code
    // and intent match are shared by the system, so distinct codes keep each download's auto-play
    // intent separate.
    Intent loadIntent = Podcast30274_PlaylistManager.createLoadIntent( context, PLAYLIST_FILENAME );
    intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", 
      PendingIntent.getService( context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE ) );
    // The same applies here; callers pass a new code from IdGenerator for each download.
    return PendingIntent.getService( context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE );
  }

  //
  // Playlist adapter indicates click on a playlist item to start that item playing
  //
  
  private void playTrack( int index ) {
    // The activity's current index is moved even when the item lookup below fails.
    if ( playlist != null ) playlist.setCurrentIndex( index );
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is taken from the adapter rather than the playlist, so nothing plays until
    // refreshList has created the adapter.
    AudioItem item = adapter != null ? adapter.getItem( index ) : null;
    if ( item != null && audioService != null ) {
      // Start the service with our desired playlist and the intended item index
      audioService.setPlaylist( playlist );
      audioService.playerType = 2;
      audioService.setActive( true );      

      Intent intent = new Intent( audioService.getPlayAction(), null, 
        this, audioService.getClass() );
      intent.putExtra( "com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index );
      // A stored download progress of 0 or more is passed on as the SEEK_TO extra, and a negative
      // value means nothing is recorded. Example: a progress of 42000 is sent to the service as
      // SEEK_TO 42000.
      if ( audioCacheService != null ) {
        int pos = audioCacheService.getDownloadProgress( item.uri );
        if ( pos >= 0 ) {
          // If the item is found in audio cache service, pass its position to play service
          intent.putExtra( "com.mivorio.dev381207.app648057.extra.SEEK_TO", pos );
        }
      }
      // Starting the service before binding lets it keep playing after this activity unbinds in
      // onStop.
      startService( intent );
      
      // Forces showStatus to look the title view up again the next time it runs.
      trackTitleView = null;
      if ( ! serviceBound ) {
        serviceBindRequested = true;
        bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
      }
    }
  }

  /* Called by PlaylistAdapter when user clicks on item */
  @Override
  public final void onEpisodeClick( int i ) {
    // Negative indexes are ignored. The detail screen is started with CLEAR_TOP and the track
    // index, and the playlist is shared through the manager's static setter rather than the
    // intent. The launch itself is handed to the interstitial step as an ActivityLauncher.
    if ( i < 0 ) return;
    
    Intent intent = new Intent( this, Podcast30274_Episode.class );
    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
    intent.putExtra( "TRACK_INDEX", i );
    Podcast30274_PlaylistManager.setCurrentPlaylist( playlist );
    AdLoader.showInterstitial( this, new ActivityLauncher( this, intent ) );
  }

  @Override
  public final void onCreateItemContextMenu( ContextMenu menu, int index ) {

    // An invalid index leaves the menu without any items. For valid items, the group id carries
    // the action (4 share, 6 info, 11 download and play, 12 download, 13 cancel, 14 stream, 15
    // play, 16 pause, 17 stop, 18 rewind, 19 delete) and the item id carries the track index,
    // which onContextItemSelected decodes.
    if ( playlist == null || ! playlist.isValidIndex( index ) ) return;
    
    AudioItem item = playlist.getItem( index );
    if ( item != null )
      menu.setHeaderTitle( item.title );
    else
      menu.setHeaderTitle( R.string.audio_context_menu_title );
    
    // Without a bound cache service, only the share and track-info entries are added.
    if ( audioCacheService != null ) {

      boolean menuAdded = true;
      // Remote items that are not yet cached get the download and stream entries; local or already
      // cached items take the play/delete branch below.
      if ( item != null && item.isRemote() && ! item.isLocalFile() 
        && ! audioCacheService.isCached( item.uri ) ) {
        if ( downloadMenuEnabled ) {
          CacheItem.CacheState state;
          // Download is offered unless the state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
          // Download-and-play is also withheld while STREAMING.
          boolean download = audioCacheService != null && 
                             ( state = audioCacheService.getStatus( item.uri ) ) != CacheItem.CacheState.QUEUED && 
                             state != CacheItem.CacheState.DOWNLOADING &&
                             state != CacheItem.CacheState.DOWNLOADED && 
                             state != CacheItem.CacheState.PLAYING;
          if ( download ) {
            if ( audioCacheService.getStatus( item.uri ) != CacheItem.CacheState.STREAMING ) {
              menu.add( 11, index, 0, R.string.audio_context_menu_download_and_play);
            }
            menu.add( 12, index, 0, R.string.audio_context_menu_download );
          }
        }
        if ( audioCacheService != null && audioCacheService.getStatus( item.uri ) == CacheItem.CacheState.DOWNLOADING ) {
          menu.add( 13, index, 0, R.string.audio_context_menu_cancel_download);
        }

        CacheItem.CacheState state;
        // Stream is offered unless the item is already STREAMING, DOWNLOADING, DOWNLOADED or
        // PLAYING; a QUEUED item can still be streamed.
        boolean streaming = audioCacheService != null &&
                            ( state = audioCacheService.getStatus( item.uri ) ) != CacheItem.CacheState.STREAMING && 
                            state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED && 
                            state != CacheItem.CacheState.PLAYING;
        if ( streaming )
          menu.add( 14, index, 0, R.string.audio_context_menu_stream );

        boolean playlistPlaying = 
          audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() );
        // Pause, stop and rewind apply only to the item the service is currently playing from this
        // same playlist. When menuAdded stays true, playlistPlaying guarantees the service is
        // non-null.
        if ( ! playlistPlaying || ! playlist.isCurrentIndex( index ) ) menuAdded = false;
        if ( menuAdded && audioService.isPlaying() )
          menu.add( 16, index, 0, R.string.audio_context_menu_pause );
        if ( menuAdded && ( audioService.isPlaying() || audioService.isPaused() ) ) {
          menu.add( 17, index, 0, R.string.audio_context_menu_stop );
          if ( audioService != null && audioService.getCurrentPosition() > 0 )
            menu.add( 18, index, 0, R.string.audio_context_menu_rewind );
        }
        else if ( audioCacheService.getDownloadProgress( item.uri ) > 0 ) {
          menu.add( 18, index, 0, R.string.audio_context_menu_rewind );
        }
      }
      else {
        boolean playlistPlaying =
          audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() );
        if ( ! playlistPlaying || ! playlist.isCurrentIndex( index ) ) menuAdded = false;
        // This branch reads the playback state from the activity's playlist object, which
        // applyPlaylistToService copies from the service.
        AudioService.PlaybackState state = playlist.playbackState;
        // Play is offered unless this is the current item and it is Playing, so a paused current
        // item offers both play and stop.
        if ( ! menuAdded || state != AudioService.PlaybackState.Playing )
          menu.add( 15, index, 0, R.string.audio_context_menu_play);
        if ( menuAdded ) {
          if ( state == AudioService.PlaybackState.Playing || 
               state == AudioService.PlaybackState.Preparing ) {
            menu.add( 16, index, 0, R.string.audio_context_menu_pause);
          }
          if ( state != AudioService.PlaybackState.Stopped )
            menu.add( 17, index, 0, R.string.audio_context_menu_stop);
          if ( audioService != null && audioService.getCurrentPosition() > 0 )
            menu.add( 18, index, 0, R.string.audio_context_menu_rewind);
        }
        else if ( audioCacheService.getDownloadProgress( item.uri ) > 0 ) {
          menu.add( 18, index, 0, R.string.audio_context_menu_rewind );
        }
        // Delete appears only for items the cache reports as stored.
        if ( item != null && audioCacheService.isCached( item.uri ) ) {
          menu.add( 19, index, 0, R.string.audio_context_menu_delete);
        }
      }
    }
    // Share depends on shareEnabled, while track info is added for every valid index.
    if ( shareEnabled )
      menu.add( 4, index, 0, R.string.audio_context_menu_share);
    menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
  }

  //
  // Returns description of track.
  // If title and album/artist/date are provided the result has the form:
  //    Title (Album, Artist, Date) URL
  // otherwise only the URL is used.
  //
  
  private String buildTrackDescription( AudioItem item ) {
    // Builds the bracket from whichever of album, artist and date are present, joined by commas,
    // and always formats the result into the listening_to string, even when it is empty. Example:
    // title "Ep 1", artist "Ann", no album or date, URI "u" gives "Ep 1 (Ann) u".
    String result = "";
    if ( item != null ) {
      String title = item.title;
      if ( title != null && title.length() > 0 ) {
        String album = item.album;
        String artist = item.artist;
        String year = item.date;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if ( hasAlbum || hasArtist || hasYear ) {
          title += " (";
          if ( hasAlbum ) {
            title += album;
            if ( hasArtist ) title += ", " + artist;
            if ( hasYear ) {
              // The date text is parsed and shown as a localised short date with abbreviated
              // names.
              Date date = DateParser.parse( year );
              title += ", " + DateUtils.formatDateTime( this, date.getTime(), 
                          DateUtils.FORMAT_SHOW_DATE | 
                          DateUtils.FORMAT_ABBREV_ALL );
            }
          }
          else if ( hasArtist ) { 
            title += artist; 
            if ( hasYear ) {
              Date date = DateParser.parse( year );
              title += ", " + DateUtils.formatDateTime( this, date.getTime(), 
                          DateUtils.FORMAT_SHOW_DATE | 
                          DateUtils.FORMAT_ABBREV_ALL );
            }
          }
          else if ( hasYear ) {
            // With only a date present, the date opens the bracket directly, without a leading
            // comma.
            Date date = DateParser.parse( year );
            title += DateUtils.formatDateTime( this, date.getTime(), 
                        DateUtils.FORMAT_SHOW_DATE | 
                        DateUtils.FORMAT_ABBREV_ALL );
          }
          title += ")";
        }
        result = ( title.length() > 0 ? title + " " : title ) + item.uri;
      }
      else if ( item.uri != null && item.uri.length() > 0 ) {
        result = item.uri;
      }
    }
    return getString( R.string.listening_to, result );
  }

  /**
   * Stores the pending type and track, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the
   * code asks for it, first showing an explanation when the platform says to, with the type as
   * request code. If it is granted, the sound is set at once and the pending state is cleared.
   */
  private void requestStorageThenSave( int requestType, int track ) {
    permissionRequestType = requestType;
    permissionRequestTrack = track;
    if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
      // Should we show an explanation?
      if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
        // Show an explanation to the user, then request the permission.
        showPermissionDialog( getString( R.string.file_save_permission_request ),
          new DialogInterface.OnClickListener() {
          @Override
          public void onClick( DialogInterface dialog, int which ) {
            switch ( which ) {
            case DialogInterface.BUTTON_POSITIVE:
              // Reads the request code from the field rather than the parameter; both hold the
              // same value unless another request starts while the dialog is open.
              ActivityCompat.requestPermissions(Podcast30274.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionRequestType);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              // Declining or dismissing the explanation forgets the pending request, so a later
              // grant does nothing.
              permissionRequestType = -1;
              permissionRequestTrack = -1;
              break;
            default:
              permissionRequestType = -1;
              permissionRequestTrack = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel( DialogInterface dialog ) {
            permissionRequestType = -1;
            permissionRequestTrack = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestType);
      }
    }
    else {
      // Maps 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types; any other
      // value sets nothing, but the pending state is still cleared.
      int ringtoneType;
      switch ( requestType ) {
      case 1: 
        ringtoneType = RingtoneManager.TYPE_RINGTONE;
        setAsRingtoneOrSound( track, ringtoneType );
        break;
      case 2:
        ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
        setAsRingtoneOrSound( track, ringtoneType );
        break;
      case 3:
        ringtoneType = RingtoneManager.TYPE_ALARM;
        setAsRingtoneOrSound( track, ringtoneType );
        break;
      default:
        break;
      }
      permissionRequestType = -1;
      permissionRequestTrack = -1;
    }
  }

  // Ask the playlist manager to load the saved playlist
  
  private void startPlaylistLoad( long maxAgeMillis ) {
    // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    // PlaylistManagerReceiver, and the latter leads to expandPlaylist. onCreate passes 0 when the
    // track-info dialog was open and one day otherwise.
    Intent intent = new Intent( 
      "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.action.LOAD", 
      null, this, Podcast30274_PlaylistManager.class );
    intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", 
        PLAYLIST_FILENAME );
    intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        maxAgeMillis );
    startService( intent );
  }

  /**
   * Clears the pending fetch state on the calling thread, then posts to the UI thread to remove
   * the progress dialog, fill the trackInfo fields and show the info dialog, whose views
   * onPrepareDialog populates. Artist, album and year are always blanked, so those rows are
   * hidden.
   */
  void showTrackInfo( final AudioItem item, final StreamInfo info ) {
    infoTask = null;
    pendingInfoItem = null;
    if ( handler != null ) {
      handler.post( new Runnable() {
        @Override
        public void run() {
          removeDialog( DIALOG_GET_INFO_PROGRESS );
          // Compared by reference against the shared empty StreamInfo; either case falls back to
          // the item title with no stream section.
          if ( info != null && info != StreamInfo.empty() ) {
            String newl = System.getProperty( "line.separator" );
            
            // Set the track info title
            if ( info.getSongTitle().length() > 0 )
              trackInfoTitle = item.title + newl + newl + info.getSongTitle();
            else
              trackInfoTitle = item.title;

            // Set the media stream info
            trackInfoShoutcast = getString( info.status != 0 ? 
              R.string.metadata_status_online : 
              R.string.metadata_status_offline ) + newl;
            trackInfoShoutcast += 
              getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newl;
            trackInfoShoutcast += 
              getString( R.string.metadata_peak_listeners, info.peakListeners ) + newl;
            trackInfoShoutcast +=
              getString( R.string.metadata_max_listeners, info.maxListeners ) + newl;
            trackInfoShoutcast += 
              getString( R.string.metadata_bitrate, info.bitrate );
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog( DIALOG_TRACK_INFO );
          isNewHtml( item.uri );
        }
      });
    }
  }

  // Return true if the given URL differs from the last one recorded by a track info fetch.
  
  private boolean isNewHtml( String html ) {
    // Example: with lastInfoHtml null, any non-null URL returns true; a null URL always returns
    // false.
    return html != null && ! html.equals( lastInfoHtml );
  }

  // The track info pieces forget the finished fetch first.
  void clearTrackInfo() {
    infoTask = null;
  }

  // A new track info dialog opens scrolled to the top.
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  // The item asked about is no longer pending once its dialog is shown.
  void refreshTrackInfo() {
    pendingInfoItem = null;
  }
  
  /**
   * Settings.System.canWrite exists only from API 23. Earlier releases have no runtime check for
   * this, so true is returned.
   */
  private boolean canWriteSettings() {
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) { 
      return Settings.System.canWrite( this );
    }
    return true;
  }
  
  // Request write settings permission from the system.
  
  private void requestWriteSettingsPermission( int requestType, int track ) {
    // Stores the pending type and track, then explains the need. OK opens the system screen that
    // lets this package modify system settings, and onActivityResult checks the answer and
    // continues with the storage step.
    permissionRequestType = requestType;
    permissionRequestTrack = track;
    showPermissionDialog( getString( R.string.write_settings_permission_request ),
      new DialogInterface.OnClickListener() {
      @Override
      public void onClick( DialogInterface dialog, int which ) {
        switch ( which ) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
          // The settings screen is addressed to this app through a "package:" URI built from the
          // package name.
          intent.setData( Uri.parse( "package:" + "com.mivorio.dev381207.app648057" ) );
          startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
          break;
        case DialogInterface.BUTTON_NEGATIVE:
          permissionRequestType = -1;
          permissionRequestTrack = -1;
          break;
        default:
          permissionRequestType = -1;
          permissionRequestTrack = -1;
          break;
        }
      }
    },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel( DialogInterface dialog ) {
          permissionRequestType = -1;
          permissionRequestTrack = -1;
        }
      });
  }
  
  //
  // Get the full name of a sound type e.g. "notification sound" or "alarm sound"
  //
  private String getSoundTypeName( int type ) {
    // Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
    // every caller in this file passes one of them.
    int strId = 0;
    switch ( type ) {
    case RingtoneManager.TYPE_RINGTONE: 
      strId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      strId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      strId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException( "Invalid type: " + type );
    }
    return getString( strId );
  }

  /**
   * The intent carries only the filename. The playlist itself is handed over through the static
   * setCurrentPlaylist before the service starts, and the outcome comes back as a PLAYLIST_SAVED
   * or ERROR broadcast.
   */
  private void savePlaylist() {
    Intent intent = new Intent( 
      "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.action.SAVE", 
      null, this, Podcast30274_PlaylistManager.class );
    intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", 
      PLAYLIST_FILENAME );
    Podcast30274_PlaylistManager.setCurrentPlaylist( playlist );
    startService( intent );
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString( R.string.Podcast30274_activity_title );
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Returns the class names read from a string-array resource.
    return getResources().getStringArray( R.array.activity_000_classes );
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    // The literal "material" is passed unchanged to the shared helper.
    return parentChecker.isReachable( this, "material" );
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
    switch ( requestCode ) {
    case REQUEST_WRITE_SETTINGS:
      if ( canWriteSettings() ) {
        // We now have permission to change system settings
        if ( permissionRequestType != -1 && permissionRequestTrack != -1 ) {
          requestStorageThenSave( permissionRequestType, permissionRequestTrack );
        }
      }
      else {
        permissionRequestType = -1;
        permissionRequestTrack = -1;
      }
      break;
    }
    super.onActivityResult( requestCode, resultCode, data );
  }

  // Called when user presses the "Back" button
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick( View v ) {
    // Dispatches on the clicked view's id. Play, pause and stop go to the service as intents;
    // previous and next either go to the service or only move the local selection.
    if ( v != null ) {
      Intent intent = null;
      int id = v.getId();
      if ( id == R.id.play ) {
        if ( audioService != null ) {
          // Pushes the activity's playlist into the service before PLAY, starting at its current
          // index, or at 0 when there is no playlist.
          audioService.setPlaylist( playlist );
          audioService.playerType = 2;
          intent = new Intent( audioService.getPlayAction(), null, 
            this, audioService.getClass() );
          intent.putExtra( "com.mivorio.dev381207.app648057.extra.TRACK_INDEX", 
            playlist != null ? playlist.getCurrentIndex() : 0 );
          intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2 );
          startService( intent );
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if ( id == R.id.pause ) {
        if ( audioService != null ) {
          intent = new Intent( audioService.getPauseAction(), null, 
            this, audioService.getClass() );         
          startService( intent );
        }
      }
      else if ( v.getId() == R.id.stop ) {
        if ( audioService != null ) {
          intent = new Intent( audioService.getStopAction(), null, 
            this, audioService.getClass() );
          startService( intent );
        }
      }
      else if ( v.getId() == R.id.prev ) { 
        // When the service plays this playlist, PREVIOUS is sent to it. Otherwise only the local
        // current index moves and the list is redrawn so the highlight follows.
        if ( isPlaylistPlaying() ) {
          intent = new Intent( audioService.getPreviousAction(), null, 
            this, audioService.getClass() );
          startService( intent );
        }
        else {
          if ( playlist != null ) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ( v.getId() == R.id.next ) { 
        if ( isPlaylistPlaying() ) {
          intent = new Intent( audioService.getNextAction(), null, 
            this, audioService.getClass() );
          startService( intent );
        }
        else {
          if ( playlist != null ) {
            // Moves the local selection with MANUAL advance mode when the service is not playing
            // this playlist.
            playlist.next( Playlist.AdvanceMode.MANUAL );
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if ( adapter != null ) adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ( v.getId() == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE on the activity's playlist only. Without a
        // playlist the toast still appears but nothing is stored.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        String statusText;
        if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          statusText = getString( R.string.audio_shuffle_is_on );
        }
        else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          statusText = getString( R.string.audio_shuffle_is_off );
        }
        if ( playlist != null ) playlist.shuffleMode = shuffleMode;
        Toast.makeText( this, statusText, Toast.LENGTH_SHORT ).show();
      }
      else if ( v.getId() == R.id.indicator_repeat ) { 
        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the cycle starts from OFF,
        // so a tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        String statusText = null; 
        switch ( repeatMode ) {
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          statusText = getString( R.string.repeating_current_song );
          setRepeatMode( repeatMode, statusText );
          break;
        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          statusText = getString( R.string.repeating_all_songs );
          setRepeatMode( repeatMode, statusText );
          break;
        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;
          statusText = getString( R.string.repeat_is_off );
          setRepeatMode( repeatMode, statusText );
          break;
        default:
          break;
        }
      }
    }
  }

  // Called when context menu item selected 
  // Return true to consume the event and stop processing
  
  @Override
  public boolean onContextItemSelected( MenuItem item ) {

    // The item id is the track index set in onCreateItemContextMenu, and the group id selects the
    // action; items with id -1 go to the base class.
    int index = item.getItemId();
    if ( index == -1 ) return super.onContextItemSelected( item );

    int messageId = item.getGroupId();
    switch ( messageId ) {
    case 1:
      // Groups 1 to 3 need both write-settings and storage permissions, checked in that order.
      // When the matching menu flag is off, the switch breaks and the event is still consumed.
      if ( ringtoneMenuEnabled ) {
        if ( canWriteSettings() )
          requestStorageThenSave( 1, index );
        else
          requestWriteSettingsPermission( 1, index );
        return true;
      }
      break;
    case 2:
      if ( notificationMenuEnabled ) {
        if ( canWriteSettings() )
          requestStorageThenSave( 2, index );
        else
          requestWriteSettingsPermission( 2, index );
        return true;
      }
      break;
    case 3:
      if ( alarmMenuEnabled ) {
        if ( canWriteSettings() )
          requestStorageThenSave( 3, index );
        else
          requestWriteSettingsPermission( 3, index );
        return true;
      }
      break;
    case 4:
      // A missing playlist or item shows a toast, and no share sheet is opened; the event is still
      // consumed.
      if ( shareEnabled ) {
        Intent intent = null;
        if ( playlist != null ) {
          AudioItem audioItem = playlist.getItem( index );
          if ( audioItem != null ) {
            String description = buildTrackDescription( audioItem );
            if ( description.length() == 0 ) {
              description = getString( R.string.listening_to, ActivityIdResolver.getActivityName( this, activityId ) );
            }
            intent = new Intent( Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, description );
          }
          else {
            Toast.makeText( this, R.string.error_could_not_get_selected_item , Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText( this, R.string.error_no_playlist , Toast.LENGTH_LONG).show();
        }
        if ( intent != null ) {
          startActivity( intent );
          return true;
        } 
      }
      break;
    case 6:
      // Only records the item and shows the progress dialog; onPrepareDialog starts the fetch.
      if ( playlist != null ) {
        AudioItem audioItem = playlist.getItem( index );
        if ( audioItem != null ) {
          audioItem.type.isLiveStream();
          pendingInfoItem = audioItem;
          showDialog( DIALOG_GET_INFO_PROGRESS );
        }
      }
      break;
    case 11:
      if ( playlist != null ) {
        AudioItem audioItem = playlist.getItem( index );
        // Applies only to remote items that are not live streams; each request gets a fresh code
        // for its auto-play intent.
        if ( audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream() ) {
          int requestCode = IdGenerator.nextId();
          PendingIntent statusIntent = createAutoPlayIntent( this, playlist, index, audioItem.title, requestCode );
          if ( statusIntent == null ) {
            Toast.makeText( this, R.string.error_unable_to_start_audio_service , Toast.LENGTH_LONG).show();
            return true;
          }
          // Uses the bound cache service when there is one. Otherwise the same request is sent as
          // a DOWNLOAD intent, which also starts the service.
          if ( audioCacheService != null ) {
            audioCacheService.startDownload( audioItem.uri, false, true, statusIntent );
          }
          else {
            Intent intent = new Intent( 
              "com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class );
            intent.putExtra( "com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri );
            intent.putExtra( "com.mivorio.dev381207.app648057.extra.AUTOPLAY", true );
            intent.putExtra( "com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", statusIntent );
            startService( intent );
          }
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      break;
    case 12:
      if ( playlist != null ) {
        AudioItem audioItem = playlist.getItem( index );
        if ( audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream() ) {
          // A plain download has no auto-play intent; the unbound path sends AUTOPLAY false.
          if ( audioCacheService != null ) {
            audioCacheService.download( audioItem.uri, false );
          }
          else {
            Intent intent = new Intent( 
              "com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class );
            intent.putExtra( "com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri );
            intent.putExtra( "com.mivorio.dev381207.app648057.extra.AUTOPLAY", false );
            startService( intent );
          }
        }
      }
      break;
    case 13:
      if ( playlist != null && audioCacheService != null ) {
        AudioItem audioItem = playlist.getItem( index );
        if ( audioItem != null ) {
          audioCacheService.cancelDownload( audioItem.uri );
        }
      }
      break;
    // Stream and play share playTrack, which lets the service choose between the cached file and
    // the remote source.
    case 14:
    case 15:
      playTrack( index );
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 16:
      // Acts only when the service is playing this playlist and the index is its current item;
      // other rows are ignored.
      if ( audioService != null && playlist != null ) {
        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
          audioService.playerType = 2;
          audioService.setActive( true );
          startService( new Intent( audioService.getPauseAction(), null, 
            this, audioService.getClass() ) );
        }
      }
      break;
    case 17:
      if ( audioService != null && playlist != null ) {
        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
          audioService.playerType = 2;
          audioService.setActive( true );
          startService( new Intent( audioService.getStopAction(), null, 
            this, audioService.getClass() ) );
        }
      }
      break;
    case 18:
      // For the current item, the service seeks to 0 and the stored progress is zeroed. For any
      // other item, only the stored progress is zeroed, and only when the cache service is bound.
      // The list is redrawn only when something was reset.
      if ( audioService != null && playlist != null ) {
        boolean restart = false;
        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) ) {
          audioService.playerType = 2;
          audioService.setActive( true );
          audioService.seekTo( 0 );
          if ( audioCacheService != null )
            audioCacheService.setProgress2( playlist.getUri( index ), 0 );
          restart = true;
        }
        else if ( audioCacheService != null ) {
          audioCacheService.setProgress2( playlist.getUri( index ), 0 );
          restart = true;
        }
        if ( restart ) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if ( adapter != null ) adapter.notifyDataSetChanged();
        }
      }
      break;
    case 19:
      if ( playlist != null ) {
        AudioItem audioItem = playlist.getItem( index );
        if ( audioItem != null ) {
          if ( audioCacheService != null ) {
            // Deletes through the bound service, or otherwise sends a DELETE intent naming the
            // URI.
            audioCacheService.deleteCachedFile( audioItem.uri );
          }
          else {
            Intent intent = new Intent( 
              "com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class );
            intent.putExtra( "com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri );
            startService( intent );
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected( item );
    }
    
    return true; // Consume event
  }

  /**
   * Sets up the list, restores track-info and refresh state from the bundle, reads the auto-play
   * track on a fresh launch, and obtains the playlist. When the manager is idle, an expandable
   * playlist is loaded in the background and any other is built from resource arrays. When the
   * manager is busy, only the flags are recomputed.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    boolean showTrackInfo = false;
    
    broadcastManager = LocalBroadcastManager.getInstance( this );
    
    setToolbarTitle( R.string.Podcast30274_activity_title );

    recyclerView = (RecyclerView) findViewById( R.id.recycler );
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager( this );
    recyclerView.setLayoutManager( layoutManager );
    
    // Resolved only while the field still holds its initial -1.
    if ( activityId == -1 ) activityId = ActivityIdResolver.resolve( this );
    if ( savedInstanceState != null ) {
      showTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
      showingTrackInfo = showTrackInfo;
      lastInfoHtml = savedInstanceState.getString( "LastBad7Html" );
      pendingInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
      // A fetch still pending across rotation counts as an open dialog, so the playlist load below
      // uses a maximum age of 0.
      if ( pendingInfoItem != null ) showTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
      trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
      trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
      trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
      trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
      trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription"  );
      trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
      statusText = savedInstanceState.getString( "StatusText" );
      // Shows the restored text again, since the title view starts out empty.
      if ( statusText != null ) showStatus( statusText );
      progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
      refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
      playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
    }

    Intent intent = getIntent();
    // Read only on a fresh launch, so a rotation does not repeat the auto-play request.
    if ( intent != null && savedInstanceState == null ) {
      autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
      intent.getBooleanExtra( "fromNotification", false );
    }
    
    autoStartPending = false;
    if ( ! Podcast30274_PlaylistManager.isLoadingOrExpanding( this ) ) {
      playlistExpandable = Playlist.isExpandable(
        this, 
        R.array.Podcast30274_track_types, 
        R.array.Podcast30274_track_files );
      
      if ( playlistExpandable ) {
        // The playlist is loaded asynchronously and handled after
        // receiving the PLAYLIST_LOADED broadcast event.
        refreshNeeded = true;
        // Example: after a rotation with the info dialog open the max age is 0; on a normal launch
        // it is 86,400,000 ms.
        startPlaylistLoad( showingTrackInfo || showTrackInfo ? 0 : ONE_DAY_MILLIS  );
      }
      else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.id = PLAYLIST_NAME;
        builder = builder.addTracks(
          this, 
          R.array.Podcast30274_track_files, 
          R.array.Podcast30274_track_titles,
          R.array.Podcast30274_track_descriptions,
          R.array.Podcast30274_track_types );
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        // Resolves to SEQUENTIAL here, because a new instance has neither a playlist nor a bound
        // service yet.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = PLAYLIST_ID;
        playlist = builder.build();
        // Creates the adapter and scrolls to the saved list position; auto-play waits until the
        // service connects.
        refreshList();
      }
    }
    else {
      // After a rotation the restored flags are kept; they are recomputed only on a fresh start.
      if ( savedInstanceState == null ) {
        refreshNeeded = playlistExpandable =
          Playlist.isExpandable(
            this, 
            R.array.Podcast30274_track_types, 
            R.array.Podcast30274_track_files );
      }
      // Starts the refresh progress at once, or marks it to start when the menu item is created.
      if ( Podcast30274_PlaylistManager.isExpanding( this ) ) {
        showRefreshAction(); // Don't wait for Action to be ready
      }
    }
    
    setVolumeControlStream( AudioManager.STREAM_MUSIC );
    AdLoader.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if ( display != null ) initialRotation = display.getRotation();
  }
  
  // Create dialog box in response to call to showDialog() with the type of
  // dialog box to create.
  
  @Override
  protected Dialog onCreateDialog( int id ) {
    // Each dialog is created once. Its content is filled in onPrepareDialog, which the platform
    // calls before every show of the dialog.
    Dialog dialog;
    switch ( id ) {
    case DIALOG_TRACK_INFO:
      trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
    
      dialog = new android.support.v7.app.AlertDialog.Builder( this )
        .setTitle( R.string.track_info_dialog_title )
        .setView( trackInfoView )
        .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // Clearing the flag keeps onSaveInstanceState from reopening the dialog after
            // rotation.
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener( new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel( DialogInterface dialog ) {
            showingTrackInfo = false;
          }
        })
        .create();
      break;
    case DIALOG_GET_INFO_PROGRESS:
      ProgressDialog progressDalog = new ProgressDialog( this );

      progressDalog.setMessage( getString( R.string.getting_track_info ) );
      progressDalog.setIndeterminate( true );
      progressDalog.setOnCancelListener( new DialogInterface.OnCancelListener() 
        {
          @Override
          public void onCancel( DialogInterface dialog ) 
          {
            // Cancelling does something only while a fetch is running. Removing the dialog makes
            // the next showDialog build a fresh one.
            if ( infoTask != null ) {
              infoTask.cancel( true );
              infoTask = null;
              pendingInfoItem = null;
              removeDialog( DIALOG_GET_INFO_PROGRESS );
            }
          }
        });
      dialog = progressDalog;
      break;
    default:
      dialog = super.onCreateDialog( id );
      break;      
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu( Menu menu ) {
    // The share item is forced to always show as an icon, or removed when sharing is disabled. The
    // refresh item is kept only when a refresh is possible and is stored for showRefreshAction and
    // hideRefreshAction.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate( R.menu.podcast_list_options_menu, menu );
    if ( shareMenuEnabled ) {
      MenuItem item = menu.findItem( R.id.share );
      if ( item != null ) {
        item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        if ( item != null ) {
          item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          item.setIcon( R.drawable.ic_share_black_24dp );
        }    
      }
    }
    else {
      menu.removeItem( R.id.share );
    }
    if ( refreshNeeded ) {
      refreshMenuItem = menu.findItem( R.id.refresh );
      // A refresh that started before the menu existed begins its progress display now.
      if ( progressWhenReady ) showRefreshAction();
    } 
    else {
      refreshMenuItem = null;
      menu.removeItem( R.id.refresh );
    }
    // Hands the inflater and menu to the base class's own three-argument overload.
    return super.onCreateOptionsMenu( inflater, menu, true );
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the banner again into the same content layout used in onCreate.
    AdLoader.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
  }
  
  @Override
  protected void onDestroy() {
    // Stops a running fetch so that it cannot post results to a destroyed activity; unbinding has
    // already happened in onStop.
    if ( infoTask != null ) {
      infoTask.cancel( true );
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected( MenuItem item ) {
    // handled decides between the base class and this method. Shuffle items set the mode but
    // report false, so the base class also processes them.
    boolean handled = true;
    Intent intent = null;
    
    switch ( item.getItemId() ) {
    case R.id.goto_current_track:
      // Opens the detail screen only when the service plays this playlist and it has a current
      // index; the break skips the "no current track" toast.
      if ( playlist != null && audioService != null ) {
        boolean playlistPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
        int index = playlist.getCurrentIndex();
        if ( playlistPlaying && index != -1 ) {
          intent = new Intent( this, Podcast30274_Episode.class );
          intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
          intent.putExtra( "TRACK_INDEX", index );
          Podcast30274_PlaylistManager.setCurrentPlaylist( playlist );
          break;
        }
      }
      Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.preferences:
      intent = new Intent( this, PodcastPreferences.class );
      break;
    case R.id.refresh:
      // Saves the scroll position before the playlist is replaced by the expansion.
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.shuffle_mode_on: {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      if ( playlist != null ) playlist.shuffleMode = shuffleMode;
      handled = false;
      break;
    }
    case R.id.shuffle_mode_off: {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      if ( playlist != null ) playlist.shuffleMode = shuffleMode;
      handled = false;
      break;
    }
    case R.id.repeat_mode_single:
      // Repeat changes from the menu pass null text, so setRepeatMode shows no toast.
      if ( playlist != null ) setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
      else handled = false;
      break;
    case R.id.repeat_mode_all:
      if ( playlist != null ) setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
      else handled = false;
      break;
    case R.id.repeat_mode_off:
      if ( playlist != null ) setRepeatMode( Playlist.RepeatMode.OFF, null );
      else handled = false;
      break;
    case R.id.share:
      String description = "";
      // Prefers the service's now-playing text, skipping the no_track placeholder, followed by a
      // space and the URI. Without a current service track it describes the playlist's current
      // item, and as a last resort the activity name.
      if ( audioService != null && audioService.hasCurrentTrack() ) {
        String title = audioService.getNowPlayingText();
        if ( title != null && title.length() > 0 && 
             ! title.equals( getString( R.string.no_track ) ) ) {
          description = getString( R.string.listening_to, title );
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if ( audioItem != null ) {
          if ( description.length() > 0 ) description += " ";
          description += audioItem.uri;
        }
      }
      else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
        description = buildTrackDescription( playlist.getCurrentItem() );
      }
      if ( description.length() == 0 ) {
        description = getString( R.string.listening_to, ActivityIdResolver.getActivityName( this, activityId ) );
      }
      Intent shareIntent = new Intent( Intent.ACTION_SEND );
      shareIntent.setType( "text/plain" );
      shareIntent.putExtra( Intent.EXTRA_TEXT, description );
      startActivity( shareIntent );
      break;
    case R.id.stop:
      if ( audioService != null ) {
        startService( new Intent( audioService.getStopAction(), null, 
          this, audioService.getClass() ) );
      }
      break;
    default:
      handled = false;
      break;
    }
    if ( ! handled ) {
      return super.onOptionsItemSelected( item );
    }
    if ( intent != null ) {
      startActivity( intent );
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the list position and playback state before the activity may be stopped or destroyed.
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog( int id, Dialog dialog ) {

    // The track-info branch fills five sections, each hidden entirely (heading, divider and text)
    // when its value is empty. The progress branch starts the fetch that ends in showTrackInfo.
    super.onPrepareDialog( id, dialog );
        
    if ( id == DIALOG_TRACK_INFO ) {
      if ( showingTrackInfo && trackInfoView != null ) {
        TextView t = (TextView) trackInfoView.findViewById( R.id.title_text );
        if ( t != null ) {
          // An empty title is replaced by the "no title" string.
          t.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
            trackInfoTitle : 
            getString( R.string.track_has_no_title ) );
        }
        View heading = trackInfoView.findViewById( R.id.artist_heading );
        View line = trackInfoView.findViewById( R.id.artist_line );
        t = (TextView) trackInfoView.findViewById( R.id.artist_text );
        if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
          if ( heading != null ) heading.setVisibility( View.VISIBLE ); 
          if ( line != null ) line.setVisibility( View.VISIBLE );
          if ( t != null ) {
            t.setText( trackInfoArtist );
            t.setVisibility( View.VISIBLE );
          }
        }
        else {
          if ( heading != null ) heading.setVisibility( View.GONE );
          if ( line != null ) line.setVisibility( View.GONE );
          if ( t != null ) t.setVisibility( View.GONE );
        }
        
        heading = trackInfoView.findViewById( R.id.album_heading );
        line =  trackInfoView.findViewById( R.id.album_line );
        t = (TextView) trackInfoView.findViewById( R.id.album_text );
        if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
          if ( heading != null ) heading.setVisibility( View.VISIBLE ); 
          if ( line != null ) line.setVisibility( View.VISIBLE );
          if ( t != null ) {
            t.setText( trackInfoAlbum );
            t.setVisibility( View.VISIBLE );
          }
        }
        else {
          if ( heading != null ) heading.setVisibility( View.GONE );
          if ( line != null ) line.setVisibility( View.GONE );
          if ( t != null ) t.setVisibility( View.GONE );
        }

        heading = trackInfoView.findViewById( R.id.year_heading );
        line =  trackInfoView.findViewById( R.id.year_line );
        t = (TextView) trackInfoView.findViewById( R.id.year_text );
        if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
          if ( heading != null ) heading.setVisibility( View.VISIBLE ); 
          if ( line != null ) line.setVisibility( View.VISIBLE );
          if ( t != null ) {
            t.setText( trackInfoYear );
            t.setVisibility( View.VISIBLE );
          }
        }
        else {
          if ( heading != null ) heading.setVisibility( View.GONE );
          if ( line != null ) line.setVisibility( View.GONE );
          if ( t != null ) t.setVisibility( View.GONE );
        }

        heading = trackInfoView.findViewById( R.id.shoutcast_heading );
        line =  trackInfoView.findViewById( R.id.shoutcast_line );
        t = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
        if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
          if ( heading != null ) heading.setVisibility( View.VISIBLE ); 
          if ( line != null ) line.setVisibility( View.VISIBLE );
          if ( t != null ) {
            t.setText( trackInfoShoutcast );
            t.setVisibility( View.VISIBLE );
          }
        }
        else {
          if ( heading != null ) heading.setVisibility( View.GONE );
          if ( line != null ) line.setVisibility( View.GONE );
          if ( t != null ) t.setVisibility( View.GONE );          
        }
        
        heading = trackInfoView.findViewById( R.id.description_heading );
        line =  trackInfoView.findViewById( R.id.description_line );
        t = (TextView) trackInfoView.findViewById( R.id.description_text );
        if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
          if ( heading != null ) heading.setVisibility( View.VISIBLE ); 
          if ( line != null ) line.setVisibility( View.VISIBLE );
          if ( t != null ) {
            t.setText( trackInfoDescription );
            t.setVisibility( View.VISIBLE );
            // The scroll is posted so that it runs after the dialog has laid out its text.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );

            if ( scrollView != null )
              scrollView.post( new Runnable() { @Override public void run() { scrollView.scrollTo (0, trackInfoScrollY ); } } );
          }  
        }
        else {
          if ( heading != null ) heading.setVisibility( View.GONE );
          if ( line != null ) line.setVisibility( View.GONE );
          if ( t != null ) t.setVisibility( View.GONE );
        }
      }
    } 
    else if ( id == DIALOG_GET_INFO_PROGRESS ) {
      // Live streams are fetched only when the URL differs from the last one recorded. Assets are
      // read through a file descriptor, and any other item goes through the remote metadata task.
      final AudioItem item = pendingInfoItem;

      if ( item != null ) {
        if ( item.type.isLiveStream() ) {
          if ( isNewHtml( item.uri ) ) {
            pendingInfoItem = item;
            StreamInfoDownloader.DownloadListener callback = new Podcast30274TrackInfoResult( this, item );
            MetadataTask task = new MetadataTask( callback );
            infoTask = task;
            task.execute( item.uri );
            return;
          }
          // No new stream info to fetch, report the empty stream info. 
          if ( handler != null ) handler.post( new Podcast30274ShowTrackInfo( this, item ) ); 
          return;
        }

        pendingInfoItem = item;
        TrackInfoListener callback = new Podcast30274TrackInfoLoaded( this, item );

        if ( item.isAsset() ) {
          AssetInfoTask task = new AssetInfoTask( callback );
          infoTask = task;
          try {
            AssetManager am = getAssets();
            String assetPath = item.uri;
            String path = playlist != null ? playlist.folder : null;
            // Example: folder "sounds" and URI "a.mp3" open the asset "sounds/a.mp3"; an empty or
            // missing folder leaves the URI as it is.
            if ( path != null && ! "".equals( path ) ) assetPath = path + "/" + assetPath;
            AssetFileDescriptor afd = am.openFd( assetPath );
            task.execute( afd );
          } catch ( IOException e ) {
            e.printStackTrace();
            infoTask = null;
            pendingInfoItem = null;
            if ( handler != null ) {
              handler.post( new Podcast30274TrackInfoError( this ) );
            }
          }
          return;
        }

        RemoteMetadataTask task = new RemoteMetadataTask( callback );
        infoTask = task;
        task.execute( item.uri );
        return;
      }
      // Without a pending item there is nothing to fetch, so removal of the progress dialog is
      // posted to run after the current show call.
      if ( handler != null ) {
        handler.post( new Runnable() {
          @Override
          public void run() { 
            removeDialog( DIALOG_GET_INFO_PROGRESS );
          } 
        } );
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu( Menu menu ) {
    // Uses the same test as the goto_current_track handler, so the item is visible exactly when
    // selecting it would open a track.
    MenuItem item = menu.findItem( R.id.goto_current_track );
    if ( item != null ) { 
      boolean gotoCurrent = false;
      if ( playlist != null && audioService != null  ) {
        boolean playlistPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
        int index = playlist.getCurrentIndex();
        if ( playlistPlaying && index != -1 ) {
          gotoCurrent = true;
        }
      }
      item.setVisible( gotoCurrent );
    }
    return super.onPrepareOptionsMenu( menu );
  }
   
  //
  // Called by runtime permission mechanism with result of a user permission dialog
  //
  
  @Override
  public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
    // If request is cancelled, the result arrays are empty.
    switch ( requestCode ) {
    // Codes 1 to 3 are those passed by requestStorageThenSave. An empty grantResults array means
    // the request was cancelled, and nothing is set.
    case 1:
      if ( grantResults.length > 0 && 
           grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
        setAsRingtoneOrSound( permissionRequestTrack, RingtoneManager.TYPE_RINGTONE );
      }
      break;
    case 2:
      if ( grantResults.length > 0 && 
           grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
        setAsRingtoneOrSound( permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION );
      }
      break;
    case 3:
      if ( grantResults.length > 0 && 
           grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
        setAsRingtoneOrSound( permissionRequestTrack, RingtoneManager.TYPE_ALARM );
      }
      break;
    default:
      super.onRequestPermissionsResult( requestCode, permissions, grantResults );
      break;
    }
    // The pending request is forgotten after any result, including codes handled by the base
    // class.
    permissionRequestType = -1;
    permissionRequestTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // After the screen comes back, an expanded playlist is expanded again and a saved one is
    // reloaded with a one-day maximum age; other statuses leave the list as it is.
    if ( playlistExpandable ) {
      AdLoader.reset();
      PlaylistStatus status = Podcast30274_PlaylistManager.getStatus( this );
      if ( status == PlaylistStatus.EXPANDED ) {
        expandPlaylist();
      }
      else if ( status == PlaylistStatus.SAVED ) {
        startPlaylistLoad( ONE_DAY_MILLIS );
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState( Bundle savedInstanceState ) {
    super.onRestoreInstanceState( savedInstanceState ); 
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept across a configuration change; onPause clears the mark
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState( Bundle savedInstanceState ) {
    // Each key here must match the one read in onCreate. The pending item is stored only when
    // present, which is what lets onCreate tell that a fetch was interrupted.
    super.onSaveInstanceState( savedInstanceState );
    if ( pendingInfoItem != null )
      savedInstanceState.putParcelable( "GettingTrackInfo", pendingInfoItem );
    savedInstanceState.putString( "LastBad7Html", lastInfoHtml );
    savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
    // The scroll position is read from the live dialog only while it is showing; otherwise the
    // field value saved below is the last one recorded.
    if ( showingTrackInfo && trackInfoView != null ) {
      View scrollView = trackInfoView.findViewById( R.id.scrollview );
      if ( scrollView != null ) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY );
      }
    }
    savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
    savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
    savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
    savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
    savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
    savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
    savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
    savedInstanceState.putBoolean( "NeedRefreshAction", refreshNeeded );
    savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    savedInstanceState.putString( "StatusText", statusText );
  }

  @Override
  protected void onStart() {
    super.onStart();
    
    // Stores the preferred play mode; the service intents built in this file still pass 2 as the
    // player type.
    playerType = PodcastPreferences.getDefaultPlayMode( this );

    // Binds with a START intent unless a bind is already done or pending; the connection callback
    // hands over the playlist.
    if ( ! serviceBound && ! serviceBindRequested ) {
      serviceBindRequested = true;
      Intent intent = new Intent( "com.mivorio.dev381207.app648057.audio.action.START", null, 
        this, AudioService.class );
      intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2 );
      bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
    }

    // The cache service is started as well as bound, so it outlives the binding. If it is still
    // bound from earlier, only the cache files are selected and merged again.
    if ( ! cacheBound && ! cacheBinding ) {
      cacheBinding = true;
      Intent intent = new Intent( "com.mivorio.dev381207.app648057.AudioCache.action.START", null, 
        getApplicationContext(), AudioCacheService.class );
      startService( intent );
      bindService( intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
    }
    else if ( cacheBound && audioCacheService != null ) {
      audioCacheService.selectFile( SHARED_CACHE_FILENAME );
      audioCacheService.mergeFile( CACHE_FILENAME );
    }

    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // clears the field, so each onStart has exactly one registration.
    if ( audioCacheReceiver == null ) {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED" );
      filter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE" );
      filter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE" );
      filter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED" );
      filter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED" );
      filter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED" );
      filter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if ( audioCacheReceiver != null )
        broadcastManager.registerReceiver( audioCacheReceiver, filter );
    }

    if ( audioServiceReceiver == null ) {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED" );
      filter.addAction( "com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED" );
      filter.addAction( "com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED" );
      filter.addAction( "com.mivorio.dev381207.app648057.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      audioServiceReceiver = new AudioServiceReceiver();
      if ( audioServiceReceiver != null )
        broadcastManager.registerReceiver( audioServiceReceiver, filter );
    }

    if ( setRingtoneReceiver == null ) {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET" );
      filter.addAction( "com.mivorio.dev381207.app648057.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      setRingtoneReceiver = new SetRingtoneReceiver();
      if ( setRingtoneReceiver != null )
        broadcastManager.registerReceiver( setRingtoneReceiver, filter );
    }

    if ( playlistManagerReceiver == null ) {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction( "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction( "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction( "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction( "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if ( playlistManagerReceiver != null )
        broadcastManager.registerReceiver( playlistManagerReceiver, filter );
    }
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding.
    if ( playlistExpandable && ! Podcast30274_PlaylistManager.isSavingOrExpanding( this ))
      savePlaylist();
    if ( cacheStatusTask != null ) {
      cacheStatusTask.cancel( true );
      cacheStatusTask = null;
    }
    // Unbinds whenever a bind was requested, even if the connection never arrived, and resets both
    // flags so that onStart binds again.
    if ( serviceBound || serviceBindRequested ) {
      unbindService( audioServiceConnection );
      serviceBound = false;
      serviceBindRequested = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The adapter drops its cache reference before the service is saved and unbound.
    if ( adapter != null ) adapter.setCacheSnapshot( null );
    
    // Runs before audioCacheService is set to null below, so the current service object is saved.
    AudioCacheService.saveCache( this, audioCacheService );
    if ( cacheBound || cacheBinding ) {
      unbindService( cacheServiceConnection );
      cacheBound = false;
      cacheBinding = false;
      audioCacheService = null;
    }
    if ( audioCacheReceiver != null ) {
      broadcastManager.unregisterReceiver( audioCacheReceiver );
      audioCacheReceiver = null;
    }
    if ( audioServiceReceiver != null ) {
      broadcastManager.unregisterReceiver( audioServiceReceiver );
      audioServiceReceiver = null;
    }
    if ( setRingtoneReceiver != null ) {
      broadcastManager.unregisterReceiver( setRingtoneReceiver );
      setRingtoneReceiver = null;
    }
    if ( playlistManagerReceiver != null ) {
      broadcastManager.unregisterReceiver( playlistManagerReceiver );
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so that they are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;
    // Collapses the refresh action and clears any pending request to show progress.
    hideRefreshAction();
  }
  
  @Override
  protected void onToolbarSwatchReady( int statusBarColor, int toolbarColor ) {
    // Keeps only the status bar color, in the toolbarColor field; -1 leaves the stored value
    // unchanged.
    if ( statusBarColor != -1 ) this.toolbarColor = statusBarColor;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView( R.layout.audio_main );
  }
  
  private void setRepeatMode( Playlist.RepeatMode repeatMode, String statusText ) {
    // Applies the mode to both the service and the activity's playlist, then stores its enum name
    // under REPEAT_MODE with a synchronous commit.
    if ( audioService != null ) audioService.setRepeatMode( repeatMode );
    if ( playlist != null ) playlist.repeatMode = repeatMode;
    SharedPreferences prefs = getSharedPreferences( 
      "com.mivorio.dev381207.app648057.SoundBoardActivity", Context.MODE_PRIVATE );
    if ( prefs != null ) { 
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null ) {
        editor.putString( "REPEAT_MODE", repeatMode.name() );
        editor.commit();
      }
    }
    if ( statusText != null && statusText.length() > 0 )
      if ( statusText != null && statusText.length() > 0 ) {
        // One Toast is reused, so rapid taps replace its text instead of queuing several messages.
        if ( statusToast == null ) statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
        if ( statusToast != null ) {
          statusToast.setText( statusText );
          statusToast.show();
        }
      }
  }
  
  private void setAsRingtoneOrSound( int trackIndex, int type ) {
    // Requires mounted external storage, a valid index and an item that is not a live stream; each
    // failure shows its own toast.
    if ( Environment.MEDIA_MOUNTED.equals(
         Environment.getExternalStorageState() ) ) {
      if ( playlist != null ) {
        AudioItem item = null;
        if ( playlist.isValidIndex( trackIndex ) ) 
          item = playlist.getItem( trackIndex );
        if ( item != null ) {
          if ( item.type.isLiveStream() ) {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, 
              getSoundTypeName( type ) ), Toast.LENGTH_LONG).show();
            return;
          }
          TelephonyManager tm = (TelephonyManager) getSystemService(
            TELEPHONY_SERVICE );
          // A device whose phone type is NONE cannot set a ringtone, but notification and alarm
          // sounds are still allowed.
          boolean wifi = tm != null ? tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE : false; 
          if ( ! wifi || type != RingtoneManager.TYPE_RINGTONE  ) {
            // The item, its folder and the sound type go to SetRingtoneService, and its outcome
            // returns as a RINGTONE_SET or ERROR broadcast.
            Intent intent = new Intent( this, SetRingtoneService.class );
            intent.putExtra( "com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item );
            intent.putExtra( "com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
            intent.putExtra( "com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", type );
            startService( intent );
          }
          else Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText( this, R.string.error_could_not_get_selected_item , Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText( this, R.string.error_no_playlist , Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), 
        Toast.LENGTH_LONG).show();
  }

  private void showStatus( String statusText ) {
    // The text is stored so that onSaveInstanceState can restore it after rotation.
    this.statusText = statusText; 
    if ( trackTitleView == null ) trackTitleView = (TextView) findViewById( R.id.track_title );
    if ( trackTitleView != null ) trackTitleView.setText( statusText );
  }
    
  private void showPermissionDialog( String message, 
                                     DialogInterface.OnClickListener resultListener, 
                                     DialogInterface.OnCancelListener cancelListener ) {
    // Both buttons share one listener, which tells them apart by the which argument; dismissing
    // the dialog goes to the cancel listener.
    new android.support.v7.app.AlertDialog.Builder( this )
      .setMessage( message )
      .setPositiveButton(android.R.string.ok,  resultListener )
      .setNegativeButton(android.R.string.cancel,  resultListener )
      .setOnCancelListener( cancelListener )
      .create()
      .show();
  }
  
  private static String getEventName() {
    // Always returns "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  private void expandPlaylist() {
    // Hands the manager an empty playlist carrying only the id, origin, modes and detail class,
    // then sends the resource array ids and filename in the intent. SAVE_AFTER_EXPANDING asks the
    // manager to save the result itself. The result arrives as PLAYLIST_EXPANDED.
    Intent intent = new Intent( 
      "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.action.EXPAND", 
      null, getApplicationContext(), Podcast30274_PlaylistManager.class );

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
    builder.id = PLAYLIST_NAME;
    builder.origin = Playlist.PlaylistOrigin.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = PLAYLIST_ID;
    Podcast30274_PlaylistManager.setCurrentPlaylist( builder.build() );
    
    intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", 
      R.array.Podcast30274_track_files );
    intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", 
      R.array.Podcast30274_track_titles );
    intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
      R.array.Podcast30274_track_descriptions );
    intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
      R.array.Podcast30274_track_types );
    intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", 
      PLAYLIST_FILENAME );
    intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
      true );
    startService( intent );
    // The progress is cleared by PLAYLIST_EXPANDED, by an ERROR_EXPANDING status, or in onStop.
    showRefreshAction();
  }
  
  //
  // May be called by anything that reloads the playlist data.
  //
  
  private void refreshList() {
    // The first call creates the adapter; later calls swap in the playlist and the cache snapshot.
    // The scroll position saved by saveListState is then restored.
    if ( recyclerView == null ) return;
    if ( recyclerView.getAdapter() == null ) {
      recyclerView.setAdapter( 
        new PlaylistAdapter( 
          this, 
          this, 
          this,
          playlist, 
          audioCacheService,
          R.layout.podcast_list_row_podcast30274 ));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if ( adapter != null ) {
        adapter.setPlaylist( playlist );
        if ( audioCacheService != null )
          adapter.setCacheSnapshot( audioCacheService );
      }
    }
    SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
    if ( preferences != null ) {
      int index = preferences.getInt( "listIndex", 0 );
      if ( layoutManager != null ) layoutManager.scrollToPosition( index );
    }      
    
    // Until the service connects, auto-play is left to onServiceConnected.
    if ( playlist != null && audioService != null ) {
      if ( autoPlayTrack >= 0 ) { 
        boolean playlistPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
        // && binds tighter than ||, so this reads isStopped() || (isPaused() && !playlistPlaying).
        // A stopped service always starts the track, and a paused one only when paused on another
        // playlist. The index is cleared either way.
        if ( audioService.isStopped() || audioService.isPaused() && ! playlistPlaying ) {
          playTrack( autoPlayTrack );
        }
        autoPlayTrack = -1;
      }
      else if ( ! autoStartPending ) return;
      else {
        boolean playlistPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
        if ( audioService.isStopped() || audioService.isPaused() && ! playlistPlaying ) {
          playTrack( 0 );
        }
      }
      autoStartPending = false;
    }
  }
  
  private Playlist.ShuffleMode getShuffleMode() {
    // Priority order: the activity's playlist, then the service's mode, then SEQUENTIAL.
    Playlist.ShuffleMode playMode = null;
    if ( playMode == null ) {
      if ( playlist != null ) {
        playMode = playlist.shuffleMode;
      }
      else if ( audioService != null ) {
        playMode = audioService.getShuffleMode();
      }
      else playMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playMode;
  }
  
  //
  // Receives broadcasts from the audio service about playback changes.
  //
  
  public class AudioServiceReceiver extends BroadcastReceiver {
    
    /**
     * Broadcasts are ignored unless the service is playing this playlist. A state change redraws
     * the list. A position update sets the seek bar range from the service duration and writes the
     * formatted time. An error shows its message in the title view.
     */
    @Override
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction();
      boolean playlistPlaying = isPlaylistPlaying();
      if ( ! playlistPlaying ) return;
      if ( "com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action) ) {
        String state = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.STATE" );
        int type = intent.getIntExtra( "com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0 );
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) adapter.notifyDataSetChanged();
      }
      else if ( "com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action) ) {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null ) {
          int position = intent.getIntExtra( "com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0 );
          seekBar.setMax( audioService.getDuration() );
          seekBar.setProgress( position );
          if ( currentTimeView == null ) currentTimeView = (TextView) findViewById( R.id.time_current );
          if ( currentTimeView != null ) currentTimeView.setText( TimeFormatter.formatMillis( position ) );
        }
      }
      else if ( "com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
      }
      else if ( "com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals( action) ) {
      }
      else if ( "com.mivorio.dev381207.app648057.broadcast.ERROR".equals( action ) ) {
        String errorMessage = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE" );
        if ( errorMessage != null ) showStatus( errorMessage );
      }
    }
  }
    
  /**
   * Keeps the list in step with cache events: status changes redraw it, a LOADED broadcast for
   * either cache file restarts the sync task, and DELETED and ERROR broadcasts show toasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction();
      if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) adapter.notifyDataSetChanged();
      }
      else if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
             || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
        String fromUri = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.FROM_URI" );
        if ( fromUri != null && fromUri.length() > 0 && playlist != null ) {
          playlist.indexOfUri( fromUri );
        }
      }
      else if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action) ) {
        String fromUri = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.FROM_URI" );
        if (fromUri != null && fromUri.length() > 0 && playlist != null ) {
          if ( playlist.indexOfUri( fromUri ) != -1 ) {
            Toast.makeText( Podcast30274.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals( action ) ) {
        String fileName = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.FILENAME" );
        // Cache files loaded for other screens are ignored.
        if ( fileName != null &&
            ( fileName.equals( SHARED_CACHE_FILENAME ) ||
              fileName.equals( CACHE_FILENAME ) ) ) {
          if ( cacheStatusTask != null ) cacheStatusTask.cancel( true );
          cacheStatusTask = new CacheStatusTask();
          if ( cacheStatusTask != null )
            cacheStatusTask.execute();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if ( adapter != null ) adapter.notifyDataSetChanged();
        }
      }
      else if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action) ) {
      }
      else if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action) ) {
        String errorMessage = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE" );
        if ( errorMessage != null && errorMessage.length() > 0 ) {
          Toast.makeText( Podcast30274.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Listens for the outcome of setting a ringtone; both recognised actions are accepted without
   * changing the screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction();
      if ( "com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action) ) {
      }
      else if ( "com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action) ) {
      }
    }
  }

  /**
   * Applies results from the playlist manager to this screen and to the audio service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive( Context context, Intent intent ) {
      String action = intent.getAction();
      if ( "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
        // Computed before the playlist field is replaced, so it compares the service's playlist
        // with the activity's previous one. Repeat mode is reset to OFF and the shuffle mode is
        // carried over. A loaded playlist is saved again after it is shown.
        boolean switchPlaylist = 
          audioService != null &&
          ( audioService.getPlaylist() == null ||                  // No previous playlist
            audioService.getPlaylist().isSamePlaylist( playlist ) );     // Or previous one is the same as before
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Podcast30274_PlaylistManager.getCurrentPlaylist();
        if ( newPlaylist != null ) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService( playlist );
          refreshList();
          savePlaylist();
          if ( switchPlaylist ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ( "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
        // A failed or too-old load falls back to expanding from the resource arrays.
        expandPlaylist();
      }  
      else if ( "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
        // Same handover as for a loaded playlist, but without savePlaylist, since expandPlaylist
        // asked the manager to save after expanding.
        boolean switchPlaylist = 
          audioService != null && (
          ( audioService.getPlaylist() == null ||                  // No previous playlist
            audioService.getPlaylist().isSamePlaylist( playlist ) ) );   // Or previous one is the same as before
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Podcast30274_PlaylistManager.getCurrentPlaylist();
        if ( newPlaylist != null ) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylistToService( playlist );
          refreshList();
          if ( switchPlaylist ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }  
        hideRefreshAction();
      }
      else if ( "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
      }
      else if ( "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.broadcast.ERROR".equals(action) ) {
        // The status must be the exact name of a PlaylistStatus constant, because Enum.valueOf
        // throws IllegalArgumentException for any other text.
        String status = intent.getStringExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS" );
        if ( status != null ) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
          switch ( playlistStatus ) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  private boolean isPlaylistPlaying() {
    // True only when both the service and the playlist exist and the service holds the same
    // playlist.
    return audioService != null && playlist != null && 
      playlist.isSamePlaylist( audioService.getPlaylist() );
  }

  private void saveListState() {
    if ( layoutManager != null ) {
      // Uses the first fully visible row, or 0 when none is; refreshList reads the value back
      // under the same key.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if ( index == -1 ) index = 0;
      SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
      if ( preferences != null ) {
        SharedPreferences.Editor editor = preferences.edit();
        if ( editor != null ) {
          editor.putInt( "listIndex", index );
          // Playback state and current index are stored only when a playlist exists; the commit is
          // synchronous.
          if ( playlist != null ) {
            editor.putString( "playerState", playlist.playbackState.name());
            editor.putInt( "currentTrack", playlist.getCurrentIndex() );
          }
          editor.commit();
        }
      }
    }
  }

  private void hideRefreshAction() {
    // Collapsing the action view stops the refresh progress display.
    if ( refreshMenuItem != null ) {
      android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
    }
    progressWhenReady = false;
  }
  
  // Starts the refresh progress now, or once the refresh action has been created
  private void showRefreshAction() {
    // When the item does not exist yet, the request is remembered and onCreateOptionsMenu expands
    // it later.
    if ( refreshMenuItem != null ) {
      android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
      progressWhenReady = false;
    }
    else progressWhenReady = true;
  }

  //
  // Task to make sure cache and playlist are consistent.
  //
  
  final class CacheStatusTask extends AsyncTask<Object, Object, Object> {

    public CacheStatusTask() {
      super();
    }

    // Synchronise cache item states with the playlist.
    @Override
    protected Object doInBackground( Object... params ) {
      // Runs off the UI thread and copies the service field into a local first, so onStop clearing
      // the field does not affect the loop. With the audio service bound, it also corrects playing
      // states; without it, only the files are checked. isCancelled is tested before each item.
      final AudioCacheService audioCacheService = Podcast30274.this.audioCacheService;
      boolean changed = false;
      
      if ( playlist != null && audioCacheService != null ) {
        // When external storage is unavailable, every file counts as missing, so cached entries
        // are marked uncached and DOWNLOADED ones are reset to NONE.
        boolean autoDelete = StorageUtils.isExternalStorageAvailable();
        boolean autoCache = StorageUtils.isDownloadAllowed();
        if ( audioService != null ) {
          boolean playlistPlaying = 
            playlist.isSamePlaylist( audioService.getPlaylist() );
          // When another playlist is playing, the empty item is used for comparison, so no row
          // counts as the playing track.
          AudioItem playingItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for ( int i = 0; i < count && ! isCancelled(); i++ ) {
            AudioItem item = playlist.getItem( i );
            if ( item != null ) {
              String from = item.uri;
              boolean trackPlaying = item.isSameAs( playingItem );
              if ( audioCacheService.isInMap( from ) ) {
                CacheItem cacheItem = audioCacheService.getCacheItem( from );
                // A cached entry whose file is gone is marked uncached.
                if ( cacheItem.cached ) {
                  boolean exists = false;  
                  if ( autoDelete ) {
                    if ( audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                      File file = new File( audioCacheService.getFilePath( cacheItem.fileName ) );
                      if ( file.exists() ) exists = true;
                    }
                  }
                  if ( ! exists ) {
                    audioCacheService.setCached( from, false );
                    changed = true;
                  }
                }
                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                  boolean exists = false;  
                  if ( autoDelete ) {
                    if ( audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                      File file = new File( audioCacheService.getFilePath( cacheItem.fileName ) );
                      if ( file.exists() ) exists = true;
                    }
                  }
                  if ( exists ) {
                    audioCacheService.setCached( from, true );
                  }
                  else {
                    audioCacheService.setStatus( from, CacheItem.CacheState.NONE );
                  }
                  changed = true;
                }
               
                CacheItem.CacheState state = cacheItem.state;
                // Queued remote items that are not live streams start downloading when downloads
                // are allowed.
                if ( autoCache && state == CacheItem.CacheState.QUEUED ) {
                  if ( item.isRemote() && ! item.type.isLiveStream() ) {
                    audioCacheService.download( item.uri, false );
                  }
                }
                else if ( ( state == CacheItem.CacheState.PLAYING ||
                            state == CacheItem.CacheState.STREAMING ) &&
                          ( ! playlistPlaying || ! trackPlaying ) ) {
                  audioCacheService.setStatus( from, CacheItem.CacheState.STOPPED );
                  changed = true;
                }
              }
              // The item the service is actually playing gets STREAMING or PLAYING when it plays,
              // or PAUSED when paused; a stopped item is left as it is.
              if ( playlistPlaying && trackPlaying ) {
                // Our current file is playing, set its cache state
                if ( audioService.isPlaying() ) {
                  if ( audioService.isStreaming() ) {
                    audioCacheService.setStatus( from, CacheItem.CacheState.STREAMING );
                  }
                  else {
                    audioCacheService.setStatus( from, CacheItem.CacheState.PLAYING );
                  }
                  changed = true;
                }
                else if ( audioService.isPaused() ) {
                  audioCacheService.setStatus( from, CacheItem.CacheState.PAUSED );
                  changed = true;
                }
              }
            }
          } 
        }
        else {
          int count = playlist.size();
          for ( int i = 0; i < count && ! isCancelled(); i++ ) {
            AudioItem item = playlist.getItem( i );
            if ( item != null ) {
              String from = item.uri;
              if ( audioCacheService.isInMap( from ) ) {
                CacheItem cacheItem = audioCacheService.getCacheItem( from );
                if ( cacheItem.cached ) {
                  boolean exists = false;  
                  if ( autoDelete ) {
                    if ( audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                      File file = new File( audioCacheService.getFilePath( cacheItem.fileName ) );
                      if ( file.exists() ) exists = true;
                    }
                  }
                  if ( ! exists ) {
                    audioCacheService.setCached( from, false );
                    changed = true;
                  }
                }
                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                  boolean exists = false;  
                  if ( autoDelete ) {
                    if ( audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                      File file = new File( audioCacheService.getFilePath( cacheItem.fileName ) );
                      if ( file.exists() ) exists = true;
                    }
                  }
                  if ( exists ) {
                    audioCacheService.setCached( from, true );
                  }
                  else {
                    audioCacheService.setStatus( from, CacheItem.CacheState.NONE );
                  }
                  changed = true;
                }
              }
            }
          } 
        }
      }
      else if ( playlist != null ) {
        AudioCacheService service = audioCacheService;
      }

      // Reports whether any cache entry changed, so onPostExecute can skip a redraw.
      return new Boolean( changed );
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute( Object resultObject ) {
      // Redraws only for a finished, uncancelled run that changed something.
      boolean changed = ((Boolean) resultObject).booleanValue();
      if ( ! isCancelled() && changed && recyclerView != null ) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null ) adapter.notifyDataSetChanged();
      }
    }
  }

  //
  // Updates the seek bar and current time while playing
  //
  
  private Runnable progressUpdater = new Runnable() {
    // Reschedules itself every 1000 ms through the seek bar while the service is playing, and
    // stops once playback stops or the service or seek bar is gone. A position of -1 shows "0:00".
    @Override
    public void run() {
      if ( audioService == null || seekBar == null ) {
        return;
      }
      int currentSeekPos = audioService.getCurrentPosition();
      if ( currentSeekPos == -1 ) {
        seekBar.setProgress( currentSeekPos );
        if ( currentTimeView == null ) currentTimeView = (TextView) findViewById( R.id.time_current );
        if ( currentTimeView != null ) currentTimeView.setText( "0:00" );
      }
      else {
        seekBar.setProgress( currentSeekPos );
        if ( currentTimeView == null ) currentTimeView = (TextView) findViewById( R.id.time_current );
        if ( currentTimeView != null ) currentTimeView.setText( TimeFormatter.formatMillis( currentSeekPos ) );
      }
      if ( audioService.isPlaying() )
        seekBar.postDelayed( progressUpdater, 1000 );
    }
  };
}
