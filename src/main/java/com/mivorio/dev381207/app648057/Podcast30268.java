/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services, an audio service and an audio cache service. onStart binds both services and
 * registers four local broadcast receivers. onStop saves the playlist and cache, cancels the
 * cache-status task, unbinds and unregisters, so service fields can be null or stale outside that
 * window. The playlist is either built straight from string-array resources or, when expandable,
 * loaded or expanded by a playlist manager service whose broadcasts replace the `playlist` field
 * and push it to the audio service. Context-menu groups turn row actions into service calls or
 * intents, a background task reconciles cache entries with files on disk, and track info flows
 * through two managed dialogs whose fields survive instance-state saves.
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

/**
 * Playback buttons, episode row taps and row context menus all call back into this activity, so
 * the adapter needs this instance as listener for all three interfaces.
 */
public class Podcast30268 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Name of the saved playlist file, passed to the playlist manager for LOAD, SAVE and EXPAND and
   * to the reload intent nested in createPlayIntent.
   */
  private static final String PLAYLIST_FILENAME = "Podcast30268_playlist.json";
  /**
   * The cache service first selects AUDIO_CACHE_FILENAME and then merges this file, and a LOADED
   * broadcast for either name restarts the cache-status task.
   */
  private static final String CACHE_FILENAME = "Podcast30268_cache.dat";
  private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
  /**
   * Given to every playlist builder as the detail activity class, matching the activity that
   * onEpisodeClick opens.
   */
  private static final String EPISODE_CLASS_NAME = "com.mivorio.dev381207.app648057.Podcast30268_Episode";
  /**
   * Extra key under which the episode activity receives the row position.
   */
  private static final String TRACK_INDEX = "TRACK_INDEX";

  /**
   * Ids for the managed dialogs created in onCreateDialog and refreshed in onPrepareDialog each
   * time showDialog is called.
   */
  private static final int DIALOG_SHOW_TRACK_INFO = 2;
  private static final int DIALOG_LOADING_METADATA = 3;

  /**
   * Context-menu group ids: onCreateItemContextMenu adds entries with one of these groups and the
   * row position as item id, and onContextItemSelected dispatches on the group and reads the
   * position back from the id.
   */
  final private static int AUDIO_SET_AS_RINGTONE_GROUP = 1;
  final private static int AUDIO_SET_AS_NOTIFICATION_GROUP = 2;
  final private static int AUDIO_SET_AS_ALARM_GROUP = 3;
  final private static int AUDIO_SHARE_GROUP = 4;
  final private static int AUDIO_TRACK_INFO_GROUP = 6;
  final private static int AUDIO_CACHE_DOWNLOAD_AND_PLAY_GROUP = 11;
  final private static int AUDIO_CACHE_DOWNLOAD_GROUP = 12;
  final private static int AUDIO_CACHE_CANCEL_DOWNLOAD_GROUP = 13;
  final private static int AUDIO_CACHE_STREAM_GROUP = 14;
  final private static int AUDIO_PLAY_GROUP = 15;
  final private static int AUDIO_PAUSE_GROUP = 16;
  final private static int AUDIO_STOP_GROUP = 17;
  final private static int AUDIO_REWIND_GROUP = 18;
  final private static int AUDIO_DELETE_GROUP = 19;

  /**
   * Shared by every instance of the activity, and gates the download and download-and-play context
   * entries.
   */
  private static boolean showDownloadOptions = true;
  /**
   * Static helper consulted by isParentReachable.
   */
  private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheStarted becomes true as soon as the cache bind is requested, cacheBound only once the
   * connection arrives, so together they stop onStart from binding twice while the connection is
   * pending; onStop unbinds if either is set.
   */
  private boolean cacheBound;
  private boolean cacheStarted;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one task is tracked; startCacheStatusTask cancels the previous one before starting a
   * new instance, and onStop cancels and clears it.
   */
  private CacheStatusTask cacheStatusTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog shows
   * and applied by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by fillTrackInfo, saved and restored with instance state, and
   * read by onPrepareDialog, where an empty or null value hides that section's heading, line and
   * text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata is being fetched; saved under "GettingTrackInfo" while non-null, and its
   * presence on recreation makes onCreate pass a zero maximum age to loadPlaylistIfStale.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata fetch, cancelled when the loading dialog is cancelled and cleared before
   * results are shown.
   */
  TrackInfoTask metaDataTaskRef;
  /**
   * Compared with a live stream's uri by isNewHtml; when they match, onPrepareDialog skips the
   * network fetch and shows the info with empty stream data. Declared volatile and saved in
   * instance state under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from the playlist manager service rather than straight from
   * resources; it decides whether onRestart reloads and onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * Asks for track 0 to be played once the service and playlist are both ready; cleared by
   * whichever of the service connection or refreshAdapter handles it.
   */
  private boolean autoPlayPending;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * refreshInProgress means the refresh indicator was asked for before the refresh menu item
   * existed, so onCreateOptionsMenu must expand it later; needRefreshAction decides whether the
   * refresh item stays in the menu at all.
   */
  private boolean refreshInProgress;
  private boolean needRefreshAction;
  /**
   * True from the moment the info dialog is shown until OK or cancel; saved so a recreated
   * activity knows the dialog was up.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSnapshot cacheSnapshot;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private int toolbarColor;
  /**
   * Last text put into the title view, restored through setStatusText in onCreate.
   */
  private String statusText;
  /**
   * Resolved once in onCreate and used for the fallback share text.
   */
  int activityId = -1;
  /**
   * Hold a ringtone request across the permission and write-settings dialogs; -1 means none
   * pending. The codes 1, 2 and 3 stand for ringtone, notification and alarm in
   * setRingtoneWithPermission and onRequestPermissionsResult.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from preferences on each onStart.
   */
  private PlayerType playMode = PlayerType.STREAM;
  /**
   * Reused by setRepeatMode so repeated taps replace the visible text instead of queueing new
   * toasts.
   */
  private Toast toast = null;
  private int statusFlagsA = 0xdfffffff;
  private int statusFlagsB = 0xdfffffff;
  /**
   * audioServiceStarting is set when a bind is requested and audioServiceBound when it connects;
   * onStart and playTrack check them to avoid a second bind, and onStop unbinds if either is set.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceStarting = false;
  /**
   * Per-activity feature switches; with ringtone, notification and alarm off, their context groups
   * do nothing when selected, while share stays available in the menu and the context menu.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean blinkOn = false;
  /**
   * Created on the main thread, so runnables posted here run on the UI thread even when a metadata
   * listener calls back from elsewhere.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, played once and then reset to
   * -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Connection to the audio service; it merges the activity's playlist with whatever the service
   * already holds, then handles a pending autoplay request.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceReference, and the null check on
      // audioService below guards the case where that yields nothing.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      audioServiceBound = true;
      hasPlaybackControls();

      if (playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null && currentPlaylist.size() != 0) {
          // When the service already holds this same playlist, the activity adopts the service's
          // instance so its current index and playback state match what is playing. When the
          // service has no playlist or an empty one, ours is pushed instead. A different non-empty
          // playlist in the service is left untouched.
          if (playlist.isSamePlaylist(currentPlaylist)) {
            playlist = currentPlaylist;
            audioService.playerType = 2;
            audioService.setActive(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(currentPlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(isCacheEnabled());
        }

        isCacheEnabled();
        // Restarted now that the audio service is known, so the task can also mark the current
        // item as playing, streaming or paused.
        startCacheStatusTask();

        // An explicit track index takes precedence over the generic pending flag, and both are
        // cleared so the request fires only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Rebuilds the menu because the visibility of goto_current_track depends on the service's
      // playlist.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; the audioService reference stays, so code that checks
      // audioService for null can still reach it after a disconnect.
      audioServiceBound = false;
    }
  };

  /**
   * Connection to the cache service; once connected it loads the cache files, hands the service to
   * the adapter and reconciles cache state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // Order matters: the audio cache file is selected first and the activity's own cache file
      // merged into it; onStart repeats the same pair when the service is already bound.
      cacheService.selectFile(AUDIO_CACHE_FILENAME);
      cacheService.mergeFile(CACHE_FILENAME);
      isCacheEnabled();

      // Activates the audio service only when it is playing this activity's playlist.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setActive(true);
      }

      // Lets rows show download and cache state from the service.
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setCacheSnapshot(cacheService);
      }

      startCacheStatusTask();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Drops the snapshot and the adapter's reference so rows stop reading from a disconnected
      // service.
      cacheSnapshot = null;
      isCacheEnabled();
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setCacheSnapshot(null);
      }
    }
  };

  // toggles the visibility of the current time view on each tick
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Moves the seek bar and time text to the service's position, then reposts itself one second
   * later only while the service is playing, so polling stops by itself on pause or stop. A
   * position of -1 is written to the bar as is and shown as "0:00". Without a seek bar nothing is
   * rescheduled.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(formatTime(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
          return;
        }

        hasPlaybackControls();
      }
    }
  };

  /**
   * Builds the PendingIntent handed to the cache service so a finished download can start
   * playback: a PLAY intent for AudioService with the track index, player type 2, playlist id, the
   * playlist manager's action prefix, the title when non-empty, and a nested PendingIntent that
   * reloads PLAYLIST_FILENAME. The caller's requestCode keeps this PendingIntent distinct from
   * earlier ones, and the nested one gets its own fresh id for the same reason.
   */
  static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
    Intent shareTrackIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context,
        AudioService.class);
    shareTrackIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
    shareTrackIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      shareTrackIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
    }

    shareTrackIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast30268_PlaylistManager.getActionPrefix());
    if (trackTitle != null && !trackTitle.isEmpty()) {
      shareTrackIntent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", trackTitle);
    }

    Intent reloadPlaylistIntent = Podcast30268_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
    PendingIntent reloadPlaylistPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), reloadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
    shareTrackIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistPendingIntent);

    return PendingIntent.getService(context, requestCode, shareTrackIntent, PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Builds share text from an item: the title, then album, artist and formatted date in
   * parentheses when present, then the uri, all inside the listening_to string. For title "Intro",
   * album "Show", artist "Host" and no date this gives "Intro (Show, Host) " followed by the uri.
   * Without a title only the uri is used, and a null item yields the template with an empty
   * argument.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      if (audioItem.title != null && audioItem.title.length() > 0) {
        nowPlayingText = audioItem.title;
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.date;
        boolean hasAlbumData = album != null && album.length() > 0;
        boolean hasArtistData = artist != null && artist.length() > 0;
        boolean hasYearData = year != null && year.length() > 0;

        // Artist and date are joined with ", " only after an earlier part, so the parenthesis
        // never starts with a separator; dates go through DateParser and are shown abbreviated.
        if (hasAlbumData || hasArtistData || hasYearData) {
          nowPlayingText += " (";
          if (hasAlbumData) {
            nowPlayingText += album;
            if (hasArtistData) {
              nowPlayingText += ", " + artist;
            }

            if (hasYearData) {
              nowPlayingText += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasArtistData) {
            nowPlayingText += artist;
            if (hasYearData) {
              nowPlayingText += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasYearData) {
            nowPlayingText += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }

          nowPlayingText += ")";
        }

        // Separates the title block from the uri that follows.
        if (nowPlayingText.length() > 0) {
          nowPlayingText += " ";
        }

        nowPlayingText += audioItem.uri;
      }
      else if (audioItem.uri != null && audioItem.uri.length() > 0) {
        nowPlayingText = audioItem.uri;
      }
    }

    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * First step of setting a track as ringtone, notification or alarm: requires
   * WRITE_EXTERNAL_STORAGE. The request is stored in the pending fields first, because the
   * rationale dialog and onRequestPermissionsResult finish the job later and need the track index.
   * When permission is already granted it runs at once and clears the pending fields.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // Check if the WRITE_EXTERNAL_STORAGE permission has been granted
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // Permission has not been granted. Check if this app had prompted to get permission in the past.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // This app had prompted to get permissions in the past. Display an explanation to the user
        // asynchronously -- don't block this thread waiting for the user's response! After the user
        // sees the explanation, try requesting the permission again.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Uses the stored request code, so onRequestPermissionsResult receives 1, 2 or 3 and
              // can map it back to a ringtone type.
              ActivityCompat.requestPermissions(Podcast30268.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else {
        // This app had never prompted to get permissions in the past. No need to explain it
        // to the user - just request the permissions.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else {
      // Codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types; any
      // other code does nothing but still clears the pending request.
      switch (requestCode) {
      case 1:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved playlist if it is newer than maxAge milliseconds.
   * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
   * PlaylistManagerReceiver expand the playlist from resources.
   */
  private void loadPlaylistIfStale(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.action.LOAD",
        null, this, Podcast30268_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Called when a metadata fetch finishes or is skipped. The task and pending item are cleared
   * right away, so a save before the posted runnable runs records no fetch in progress. The
   * runnable closes the progress dialog, fills the fields, resets the scroll and shows the info
   * dialog on the UI thread.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
    metaDataTaskRef = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Podcast30268.this.removeDialog(DIALOG_LOADING_METADATA);
          fillTrackInfo(audioItem, streamInfo);
          Podcast30268.this.trackInfoScrollY = 0;
          Podcast30268.this.showingTrackInfo = true;
          Podcast30268.this.showDialog(DIALOG_SHOW_TRACK_INFO);
          Podcast30268.this.isNewHtml(audioItem.uri);
        }
      });
    }
  }

  /** The stream result of its track info piece. */
  static void showTrackInfo(Podcast30268 podcast, AudioItem audioItem, StreamInfo streamInfo) {
    // Package-level entry that lets the listener classes reach the private instance method.
    podcast.showTrackInfo(audioItem, streamInfo);
  }

  /** Forgets the finished fetch, before a track info piece fills the fields. */
  static void resetTrackInfo(Podcast30268 podcast) {
    podcast.metaDataTaskRef = null;
  }

  static void refreshTrackInfoView(Podcast30268 podcast) {
    // Only resets the stored offset, so the next preparation of the info dialog scrolls to the
    // top.
    podcast.trackInfoScrollY = 0;
  }

  /** Forgets the item whose info is shown, so a later onSaveInstanceState records no fetch. */
  static void stopTrackInfoPlayback(Podcast30268 podcast) {
    // Clearing the item also stops onSaveInstanceState from writing "GettingTrackInfo", so a
    // recreated activity will not treat a fetch as pending.
    podcast.trackInfoItem = null;
  }

  /**
   * Fills the dialog fields from the item and optional stream info. With stream info, a non-empty
   * song title goes under the item title after a blank line, and the status text lists online
   * state, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
   * and year are always blanked, so those sections stay hidden.
   */
  private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
    String statusInfo;
    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = streamInfo.getSongTitle().length() > 0
          ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
          : audioItem.title;
      statusInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
      statusInfo += getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners),
          Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator;
      statusInfo += getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator;
      statusInfo += getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator;
      statusInfo += getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
    }
    else {
      trackInfoTitle = audioItem.title;
      statusInfo = "";
    }

    trackInfoShoutcast = statusInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by the button constant; back
   * or touching outside goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
    dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

    dialogBuilder.create().show();
  }

  // Always false for this activity.
  private static boolean hasPlaybackControls() {
    return false;
  }

  // Always false for this activity.
  private static boolean showsStreamTitle() {
    return false;
  }

  // Always true for this activity.
  private static boolean isCacheEnabled() {
    return true;
  }

  // Always false for this activity.
  private static boolean isPlaylistStatusShown() {
    return false;
  }

  /**
   * Playlists delivered by the playlist manager are given this mode when installed, so each load
   * or expansion starts with repeat off.
   */
  private static Playlist.RepeatMode getRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Copies cacheService to a local first, because CacheStatusTask calls this off the main thread
   * while onStop can clear the field; a null service, name or empty name counts as missing.
   */
  private boolean cacheFileExists(String fileName) {
    AudioCacheService service = cacheService;
    return service != null && fileName != null && fileName.length() > 0
        && new File(service.getFilePath(fileName)).exists();
  }

  /**
   * A null uri counts as not new, so null live-stream uris also skip the fetch.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  private static String formatTime(int position) {
    // Positions are milliseconds from the audio service, formatted by TimeFormatter.
    return TimeFormatter.formatMillis(position);
  }

  /**
   * Used when the app cannot write system settings: stores the request and, on OK, opens the
   * system write-settings screen for this package with request code 50. onActivityResult checks
   * for 50 and resumes with setRingtoneWithPermission; cancelling clears the pending request.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
          Podcast30268.this.startActivityForResult(intent, 50);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands a newly loaded playlist to the audio service while keeping its place. When the service's
   * playlist differs from the activity's by sameAs, it must be the same playlist as the new one or
   * nothing changes. The current index is then carried over: the service's index if it still
   * points at the service's current item, otherwise the new playlist is searched by item and then
   * by uri. Playback state is copied, and the service receives the new playlist with player type
   * 2.
   */
  private void setCurrentPlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }

    Playlist currentPlaylist = audioService.getPlaylist();
    if (currentPlaylist != null) {
      Playlist.prepare();
      if (!currentPlaylist.sameAs(playlist)) {
        if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }

        int currentId = currentPlaylist.getCurrentIndex();
        // For example, if the service's index is 3 but its current item now sits at index 5 of the
        // new list, indexOf returns 5 and that becomes the current index; -1 leaves the new
        // playlist's index unchanged.
        if (currentId == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentId), audioService.getCurrentItem())) {
          AudioItem serviceAudioItem = audioService.getCurrentItem();
          if (serviceAudioItem != null) {
            currentId = newPlaylist.indexOf(serviceAudioItem);
            if (currentId == -1) {
              currentId = newPlaylist.indexOfUri(serviceAudioItem.uri);
            }
          }
          else {
            currentId = -1;
          }
        }

        if (newPlaylist.isValidIndex(currentId)) {
          newPlaylist.setCurrentIndex(currentId);
        }
      }

      newPlaylist.playbackState = audioService.getPlaybackState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 2;
  }

  /**
   * Finds the title view lazily and caches it; playTrack and onStop clear the cache so the view is
   * looked up again after layout or lifecycle changes.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Plays a row: sets the playlist cursor, takes the item from the adapter, and does nothing
   * without both an item and a bound audio service. Saved progress from the cache service, when
   * zero or above, is sent as the seek position so playback resumes there. The service is started
   * before binding so it keeps running after onStop unbinds, and it is bound here only if no
   * binding exists yet.
   */
  private void playTrack(int pos) {
    if (playlist != null) {
      playlist.setCurrentIndex(pos);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem;
    if (adapter != null) {
      audioItem = adapter.getItem(pos);
    }
    else {
      audioItem = null;
    }

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", pos);
      if (cacheService != null) {
        int seekPos = cacheService.getDownloadProgress(audioItem.uri);
        if (seekPos >= 0) {
          playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPos);
        }
      }

      startService(playIntent);
      titleView = null;
      if (!audioServiceBound) {
        audioServiceStarting = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast30268_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Resolved only on the first creation of this instance.
    if (activityId == -1) {
      activityId = ActivityIdResolver.resolve(this);
    }

    // Becomes true when a metadata fetch was in progress at the last save; together with
    // showingTrackInfo it forces a zero maximum age in loadPlaylistIfStale.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      // Restores the dialog and refresh state written by onSaveInstanceState; the keys must match
      // those used there.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    // Read only on a fresh start, so rotating or recreating the activity does not replay the
    // autoplay request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the playlist manager is already loading or expanding, no new load is started; its
    // broadcast will deliver the playlist.
    if (!Podcast30268_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30268_track_types, R.array.Podcast30268_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Uses a maximum age of 86400000 ms, or 0 when the track info dialog is showing or a fetch
        // was pending.
        loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      }
      else {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same id that expandPlaylist gives the expandable playlist.
        playlistBuilder.id = "Podcast30268/podcast_playlist_648057_381207_30268";
        Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Podcast30268_track_files,
            R.array.Podcast30268_track_titles,
            R.array.Podcast30268_track_descriptions,
            R.array.Podcast30268_track_types);
        trackBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.detailActivityClassName = EPISODE_CLASS_NAME;
        playlist = trackBuilder.build();
        refreshAdapter();
      }
    }
    else {
      // On recreation the saved expandable and refresh flags are kept; only a fresh start
      // recomputes them while the manager is busy.
      if (savedInstanceState == null) {
        // check if playlist is expandable while PlaylistManager is busy
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30268_track_types, R.array.Podcast30268_track_files);
      }

      // At this point the refresh menu item does not exist yet, so showRefreshIndicator only sets
      // refreshInProgress and onCreateOptionsMenu expands the item later.
      if (Podcast30268_PlaylistManager.isExpanding(this)) {
        showRefreshIndicator();
      }
    }

    // Makes the hardware volume keys adjust media volume while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ads into Banner Views
    AdLoader.loadBanner(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display disp = wm.getDefaultDisplay();
    if (disp != null) {
      displayRotation = disp.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_LOADING_METADATA:
      dialog = new ProgressDialog(this);
      ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
      ((ProgressDialog) dialog).setIndeterminate(true);
      ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          // Cancelling the progress dialog stops the fetch and forgets the item, so no info dialog
          // appears afterwards.
          if (metaDataTaskRef != null) {
            metaDataTaskRef.cancel(true);
            metaDataTaskRef = null;
            trackInfoItem = null;
            Podcast30268.this.removeDialog(DIALOG_LOADING_METADATA);
          }
        }
      });
      break;

    case DIALOG_SHOW_TRACK_INFO:
      LayoutInflater factory = LayoutInflater.from(this);

      // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads its scroll
      // position.
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);

      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              Podcast30268.this.showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              Podcast30268.this.showingTrackInfo = false;
            }
          }).create();
      break;

    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Called each time before dialog is shown
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_SHOW_TRACK_INFO) {
      // Nothing is filled unless showingTrackInfo is set, which showTrackInfo does just before
      // showing the dialog.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View view = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }

            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }

            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }

            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }

            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }

            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }

            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }

            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }

            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }

            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }

            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }

            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }

            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }

            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }

            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          view = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
            if (view != null) {
              view.setVisibility(View.GONE);
            }

            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }

            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }

            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the new text has been laid out; scrolling at
              // once could be clamped to the old content height.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, Podcast30268.this.trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
      }
    }
    else if (id == DIALOG_LOADING_METADATA) {
      // Three fetch paths: a live stream uses MetadataTask unless its uri matches lastBadHtml, a
      // bundled asset uses AssetInfoTask on a file descriptor, and any other item uses
      // RemoteMetadataTask. Each result comes back through a listener that refers to this
      // activity.
      final AudioItem audioItem = trackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          if (isNewHtml(audioItem.uri)) {
            trackInfoItem = audioItem;
            StreamInfoDownloader.DownloadListener listener = new Podcast30268TrackInfoResultListener(this, audioItem);

            MetadataTask task = new MetadataTask(listener);
            metaDataTaskRef = task;
            task.execute(new String[] { audioItem.uri });
          }
          else {
            showTrackInfo(audioItem, StreamInfo.empty());
          }
        }
        else {
          trackInfoItem = audioItem;
          TrackInfoListener listener = new Podcast30268TrackInfoListener(this, audioItem);

          if (audioItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            metaDataTaskRef = task;
            try {
              String uri = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Asset paths are relative to the playlist folder: folder "audio" and uri "ep1.mp3"
              // give "audio/ep1.mp3", while a null or empty folder uses the uri alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e) {
              e.printStackTrace();
              metaDataTaskRef = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    Podcast30268.this.showTrackInfo(audioItem, StreamInfo.empty());
                  }
                });
              }
            }
            // Prevents the asset item from also going through the remote fetch below.
            return;
          }

          RemoteMetadataTask task = new RemoteMetadataTask(listener);
          metaDataTaskRef = task;
          task.execute(new String[] { audioItem.uri });
        }
      }
      else {
        // No item was stored, so the dialog is closed, state is reset and the user gets an error
        // toast on the UI thread.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              // no item was selected
              Podcast30268.this.showingTrackInfo = false;
              Podcast30268.this.metaDataTaskRef = null;
              Podcast30268.this.trackInfoItem = null;
              Podcast30268.this.removeDialog(DIALOG_LOADING_METADATA);
              Toast.makeText(Podcast30268.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast30268_activity_title);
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Follows cache service broadcasts: status changes redraw the list, a deletion of a file from
   * this playlist shows a toast, a LOADED broadcast for either cache file restarts reconciliation
   * and redraws, and errors with a message are shown as toasts.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheEnabled();
      String action = intent.getAction();
      if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && playlist != null) {
          playlist.indexOfUri(uri);
        }
      }
      else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && playlist != null) {
          int id = playlist.indexOfUri(uri);
          if (id != -1) {
            Toast.makeText(Podcast30268.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
        // Other cache files loaded by the service are ignored.
        if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(CACHE_FILENAME))) {
          startCacheStatusTask();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
      }
      else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast30268.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Reconciles cache entries of this playlist with the disk and with playback. Cached entries
   * whose file is gone, or with external storage unavailable, become uncached. DOWNLOADED entries
   * become cached if their file exists and otherwise go back to NONE. When the audio service is
   * known, queued remote non-live items start downloading if allowed, PLAYING or STREAMING marks
   * on items that are not playing become STOPPED, and the current item gets STREAMING, PLAYING or
   * PAUSED. The result is true when anything changed, so onPostExecute redraws.
   */
  final class CacheStatusTask extends AsyncTask {
    public CacheStatusTask() {
    }

    @Override
    protected Object doInBackground(Object... dummy) {
      // Fields are read once into locals because the main thread can replace or clear them while
      // this runs in the background.
      final AudioCacheService cacheService = Podcast30268.this.cacheService;
      final Playlist playlist = Podcast30268.this.playlist;
      boolean status = false;
      if (playlist != null && cacheService != null) {
        boolean external = StorageUtils.isExternalStorageAvailable();
        boolean canDownload = StorageUtils.isDownloadAllowed();
        // Without the audio service only the file checks run, since no item can be matched against
        // playback.
        if (audioService != null) {
          AudioItem prevItem;
          boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (isPlayingPlaylist) {
            prevItem = audioService.getCurrentItem();
          }
          else {
            // When another playlist is playing, AudioItem.empty() is compared instead of the
            // service's item, and the current-item block below is also gated on isPlayingPlaylist.
            prevItem = AudioItem.empty();
          }

          int size = playlist.size();
          // Cancellation is checked before each item, so a replaced or stopped task quits part-way
          // through the list.
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isPrevItem = audioItem.isSameAs(prevItem);
              if (cacheService.isInMap(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  // For example, an entry marked cached whose file was removed from storage is set
                  // uncached and status becomes true.
                  if (!(external && cacheFileExists(cacheItem.fileName))) {
                    cacheService.setCached(uri, false);
                    status = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (external && cacheFileExists(cacheItem.fileName)) {
                    cacheService.setCached(uri, true);
                  }
                  else {
                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  status = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Downloads only start when StorageUtils allows them, and only for remote,
                // non-live items.
                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    cacheService.download(audioItem.uri, false);
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!isPlayingPlaylist || !isPrevItem) {
                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    status = true;
                  }
                }
              }

              // have to do the following outside the "if" block above as an enqueued item could start playing
              // before the saved cache has been reloaded, meaning item is not in list yet.
              if (isPlayingPlaylist && isPrevItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }

                  status = true;
                }
                else if (audioService.isPaused()) {
                  cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  status = true;
                }
              }
            }
          }
        }
        else {
          int size = playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (cacheService.isInMap(uri)) {
                CacheItem cacheItem = cacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (!(external && cacheFileExists(cacheItem.fileName))) {
                    cacheService.setCached(uri, false);
                    status = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (external && cacheFileExists(cacheItem.fileName)) {
                    cacheService.setCached(uri, true);
                  }
                  else {
                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  status = true;
                }
              }
            }
          }
        }
      }
      else if (playlist != null) {
        AudioCacheService service = cacheService;
      }

      return new Boolean(status);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object statusObject) {
      // A cancelled task, or one that changed nothing, leaves the list as drawn.
      boolean status = ((Boolean) statusObject).booleanValue();
      if (!isCancelled() && status && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // check if playlist has changed
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus playlistStatus = Podcast30268_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(86400000L);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Re-read on every start so changes made in the preferences screen take effect.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binds with a START action and player type 2; audioServiceStarting stops a second bind while
    // the first connection is still pending.
    if (!audioServiceBound && !audioServiceStarting) {
      audioServiceStarting = true;
      Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
      bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // The first start binds; a start while still bound only reloads the cache files in the same
    // select-then-merge order used by the connection.
    if (!cacheBound && !cacheStarted) {
      cacheStarted = true;
      // explicit start so AudioCacheService isn't stopped when unbindService() is called
      Intent regIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null,
          this.getApplicationContext(), AudioCacheService.class);
      this.startService(regIntent);
      bindService(regIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound && cacheService != null) {
      cacheService.selectFile(AUDIO_CACHE_FILENAME);
      cacheService.mergeFile(CACHE_FILENAME);
    }

    // Each receiver is registered only when its field is null, and onStop unregisters and nulls
    // it, keeping registrations paired across start and stop.
    if (cacheReceiver == null) {
      IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
      broadcastFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
      broadcastFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
      broadcastFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
      broadcastFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
      broadcastFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
      broadcastFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, broadcastFilter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter stateChangeBroadcastFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
      stateChangeBroadcastFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
      stateChangeBroadcastFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
      stateChangeBroadcastFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
      stateChangeBroadcastFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
      stateChangeBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, stateChangeBroadcastFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
      broadcastFilter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_LOADED");
      broadcastFilter.addAction("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastFilter.addAction("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastFilter.addAction("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcastFilter.addAction("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
      }
    }
  }

  /**
   * Applies a repeat mode to the service and the playlist and stores it under "REPEAT_MODE" in the
   * preferences file named "com.mivorio.dev381207.app648057.SoundBoardActivity"; commit writes it
   * synchronously. A null or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no runtime check for writing system settings, so the result is true.
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      boolean settingValueFound = canWriteSettings();
      if (settingValueFound) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The second argument is a RingtoneManager type. This requires mounted external storage, a
   * playlist, a valid index and a non-live item, and shows a toast for each failure. A plain
   * ringtone is refused on devices whose phone type is NONE; a missing TelephonyManager counts as
   * a phone. The work is done by SetRingtoneService, which gets the item, folder and type.
   */
  private void setAsRingtone(int trackId, int requestCode) {
    boolean externalStorageWriteable;
    String state = Environment.getExternalStorageState();
    externalStorageWriteable = Environment.MEDIA_MOUNTED.equals(state);
    if (externalStorageWriteable) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(trackId) ? playlist.getItem(trackId) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(requestCode)), Toast.LENGTH_LONG).show();
            return;
          }

          boolean connectedToCallingNetwork = false;
          TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
          if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            connectedToCallingNetwork = true;
          }

          if (connectedToCallingNetwork || requestCode != RingtoneManager.TYPE_RINGTONE) {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", requestCode);
            startService(serviceIntent);
          }
          else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(requestCode));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws for any value other than the three RingtoneManager types, which are the only ones
   * setAsRingtone receives here.
   */
  private String getRingtoneTypeName(int requestCode) {
    int id;
    switch (requestCode) {
    case RingtoneManager.TYPE_RINGTONE:
      id = R.string.ringtone;
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      id = R.string.notification_sound;
      break;

    case RingtoneManager.TYPE_ALARM:
      id = R.string.alarm_sound;
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + requestCode);
    }

    return getString(id);
  }

  private static String getEventName() {
    String event = "Podcast";
    // Yields "podcast_event".
    return event.toLowerCase() + "_event";
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    super.onSaveInstanceState(savedInstanceState);

    // Written only while a fetch is pending, which is how onCreate tells a pending fetch from
    // none.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is written and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change recreation; onPause sets the flag back to false.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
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
  protected void onStop() {
    // Teardown order: save the playlist unless the manager is already saving or expanding, cancel
    // reconciliation, unbind the audio service, detach the cache from the adapter, save the cache,
    // unbind the cache service, unregister all receivers, then drop cached views and the refresh
    // indicator.
    super.onStop();

    if (playlistExpandable &&
        !Podcast30268_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }

    if (audioServiceBound || audioServiceStarting) {
      // Unbinding also covers a bind still pending, so a connection that arrives late does not
      // leak.
      unbindService(serviceConnection);
      audioServiceBound = false;
      audioServiceStarting = false;
    }

    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (playlistAdapter != null) {
      playlistAdapter.setCacheSnapshot(null);
    }

    // save cache before unbinding from the cache service
    AudioCacheService.saveCache(this, cacheService);

    if (cacheBound || cacheStarted) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheStarted = false;
      cacheService = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    titleView = null;
    seekBar = null;
    hideRefreshIndicator();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play && audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // With no playlist the service is asked for track 0.
        int requestedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", requestedTrack);
        playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
      else if (viewId == R.id.pause && audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
      else if (viewId == R.id.stop && audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      else if (viewId == R.id.prev) {
        if (isPlayingPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // getShuffleMode reads the playlist first, so the toggle follows the playlist's current
        // mode when one exists.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
          if (playlist != null) {
            playlist.shuffleMode = mode;
          }
          Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
        }
        else {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
          if (playlist != null) {
            playlist.shuffleMode = mode;
          }
          Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
        }
      }
    }
  }

  @Override
  public void onEpisodeClick(int pos) {
    if (pos < 0) {
      return;
    }

    Intent intent = new Intent(this, Podcast30268_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(TRACK_INDEX, pos);

    Podcast30268_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int pos) {
    if (playlist != null && playlist.isValidIndex(pos)) {
      AudioItem item = playlist.getItem(pos);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (cacheService != null) {
        if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
          if (showDownloadOptions) {
            boolean canDownload = false;
            String uri = item.uri;
            if (cacheService != null) {
              CacheItem.CacheState cacheState = cacheService.getStatus(uri);
              // Download is offered unless the item is already queued, downloading, downloaded or
              // playing; while it is streaming only plain download is offered, not
              // download-and-play.
              if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
                  && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
                canDownload = true;
              }
            }

            if (canDownload) {
              if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(AUDIO_CACHE_DOWNLOAD_AND_PLAY_GROUP, pos, 0, R.string.audio_context_menu_download_and_play);
              }

              menu.add(AUDIO_CACHE_DOWNLOAD_GROUP, pos, 0, R.string.audio_context_menu_download);
            }
          }

          boolean showCancelDownload = false;
          String uri = item.uri;
          if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getStatus(uri);
            showCancelDownload = cacheState == CacheItem.CacheState.DOWNLOADING;
          }

          if (showCancelDownload) {
            menu.add(AUDIO_CACHE_CANCEL_DOWNLOAD_GROUP, pos, 0, R.string.audio_context_menu_cancel_download);
          }

          boolean showStream = false;
          uri = item.uri;
          if (cacheService != null) {
            CacheItem.CacheState cacheState = cacheService.getStatus(uri);
            // Streaming is offered only when the item is not already streaming, downloading,
            // downloaded or playing.
            showStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
          }

          if (showStream) {
            menu.add(AUDIO_CACHE_STREAM_GROUP, pos, 0, R.string.audio_context_menu_stream);
          }

          // Pause, stop and playback rewind apply only to the row the service is playing from this
          // playlist. For other rows rewind appears when the cache holds progress above zero.
          boolean showPauseResume = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
          showPauseResume = showPauseResume && playlist.isCurrentIndex(pos);
          if (showPauseResume && audioService.isPlaying()) {
            menu.add(AUDIO_PAUSE_GROUP, pos, 0, R.string.audio_context_menu_pause);
          }

          if (showPauseResume && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(AUDIO_STOP_GROUP, pos, 0, R.string.audio_context_menu_stop);
            if (audioService != null) {
              int seekPos = audioService.getCurrentPosition();
              if (seekPos > 0) {
                menu.add(AUDIO_REWIND_GROUP, pos, 0, R.string.audio_context_menu_rewind);
              }
            }
          }
          else {
            int seekPos = cacheService.getDownloadProgress(item.uri);
            if (seekPos > 0) {
              menu.add(AUDIO_REWIND_GROUP, pos, 0, R.string.audio_context_menu_rewind);
            }
          }
        }
        else {
          boolean showPlay = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
          showPlay = showPlay && playlist.isCurrentIndex(pos);
          AudioService.PlaybackState playbackState = playlist.playbackState;
          // Play is shown unless this row is the service's current row and the playlist state is
          // Playing.
          if (!showPlay || playbackState != AudioService.PlaybackState.Playing) {
            menu.add(AUDIO_PLAY_GROUP, pos, 0, R.string.audio_context_menu_play);
          }

          if (showPlay) {
            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
              menu.add(AUDIO_PAUSE_GROUP, pos, 0, R.string.audio_context_menu_pause);
            }

            if (playbackState != AudioService.PlaybackState.Stopped) {
              menu.add(AUDIO_STOP_GROUP, pos, 0, R.string.audio_context_menu_stop);
            }

            if (audioService != null) {
              int seekPos = audioService.getCurrentPosition();
              if (seekPos > 0) {
                menu.add(AUDIO_REWIND_GROUP, pos, 0, R.string.audio_context_menu_rewind);
              }
            }
          }
          else {
            int seekPos = cacheService.getDownloadProgress(item.uri);
            if (seekPos > 0) {
              menu.add(AUDIO_REWIND_GROUP, pos, 0, R.string.audio_context_menu_rewind);
            }
          }

          if (item != null && cacheService.isCached(item.uri)) {
            menu.add(AUDIO_DELETE_GROUP, pos, 0, R.string.audio_context_menu_delete);
          }
        }
      }

      menu.add(AUDIO_TRACK_INFO_GROUP, pos, 0, R.string.audio_context_menu_track_info);
      if (shareEnabled) {
        menu.add(AUDIO_SHARE_GROUP, pos, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    Intent intent;
    switch (groupId) {
    case AUDIO_SET_AS_RINGTONE_GROUP:
      if (ringtoneEnabled) {
        // Settings write access comes first: when allowed, go straight to the storage permission
        // step; otherwise open the write-settings screen, whose result resumes the request.
        if (canWriteSettings()) {
          setRingtoneWithPermission(1, id);
        }
        else {
          requestWriteSettings(1, id);
        }
      }
      break;

    case AUDIO_SET_AS_NOTIFICATION_GROUP:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(2, id);
        }
        else {
          requestWriteSettings(2, id);
        }
      }
      break;

    case AUDIO_SET_AS_ALARM_GROUP:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          setRingtoneWithPermission(3, id);
        }
        else {
          requestWriteSettings(3, id);
        }
      }
      break;

    case AUDIO_SHARE_GROUP:
      if (shareEnabled) {
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem shareItem = playlist.getItem(id);
          if (shareItem != null) {
            String shareText = buildNowPlayingText(shareItem);
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;

    case AUDIO_TRACK_INFO_GROUP:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          // Must be set before showDialog, because onPrepareDialog reads it to start the fetch.
          trackInfoItem = audioItem;
          showDialog(DIALOG_LOADING_METADATA);
        }
      }
      break;

    case AUDIO_CACHE_DOWNLOAD_AND_PLAY_GROUP:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          // A fresh request code keeps this PendingIntent separate, so it does not replace one
          // created for an earlier download.
          int requestCode = IdGenerator.nextId();
          PendingIntent playIntent = createPlayIntent(this, playlist, id, audioItem.title, requestCode);
          if (playIntent != null) {
            if (cacheService != null) {
              cacheService.startDownload(audioItem.uri, false, true, playIntent);
            }
            else {
              // Without a bound cache service the download goes through startService, carrying the
              // autoplay flag and the play intent.
              Intent downloadIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                  this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playIntent);
              startService(downloadIntent);
            }
          }
          else {
            Toast.makeText(Podcast30268.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      break;

    case AUDIO_CACHE_DOWNLOAD_GROUP:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
          if (cacheService != null) {
            cacheService.download(audioItem.uri, false);
          }
          else {
            // using startService so request isn't aborted when we disconnect in onStop()
            Intent downloadIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      break;

    case AUDIO_CACHE_CANCEL_DOWNLOAD_GROUP:
      if (playlist != null && cacheService != null) {
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null) {
          cacheService.cancelDownload(audioItem.uri);
        }
      }
      break;

    case AUDIO_CACHE_STREAM_GROUP:
    case AUDIO_PLAY_GROUP:
      // Stream and play both go through playTrack, which resumes from saved cache progress.
      playTrack(id);
      getEventName();
      getActivityTitleForAnalytics();
      break;

    case AUDIO_PAUSE_GROUP:
      if (audioService != null && playlist != null) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
        if (isPlayingPlaylist) {
          audioService.playerType = 2;
          audioService.setActive(true);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;

    case AUDIO_STOP_GROUP:
      if (audioService != null && playlist != null) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
        if (isPlayingPlaylist) {
          audioService.playerType = 2;
          audioService.setActive(true);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;

    // On the row being played, rewinding seeks the service to 0 and resets the cache progress; on
    // another row it only resets the stored progress. The list is redrawn in both cases.
    case AUDIO_REWIND_GROUP:
      if (audioService != null && playlist != null) {
        boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
        boolean updateUI = false;
        if (isPlayingItem) {
          updateUI = true;
          audioService.playerType = 2;
          audioService.setActive(true);
          audioService.seekTo(0);
          if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(id), 0);
          }
        }
        else if (cacheService != null) {
          updateUI = true;
          cacheService.setProgress2(playlist.getUri(id), 0);
        }

        if (updateUI) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;

    // Deletes the cached file directly when bound, otherwise through a DELETE intent to the cache
    // service.
    case AUDIO_DELETE_GROUP:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(id);
        if (audioItem != null) {
          if (cacheService != null) {
            cacheService.deleteFile(audioItem.uri);
          }
          else {
            Intent deleteIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
                this.getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
        }
      }
      break;

    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean handled = false;
    Intent intent;
    switch (item.getItemId()) {
    case R.id.refresh:
      savePreferences();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;

    case R.id.share:
      String shareText = "";
      if (audioService != null && audioService.hasCurrentTrack()) {
        String song = audioService.getNowPlayingText();
        // The service's no_track text is not shared as a song title.
        if (song != null && song.length() > 0 && !song.equals(getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, song);
        }

        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null) {
          if (shareText.length() > 0) {
            shareText += " ";
          }

          shareText += audioItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        shareText = buildNowPlayingText(playlist.getCurrentItem());
      }

      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      handled = true;
      break;

    case R.id.preferences:
      intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
      handled = true;
      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;

    case R.id.shuffle_mode_off: {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
      if (playlist != null) {
        playlist.shuffleMode = mode;
      }
      break;
    }

    case R.id.shuffle_mode_on: {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
      if (playlist != null) {
        playlist.shuffleMode = mode;
      }
      break;
    }

    case R.id.goto_current_track:
      if (playlist != null && audioService != null) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int current = playlist.getCurrentIndex();
        // The break inside the block skips the toast that follows for the no-current-track case.
        if (isPlayingPlaylist && current != -1) {
          intent = new Intent(this, Podcast30268_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra(TRACK_INDEX, current);
          Podcast30268_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          handled = true;
          break;
        }
      }

      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;

    default:
      break;
    }

    if (handled) {
      return true;
    }

    if (super.onOptionsItemSelected(item)) {
      return true;
    }

    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position and playback state each time the activity loses focus.
    savePreferences();
    configChanging = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareActionEnabled) {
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

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshIndicator();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem view = menu.findItem(R.id.goto_current_track);
    if (view != null) {
      boolean visible = false;
      if (playlist != null && audioService != null) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int current = playlist.getCurrentIndex();
        if (isPlayingPlaylist && current != -1) {
          visible = true;
        }
      }

      view.setVisible(visible);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Saves the first fully visible row, or 0 when none is, plus the playlist's playback state and
   * current index; refreshAdapter scrolls back to "listIndex".
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (first == RecyclerView.NO_POSITION) {
        first = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", first);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * An AsyncTask instance can run only once, so a new task is created each time, and the old one
   * is cancelled so at most one is tracked.
   */
  private void startCacheStatusTask() {
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
    }
    cacheStatusTask = new CacheStatusTask();
    if (cacheStatusTask != null) {
      cacheStatusTask.execute(new Void[0]);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int color, int titleColor) {
    // A color of -1 is ignored and the previous toolbar color kept.
    if (color != -1) {
      this.toolbarColor = color;
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Before EXPAND, an empty playlist with the same id, origin, shuffle mode and detail class is
   * published to the manager, then the resource ids and file name are passed in. The manager saves
   * after expanding and answers with PLAYLIST_EXPANDED or ERROR, and the refresh indicator stays
   * shown until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Podcast30268_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = "Podcast30268/podcast_playlist_648057_381207_30268";
    playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.detailActivityClassName = EPISODE_CLASS_NAME;
    Podcast30268_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30268_track_files);
    intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30268_track_titles);
    intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30268_track_descriptions);
    intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30268_track_types);
    intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshIndicator();
  }

  /**
   * Creates the adapter on first use, otherwise hands it the new playlist and cache service, then
   * scrolls to the saved row. A pending autoplay runs only when the service is stopped, or paused
   * on a different playlist. An explicit track is always cleared afterwards; the generic flag is
   * cleared once the service and playlist exist, even if nothing was played.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30268);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
        if (cacheService != null) {
          playlistAdapter.setCacheSnapshot(cacheService);
        }
      }
    }

    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()) {
          playTrack(autoPlayTrack);
        }
        else if (audioService.isPaused()) {
          if (!isPlayingPlaylist) {
            playTrack(autoPlayTrack);
          }
        }

        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()) {
          playTrack(0);
        }
        else if (audioService.isPaused()) {
          if (!isPlayingPlaylist) {
            playTrack(0);
          }
        }
      }
      else {
        return;
      }

      autoPlayPending = false;
    }
  }

  /**
   * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }

      if (audioService != null) {
        return audioService.getShuffleMode();
      }

      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * With the menu item present the indicator expands now and no later action is needed; without it
   * refreshInProgress is set so onCreateOptionsMenu shows it once the menu exists.
   */
  private void showRefreshIndicator() {
    boolean needsRefreshAction = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      needsRefreshAction = false;
    }
    else {
      needsRefreshAction = true;
    }

    refreshInProgress = needsRefreshAction;
  }

  private void hideRefreshIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    refreshInProgress = false;
  }

  /**
   * The playlist is published through the manager's static setter before SAVE is sent.
   */
  private void savePlaylist() {
    // call PlaylistManager to save Playlist to disk
    Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.action.SAVE",
        null, this, Podcast30268_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Podcast30268_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Ignores audio service broadcasts unless the service is playing this playlist. State changes
   * redraw the list, position changes set the seek bar's maximum from the service's duration and
   * its progress from the broadcast, and error messages go to the title view.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
        intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
          seekBar.setMax(audioService.getDuration());
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
        }
        else {
          hasPlaybackControls();
        }
      }
      else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        showsStreamTitle();
      }
      else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setStatusText(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Installs playlists delivered by the playlist manager. LOADED and EXPANDED both take the
   * manager's playlist, apply the current repeat and shuffle modes, sync it to the service, redraw
   * the list and refresh the menu; only LOADED also saves it, and only EXPANDED hides the refresh
   * indicator, even when no playlist arrived. NOT_LOADED falls back to expanding from resources.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced: true when the service has no playlist or holds
        // the same playlist as the old one, in which case the service is switched to the new
        // instance.
        boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // This local shadows the field, hence the explicit Podcast30268.this qualifier on the
        // assignments below.
        Playlist playlist = Podcast30268_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Podcast30268.this.playlist = playlist;
          Podcast30268.this.playlist.repeatMode = mode;
          Podcast30268.this.playlist.shuffleMode = shuffleMode;
          setCurrentPlaylist(Podcast30268.this.playlist);
          refreshAdapter();
          savePlaylist();
          if (restart) {
            audioService.setPlaylist(Podcast30268.this.playlist);
            audioService.playerType = 2;
          }

          isPlaylistStatusShown();
          hasPlaybackControls();
          isCacheEnabled();
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Podcast30268_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Podcast30268.this.playlist = playlist;
          Podcast30268.this.playlist.repeatMode = mode;
          Podcast30268.this.playlist.shuffleMode = shuffleMode;
          setCurrentPlaylist(Podcast30268.this.playlist);
          refreshAdapter();
          if (restart) {
            audioService.setPlaylist(Podcast30268.this.playlist);
            audioService.playerType = 2;
          }

          isCacheEnabled();
          supportInvalidateOptionsMenu();
        }

        hideRefreshIndicator();
      }
      else if ("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Enum.valueOf throws IllegalArgumentException for a status string that names no
          // PlaylistStatus constant; only ERROR_EXPANDING changes the UI, by hiding the refresh
          // indicator.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
          case ERROR_EXPANDING:
            hideRefreshIndicator();
            break;

          case ERROR_LOADING:
          case ERROR_SAVING:
            break;

          default:
            break;
          }
        }
      }
    }
  }

}
