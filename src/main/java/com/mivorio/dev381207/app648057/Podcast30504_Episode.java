/*
 * Shows one playlist episode (title, position, date, description, artist) and lets the user play,
 * pause, seek, rewind, stream, download, cancel, delete or share it. onStart picks the playlist
 * and track, binds AudioService and AudioCacheService, and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters. The fields playlist and trackIndex
 * select the shown item, and that item's uri, from getCurrentFile, is the key every receiver and
 * cache call matches on. Service references arrive later through the two ServiceConnection
 * callbacks, so most methods check them for null first. showTrack redraws the screen, while
 * updateSeekBar, updateStatusText and updateMenuItems keep player, cache and menus in step.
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
 * Displays the details of a Podcast30504 Episode and allows downloading and playing
 * the enclosure linked with the media item.
 */
public class Podcast30504_Episode extends MivorioActivity {

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is its
     * only user.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * Stays -1 until onCreate resolves it through ActivityIdResolver; showTrack passes it to
     * ActivityIdResolver.getActivityName.
     */
    int activityId = -1;
    /**
     * Index of the shown item in playlist, or -1 when none is shown. showTrack sets it only after
     * playlist.getItem returns an item, and onCreate restores it from the "Track" key written by
     * onSaveInstanceState. getCurrentFile, the menus and all play actions read the item through
     * it.
     */
    private int trackIndex = -1;

    private ProgressBar downloadProgress;
    /**
     * True from cacheConnection's onServiceConnected until onStop or a disconnect; onStart checks
     * it together with cacheServiceBinding to avoid binding a second time.
     */
    private boolean cacheServiceBound;
    /**
     * Set in onStart before bindService, so a repeated onStart while the connection is still
     * pending does not bind again; only onStop clears it.
     */
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Flipped on each BlinkTimer tick; the value read before the flip decides whether the current
     * time is shown or hidden.
     */
    private boolean blinkVisible;
    private TextView timeCurrentText;
    /**
     * Replaced by applyToolbarTint before any view is tinted; when the theme lookup finds no
     * toolbar theme, the previous color stays in use.
     */
    private int toolbarTintColor = 0xDFFFFFFF;
    /**
     * Holds the last swatch from onToolbarSwatchReady; a swatch of -1 never reaches it.
     */
    private int toolbarSwatchColor;
    private Playlist playlist;
    /**
     * The four menu items are cached by onCreateOptionsMenu and stay null until the options menu
     * exists, which is why updateMenuItems, updateGotoCurrentItem and onPrepareOptionsMenu check
     * each one for null.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView timeTotalText;
    private TextView statusText;
    private SeekBar seekBar;
    /**
     * audioBinding is set when a bind is requested, in onStart or startPlayback, and is cleared
     * only in onStop, so onStop still unbinds after a disconnect. audioBound is set only once a
     * non-null AudioService reference has been received.
     */
    private boolean audioBinding;
    private boolean audioBound;
    private AudioService audioService;
    /**
     * Static, so it applies to every instance; it gates the download entries of the context menu
     * and the download, cancel and delete options in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and context item 15; onStart replaces the default with
     * PodcastPreferences.getDefaultPlayMode on every start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created with the looper of the constructing thread; the DELETED branch of
     * AudioCacheServiceReceiver posts its delayed status restore on it.
     */
    private final Handler handler = new Handler();
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each tick toggles the current time text between visible and invisible, which makes the
     * position blink while playback is paused; startBlink runs it on the Paused state and
     * stopBlink ends it on every other state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the view up once and caches it; onStop clears the field, so the first call after a
     * restart finds the view again.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /** Gets the actual cache state requesting the state from the AudioCacheService or
     * falling back to the provided cache state if services are not available. */
    private CacheState resolveCacheState(final String file, final CacheState fallbackCacheState)
    {
        // Starts at NONE, so an unbound cache service and a file the service reports as NONE both
        // end at the fallback. For example, a Playing broadcast for a file the cache reports as
        // DOWNLOADED shows the DOWNLOADED label, while a file reported as NONE shows the PLAYING
        // fallback.
        CacheState state = CacheState.NONE;
        if (audioCacheService != null)
            state = audioCacheService.getStatus(file);
        if (state == CacheState.NONE)
            state = fallbackCacheState;
        return state;
    }

