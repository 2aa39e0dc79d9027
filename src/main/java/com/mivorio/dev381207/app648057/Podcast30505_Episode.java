/*
 * Shows one podcast episode from a shared playlist and controls its playback and download. onStart
 * takes the loaded playlist, shows the track at the saved or launch index through loadTrack, binds
 * the audio and cache services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds both services and unregisters the receivers. Play and pause buttons, the context
 * menu and the options menu act on the services by direct calls when they are bound, or by start
 * intents when they are not. The receivers feed playback state, position and download progress
 * back into the seek bar, status text and menu items. trackIndex is the shared pivot: most helpers
 * reach the shown item through it, often by way of getCurrentUri.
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

public class Podcast30505_Episode extends MivorioActivity {
  /**
   * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
   */
  private static final String SAVED_INDEX = "Track";


  /**
   * Static, so every instance shares it. When false, onPrepareOptionsMenu hides the download,
   * cancel and delete items and onCreateContextMenu leaves out both download entries.
   */
  private static boolean downloadsEnabled = true;
  private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();


  /**
   * -1 means not yet resolved; onCreate resolves it once from the parent activity class name.
   */
  int activityId = -1;
  /**
   * Index into playlist of the episode shown, -1 until a track is loaded. loadTrack writes it only
   * after getItem returns an item, so an index with no item leaves the previous value in place.
   */
  private int trackIndex = -1;
  private boolean shareEnabled = true;
  /**
   * Non-null only between onServiceConnected and onServiceDisconnected or onStop; every use checks
   * for null first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * cacheBound turns true in onServiceConnected, while cacheBindRequested is set before
   * bindService so a connection still pending is not bound a second time; onStop unbinds when
   * either flag is set.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  /**
   * Reread from preferences on each onStart; decides between streaming and downloading when play
   * is pressed on a downloadable item that is not cached yet.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private Playlist playlist;
  private FileDownloaderReceiver fileDownloaderReceiver;
  /**
   * Created along with the activity and used only to post the delayed status refresh after a file
   * is deleted.
   */
  private final Handler handler = new Handler();
  private MenuItem gotoCurrentTrackItem;
  /**
   * Starting tint for icons and texts; applyColor(-1) keeps it when the toolbar theme attribute
   * does not resolve.
   */
  private int iconColor = -536870913;

  /**
   * Looks the view up lazily; onStop sets seekBar to null, so the first call after the next start
   * finds the view again.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  private SeekBar seekBar;
  private TextView timeCurrentText;
  private TextView timeTotalText;
  private TextView statusText;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private boolean statusVisible;
  /**
   * Each tick flips time_current between visible and invisible and inverts statusVisible. Nothing
   * happens until timeCurrentText has been looked up, which getTimeCurrentText does on the first
   * setCurrentTime.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentText != null) {
        timeCurrentText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
        statusVisible = !statusVisible;
      }
    }
  });

  /**
   * Tints the play and pause icons and the five text views with iconColor, looking each view up
   * fresh so it also works before the cached view fields are set. With -1 the color comes from the
   * toolbar theme's text color; if the theme attribute resolves to 0 the earlier iconColor stays
   * in use. onCreate calls this with -1 and onToolbarSwatchReady later with the swatch text color.
   */
  private void applyColor(int color) {
    // -1 means: take the color from the toolbar theme
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        color = ThemeUtils.getThemeTextColor(this, toolbarTheme);
        iconColor = color;
      }
    } else {
      iconColor = color;
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
    if (timeCurrentText != null) {
      timeCurrentText.setTextColor(iconColor);
    }
    TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(iconColor);
    }
    TextView timeTotalText = (TextView) findViewById(R.id.time_total);
    if (timeTotalText != null) {
      timeTotalText.setTextColor(iconColor);
    }
    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(iconColor);
    }
    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(iconColor);
    }
  }

  /**
   * startService keeps the audio service running beyond the binding. A bind is made only when none
   * exists; when already bound, onServiceConnected will not run again, so the seek bar is
   * refreshed here instead.
   */
  private void startAndBindAudio(Intent intent) {
    startService(intent);
    if (!audioBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshSeekBar();
    }
  }

  /**
   * Adds the item only when its id is absent, so no action ever appears twice in the menu.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
    boolean itemFound = menu.findItem(itemId) != null;
    if (!itemFound) {
      menu.add(Menu.NONE, itemId, Menu.NONE, resId);
    }
  }

  /**
   * STOPPED and READY clear the status line; every other state shows its label. The view is looked
   * up again when onStop has cleared the cached field.
   */
  private void showCacheStatus(final CacheItem.CacheState status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
        statusText.setText("");
      } else {
        statusText.setText(status.getLabel(this));
      }
    }
  }

  /**
   * Plays with the playbackMode field as it stands at click time, so a preference change read in
   * onStart takes effect on the next click.
   */
  private final class PlayClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
      playCurrentTrack(playbackMode);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Tries the cases in a fixed order: invalid index, then local file or asset, then live or not
   * downloadable (nothing done), then no cache service (toast), then already cached, then stream
   * mode, and finally download mode. The parameter shadows the field, so the context menu can
   * force STREAM while the button passes the stored preference.
   */
  private void playCurrentTrack(final PlayerType playbackMode) {
    if (playlist == null || !playlist.isValidIndex(trackIndex)) {
      return;
    }
    // Handing the playlist over by a direct call before the PLAY intent is sent means the service
    // holds this playlist when the TRACK_INDEX extra in that intent is read.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }
    final AudioItem item = playlist.getItem(trackIndex);
    if (item == null) {
      return;
    }
    if (item.isLocalFile() || item.isAsset()) {
      Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(),
          AudioService.class);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
      // The seek bar position becomes the start point and is also stored as the item's progress; a
      // bar at 90000 sends SEEK_TO 90000 and saves 90000 for the next visit.
      final int seekPosition = getSeekPosition();
      intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
      if (audioCacheService != null) {
        audioCacheService.setProgress2(item.uri, seekPosition);
      }
      showCacheStatus(CacheItem.CacheState.PLAYING);
      startAndBindAudio(intent);
      return;
    }
    if (item.isLiveStream() || !item.isDownloadable()) {
      return;
    } else if (audioCacheService == null) {
      Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      return;
    } else if (audioCacheService.isCached(item.uri)) {
      Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(),
          AudioService.class);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
      final int seekPosition = getSeekPosition();
      intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
      audioCacheService.setProgress2(item.uri, seekPosition);
      // A cached item normally shows PLAYING; it shows STREAMING only when the service is on this
      // same URI and still streaming it.
      final CacheItem.CacheState cacheState;
      if (audioService == null) {
        cacheState = CacheItem.CacheState.PLAYING;
      } else {
        final AudioItem nowPlaying = audioService.getCurrentItem();
        if (!isNowPlaying(nowPlaying.uri) || !audioService.isStreaming()) {
          cacheState = CacheItem.CacheState.PLAYING;
        } else {
          cacheState = CacheItem.CacheState.STREAMING;
        }
      }
      showCacheStatus(cacheState);
      startAndBindAudio(intent);
      return;
    } else if (playbackMode == PlayerType.STREAM) {
      Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(),
          AudioService.class);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
      final int seekPosition = getSeekPosition();
      intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
      audioCacheService.setProgress2(item.uri, seekPosition);
      final CacheItem.CacheState cacheState;
      if (audioService == null) {
        cacheState = CacheItem.CacheState.STREAMING;
      } else {
        final AudioItem nowPlaying = audioService.getCurrentItem();
        if (!isNowPlaying(nowPlaying.uri) || !audioService.isPlayingLocalFile()) {
          cacheState = CacheItem.CacheState.STREAMING;
        } else {
          cacheState = CacheItem.CacheState.PLAYING;
        }
      }
      showCacheStatus(cacheState);
      startAndBindAudio(intent);
      return;
    } else if (!canDownload(item.uri)) {
      return;
    }
    // Playback mode is download

    String uri = item.uri;
    // An item without a URI cannot be downloaded, so the tap is ignored.
    if (uri == null || uri.length() == 0) {
      return;
    }

    // The seek position is stored before the download starts so playback of the finished file can
    // resume from it; a false return from download is reported with a toast.
    if (StorageUtils.isExternalStorageAvailable()) {
      int seekPosition = getSeekPosition();
      audioCacheService.setProgress2(item.uri, seekPosition);
      if (!audioCacheService.download(uri, true)) {
        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Pauses only when the service is on this track; see pausePlayback.
   */
  private final class PauseClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
      pausePlayback();
    }

  }

  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;

  /**
   * Besides swapping the visible icon, rebinds the tap on the whole buttons container to the
   * opposite action: while playing a tap pauses, otherwise it plays. Views are looked up once and
   * kept in the fields.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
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
      final View.OnClickListener listener = isPlaying ? pauseClickListener : playClickListener;
      buttonsView.setOnClickListener(listener);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  private boolean audioBound;
  private boolean audioBindRequested;

  /**
   * Without a cache service nothing can be downloaded. Otherwise the answer is true for every
   * state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, STOPPED, CANCELLED or ERROR
   * allow a new download.
   */
  private boolean canDownload(String uri) {
    if (audioCacheService == null) {
      return false;
    }
    final CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
    return cacheState != CacheItem.CacheState.QUEUED &&
        cacheState != CacheItem.CacheState.DOWNLOADING &&
        cacheState != CacheItem.CacheState.DOWNLOADED &&
        cacheState != CacheItem.CacheState.PLAYING;
  }

  /**
   * Fills every episode view from the playlist item at itemIndex, then syncs the cache status,
   * seek bar, menu items and play/pause buttons with the two services. Returns without changes
   * when there is no playlist or no item at that index.
   */
  private void loadTrack(final int itemIndex) {
    if (playlist == null) {
      return;
    }
    final AudioItem item = playlist.getItem(itemIndex);
    if (item == null) {
      return;
    }
    // Set before any view is filled, because getCurrentUri, updateDownloadMenuItems and the
    // playback checks below all read trackIndex.
    trackIndex = itemIndex;
    String title = item.title;
    String description = item.description;
    String artist = item.artist != null ? item.artist : "";
    String dateStr = item.date;
    // A parsable date is shown relative to now at minute granularity with abbreviated month; one
    // that DateParser cannot parse is shown as the raw string, and a missing or empty one hides
    // the date view.
    if (dateStr != null && dateStr.length() > 0) {
      Date dateTime = DateParser.parse(dateStr);
      Date now = new Date();
      if (dateTime != null) {
        CharSequence dateText = DateUtils
            .getRelativeTimeSpanString(dateTime.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
        dateStr = dateText.toString();
      } else {
        dateStr = item.date;
      }
    } else {
      dateStr = "";
    }
    TextView titleText = (TextView) findViewById(R.id.title_text);
    if (titleText != null) {
      titleText.setText(title);
    }
    TextView trackText = (TextView) findViewById(R.id.track_text);
    // The counter is 1-based: trackIndex 2 in a 10-item playlist passes 3 and 10 to the x_of_y
    // string.
    if (trackIndex != -1 && playlist != null) {
      String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
      if (trackText != null) {
        trackText.setText(trackStr);
        trackText.setVisibility(View.VISIBLE);
      }
    } else if (trackText != null) {
      trackText.setVisibility(View.GONE);
    }
    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateStr == null || dateStr.length() <= 0) {
      if (dateText != null) {
        dateText.setVisibility(View.GONE);
      }
    } else if (dateText != null) {
      dateText.setText(dateStr);
      dateText.setVisibility(View.VISIBLE);
    }
    TextView descriptionText = (TextView) findViewById(R.id.description_text);
    if (descriptionText != null) {
      // A null description is replaced by the no_description string; an empty one is shown as it
      // is.
      if (description == null) {
        description = getString(R.string.no_description);
      }
      descriptionText.setText(description);
    }
    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView) findViewById(R.id.artist_text);
    // The heading, line and text for the artist are shown or hidden together; a null artist was
    // turned into "" above, so it hides them.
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

    // The download progress bar stays visible only while the cache reports DOWNLOADING; without a
    // cache service the state counts as NONE and the bar is hidden.
    updateCacheStatus(item.uri);
    CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
    if (audioCacheService != null) {
      cacheState = audioCacheService.getStatus(item.uri);
    }
    if (cacheState != CacheItem.CacheState.DOWNLOADING) {
      hideDownloadProgress();
    }
    // The seek bar counts in units 1000 times finer than item.duration: a duration of 90 gives a
    // maximum of 90000. Without a positive duration the old maximum remains, raised only to a
    // saved position past it, until refreshSeekBar sets it from the service.
    if (item.duration > 0) {
      setTotalTime(TimeFormatter.formatSeconds(item.duration));

      final SeekBar seekBar = getSeekBar();
      if (seekBar != null) {
        seekBar.setMax(item.duration * 1000);
      }
    }
    // Applied after the maximum is set from the item's duration, so a stored position within the
    // duration does not have to raise the maximum.
    restoreCachedProgress(item.uri);

    updateGotoItemVisibility();
    updateDownloadMenuItems();

    // Without a bound service the buttons and status keep their previous state; the service
    // connection calls refreshSeekBar once it binds.
    if (audioService != null) {
      boolean isPlaying = audioService.isPlaying();
      updatePlayPauseButtons(isPlaying);

      AudioService.PlaybackState state = audioService.getPlaybackState();
      final CacheItem.CacheState status;
      if (state == AudioService.PlaybackState.Playing) {
        refreshSeekBar();
        startStatusBlink();
        String uri = getCurrentUri();
        // The cache state wins over the playback label when the cache knows the item; PLAYING is
        // shown only for NONE.
        status = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
        showCacheStatus(status);
      } else if (state == AudioService.PlaybackState.Paused) {
        stopStatusBlink();
        status = CacheItem.CacheState.PAUSED;
        showCacheStatus(status);
      } else if (state == AudioService.PlaybackState.Stopped) {
        // Stopped: the bar goes to zero and then back to any stored position, so a stopped episode
        // still shows where listening ended.
        resetSeekBar();
        restoreCachedProgress(item.uri);
        startStatusBlink();
        String uri = getCurrentUri();
        status = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
        showCacheStatus(status);
      } else if (state == AudioService.PlaybackState.Preparing) {
        // Check if audio is getting buffered
        startStatusBlink();

        // Preparing: the buffering text appears only for a downloadable item not yet cached, that
        // is one being streamed.
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null && currentItem.isDownloadable()) {
            if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
              String bufferingMsg = getString(R.string.buffering);
              setStatusText(bufferingMsg);
            }
          }
        }
      }
    }

    getActivityTitleForAnalytics();
    new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
  }

  /**
   * Returns the cache's state for uri, or defaultValue when there is no cache service or the cache
   * answers NONE; any other state, ERROR included, is returned as it is.
   */
  private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultValue) {
    CacheItem.CacheState cacheState;
    if (audioCacheService != null) {
      cacheState = audioCacheService.getStatus(uri);
    } else {
      cacheState = CacheItem.CacheState.NONE;
    }
    if (cacheState == CacheItem.CacheState.NONE) {
      cacheState = defaultValue;
    }
    return cacheState;
  }

  /**
   * True when the service is bound and holds the same playlist as this screen, whatever track it
   * is on.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * False without a cache service; otherwise true only for QUEUED and DOWNLOADING, which is when a
   * cancel makes sense.
   */
  private boolean isQueuedOrDownloading(String uri) {
    if (audioCacheService == null) {
      return false;
    }
    final CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
    return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Like isPlaylistActive, but the service must also be on the track shown here.
   */
  private boolean isCurrentTrackActive() {
    return audioService != null &&
        playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
        audioService.currentTrackIndex == trackIndex;
  }

  /**
   * Compares url with the URI of the track shown here, not with the service's item; null or empty
   * never matches.
   */
  private boolean isNowPlaying(String url) {
    return url != null && url.length() > 0 && url.equals(getCurrentUri());
  }

  /**
   * Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
   * intent goes out, so the stored state is already PAUSED when the service handles the intent.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null) {
      boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      boolean isCurrentTrack = isActivePlaylist && audioService.currentTrackIndex == trackIndex;
      if (isCurrentTrack) {
        if (audioCacheService != null) {
          audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
        }
        Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null,
            getApplicationContext(), AudioService.class);
        startService(intent);
      }
    }
  }


  /**
   * Looks the status view up again when onStop has cleared the field.
   */
  private void setStatusText(final String text) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(text);
    }
  }

  /**
   * 0 when the seek bar view is missing.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    } else {
      return 0;
    }
  }

  /**
   * Returns "" when there is no playlist or no item at trackIndex. Receivers first require a
   * non-empty URI and then compare with equals, so "" never matches a broadcast.
   */
  private String getCurrentUri() {
    if (playlist != null) {
      final AudioItem item = playlist.getItem(trackIndex);
      String fileUrl = "";
      if (item != null) {
        fileUrl = item.uri;
      }
      return fileUrl;
    } else {
      return "";
    }
  }

  /**
   * Shows the position the cache stored for uri, raising the bar's maximum first if the position
   * lies past it; with maximum 0 and stored 45000 the maximum becomes 45000 before the progress is
   * set. Zero or no cache service changes nothing.
   */
  private void restoreCachedProgress(String uri) {
    if (audioCacheService != null) {
      int position = audioCacheService.getDownloadProgress(uri);
      if (position > 0 && getSeekBar() != null) {
        if (seekBar.getMax() < position) seekBar.setMax(position);
        seekBar.setProgress(position);
        final String currentText = TimeFormatter.formatMillis(position);
        setCurrentTime(currentText);
      }
    }
  }

  /**
   * Shows the cache's current state for uri; does nothing while the cache service is unbound.
   */
  private void updateCacheStatus(final String uri) {
    if (audioCacheService != null) {
      CacheItem.CacheState status = audioCacheService.getStatus(uri);
      showCacheStatus(status);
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

  private void setTotalTime(final String timeText) {
    if (timeTotalText == null) {
      timeTotalText = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalText != null) {
      timeTotalText.setText(timeText);
    }
  }

  /**
   * The go-to-current item is visible when the service is bound, a track is loaded, the same
   * playlist is active and the playlist's current index differs from the shown track. The menu is
   * invalidated only when the visibility actually changes.
   */
  private void updateGotoItemVisibility() {
    if (gotoCurrentTrackItem == null) {
      return;
    }
    boolean currentVisibility = gotoCurrentTrackItem.isVisible();
    boolean newVisibility;
    if (audioService != null &&
        trackIndex != -1 &&
        isPlaylistActive() &&
        !(playlist != null && playlist.getCurrentIndex() == trackIndex)) {
      newVisibility = true;
    } else {
      newVisibility = false;
    }
    if (currentVisibility != newVisibility) {
      gotoCurrentTrackItem.setVisible(newVisibility);
      supportInvalidateOptionsMenu();
    }
  }

  private TextView getTimeCurrentText() {
    if (timeCurrentText == null) {
      timeCurrentText = (TextView) findViewById(R.id.time_current);
    }
    return timeCurrentText;
  }

  private void setCurrentTime(String currentText) {
    final TextView textView = getTimeCurrentText();
    if (textView != null) {
      textView.setText(currentText);
    }
  }

  /**
   * Keeps the download, cancel and delete items in step with the cache and invalidates the menu
   * once, and only if an item changed. Without a cache service or playlist all three are hidden.
   */
  private void updateDownloadMenuItems() {
    boolean update = false;
    if (audioCacheService == null || playlist == null) {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        update = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        update = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        update = true;
      }
    } else {
      final String uri = getCurrentUri();
      boolean downloadable;
      AudioItem item = playlist.getItem(trackIndex);
      // Download and cancel apply only to a downloadable item not yet cached; delete needs a
      // downloadable item that is cached.
      if (item != null && item.isDownloadable() && !audioCacheService.isCached(uri)) {
        downloadable = true;
      } else {
        downloadable = false;
      }
      if (downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean newValue = downloadable && canDownload(uri);
        if (visible != newValue) {
          downloadItem.setVisible(newValue);
          update = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        // Here cancel depends on DOWNLOADING alone; onPrepareOptionsMenu also shows it for QUEUED
        // through isQueuedOrDownloading.
        boolean newValue = downloadable && audioCacheService != null &&
            audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
        if (visible != newValue) {
          cancelDownloadItem.setVisible(newValue);
          update = true;
        }
      }
      if (deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean newValue = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri());
        if (visible != newValue) {
          deleteItem.setVisible(newValue);
          update = true;
        }
      }
    }
    if (update) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Puts the bar at zero and sets the time text to "0:00" whether or not the bar exists.
   */
  private void resetSeekBar() {
    if (getSeekBar() != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Does nothing while the audio service is unbound. When the service has this very track
   * prepared, the bar takes the live duration and position and a one-second poll is started if it
   * is playing; otherwise the bar shows the cache's stored position, or zero. Each call also
   * installs a new change listener and syncs the buttons.
   */
  private void refreshSeekBar() {
    // Always looks the view up again instead of using getSeekBar, so a bar found before the layout
    // changed is never reused.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean audioReady = audioService.isPrepared();
      boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
          audioService.currentTrackIndex == trackIndex;
      if (audioReady && sameTrack) {
        // The bar's maximum is the service's duration here, while loadTrack uses item.duration
        // times 1000; both are in the same units that formatMillis reads.
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getCurrentPosition();
        String currentText;
        if (position > 0) {
          seekBar.setProgress(position);
          currentText = TimeFormatter.formatMillis(position);
        } else {
          seekBar.setProgress(0);
          currentText = "0:00";
        }
        setCurrentTime(currentText);
        String totalText;
        int duration = audioService.getDuration();
        if (duration > 0) {
          totalText = TimeFormatter.formatMillis(duration);
        } else {
          totalText = "0:00";
        }
        setTotalTime(totalText);
        if (audioService.isPlaying()) {
          // Starts the progressUpdater loop, which reposts itself every 1000 ms while the service
          // keeps playing.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        final AudioItem item;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        // The service is bound but not on this track, so the stored cache position is the best
        // value to show.
        if (audioCacheService != null && item != null) {
          int position = audioCacheService.getDownloadProgress(item.uri);
          if (position > 0) {
            if (seekBar.getMax() < position) seekBar.setMax(position);
            seekBar.setProgress(position);
            String currentText = TimeFormatter.formatMillis(position);
            setCurrentTime(currentText);
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags count. The service seeks only when it is on this track, but the
          // position is always stored in the cache, so a drag on an idle episode sets where the
          // next play starts.
          if (fromUser && audioService != null) {
            boolean activeTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
            if (activeTrack) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.formatMillis(progress));
            if (audioCacheService != null) {
              audioCacheService.setProgress2(getCurrentUri(), progress);
            }
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // The pause button shows only when the service is playing this track, not some other track
      // of the playlist.
      updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
    }
  }

  /**
   * Stops the blinking; the time view keeps the visibility of its last toggle.
   */
  private void stopStatusBlink() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  /**
   * Needs timeCurrentText to be looked up already; before that the call does nothing. The view is
   * made visible at the start so blinking begins from the visible state.
   */
  private void startStatusBlink() {
    if (blinkTimer != null && timeCurrentText != null) {
      blinkTimer.start();
      timeCurrentText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast30505_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The parent is reachable only when navigationHelper says so for this activity and the
   * "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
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
    finish();
    super.onBackPressed();
  }

  /**
   * Handles the play button's context menu. Stream and play only differ in mode: stream forces
   * STREAM, play uses the preference. Download, cancel and delete call the cache service when
   * bound and otherwise send start intents to it. Cases that break rather than return reach the
   * shared return true at the end.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case CONTEXT_MENU_ITEM_STREAM:
        playCurrentTrack(PlayerType.STREAM);
        break;
      case CONTEXT_MENU_ITEM_PLAY:
        playCurrentTrack(playbackMode);
        break;
      case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY: {
        if (playlist == null) {
          return true;
        }
        final AudioItem item1 = playlist.getItem(trackIndex);
        if (item1 == null) {
          return true;
        }
        // A fresh request code per PendingIntent keeps the system from treating two play intents
        // as the same one and reusing the first.
        int requestCode = IdGenerator.nextId();
        PendingIntent playIntent = Podcast30505.buildPlayIntent(this, playlist, trackIndex, item1.title, requestCode);
        if (audioCacheService != null) {
          // With autoplay on, the cache service receives the PendingIntent to fire when the
          // download finishes, which opens playback of this track.
          audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
        } else {
          Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
          intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playIntent);
          startService(intent);
        }
        break;
      }
      case CONTEXT_MENU_ITEM_DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false);
        } else {
          Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;
      case CONTEXT_MENU_ITEM_PAUSE:
        // The pause entry is only added while this track plays, but the check is repeated because
        // the state can change while the menu is open.
        if (isCurrentTrackActive()) {
          pausePlayback();
        }
        return true;
      case CONTEXT_MENU_ITEM_STOP:
        // Stops whatever the service is playing when it holds this playlist, even when it is on
        // another track.
        if (isPlaylistActive()) {
          Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      case CONTEXT_MENU_ITEM_DELETE:
        if (audioCacheService != null) {
          audioCacheService.deleteFile(getCurrentUri());
        } else {
          Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;
      // Rewind clears the stored progress of the item shown here; the service and the bar are
      // reset only if the service is on that item.
      case CONTEXT_MENU_ITEM_REWIND:
        // The stored progress is reset even if the service is on another track of the playlist, so
        // the next play of this episode starts at zero.
        if (isPlaylistActive()) {
          if (isCurrentTrackActive()) {
            audioService.seekTo(0);
          }
          if (audioCacheService != null && playlist != null) {
            final AudioItem item1 = playlist.getItem(trackIndex);
            if (item1 != null) {
              audioCacheService.setProgress2(item1.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
    getActivityTitleForAnalytics();
    return true;
  }

  /**
   * On connect, reconciles the two playlists. If the service has none or an empty one, it gets
   * ours; if it has the same one, we adopt its instance so indexes and state are shared; if it has
   * another that is idle, ours replaces it; if that other one is preparing, playing or paused, it
   * is left alone.
   */
  private final ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      // When the binder holds no service, audioBound stays false and nothing else is touched.
      if (audioService == null) {
        return;
      }
      audioBound = true;
      refreshSeekBar();
      if (playlist != null) {
        Playlist acquiredPlaylist = audioService.getPlaylist();
        if (acquiredPlaylist == null || acquiredPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else if (playlist.isSamePlaylist(acquiredPlaylist)) {
          playlist = acquiredPlaylist;
        } else if (acquiredPlaylist.playbackState != AudioService.PlaybackState.Preparing
            && acquiredPlaylist.playbackState != AudioService.PlaybackState.Playing
            && acquiredPlaylist.playbackState != AudioService.PlaybackState.Paused) {
          // Another playlist is loaded but idle, so replace it
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        supportInvalidateOptionsMenu();

        // Paused on the shown track: blinking stops so the status does not keep flashing over a
        // paused position.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex
            && audioService.playbackState == AudioService.PlaybackState.Paused) {
          final AudioItem item = playlist.getCurrentItem();
          if (item != null && item.isSameAs(audioService.getCurrentItem())) {
            stopStatusBlink();
          }
        }
        return;
      }
      // This screen has no playlist yet; it adopts the service's playlist and shows its current
      // track only when the player type is 2 and the playlist names this activity class or
      // contains its tag.
      Playlist acquiredPlaylist = audioService.getPlaylist();
      if (acquiredPlaylist != null && acquiredPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
        String className1 = Podcast30505_Episode.this.getClass().getName();
        if (className1.equals(acquiredPlaylist.activityClassName) ||
            className1.contains(acquiredPlaylist.activityTag)) {
          playlist = acquiredPlaylist;
          loadTrack(playlist.getCurrentIndex());
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the reference is dropped; the bind request flag stays set, so onStart does not bind
      // again and onStop still unbinds.
      audioBound = false;
      audioService = null;
    }
  };
  /**
   * On connect, selects and merges the same cache files as onStart does when the service is
   * already bound, then shows the shown item's cache state and stored progress and updates the
   * download items.
   */
  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      if (audioCacheService != null) {
        audioCacheService.selectFile("audio_cache.dat");
        audioCacheService.mergeFile("Podcast30505_cache.dat");

        if (playlist != null) {
          final AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheStatus(item.uri);
            if (audioService == null) {
              restoreCachedProgress(item.uri);
            } else {
              // When the service already has this track prepared, refreshSeekBar shows the live
              // position, so the stored cache progress must not overwrite it.
              boolean trackLoaded = audioService.isPrepared() &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
              // When the service has this track prepared, refreshSeekBar already shows the live
              // position and the stored progress is skipped.
              if (!trackLoaded) {
                restoreCachedProgress(item.uri);
              }
            }
          }
          updateDownloadMenuItems();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      audioCacheService = null;
    }
  };
  /**
   * Polls the service once a second. It stops when the bar or service is gone or the service is
   * neither playing nor paused, updates the bar only when the service is on this track, and
   * reposts itself only while playing, so a pause ends the loop after one last update.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (seekBar == null || audioService == null || !audioService.isPlaying() && !audioService.isPaused()) {
        return;
      }
      boolean activePlaylist =
          playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean isSameTrack = activePlaylist && audioService.currentTrackIndex == trackIndex;
      if (isSameTrack) {
        int position = audioService.getCurrentPosition();
        if (position > 0) {
          seekBar.setProgress(position);
          String currentText = TimeFormatter.formatMillis(position);
          setCurrentTime(currentText);
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };
  private final PlayClickListener playClickListener = new PlayClickListener();
  private final PauseClickListener pauseClickListener = new PauseClickListener();
  /**
   * Context menu ids; each is distinct, so onContextItemSelected can switch on them and
   * addMenuItem can detect them.
   */
  private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_ITEM_DELETE = 19;
  private static final int CONTEXT_MENU_ITEM_STREAM = 14;
  private static final int CONTEXT_MENU_ITEM_PLAY = 15;
  private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
  private static final int CONTEXT_MENU_ITEM_STOP = 17;
  private static final int CONTEXT_MENU_ITEM_REWIND = 18;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast30505_activity_title);

    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.episode_controls);
      // With NO_ID the inflated root keeps the id from its own layout instead of taking the stub's
      // id.
      controlsStub.setInflatedId(View.NO_ID);
      View inflatedView = controlsStub.inflate();
      if (inflatedView == null) {
        controlsStub.setVisibility(View.GONE);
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
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if (activityId == -1) {
      activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30505");
    }

    if (savedInstanceState != null) {
      // Only the index is restored here; onStart calls loadTrack for it once the playlist is
      // fetched.
      trackIndex = savedInstanceState.getInt(SAVED_INDEX);
      if (playlist != null) {
        if (trackIndex != -1) {
          loadTrack(trackIndex);
        }
      }
    }

    if (playlist != null && trackIndex == -1) {
      // A playlist but no track index yet: take the track index from the launch intent

      Intent intent = getIntent();
      if (intent != null) {
        // The launch intent names the starting track under the plain "TRACK_INDEX" key; -1 means
        // none.
        int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
        final Playlist playlist = Podcast30505_PlaylistManager.getLoadedPlaylist();
        this.playlist = playlist;
        loadTrack(startTrack);
      }
    }

    LinearLayout placeholder = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, placeholder);

    // The volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Initial tint from the toolbar theme; onToolbarSwatchReady may replace it with the swatch
    // text color later.
    applyColor(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Builds the play button's context menu. The entries depend on the cache service and playlist,
   * so until the cache service binds the menu has only its title. An uncached downloadable item
   * can offer download, cancel and stream; otherwise play appears unless this track is already
   * playing. Pause and stop follow the service state for this track, rewind needs a position above
   * zero and delete needs a cached file.
   */
  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) {
      return;
    }
    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null) {
      final AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentUri())) {
        // Both download entries need downloads switched on and canDownload true, so a file already
        // queued or downloading gets only the cancel entry.
        if (downloadsEnabled && canDownload(getCurrentUri())) {
          addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY,
              R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, CONTEXT_MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentUri())) {
          addMenuItem(menu, CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }

        boolean canStream = false;
        if (audioCacheService != null) {
          String uri = getCurrentUri();
          final CacheItem.CacheState cacheState;
          cacheState = audioCacheService.getStatus(uri);
          // Streaming is offered unless the item is already streaming, downloading, downloaded,
          // playing or paused; NONE, QUEUED, STOPPED, CANCELLED or ERROR allow it.
          canStream = cacheState != CacheItem.CacheState.STREAMING
              && cacheState != CacheItem.CacheState.DOWNLOADING
              && cacheState != CacheItem.CacheState.DOWNLOADED
              && cacheState != CacheItem.CacheState.PLAYING
              && cacheState != CacheItem.CacheState.PAUSED;
        }
        if (canStream) {
          addMenuItem(menu, CONTEXT_MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
        }

        if (isCurrentTrackActive()) {
          if (audioService.isPlaying()) {
            addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
          }
        }
        if (isCurrentTrackActive()) {
          if (audioService.isPlaying() || audioService.isPaused()) {
            addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
          }
        }
      } else if (audioService == null) {
        // Here audioService is null, so isCurrentTrackActive is false and play is always added
        // without touching the service.
        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
          addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
        }
      } else {
        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
          addMenuItem(menu, CONTEXT_MENU_ITEM_PLAY, R.string.audio_context_menu_play);
        }
        if (isCurrentTrackActive()) {
          if (audioService.isPlaying()) {
            addMenuItem(menu, CONTEXT_MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
          }
        }
        if (isCurrentTrackActive()) {
          if (audioService.isPlaying() || audioService.isPaused()) {
            addMenuItem(menu, CONTEXT_MENU_ITEM_STOP, R.string.audio_context_menu_stop);
          }
        }
      }
      // Reads the field directly, so after onStop and before the bar is looked up again the rewind
      // entry is left out.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, CONTEXT_MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
      }
      if (audioCacheService.isCached(getCurrentUri())) {
        addMenuItem(menu, CONTEXT_MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Keeps the menu items that other methods toggle later; findItem returns null for any item the
   * menu resource lacks, and every user checks for null.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // When sharing is on the share item is always shown in the toolbar with the share icon;
    // otherwise it is removed from the menu.
    if (shareEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout placeholder = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, placeholder);
  }

  /**
   * Switches to the playlist loaded now, if any, and shows the requested track; without a
   * TRACK_INDEX extra the shown track stays.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist currentPlaylist = Podcast30505_PlaylistManager.getLoadedPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }
      int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
      if (startTrack != -1) {
        loadTrack(startTrack);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      // Builds "title (author, album, date) uri" from the parts that exist. Author "A", album "B"
      // and a parsable date give "Ep (A, B, date) uri"; with only album it is "Ep (B) uri". A date
      // that does not parse is left out, so an item with only such a date gives "Ep () uri".
      // Without a playlist the activity title is shared.
      case R.id.share: {
        String url = "";
        String info = "";
        String title = getTitle().toString();
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            info = audioItem.title;
            String author = audioItem.artist;
            String subtitle = audioItem.album;
            String date = audioItem.date;
            boolean haveAuthor = author != null && author.length() > 0;
            boolean haveSubtitle = subtitle != null && subtitle.length() > 0;
            boolean haveDate = date != null && date.length() > 0;
            if (haveAuthor || haveSubtitle || haveDate) {
              info = info + " (";
              if (haveAuthor) {
                info = info + author;
                if (haveSubtitle) {
                  info = info + ", " + subtitle;
                }
                if (haveDate) {
                  final Date pubDate = DateParser.parse(date);
                  if (pubDate != null) {
                    info += ", " + DateUtils
                        .formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (haveSubtitle) {
                info += subtitle;
                if (haveDate) {
                  final Date pubDate = DateParser.parse(date);
                  if (pubDate != null) {
                    info += ", " + DateUtils
                        .formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (haveDate) {
                final Date pubDate = DateParser.parse(date);
                if (pubDate != null) {
                  info += DateUtils
                      .formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }

              info += ")";
            }
            info += " ";
            url = audioItem.uri;
            final String itemUrl = url;
            info += itemUrl;
          }
          // Also runs when the item is missing, so info is then "" and the shared text carries an
          // empty title.
          title = info;
        }
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        startActivity(sendIntent);
        break;
      }
      // Same steps as the rewind context entry: the stored progress is reset for any active
      // playlist, the service and bar only when on this track.
      case R.id.rewind: {
        if (isPlaylistActive()) {
          if (isCurrentTrackActive()) {
            audioService.seekTo(0);
          }
          if (audioCacheService != null && playlist != null) {
            final AudioItem item1 = playlist.getItem(trackIndex);
            if (item1 != null) {
              audioCacheService.setProgress2(item1.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }
      case R.id.stop: {
        if (isPlaylistActive()) {
          Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      }
      case R.id.download: {
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false);
        } else {
          Intent intent =
              new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                  AudioCacheService.class);
          intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteFile(getCurrentUri());
        } else {
          Intent intent =
              new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(),
                  AudioCacheService.class);
          intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;
      // Loads the playlist's current track; when there is none, or no playlist, a toast says why.
      case R.id.goto_current_track: {
        String msg = null;
        if (playlist != null) {
          int position = playlist.getCurrentIndex();
          if (position != -1) {
            loadTrack(position);
            break;
          } else {
            msg = getString(R.string.no_current_track);
          }
        } else {
          msg = getString(R.string.error_no_playlist);
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      }
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the blink timer so it no longer touches the time view after the activity is destroyed.
    blinkTimer.stop();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Recomputes every visibility each time the menu is prepared, including the downloadsEnabled
   * switch, which updateDownloadMenuItems does not consult.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoCurrentTrackItem != null) {
      if (playlist == null || audioService == null) {
        gotoCurrentTrackItem.setVisible(false);
      } else {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        boolean hasCurrentTrack = currentTrackIndex != -1;
        boolean isDifferentTrack = currentTrackIndex != trackIndex;
        // Go-to is shown only when the service holds this playlist, the playlist has a current
        // track and that track is not the one shown.
        gotoCurrentTrackItem.setVisible(isSamePlaylist && hasCurrentTrack && isDifferentTrack);
      }
    }

    if (!downloadsEnabled || audioCacheService == null || playlist == null) {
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
      final String uri = getCurrentUri();
      boolean downloadable;
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isDownloadable() && !audioCacheService.isCached(uri)) {
        downloadable = true;
      } else {
        downloadable = false;
      }
      if (downloadItem != null) {
        downloadItem.setVisible(downloadable && canDownload(uri));
      }
      if (cancelDownloadItem != null) {
        // Cancel counts both QUEUED and DOWNLOADING here.
        cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri()));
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
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores -1 when no track was loaded; onCreate then restores -1 and onStart falls back to the
    // launch intent.
    outState.putInt(SAVED_INDEX, trackIndex);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (playlist == null) {
      playlist = Podcast30505_PlaylistManager.getLoadedPlaylist();
    }
    if (playlist != null) {
      // A track from a saved state or an earlier start wins over the launch intent's TRACK_INDEX.
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int startTrack = intent.getIntExtra("TRACK_INDEX", -1);
          if (startTrack != -1) {
            loadTrack(startTrack);
          }
        }
      }
    }

    playbackMode = PodcastPreferences.getDefaultPlayMode(this);
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      // The audio service is only bound here, with player type 2 in the START intent; it is
      // started only when play is pressed, through startAndBindAudio.
      Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      startService(intent);
      // The cache service is started and bound, so it keeps running for downloads after onStop
      // unbinds it.
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && audioCacheService != null) {
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeFile("Podcast30505_cache.dat");
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and sets the field back to null, so starts and stops stay paired.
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

    refreshSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    AudioCacheService.saveCache(this, audioCacheService);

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
    statusText = null;
    seekBar = null;
  }

  private int toolbarColor;

  /**
   * A swatch color of -1 leaves the control and header backgrounds unchanged; the text color is
   * applied in every case, and -1 there means the toolbar theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
      linearLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyColor(textColor);
  }

  /**
   * Follows the audio service's broadcasts: state changes, position updates, track changes and
   * errors. The now-playing text action is received and ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentString = intent.getAction();

      if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(intentString)) {
        String stateStr = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
        AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
        // A state change counts only when it comes from this player type, carries an item, and the
        // playlist's current index and item match the track shown here; anything else resets the
        // seek bar and buttons to idle, the bar at the shown track's saved position.
        if (playerType != 2 || playlist == null || audioItem == null
            || playlist.getCurrentIndex() != trackIndex
            || !audioItem.isSameAs(playlist.getCurrentItem())) {
          resetSeekBar();
          restoreCachedProgress(getCurrentUri());
          updatePlayPauseButtons(false);
          startStatusBlink();
          return;
        }
        // stateStr must name a PlaybackState constant; valueOf throws otherwise.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        boolean isPlaying = state == AudioService.PlaybackState.Playing;
        updatePlayPauseButtons(isPlaying);
        // Same per-state handling as the end of loadTrack, except that Stopped does not restore
        // the stored position and Playing also updates the go-to item.
        if (state == AudioService.PlaybackState.Playing) {
          refreshSeekBar();
          startStatusBlink();
          String uri = getCurrentUri();
          CacheItem.CacheState cacheState = resolveCacheState(uri, CacheItem.CacheState.PLAYING);
          showCacheStatus(cacheState);
          updateGotoItemVisibility();
        } else if (state == AudioService.PlaybackState.Paused) {
          stopStatusBlink();
          showCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
          resetSeekBar();
          startStatusBlink();
          String uri = getCurrentUri();
          CacheItem.CacheState cacheState = resolveCacheState(uri, CacheItem.CacheState.STOPPED);
          showCacheStatus(cacheState);
        } else if (state == AudioService.PlaybackState.Preparing) {
          // Check if audio is getting buffered
          startStatusBlink();

          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isDownloadable()) {
              if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)) {
                String bufferingMsg = getString(R.string.buffering);
                setStatusText(bufferingMsg);
              }
            }
          }
        }
        return;
      } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(intentString)) {
        String fileUrl = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
        if (isNowPlaying(fileUrl)) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            String currentText = TimeFormatter.formatMillis(seekPosition);
            setCurrentTime(currentText);
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress2(fileUrl, seekPosition);
          }
        }
        return;
      } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentString)) {
        return;
      } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(intentString)) {
        // The local shadows the field, so the comparison goes through Podcast30505_Episode.this.
        // The screen follows the service to a new track only when the service holds this playlist.
        int trackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
        if (trackIndex != Podcast30505_Episode.this.trackIndex && isPlaylistActive()) {
          loadTrack(trackIndex);
        }
        return;
      } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(intentString)) {
        // The error is shown only while the audio service is bound.
        if (audioService != null) {
          showCacheStatus(CacheItem.CacheState.ERROR);
        }
        return;
      }
    }
  }

  /**
   * Follows the cache service's broadcasts. Apart from the file-loaded action, each branch acts
   * only when the broadcast's URI is the shown track's URI.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String intentString = intent.getAction();

      // Only the two cache files this screen selects and merges lead to a menu update.
      if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(intentString)) {
        String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
        if (filename != null && (filename.equals("audio_cache.dat") ||
            filename.equals("Podcast30505_cache.dat"))) {
          updateDownloadMenuItems();
        }
        return;
      } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(intentString)) {
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          updateDownloadMenuItems();
        }
        return;
      } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(intentString) ||
          "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentString)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
          return;
        }

        hideDownloadProgress();
        updateDownloadMenuItems();
        showCacheStatus(CacheItem.CacheState.DOWNLOADED);

        if (audioCacheService == null || playlist == null) {
          return;
        }
        // -1 means the service is not playing or paused on this track, so only the DOWNLOADED
        // status is stored; otherwise the current position is stored with it.
        int position = -1;
        // Position and status are stored together when the service is playing or paused on this
        // track, otherwise the status alone.
        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
          position = audioService.getCurrentPosition();
        }
        if (position != -1) {
          audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
        } else {
          audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
        }
      } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(intentString)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          // "Deleted" stays for 4500 ms; the posted task then shows PLAYING or PAUSED if the
          // service is in that state, otherwise the cache state, and refreshes the menu.
          setStatusText(context.getString(R.string.status_deleted));

          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public final void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    showCacheStatus(CacheItem.CacheState.PAUSED);
                  } else if (audioCacheService != null) {
                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                  }
                } else if (audioCacheService != null) {
                  showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                }
                updateDownloadMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast30505_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
        return;
      } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(intentString)) {
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          showCacheStatus(CacheItem.CacheState.CANCELLED);
          updateDownloadMenuItems();
        }
        return;
      } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(intentString)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri())) {
          return;
        }
        String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
        // A message from the service is shown in the error_message string; without one the generic
        // ERROR label is shown.
        if (errorMessage != null && errorMessage.length() > 0) {
          setStatusText(context.getString(R.string.error_message, errorMessage));
        } else {
          showCacheStatus(CacheItem.CacheState.ERROR);
        }
        updateDownloadMenuItems();
        return;
      } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(intentString)) {
        String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
          String statusStr = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
          if (statusStr != null) {
            // statusStr must name a CacheState constant; valueOf throws otherwise.
            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
            showCacheStatus(status);
            updateDownloadMenuItems();
          }
        }
      }
    }
  }

  /**
   * Follows the file downloader's broadcasts for the shown URI: progress fills the status text and
   * progress bar, cancel and error hide the bar. The downloaded action is received and ignored;
   * the cache receiver handles completion.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentString = intent.getAction();

      if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(intentString)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          long downloadBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
          // With a known total the text shows both byte counts and the bar is sized in progress
          // units; with total 0 only the bytes so far are shown.
          if (totalBytes > 0) {
            String progress = TimeFormatter
                .formatByteProgress(context, downloadBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
            setStatusText(progress);
            int progressKB = TimeFormatter.toProgressUnits(downloadBytes);
            int totalKB = TimeFormatter.toProgressUnits(totalBytes);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(totalKB);
              downloadProgress.setProgress(progressKB);
              // The bar hides itself once progress reaches the total, so the last update of a
              // finished download removes it; 512 of 1024 units shows it, 1024 of 1024 hides it.
              downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
            }
          } else {
            String progress = TimeFormatter
                .formatBytes(context, downloadBytes, context.getString(R.string.downloading_x_bytesize));
            setStatusText(progress);
          }
          updateDownloadMenuItems();
        }
        return;
      } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED".equals(intentString)) {
        return;
      } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(intentString)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          showCacheStatus(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          updateDownloadMenuItems();
        }
        return;
      } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(intentString)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusText(context.getString(R.string.error_message, errorMessage));
          } else {
            showCacheStatus(CacheItem.CacheState.ERROR);
          }
          hideDownloadProgress();
          updateDownloadMenuItems();
        }
        return;
      }
    }
  }
}