    /**
     * A value of -1 means take the text color of the theme named by the toolbar_theme attribute;
     * any other value is used as given. If that attribute resolves to 0, toolbarTintColor keeps
     * its previous value. The chosen color tints the play and pause images with SRC_IN, so only
     * their shapes take the color, and it colors the current time, status, total time, track and
     * date texts.
     */
    private void applyToolbarTint(int tintColor)
    {
        if (tintColor == -1) {
            // Use tint color based on toolbar theme
            final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
                toolbarTintColor = tintColor;
            }
        }
        else {
            toolbarTintColor = tintColor;
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
         playImage.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(toolbarTintColor);
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(toolbarTintColor);
        timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null)
            timeText.setTextColor(toolbarTintColor);
        timeText = (TextView)findViewById(R.id.track_text);
        if (timeText != null)
            timeText.setTextColor(toolbarTintColor);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(toolbarTintColor);
    }

    /**
     * startService runs first, so the service is started and not only bound; the same PLAY intent
     * then serves as the bind intent. When not yet bound the method returns, and audioConnection's
     * onServiceConnected calls updateSeekBar once the reference arrives; when already bound, the
     * seek bar is refreshed at once.
     */
    private void startPlayback(final Intent intent)
    {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Adds an item only when its id is absent, so no entry shows twice, even when
     * super.onCreateContextMenu already filled the menu.
     */
    private static void addMenuItem(final ContextMenu menu, final int itemId, final int nameId)
    {
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, nameId);
    }

    /**
     * STOPPED and READY clear the status line, and every other state shows its own label from
     * getLabel. The text view is looked up lazily and cached until onStop clears it.
     */
    private void updateStatusText(final CacheState state)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            }
            else {
                final String status = state.getLabel(this);
                statusText.setText(status);
            }
        }
    }

    /** Plays the current track, streaming or downloading it as the given mode requires. */
    private void playItem(final PlayerType mode)
    {
        // Does nothing when there is no playlist or trackIndex is out of range, so a tap before
        // showTrack has run is ignored.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // A bound service receives the playlist before the PLAY intent, so the TRACK_INDEX
            // extra indexes into this playlist; player type 2 matches the type that
            // AudioServiceReceiver accepts as its own.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local files and assets play directly from the seek bar position, and that
                // position is also saved as the item's progress so a later visit restores it.
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                    final int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(audioItem.uri, position);
                    updateStatusText(CacheState.PLAYING);
                    startPlayback(intent);
                }
                else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A cached file is played in every mode. The status reads STREAMING only when
                    // the service's current item is this file and it is still streaming; otherwise
                    // it reads PLAYING.
                    if (audioCacheService.isCached(audioItem.uri)) {
                        // Play the downloaded file
                        Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                        final int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
                        audioCacheService.setProgress2(audioItem.uri, position);
                        updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                ? CacheState.STREAMING : CacheState.PLAYING);
                        startPlayback(intent);
                        return;
                    }
                    // Streaming mode plays the remote uri. The status reads PLAYING when the
                    // service already plays this file locally; otherwise it reads STREAMING.
                    if (mode == PlayerType.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                        final int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
                        audioCacheService.setProgress2(audioItem.uri, position);
                        updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                                ? CacheState.PLAYING : CacheState.STREAMING);
                        startPlayback(intent);
                        return;
                    }
                    // Any other mode downloads the file instead of playing it, but only while its
                    // cache state is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING and the uri is
                    // non-empty. The seek position is saved before the download is requested, and
                    // a false return from download shows an error toast.
                    if (isDownloadable(audioItem.uri)) {
                        final String url = audioItem.uri;
                        if (url != null && url.length() > 0) {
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
            }
        }
    }

    /**
     * Swaps which of the two buttons is visible and points the buttons row at the opposite action.
     * With playing true, the pause button shows and a tap on the row pauses; with false, the play
     * button shows and a tap plays in playbackMode.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false without the cache service. Otherwise every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, so NONE, CANCELLED, ERROR, PAUSED and STREAMING
     * all return true.
     */
    private boolean isDownloadable(final String file)
    {
        if (audioCacheService == null)
            return false;
        final CacheState status = audioCacheService.getStatus(file);
        return (status != CacheState.QUEUED
             && status != CacheState.DOWNLOADING
             && status != CacheState.DOWNLOADED
             && status != CacheState.PLAYING);
    }

    private void startBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Besides stopping the timer, this forces the time text visible, since the last tick may have
     * left it hidden; both steps need the time view that setCurrentTimeText caches.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finishes the activity before the default back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 are the ones onCreateContextMenu adds. Stream and play break out of the switch
     * to the shared tail, and case 11 reaches it after requesting a download. Every other case
     * returns true directly, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        PlayerType playerType;
        String file;
        switch(item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    final int track = trackIndex;
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        final int requestCode = IdGenerator.nextId();
                        final PendingIntent autoplayIntent = Podcast30504.createPlaybackIntent(this, playlist, track, audioItem.title, requestCode);
                        // With the cache service bound, the download starts directly with the
                        // autoplay PendingIntent. Otherwise a DOWNLOAD intent carries the uri,
                        // AUTOPLAY true and the same PendingIntent as extras, and startService
                        // delivers the request to the service.
                        if (audioCacheService != null) {
                            file = getCurrentFile();
                            audioCacheService.startDownload(file, false, true, autoplayIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at trackIndex; nothing is
                // downloaded.
                return true;
            // A plain download takes the same two routes as case 11, but with AUTOPLAY false and
            // no PendingIntent.
            case 12: // download
                if (audioCacheService != null) {
                    file = getCurrentFile();
                    audioCacheService.download(file, false);
                }
                else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancelling needs the bound service; without it, the choice is dropped with no
            // feedback.
            case 13: // cancel download
                if (audioCacheService != null) {
                    file = getCurrentFile();
                    audioCacheService.cancelDownload(file);
                }
                return true;
            case 14: // stream
                playerType = PlayerType.STREAM;
                playItem(playerType);
                break;
            case 15: // play (default playback mode)
                playerType = playbackMode;
                playItem(playerType);
                break;
            // Pause and stop act only on this activity's playback. Pause needs the service to be
            // on this very track, while stop only needs the service to hold this playlist.
            case 16: // pause
                if (isCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // The service seeks to 0 only when it plays this track, but the item's saved progress
            // is set to 0 in either case, so the next play starts from the beginning. The seek bar
            // is reset only for the playing track.
            case 18: // rewind
                if (isPlaylistActive()) {
                    if (isCurrentTrack())
                        audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            audioCacheService.setProgress2(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Delete goes through the bound service when there is one; otherwise a DELETE intent
            // carrying the uri starts the service to do it.
            case 19: // delete
                if (audioCacheService != null) {
                    file = getCurrentFile();
                    audioCacheService.deleteFile(file);
                }
                else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true; // Success
    }

    /**
     * Single instances, so updatePlayPauseButtons can swap the row's listener back and forth
     * without allocating new ones.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view)
        {
            playItem(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view)
        {
            pausePlayback();
        }
    }

    /**
     * True when the bound service holds this playlist, on whatever track; isCurrentTrack adds the
     * track check.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Decides whether the cancel entries show; returns false without the cache service.
     */
    private boolean isQueuedOrDownloading(final String file)
    {
        if (audioCacheService == null)
            return false;
        final CacheState status = audioCacheService.getStatus(file);
        return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
    }

    private boolean isCurrentTrack()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null and empty names never match, so broadcasts with no file extra are ignored, and so is
     * the empty result getCurrentFile gives when nothing is shown.
     */
    private boolean isCurrentFile(final String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Acts only when the service plays this playlist on trackIndex. The cache entry is marked
     * PAUSED before the PAUSE intent is sent, so the cache state changes before the service is
     * asked to pause.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null) {
            boolean isCurrentFile = isPlaylistActive()
                        && audioService.currentTrackIndex == trackIndex;
            if (isCurrentFile) {
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Each branch except LOADED compares the broadcast's file with getCurrentFile, so events for
     * other episodes are dropped; LOADED is matched by cache file name instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // Only the two cache files this activity selects and merges in onServiceConnected
                // cause a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30504_cache.dat")))
                    updateMenuItems();
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile()))
                    updateMenuItems();
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
                 || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already cached file both land here: the progress bar
                // hides, the menus update and the status reads DOWNLOADED.
                final String from = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheState.DOWNLOADED);
                    // The DOWNLOADED status is written back to the cache. When this track is
                    // playing or paused, the live position is saved with it: a player at 83000 ms
                    // stores progress 83000 together with the status. Otherwise only the status is
                    // set.
                    if (from != null && audioCacheService != null && playlist != null) {
                        int progress = -1;
                        if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                            progress = audioService.getCurrentPosition();
                        if (progress != -1) {
                            // set progress and download status
                            audioCacheService.setProgressAndStatus(from, progress, CacheState.DOWNLOADED);
                        } else {
                            // set download status
                            audioCacheService.setStatus(from, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    // Shows the deleted message and a toast at once. After 4500 ms the message
                    // gives way to the player state (PLAYING or PAUSED) or, failing that, to the
                    // cache state, and the menus refresh.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        updateStatusText(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        updateStatusText(CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                else if (audioCacheService != null)
                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast30504_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) { // Download was canceled
                final String from = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    updateStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) { // A download error occurred
                final String from = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        updateStatusText(CacheState.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final String statusName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must name a CacheState constant, because Enum.valueOf
                        // throws IllegalArgumentException for any other name.
                        final CacheState status = CacheState.valueOf(statusName);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Writes free text that bypasses the CacheState labels; the next updateStatusText call
     * replaces it.
     */
    private void setStatusMessage(final String message)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /** Service connection to bind with AudioCacheService */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast requires the service to return a ServiceBinder. Its reference may yield
            // null, and then only the bound flag changes.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // audio_cache.dat is selected first, then Podcast30504_cache.dat is merged;
                // onStart repeats the same pair when the service is already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast30504_cache.dat");
                if (playlist != null) {
                    final String filename;
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        filename = track.uri;
                        // Shows the cache state of the shown item right away, since showTrack may
                        // have run before the service connected.
                        updateCacheStatus(filename); // Update status text
                        // Saved progress is restored only when the player does not have this track
                        // prepared, so it never overwrites the live position shown by updateSeekBar.
                        if (audioService == null || !audioService.isPrepared()
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.currentTrackIndex != trackIndex) {
                            restoreSavedProgress(filename);
                        }
                    }
                    // Refreshes download, cancel and delete now that the cache state is known;
                    // before the connection they were hidden.
                    updateMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears only the reference and the bound flag; cacheServiceBinding stays set until
            // onStop, so onStop still unbinds.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Returns the seek bar progress in milliseconds, or 0 without the view. Play actions send it
     * as SEEK_TO and save it as the item's progress.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Leaves the status line unchanged when the cache service is not bound.
     */
    private void updateCacheStatus(final String filename)
    {
        if (audioCacheService != null) {
            final CacheState status = audioCacheService.getStatus(filename);
            updateStatusText(status);
        }
    }

    /**
     * Gives the uri of the shown item, or an empty string when there is no playlist or no item at
     * trackIndex. Every broadcast and cache call compares against this value.
     */
    private String getCurrentFile()
    {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            return (item != null) ? item.uri : "";
        }
        return "";
    }

    /**
     * Reads the position stored for filename and shows it in milliseconds. The maximum is raised
     * first because SeekBar clamps progress to its max: with max 60000 and a stored 90000, max
     * becomes 90000 and the bar shows 90000, not 60000. A value of 0 or less leaves the bar and
     * the time text unchanged.
     */
    private void restoreSavedProgress(final String filename)
    {
        if (audioCacheService != null) {
            final int progress = audioCacheService.getDownloadProgress(filename);
            if (progress > 0 && getSeekBar() != null) {
                if (seekBar.getMax() < progress) seekBar.setMax(progress);
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));

            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched in onCreate; onStart registers the three receivers on it and onStop unregisters
        // them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30504_activity_title);

        // The stub is inflated with episode_controls. NO_ID as the inflated id lets the inflated
        // root keep its own id instead of getting a new one. If inflation yields nothing, the stub
        // is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }

        // Each control gets its tap handler and is registered for the context menu, so a long
        // press on the play button, the pause button or the row opens onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Find activity id
        if (activityId == -1)
            activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30504");

        // Restores the shown index written by onSaveInstanceState; onStart then shows that track
        // once the playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                final int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30504_PlaylistManager.getLastPlaylist();
                showTrack(track);
            }
        }

        // Loads a banner into contentAdLayout; onDelayedAdLoad repeats this.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Podcast30504_Episode.this, adLayout);

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Use tint color based on toolbar theme
        applyToolbarTint(-1);
    }

    /** Updates the play/pause icons and progress bar according to the current
     *  playback state.
     * */
    private void updateSeekBar()
    {
        // Finds the seek bar again on each call instead of using getSeekBar's cache. Without a
        // bound service the method returns before the listener and the buttons are set up.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null)
                return;
            boolean isCurrentFile = (playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex);
            // When the player is prepared on this track, the bar shows the live position against
            // getDuration. Only while playing does it schedule progressUpdater one second ahead to
            // keep the bar moving.
            if (audioService.isPrepared() && isCurrentFile) {
                seekBar.setMax(audioService.getDuration());
                final int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int total = audioService.getDuration();
                setTotalTimeText(total > 0 ? TimeFormatter.formatMillis(total) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Otherwise the stored progress is shown, or 0:00 when there is none. Without the
                // cache service or an item, only the bar resets and the time text is left as it
                // is.
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(trackIndex);
                if (audioCacheService != null && audioItem != null) {
                    final int progress = audioCacheService.getDownloadProgress(audioItem.uri);
                    if (progress > 0) {
                        if (seekBar.getMax() < progress) seekBar.setMax(progress);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Each call installs a new listener that replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user are handled, so the setProgress calls made by the
                    // updaters never seek the player or overwrite the saved position.
                    if (!fromUser) {
                        return;
                    }
                    // With the service bound, a drag seeks the player only when it is on this
                    // track. The time text and the item's saved progress follow the drag in either
                    // case, so a later play starts at the dragged spot through getSeekPosition.
                    // With no service bound, the drag moves only the bar.
                    if (audioService != null) {
                        boolean updatePlayingImage = (playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex);
                        if (updatePlayingImage) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(getCurrentFile(), progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // The pause button shows only when the service is playing and is on this track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentFile);
        }
    }

    /**
     * Looks the view up once and caches it until the activity is destroyed.
     */
    private void setTotalTimeText(final String text)
    {
        if (timeTotalText == null)
            timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(text);
    }

    /**
     * Looks the view up once and caches it; this cached view is also the one the blink timer and
     * stopBlink toggle.
     */
    private void setCurrentTimeText(final String text)
    {
        if (timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(text);
    }

    /**
     * setIntent makes later getIntent calls return the new intent. The playlist is replaced only
     * when the manager has one, and a missing TRACK_INDEX (-1) keeps the current track.
     */
    @Override
    protected void onNewIntent(final Intent intent)
    {
        if (intent != null) {
            setIntent(intent);
            final Playlist loadedPlaylist = Podcast30504_PlaylistManager.getLastPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            // Show track from intent
            final int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
                showTrack(track);
        }
    }

    /**
     * Recomputes the visibility of download, cancel and delete, and invalidates the menu only when
     * one of them changed, which makes Android run onPrepareOptionsMenu again. changed acts as a
     * bit set whose only flag is bit 1.
     */
    private void updateMenuItems()
    {
        int changed = 0;
        if (audioCacheService != null && playlist != null) {
            final String filename = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            // Download shows for a remote, uncached item whose state allows a download. Cancel
            // needs DOWNLOADING here, while onPrepareOptionsMenu also shows it for QUEUED. Delete
            // needs a remote item that is cached.
            final boolean isDownloadable = (item != null) && item.isRemote() && !audioCacheService.isCached(filename);
            if (downloadItem != null) {
                final boolean downloadable = isDownloadable && this.isDownloadable(filename);
                if (downloadItem.isVisible() != downloadable) {
                    downloadItem.setVisible(downloadable);
                    changed |= 1;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean cancelable = isDownloadable && (audioCacheService != null && audioCacheService.getStatus(filename) == CacheState.DOWNLOADING);
                if (cancelDownloadItem.isVisible() != cancelable) {
                    cancelDownloadItem.setVisible(cancelable);
                    changed |= 1;
                }
            }
            if (deleteItem != null) {
                final boolean deleteable = (item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFile());
                if (deleteItem.isVisible() != deleteable) {
                    deleteItem.setVisible(deleteable);
                    changed |= 1;
                }
            }
        }
        else {
            // Without the cache service or a playlist, all three items are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed |= 1;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed |= 1;
                }
            }
            if (deleteItem != null) {
                final boolean deleteable = false;
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(deleteable);
                    changed |= 1;
                }
            }
        }
        if ((changed & 1) != 0) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Builds the long-press menu for the shown item. Missing, local or cached items get play,
     * pause and stop as the player state allows; remote uncached items get download, cancel,
     * stream, pause and stop. Rewind and delete can follow either group. For example, a remote
     * uncached item in state NONE with nothing playing gets download and play, download, and
     * stream.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service or a playlist, the menu has only its header title.
        if (audioCacheService != null && playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if ((item == null) || !item.isRemote() || audioCacheService.isCached(getCurrentFile())) {
                // With no service bound, isCurrentTrack is false, so the left operand
                // short-circuits and play is always added.
                if (audioService == null) {
                    if (!isCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                else {
                    if (!isCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrack() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause); // pause
                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play); // download and play
                    addMenuItem(menu, 12, R.string.audio_context_menu_download); // download
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download); // cancel download
                }
                final String filename = getCurrentFile();
                boolean isStreamable = true;
                if (audioCacheService != null) {
                    CacheState cacheState = audioCacheService.getStatus(filename);
                    // Stream is left out while the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    if (cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING
                            || cacheState == CacheState.DOWNLOADED || cacheState == CacheState.PLAYING
                            || cacheState == CacheState.PAUSED) // Already streaming, downloading or playing
                        isStreamable = false;
                }
                if (isStreamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream); // stream
                }
                if (isCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause); // pause
                if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            // Reads the cached seekBar field, which is null after onStop until the next lookup;
            // rewind shows only when the position is above 0.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            // Delete is offered whenever the file is cached, after either branch.
            if (audioCacheService.isCached(getCurrentFile())) { // Delete file from disk only if it is in cache
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
     }

    /**
     * Caches the download, cancel, delete and go-to items for the later visibility updates. When
     * sharing is on, the share item is kept as an always-shown action with its icon; otherwise it
     * is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The download, cancel, delete, stop and rewind options act like context items 12, 13, 19, 17
     * and 18.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.download:
                if (audioCacheService != null) {
                    final String from = getCurrentFile();
                    audioCacheService.download(from, false);
                }
                else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    final String from = getCurrentFile();
                    audioCacheService.cancelDownload(from);
                }
                return true;
            case R.id.delete: // Delete file in file system
                if (audioCacheService != null) {
                    final String from = getCurrentFile();
                    audioCacheService.deleteFile(from);
                }
                else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current index; -1 means the playlist has no current item,
            // and a toast says so.
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int currentItem = playlist.getCurrentIndex();
                    if (currentItem != -1) {
                        showTrack(currentItem);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Builds "title (artist, album, date) uri", dropping each missing part along with its
            // comma; for example, title "Ep 5" with only the album "News" gives "Ep 5 (News) "
            // followed by the uri. The date is reformatted as an abbreviated date and left out if
            // it cannot be parsed. With no playlist the activity title is used, and with no item
            // the text is empty. The result fills the listening_to string and goes out as an
            // ACTION_SEND plain-text intent.
            case R.id.share:
                String shareMessage = "";
                shareMessage = getTitle().toString();
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        shareMessage = item1.title;
                        final String artist = item1.artist;
                        final String album = item1.album;
                        final String date = item1.date;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            shareMessage += " (";
                            Date parsedDate;
                            if (hasArtist) {
                                shareMessage += artist;
                                if (hasAlbum)
                                    shareMessage += ", " + album;
                                if (hasDate) {
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        shareMessage += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                shareMessage += album;
                                if (hasDate) {
                                    parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        shareMessage += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    shareMessage += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            shareMessage += ")";
                        }
                        shareMessage += " ";
                        shareMessage += item1.uri;
                    }
                    else {
                        shareMessage = "";
                    }
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareMessage));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.rewind: // Rewind by seeking to position 0
                if (isPlaylistActive()) {
                    if (isCurrentTrack())
                        audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            audioCacheService.setProgress2(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recomputed each time Android prepares the options menu, including after
     * supportInvalidateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Go-to shows only when the service holds this playlist, the playlist has a current item,
        // and that item is not the one on screen.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                final boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                final int current = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(playlistActive && current != -1 && current != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        // Follows the same rules as updateMenuItems, except that the downloadEnabled switch hides
        // all three items and cancel also shows for QUEUED.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String filename = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isDownloadable = (item != null) && item.isRemote() && !audioCacheService.isCached(filename);
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && isDownloadable(filename));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
            if (deleteItem != null) {
                final boolean deleteable = (item != null) && item.isRemote() && audioCacheService.isCached(getCurrentFile());
                deleteItem.setVisible(deleteable);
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Podcast30504_Episode.this, adLayout);
    }

    /**
     * Looks the progress bar up once, then hides it.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Handles download progress, cancellation and errors for the shown file, keeping the progress
     * bar and the status line current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    // With a known total, the status reads x of y and the bar shows the ratio,
                    // hiding itself once progress reaches max. With a total of 0, only the bytes
                    // received so far are shown and the bar is left untouched. The byte counts are
                    // longs while ProgressBar takes ints, so both pass through toProgressUnits
                    // first.
                    final long progressBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
                    int progress;
                    int max;
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        progress = TimeFormatter.toProgressUnits(progressBytes);
                        max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Runs on every progress broadcast; updateMenuItems invalidates the menu only
                    // when a visibility actually changes.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) { // Download was canceled
                final String from = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    // Cancel and error end the same way: a status, a hidden bar and refreshed
                    // menus. An error that carries a message shows that text instead of the ERROR
                    // label.
                    updateStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        updateStatusText(CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts only to broadcasts about the track on screen. sameItem needs player type 2, the
     * playlist's current index equal to trackIndex, and an item equal to the playlist's current
     * item. Any other item resets progress to the shown track's saved position, shows Play and
     * stops the blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
                boolean sameItem = (playerType == 2)
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem());
                if (sameItem) {
                    // The STATE extra must name a PlaybackState constant. Playing refreshes the
                    // seek bar, which restarts progressUpdater when the service is prepared on
                    // this track, and shows the cache state when the cache knows the file. Paused
                    // blinks, Stopped sets the bar to 0:00, and Preparing shows buffering for a
                    // remote file that is not cached.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        updateStatusText(CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                if (audioItem.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))
                                        setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Only a Playing state re-checks the go-to option here.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    resetProgress();
                    restoreSavedProgress(getCurrentFile());
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // A position report for the shown file moves the bar and the time text, and saves
                // the position as the item's progress.
                final String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (isCurrentFile(file)) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(file, seekPosition);
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only while the service holds this playlist;
                // an index with no item, including -1, leaves showTrack with nothing to do.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive())
                    showTrack(newTrackIndex);
            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Invalidates the options menu only when the go-to visibility actually changes.
     */
    private void updateGotoCurrentItem()
    {
        if (gotoCurrentItem != null) {
            final boolean oldVisible = gotoCurrentItem.isVisible();
            final boolean newVisible = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (oldVisible != newVisible) {
                gotoCurrentItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the bar and the time text to zero without touching the saved progress.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Uses the same binder contract as cacheConnection; a null reference leaves audioBound
            // false.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null)
                return;
            audioBound = true;
            updateSeekBar();
            if (playlist != null) {
                // Reconciles playlists. An empty service takes ours; the same playlist makes this
                // activity adopt the service's instance, so both share one object. A different
                // playlist replaces the service's one only while it is not Preparing, Playing or
                // Paused, so an episode running from another playlist keeps playing.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                } else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing
                        && currentPlaylist.playbackState != AudioService.PlaybackState.Playing
                        && currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // Set new playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // Starts the blink when the service is paused on this very item, so a paused
                // episode blinks without waiting for a new state broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        startBlink();
                }
            }
            else {
                // When this activity holds no playlist, it adopts the service's playlist if that
                // playlist has items, the player type is 2, and it names this activity class or a
                // tag contained in its class name. The service's current index is then shown.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null)
                        && (currentPlaylist.size() > 0)
                        && (audioService.getPlayerType() == 2)) {
                    String className1 = Podcast30504_Episode.this.getClass().getName();
                    if (className1.equals(currentPlaylist.activityClassName)
                            || className1.contains(currentPlaylist.activityTag)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clears only the reference and the bound flag; audioBinding stays set, so onStop
            // still unbinds.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Polls once per second while playing. When the service is paused or stopped it stops
     * rescheduling itself, and updateSeekBar starts it again on the next Playing state. The bar
     * moves only when the service is on this track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                final boolean updatePlayingStatus = (playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex);

                if (updatePlayingStatus) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * An index without an item changes nothing, so trackIndex keeps its old value.
     */
    private void showTrack(int track)
    {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {

                trackIndex = track;
                String title = audioItem.title;
                String description = audioItem.description;

                String dateText = "";
                // A parsed date becomes a span relative to now, at minute resolution with
                // abbreviated units. An unparsable date is shown as its raw string, and a missing
                // one hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        CharSequence relativeTimeText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateText = relativeTimeText.toString();
                    }
                    else {
                        dateText = audioItem.date;
                    }
                }

                TextView text = (TextView)findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(title);
                }

                text = (TextView)findViewById(R.id.track_text);
                String trackText = "";
                // The position is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to
                // the x_of_y string.
                if (trackIndex != -1 && playlist != null)
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackText.length() > 0) {
                    if (text != null) {
                        text.setText(trackText);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView)findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (text != null) {
                        text.setText(dateText);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                text = (TextView)findViewById(R.id.description_text);
                if (text != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // it is.
                    if (description == null)
                        description = getString(R.string.no_description);
                    text.setText(description);
                }

                // Show artist
                TextView headingText = (TextView)findViewById(R.id.artist_heading);
                View headingLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                // The artist heading, divider and text are shown together, and only for a
                // non-empty artist.
                final String artist = audioItem.artist != null ? audioItem.artist : "";
                if (artist.length() > 0) {
                    if (headingText != null)
                        headingText.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingText != null)
                        headingText.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                updateCacheStatus(audioItem.uri);

                // The download bar stays only while this file is DOWNLOADING, so a bar left over
                // from another episode disappears.
                CacheState cacheState = audioCacheService != null ?
                        audioCacheService.getStatus(audioItem.uri) : CacheState.NONE;
                if (cacheState != CacheState.DOWNLOADING)
                    hideDownloadProgress();
                // duration is in seconds and the seek bar in milliseconds, so 1800 s gives a max
                // of 1800000. A duration of 0 or less leaves the total text and the max unchanged.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(audioItem.duration * 1000);
                }
                // The stored progress is shown first, so that when the player is Playing,
                // updateSeekBar below replaces it with the live position.
                restoreSavedProgress(audioItem.uri);
                updateGotoCurrentItem();

                updateMenuItems(); // Update download, cancel and delete items

                // Applies the service's overall playback state the same way AudioServiceReceiver
                // handles a state broadcast, so the screen is right without waiting for the next
                // one. Stopped shows the stored progress again after the reset.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) { // Paused
                        startBlink();
                        updateStatusText(CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        restoreSavedProgress(audioItem.uri);
                        stopBlink();
                        updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem audioItem1 = playlist.getItem(trackIndex);
                            if (audioItem1 != null) {
                                if (audioItem1.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.isCached(audioItem1.uri))
                                        setStatusMessage(getString(R.string.buffering));
                                }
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
     * Stores the shown index under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle state)
    {
        super.onSaveInstanceState(state);
        state.putInt("Track", trackIndex);
    }
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops the blink timer so no tick touches the view after destruction.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        blinkTimer.stop();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Takes the last playlist from Podcast30504_PlaylistManager only when none is held. It
        // then shows the saved trackIndex or, failing that, the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast30504_PlaylistManager.getLastPlaylist();
        }
        if (playlist != null) {
            // Show track from intent or state
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentTrackIndex != -1)
                        showTrack(currentTrackIndex);
                }
            }
        }

        // Read again on each start, so a changed preference takes effect when the user returns.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind audio service
        if (!audioBound) {
            // The audio service is only bound here, with a START intent carrying player type 2;
            // startPlayback is what starts it once playback is requested.
            if (!audioBinding) {
                audioBinding = true;
                Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Start and bind/select cache service
        if (!cacheServiceBound) {
            // The cache service is started as well as bound, so its life does not depend on this
            // binding alone. BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's
            // visibility.
            if (!cacheServiceBinding) {
                cacheServiceBinding = true;
                Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
            }
        }
        else if (cacheServiceBound) {
            // When the binding is already live, onServiceConnected will not run again, so the
            // cache files are selected and merged here.
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast30504_cache.dat");
            }
        }

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field, so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // If the audio service has not connected yet, this returns early; audioConnection calls it
        // again on connect.
        updateSeekBar();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleColor)
    {
        // A swatch of -1 means none: the backgrounds stay as they are, but the title color still
        // tints the controls.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTint(titleColor);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The cache is saved before the service reference is dropped below.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinds when bound or when a bind is pending, then resets the flags so the next onStart
        // binds again.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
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
        // Cleared so these views are looked up again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent activities come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Both the analytics title and the analytics type are fixed strings.
        return getString(R.string.Podcast30504_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
}
