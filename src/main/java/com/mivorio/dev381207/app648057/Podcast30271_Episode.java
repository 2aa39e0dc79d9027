/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services, an audio player service and an audio cache service. onStart binds both
 * services and registers three local broadcast receivers. The connection callbacks, the receivers
 * and the menu handlers all feed into loadTrack, updateSeekBar, showCacheStatus and
 * updateMenuItems, which keep the title, seek bar, time text, status line and menus in step.
 * Playback starts by sending action intents to the audio service, and each play, drag or rewind
 * also stores the episode position in the cache service, so the seek bar can show a saved position
 * when the episode is not the one playing. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so either service reference may be null until the next connection
 * callback.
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
 * Player type 2 is the value this screen writes into the audio service and its intents. It is also
 * the value checked on STATE_CHANGED broadcasts and when adopting the service's playlist, so
 * playback started elsewhere is not reflected here.
 */
public class Podcast30271_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate resolves it through ActivityIdResolver.
     */
    int activityId = -1;
    /**
     * Playlist index of the episode on screen, which may differ from the service's current track;
     * -1 means no episode is shown. loadTrack changes it only after the playlist returns an item
     * for the new index, and it survives recreation under the key Track.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = true;
    /**
     * Static, so it is shared by every instance. When false, the context menu omits its two
     * download entries and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadsEnabled = true;
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();
    /**
     * audioBound turns true only in onServiceConnected, while audioBindRequested is set as soon as
     * bindService is called. onStart checks both so it never binds twice, and onStop unbinds when
     * either is set, which covers a bind whose callback has not arrived yet.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Same pair of flags for the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Mode used by the play button and the context menu's play item; onStart replaces this default
     * with the stored preference.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Runs the delayed status refresh that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloadReceiver;
    private TextView statusText;
    private Playlist playlist;
    /**
     * Menu item references stay null until onCreateOptionsMenu runs, so every method that toggles
     * them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    private TextView currentTimeText, totalTimeText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the header texts; applyThemeColor overwrites it with
     * the accent or the theme's tint.
     */
    private int iconColor = 0xdfffffff;

    /**
     * Both references come from the binder's serviceReference. They are null before connection,
     * after disconnection and after onStop, so each use checks them.
     */
    private AudioService audioService = null;
    private AudioCacheService cacheService = null;

    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Kept as single instances so setPlayingState can swap the click target of the buttons view
     * between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding is asynchronous, so this runs some time after onStart returns. It reconciles
            // this screen's playlist with the one the service already holds.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // When the reference yields null, audioBound stays false and nothing is updated.
            if (audioService == null) return;
            audioBound = true;
            // The seek bar is synced before the playlist decision so a live position shows as soon
            // as the service is known.
            updateSeekBar();
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Adopting the service's own playlist instance makes getCurrentIndex and
                    // playbackState read here follow the player directly.
                    if (playlist.isSamePlaylist(p)) playlist = p;
                    else if (p.playbackState != AudioService.PlaybackState.Preparing
                            && p.playbackState != AudioService.PlaybackState.Playing
                            && p.playbackState != AudioService.PlaybackState.Paused) {
                        // Reached only when the service holds a different playlist that is not
                        // preparing, playing or paused, so opening this screen does not cut off an
                        // episode running from another playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's playlist is
                    // installed and tagged with player type 2.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu items depend on the service state, so the menu is rebuilt now that the
                // service is known.
                supportInvalidateOptionsMenu();
                // When the shown episode is the paused current track, stopBlink starts the blink
                // timer so the paused time flashes.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        stopBlink();
                }

            } else {
                // No playlist on this screen yet: the service's playlist is adopted only if it is
                // non-empty, tagged with player type 2 and names this activity class exactly or
                // through its activity tag, and then its current track is shown.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                    String audioActivity = Podcast30271_Episode.this.getClass().getName();
                    if (audioActivity.equals(p.activityClassName) || audioActivity.contains(p.activityTag)) {
                        playlist = p;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }
    };


    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // cacheBound is set even if the reference is null; the null check below then skips all
            // cache work.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared cache file and then merges this podcast's cache file. onStart
                // repeats the same pair when a binding already exists, and a LOADED broadcast
                // naming either file refreshes the menu.
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeFile("Podcast30271_cache.dat");
                if (playlist != null) {
                    // Status and saved position can only be read once the cache service is
                    // available, so this repeats the cache-dependent part of loadTrack for the
                    // shown episode.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheState(item.uri);
                        // If the audio service already has this track prepared, the seek bar is
                        // left to the live player position, so the stored position in the cache
                        // cannot overwrite it.
                        boolean pausedProgress = false;
                        if (audioService != null && audioService.isPrepared() && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                            pausedProgress = true;
                        if (!pausedProgress)
                            restoreSavedProgress(item.uri);
                    }
                    // Download, cancel and delete visibility all depend on cache state, so they
                    // are recomputed once it is readable.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }

    };

    // Toggles the current time text on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick applies blinkOn and then flips it, so a shown time is hidden on the next
            // tick and shown again on the one after.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Polls the player once a second while it plays. Posting on the seek bar ties the callbacks to
     * that view, and the chain ends by itself once the service stops playing because no new post
     * is made.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrent = false;
                // The position is only shown when the service plays this playlist's shown track;
                // otherwise the tick just reschedules while playing.
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    isCurrent = true;
                if (isCurrent && audioService.currentTrackIndex != trackIndex)
                    isCurrent = false;
                if (isCurrent) {
                    int pos = audioService.getCurrentPosition();
                    // A position of zero or less is shown as 0:00.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }

    };

    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Looked up lazily because onStop clears the field and the view id is the only way back to it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A cache state wins unless it is NONE. For example, playing a file that is still DOWNLOADING
     * shows DOWNLOADING, while an unbound cache or a file it does not know falls back to
     * defaultState.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (cacheService != null)
            state = cacheService.getStatus(file);
        if (state != CacheItem.CacheState.NONE)
            return state;
        return defaultState;
    }

    /**
     * 0xffffffff acts as a marker for using the theme: the toolbar_theme attribute is resolved and
     * its text color turned into a tint. Any other value becomes the tint directly. If the
     * attribute resolves to 0, iconColor keeps its previous value.
     */
    private void applyThemeColor(int themeResourceId) {
        if (themeResourceId == 0xffffffff) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeResourceId = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, attr));
                iconColor = themeResourceId;
            }
        } else
            iconColor = themeResourceId;

        // The same tint goes to the play and pause icons and to five text views; views missing
        // from the layout are skipped.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(iconColor);
        text = (TextView) findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(iconColor);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(iconColor);
        text = (TextView) findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(iconColor);
        text = (TextView) findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(iconColor);
    }

    /**
     * startService keeps the service running after this screen unbinds. A bind is only requested
     * when not bound yet; when already bound the seek bar is refreshed at once, since no
     * connection callback will follow.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else
            updateSeekBar();
    }

    /**
     * Applies the audio service's local broadcasts to this screen; onStart registers it and onStop
     * unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlaybackState constant, since valueOf
                // below throws for any other string.
                String stateChanged = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
                // The broadcast is applied only if it is for player type 2 and the service's
                // current item is the track shown here. Any other broadcast puts this screen into
                // the idle state, at the shown track's saved position, in the else branch.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateChanged);
                    // Only Playing shows the pause button; every other state shows play.
                    setPlayingState(playbackState == AudioService.PlaybackState.Playing);
                    // Playing: updateSeekBar starts live position polling, startBlink stops the
                    // flashing and leaves the time visible, and the status comes from the cache
                    // when it has one, else PLAYING.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        String file = getCurrentFile();
                        CacheItem.CacheState state = resolveCacheState(file, CacheItem.CacheState.PLAYING);
                        showCacheStatus(state);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        // Paused: stopBlink starts the blink timer so the time flashes, and the
                        // status reads PAUSED.
                        stopBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Stopped: the seek bar and time go back to zero and the status comes from
                        // the cache, else STOPPED.
                        resetProgress();
                        startBlink();
                        String file = getCurrentFile();
                        CacheItem.CacheState state = resolveCacheState(file, CacheItem.CacheState.STOPPED);
                        showCacheStatus(state);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // Preparing: the buffering message appears only for a remote episode the
                        // cache does not hold, or whenever the cache is unbound.
                        startBlink();
                        if (playlist != null) {
                            AudioItem i = playlist.getItem(trackIndex);
                            if (i != null && i.isRemote() && (cacheService == null || !cacheService.isCached(i.uri)))
                                showStatusMessage(getString(R.string.buffering));
                        }
                    }
                    // The goto item is refreshed only when playback reaches Playing.
                    if (AudioService.PlaybackState.valueOf(stateChanged) == AudioService.PlaybackState.Playing)
                        updateGotoItem();
                } else {
                    // Zeroed first and then restored, so an episode without a saved position shows
                    // 0:00 rather than a stale value.
                    resetProgress();
                    restoreSavedProgress(getCurrentFile());
                    setPlayingState(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // Only a position for the shown episode's file moves the bar, and that position is
                // also stored in the cache.
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (isCurrentFile(file)) {
                    int pos = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    if (cacheService != null)
                        cacheService.setProgress2(file, pos);
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text

            } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change in the service follows into this screen only when both share a
                // playlist; loadTrack leaves the screen unchanged when the playlist has no item at
                // the new index.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive())
                    loadTrack(newTrackIndex);
            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }

    }

    /**
     * True when the audio service holds the same playlist as this screen, whichever track it is
     * on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * STOPPED and READY show an empty status line; every other state shows its label.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText == null)
            return;
        if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
            statusText.setText("");
        } else {
            statusText.setText(status.getLabel(this));
        }
    }

    /**
     * False while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState state = cacheService.getStatus(file);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service's current track must also be the shown episode.
     */
    private boolean isCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty file never matches, so broadcasts without a file are never applied to the
     * shown episode.
     */
    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    /**
     * Next visibility the blink runnable applies.
     */
    private boolean blinkOn;

    /**
     * Stops the blink timer and forces the current time visible, giving a steady time for the
     * Playing, Stopped and Preparing states.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer so the current time flashes; used for the Paused state.
     */
    private void stopBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * While playing, a tap on the buttons area pauses and only the pause button is visible;
     * otherwise a tap plays and only the play button is visible. The views are looked up once and
     * kept.
     */
    private void setPlayingState(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * False while the cache is unbound and for files that are queued, downloading, downloaded or
     * playing; every other state, NONE included, allows a download.
     */
    private boolean canDownload(String file) {
        if (cacheService == null)
            return false;
        CacheItem.CacheState state = cacheService.getStatus(file);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * The bar stays visible only while progress is below max: 40 of 100 shows it, 100 of 100 hides
     * it.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    private void showStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * The bar's position is the start point sent with PLAY intents and stored in the cache; 0 when
     * the bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * The shown episode's uri is the key for every cache call and broadcast filter in this class;
     * it is an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                file = item.uri;
        }
        return file;
    }

    /**
     * Switches the screen to the episode at newTrackIndex and then syncs status, seek bar, menus
     * and play state with the services. It returns without any change when there is no playlist or
     * no item at that index.
     */
    private void loadTrack(final int newTrackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(newTrackIndex);
        if (item == null) {
            return;
        }
        trackIndex = newTrackIndex;
        String title = item.title;
        String description = item.description;
        String dateString = "";
        // A parsed date is shown relative to now, abbreviated and at minute resolution; a date
        // DateParser cannot parse is shown as written.
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date t = new Date();
            if (d != null) {
                CharSequence s = DateUtils.getRelativeTimeSpanString(d.getTime(), t.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateString = s.toString();
            } else
                dateString = item.date;
        }
        String artist = item.artist != null ? item.artist : "";

        // load track title
        TextView text = (TextView) findViewById(R.id.title_text);
        if (text != null)
            text.setText(title);

        // load track number
        text = (TextView) findViewById(R.id.track_text);
        String trackNo;
        // Shown one-based: index 2 in a playlist of 10 formats x_of_y with 3 and 10.
        if (trackIndex != -1 && playlist != null) {
            trackNo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (text != null) {
                text.setText(trackNo);
                text.setVisibility(View.VISIBLE);
            }
        } else if (text != null)
            text.setVisibility(View.GONE);

        // load date
        text = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
            if (text != null) {
                text.setText(dateString);
                text.setVisibility(View.VISIBLE);
            }
        } else if (text != null)
            text.setVisibility(View.GONE);

        // load description
        text = (TextView) findViewById(R.id.description_text);
        // A null description shows the no_description text instead.
        if (text != null)
            text.setText(description == null ? getString(R.string.no_description) : description);

        // load artist
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        text = (TextView) findViewById(R.id.artist_text);
        // An empty or missing artist hides the heading, the divider line and the text together.
        if (artist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(artist);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }

        // Status from the cache first; the download bar is then hidden unless this file is
        // downloading right now.
        refreshCacheState(item.uri);
        String file = item.uri;
        CacheItem.CacheState downloadState = CacheItem.CacheState.NONE;
        if (cacheService != null)
            downloadState = cacheService.getStatus(file);
        if (downloadState != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        // A 90 second episode gives a max of 90000. Without a positive duration the previous max
        // stays, and restoreSavedProgress may still raise it.
        if (item.duration > 0) {
            // duration is in seconds, the seek bar works in milliseconds
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // The saved position is applied before the service check below, which may replace it with
        // the live position when this track is playing.
        restoreSavedProgress(item.uri);
        updateGotoItem();
        updateMenuItems();
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            setPlayingState(isPlaying);
            AudioService.PlaybackState state = audioService.getPlaybackState();
            // Same state handling as the STATE_CHANGED broadcast, applied once for the service's
            // state at load time, whichever track the service is on.
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                String f = getCurrentFile();
                CacheItem.CacheState s = resolveCacheState(f, CacheItem.CacheState.PLAYING);
                showCacheStatus(s);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                CacheItem.CacheState s = CacheItem.CacheState.PAUSED;
                showCacheStatus(s);
            } else if (state == AudioService.PlaybackState.Stopped) {
                // Zeroed and then restored, so a stopped track shows its saved position.
                resetProgress();
                restoreSavedProgress(item.uri);
                startBlink();
                String f = getCurrentFile();
                CacheItem.CacheState s = resolveCacheState(f, CacheItem.CacheState.STOPPED);
                showCacheStatus(s);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem i = playlist.getItem(trackIndex);
                    if (i != null && i.isRemote() && (cacheService == null || !cacheService.isCached(i.uri)))
                        showStatusMessage(getString(R.string.buffering));
                }
            }

        }

        String activityTitle = getActivityTitleForAnalytics();
        String s = ActivityIdResolver.getActivityName(this, activityId);
        activityTitle = "Podcast (" + s + ")";
    }

    /**
     * Adds an item only when its id is not in the menu yet, so no id appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        MenuItem item = menu.findItem(id);
        if (item == null)
            menu.add(0, id, 0, titleResId);
    }

    /**
     * Ids for the long-press menu items, matched in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_ID_PLAY_AND_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ID_STREAM = 14;
    private static final int CONTEXT_MENU_ID_PLAY = 15;
    private static final int CONTEXT_MENU_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ID_STOP = 17;
    private static final int CONTEXT_MENU_ID_REWIND = 18;
    private static final int CONTEXT_MENU_ID_DELETE = 19;

    /**
     * Builds the long-press menu for the play, pause and buttons views from the cache and player
     * state at the moment of the press.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service or a playlist the menu shows only its header.
        if (cacheService == null || playlist == null)
            return;
        AudioItem item = playlist.getItem(trackIndex);
        // A remote episode not yet cached can offer download, cancel, stream, pause and stop, but
        // never plain play.
        if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_ID_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            String file = getCurrentFile();
            CacheItem.CacheState cacheState;
            // Stream is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean showStream = cacheService != null
                    && (cacheState = cacheService.getStatus(file)) != CacheItem.CacheState.STREAMING
                    && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED
                    && cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED;
            if (showStream)
                addMenuItem(menu, CONTEXT_MENU_ID_STREAM, R.string.audio_context_menu_stream);
            if (isCurrentTrack() && audioService.isPlaying())
                addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
            if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
        } else if (audioService == null) {
            // isCurrentTrack is false whenever audioService is null, so in this branch play is
            // always added.
            if (!isCurrentTrack() || !audioService.isPlaying())
                addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
        } else {
            // Local, asset or cached episodes with a bound player: play unless this track is
            // playing, pause while it plays, stop while it plays or is paused.
            if (!isCurrentTrack() || !audioService.isPlaying())
                addMenuItem(menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
            if (isCurrentTrack() && audioService.isPlaying())
                addMenuItem(menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
            if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
        }
        // Rewind is offered whenever the bar shows a position past zero.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
        // Delete is offered for any cached file, whether or not the item is remote.
        if (cacheService.isCached(getCurrentFile()))
            addMenuItem(menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
    }


    /**
     * Only the display is reset; the position stored in the cache is left unchanged.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Does nothing while the cache is unbound, so the status line keeps its last text.
     */
    private void refreshCacheState(String file) {
        CacheItem.CacheState state;
        if (cacheService != null) {
            state = cacheService.getStatus(file);
            showCacheStatus(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Shows the position stored in the cache for file. Positions of zero or less are ignored, and
     * the bar's max is raised when the stored position exceeds it: a max of 60000 with a stored
     * 75000 becomes 75000.
     */
    private void restoreSavedProgress(String file) {
        if (cacheService != null) {
            int pos = cacheService.getDownloadProgress(file);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    if (seekBar.getMax() < pos) seekBar.setMax(pos);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                }
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Goto is visible when the player is bound, an episode is shown, the service holds this
     * playlist and its current index differs from the shown one. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem == null)
            return;
        boolean wasVisible = gotoTrackItem.isVisible();
        boolean shouldBeVisible =
                audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
        if (wasVisible != shouldBeVisible) {
            gotoTrackItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    /**
     * Sets download, cancel and delete visibility and invalidates the menu only on a change.
     * Invalidation runs onPrepareOptionsMenu, which recomputes these items by its own rules, the
     * downloadsEnabled switch included.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        // Without cache or playlist none of the three items can act, so all are hidden.
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
            if (invalidate)
                supportInvalidateOptionsMenu();
            return;
        }
        String file = getCurrentFile();
        boolean showDownloadButton = false;
        AudioItem item = playlist.getItem(trackIndex);
        // Download and cancel items are considered only for remote items that are not in the
        // cache yet; delete only for cached remote items.
        if (item != null && item.isRemote()) {
            showDownloadButton = !cacheService.isCached(file);
        }
        if (downloadItem != null) {
            boolean shouldBeVisible = showDownloadButton && canDownload(file);
            if (downloadItem.isVisible() != shouldBeVisible) {
                downloadItem.setVisible(shouldBeVisible);
                invalidate = true;
            }
        }
        if (cancelDownloadItem != null) {
            // Cancel here requires DOWNLOADING; a QUEUED file does not show it through this
            // method.
            boolean shouldBeVisible = showDownloadButton && cacheService != null && cacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING;
            if (cancelDownloadItem.isVisible() != shouldBeVisible) {
                cancelDownloadItem.setVisible(shouldBeVisible);
                invalidate = true;
            }
        }
        if (deleteItem != null) {
            // Delete requires a remote episode that the cache holds.
            boolean shouldBeVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentFile());
            if (deleteItem.isVisible() != shouldBeVisible) {
                deleteItem.setVisible(shouldBeVisible);
                invalidate = true;
            }
        }
        if (invalidate)
            supportInvalidateOptionsMenu();

    }

    /**
     * Refreshes the seek bar from the live player when it is prepared on the shown track, and from
     * the saved cache position otherwise, then reinstalls the drag listener and the play or pause
     * button. The view is looked up every time because onStop clears the field. Does nothing while
     * the audio service is unbound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrent = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                isCurrent = true;
            if (isCurrent && audioService.currentTrackIndex != trackIndex)
                isCurrent = false;
            // Live path: max becomes the player's duration in milliseconds, and polling starts if
            // the player is playing.
            if (audioService.isPrepared() && isCurrent) {
                seekBar.setMax(audioService.getDuration());
                int currentPos = audioService.getCurrentPosition();
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatMillis(currentPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total > 0) setTotalTime(TimeFormatter.formatMillis(total));
                else setTotalTime("0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // Not the live track: the saved position is shown, raising max if needed; without
                // cache or item only the bar goes to 0 and the time text is left alone.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int currentPos = cacheService.getDownloadProgress(item.uri);
                    if (currentPos > 0) {
                        if (seekBar.getMax() < currentPos) seekBar.setMax(currentPos);
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.formatMillis(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Only user drags act, and only while the player is bound. The player seeks only when
            // it is on the shown track, but the time text and the stored position always follow
            // the drag, so the next play starts there through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean audioActive = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                            audioActive = true;
                        if (audioActive) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null)
                            cacheService.setProgress2(getCurrentFile(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // noop
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // noop
                }
            });
            // The pause button shows only when the player is playing the shown track.
            setPlayingState(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Applies download progress, cancel and error broadcasts for the shown episode; broadcasts for
     * any other uri return early.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromFile == null || fromFile.length() == 0 || !fromFile.equals(getCurrentFile()))
                    return;
                // With a known total, the downloading_x_of_y_bytesize message and the progress bar
                // are shown, both in units from TimeFormatter.toProgressUnits. With a total of 0
                // or less only the byte count is shown and the bar is left as it is.
                long progress = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
                if (total > 0) {
                    String message = TimeFormatter.formatByteProgress(context, progress, total,
                            context.getString(R.string.downloading_x_of_y_bytesize));
                    showStatusMessage(message);
                    showDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
                } else {
                    String message = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                    showStatusMessage(message);
                }
                // The menu is refreshed on every progress tick so download and cancel follow the
                // download state.
                updateMenuItems();
            } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromFile == null || fromFile.length() == 0 || !fromFile.equals(getCurrentFile()))
                    return;
                showCacheStatus(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();
            } else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromFile == null || fromFile.length() == 0 || !fromFile.equals(getCurrentFile()))
                    return;
                // A non-empty error text is shown through the error_message string; otherwise the
                // ERROR label is shown.
                String errorMsg = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0)
                    showStatusMessage(context.getString(R.string.error_message, errorMsg));
                else
                    showCacheStatus(CacheItem.CacheState.ERROR);
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    /**
     * Applies cache service broadcasts for the shown episode; uris other than the shown one are
     * ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // Only the two cache files this screen selects and merges trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30271_cache.dat")))
                    updateMenuItems();
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromFile == null || fromFile.length() == 0 || !fromFile.equals(getCurrentFile()))
                    return;
                // Finished and already-cached files are handled alike: the download bar goes away
                // and the status reads DOWNLOADED.
                hideDownloadProgress();
                updateMenuItems();
                showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                // The status is recorded as DOWNLOADED, together with the player's current
                // position when the bound audio service plays or pauses this track. Otherwise, pos
                // stays -1 and only the status is stored.
                if (cacheService != null && playlist != null) {
                    int pos = -1;
                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        pos = audioService.getCurrentPosition();
                    if (pos != -1)
                        cacheService.setProgressAndStatus(fromFile, pos, CacheItem.CacheState.DOWNLOADED);
                    else
                        cacheService.setStatus(fromFile, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromFile == null || fromFile.length() == 0 || !fromFile.equals(getCurrentFile()))
                    return;
                // The deleted message stays for 4500 milliseconds; the status is then recomputed,
                // player state first and cache state second, and the menu refreshed.
                showStatusMessage(context.getString(R.string.status_deleted));
                if (handler != null) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Playing and paused player states take precedence over whatever the
                            // cache reports for the file.
                            if (audioService != null) {
                                if (audioService.isPlaying())
                                    showCacheStatus(CacheItem.CacheState.PLAYING);
                                else if (audioService.isPaused())
                                    showCacheStatus(CacheItem.CacheState.PAUSED);
                                else if (cacheService != null)
                                    showCacheStatus(cacheService.getStatus(getCurrentFile()));
                            } else if (cacheService != null)
                                showCacheStatus(cacheService.getStatus(getCurrentFile()));
                            updateMenuItems();
                        }

                    }, 4500);
                }
                Toast.makeText(Podcast30271_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromFile == null || fromFile.length() == 0 || !fromFile.equals(getCurrentFile()))
                    return;
                showCacheStatus(CacheItem.CacheState.CANCELLED);
                updateMenuItems();
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromFile == null || fromFile.length() == 0 || !fromFile.equals(getCurrentFile()))
                    return;
                String errorMsg = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0)
                    showStatusMessage(context.getString(R.string.error_message, errorMsg));
                else
                    showCacheStatus(CacheItem.CacheState.ERROR);
                updateMenuItems();
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
                if (file == null || file.length() == 0 || !file.equals(getCurrentFile()))
                    return;
                String statusString = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a CacheState constant, since valueOf throws for
                    // any other string; a null status is ignored.
                    CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                    showCacheStatus(status);
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Pauses only when the service is on the shown track of this playlist. The cache is marked
     * PAUSED first, then the PAUSE action is sent as a service start intent.
     */
    private void pausePlayback() {
        boolean audioActive = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                audioActive = true;
            if (audioActive) {
                if (cacheService != null)
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * The track index survives recreation under the key Track; onCreate reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Done in onCreate
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30271_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Starts the shown episode by one of two routes: a PLAY intent for local files, assets, cached
     * remote files or STREAM mode, or a cache download with download(file, true) in any other
     * mode. Each PLAY intent carries the track index, player type 2 and the seek bar position,
     * which is also stored in the cache.
     */
    private void playEpisode(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // The service receives this playlist and is marked active before any intent is sent, so
        // the TRACK_INDEX in the intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        // Live streams and items that are neither local, asset nor remote are not played from
        // here.
        if (!item.isLocalFile() && !item.isAsset()) {
            if (item.isLiveStream() || !item.isRemote())
                return;
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // A cached remote file plays through the player; the status reads STREAMING only if
            // the player is already streaming this same file.
            if (cacheService.isCached(item.uri)) {
                Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
                cacheService.setProgress2(item.uri, seekTo);
                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAudioService(intent);
                return;
            }
            // STREAM mode plays from the network; the status reads PLAYING only if the player is
            // already playing this file from a local copy.
            if (playerType == PlayerType.STREAM) {
                Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
                cacheService.setProgress2(item.uri, seekTo);
                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()
                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAudioService(intent);
                return;
            }
            // Any other mode downloads first. Nothing happens for a file already queued,
            // downloading, downloaded or playing, and without external storage a toast is shown
            // instead.
            if (canDownload(item.uri)) {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        cacheService.setProgress2(item.uri, getSeekPosition());
                        if (!cacheService.download(file, true))
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Local files and assets play directly, and the cache service is optional on this
            // route.
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
            if (cacheService != null)
                cacheService.setProgress2(item.uri, seekTo);
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
        }
    }

    private class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * A bgColor of 0xffffffff leaves both backgrounds unchanged. The accent goes to
     * applyThemeColor, where the same value means resolving the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int accent) {
        if (bgColor != 0xffffffff) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(bgColor);
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(bgColor);
        }
        applyThemeColor(accent);
    }

    private class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Inflates the controls into the stub, attaches click listeners and context menus, resolves
     * the activity id, restores the track index and applies the theme tint. Binding and receivers
     * are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30271_activity_title);
        // Passing View.NO_ID to setInflatedId keeps the inflated layout's own root id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View layoutView = musicControlsStub.inflate();
            if (layoutView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Long-pressing play, pause or the buttons area opens the menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (activityId == -1)
            activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30271");

        // The track index is restored here, but loadTrack runs only if a playlist is already set;
        // otherwise onStart loads the episode after fetching the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1)
                    loadTrack(trackIndex);
            }
        }
        // Load the playlist and track from the launching intent
        if (playlist != null && trackIndex == -1) {
            // Runs only when a playlist is already set and no track is known; it then takes the
            // manager's current playlist and loads the intent's TRACK_INDEX, -1 when absent.
            Intent intent = getIntent();
            if (intent != null) {
                int pos = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30271_PlaylistManager.getCurrentPlaylist();
                loadTrack(pos);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // 0xffffffff makes applyThemeColor take its tint from the toolbar theme attribute.
        applyThemeColor(0xffffffff);
    }


    /**
     * Runs at the start of every visible period: loads the episode, reads the play mode, binds
     * both services, registers the three receivers and syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {

            playlist = Podcast30271_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {

            // An index this screen already holds wins over the launching intent's TRACK_INDEX, so
            // returning to the screen keeps the same episode.
            int pos = -1;
            if (trackIndex != -1)
                pos = trackIndex;
            else {
                Intent intent = getIntent();
                if (intent != null)
                    pos = intent.getIntExtra("TRACK_INDEX", -1);
            }
            if (pos != -1)
                loadTrack(pos);
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed; the
        // START intent carries player type 2.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Podcast30271_cache.dat");
        }


        // Each receiver is created and registered at most once per start; onStop unregisters and
        // clears it, so these null checks prevent double registration on LocalBroadcastManager.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Does nothing until the audio service is bound; the connection callback calls it again
        // once it is.
        updateSeekBar();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Mirrors onStart: saves the cache, unbinds whatever was bound or requested, unregisters the
     * receivers and clears cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saved before unbinding while cacheService is still set; it is null if the connection
        // never completed.
        AudioCacheService.saveCache(this, cacheService);
        if (audioBound || audioBindRequested) {
            // Unbinding is keyed on the request flag too, since a bind whose callback has not
            // arrived still holds a connection that needs unbindService.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;

        }
        // Cleared so the next start looks the views up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so the update methods can
     * toggle them later without the menu at hand.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing on, the share item is pinned to the toolbar with the share icon; otherwise
        // it is removed.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(inflater, menu, true);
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
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stop, rewind and goto act on the audio service; download, cancel and delete act on the cache
     * service, falling back to service intents when it is unbound, except cancel, which needs the
     * binding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            // STOP is sent only when the service holds this playlist, even if it plays another
            // track of it.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Position 0 is stored for the shown track. The service and the seek bar are reset
                // only if this screen shows the playing track.
                if (isPlaylistActive()) {
                    if (isCurrentTrack())
                        audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null)
                            cacheService.setProgress2(item1.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // Bound: a direct call; unbound: a DOWNLOAD intent with AUTOPLAY false starts the
            // cache service with the file.
            case R.id.download:
                if (cacheService != null)
                    cacheService.download(getCurrentFile(), false);
                else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentFile());
                else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; -1 means nothing is current and a toast
                // says so.
                if (playlist != null) {
                    int playingIndex = playlist.getCurrentIndex();
                    if (playingIndex != -1) {
                        loadTrack(playingIndex);
                    } else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Builds title (artist, album, date) uri from the parts present: title Ep with no
            // artist, album Al and a parsed date gives Ep (Al, date) followed by the uri. An
            // unparseable date is left out, and the text is wrapped in the listening_to string.
            case R.id.share:
                String url = "";
                String urlWithExtraInfo = getTitle().toString();
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        urlWithExtraInfo = item1.title;
                        String artist = item1.artist;
                        String album = item1.album;
                        String date = item1.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            urlWithExtraInfo += " (";
                            if (hasArtist) {
                                urlWithExtraInfo += artist;
                                if (hasAlbum)
                                    urlWithExtraInfo += ", " + album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        urlWithExtraInfo += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                urlWithExtraInfo += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        urlWithExtraInfo += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                    urlWithExtraInfo += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            urlWithExtraInfo += ")";
                        }
                        urlWithExtraInfo += " ";
                        url = urlWithExtraInfo + item1.uri;
                    }
                    // With a playlist the shared text becomes url, which holds the composed line
                    // only when an item exists at trackIndex; without a playlist the activity
                    // title is shared.
                    urlWithExtraInfo = url;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, urlWithExtraInfo));
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs after each invalidate and recomputes goto, download, cancel and delete from the current
     * state, overriding what updateMenuItems set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null)
                gotoTrackItem.setVisible(false);
            else {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();
                // Goto shows when the service holds this playlist and its current index is a valid
                // track other than the shown one.
                gotoTrackItem.setVisible(isCurrentPlaylist && playingIndex != -1 && playingIndex != trackIndex);
            }
        }
        // Here cancel also shows for QUEUED files, and all three items are hidden when downloads
        // are disabled or cache or playlist are missing.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String file = getCurrentFile();
            boolean showDownloadButton = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()) {
                showDownloadButton = !cacheService.isCached(file);
            }
            if (downloadItem != null)
                downloadItem.setVisible(showDownloadButton && canDownload(file));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(showDownloadButton && isQueuedOrDownloading(file));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFile()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Long-press menu actions; the rewind, delete, stop, download and cancel cases follow the same
     * steps as their options menu counterparts.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        String activityTitle;
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXT_MENU_ID_REWIND:
                if (isPlaylistActive()) {
                    if (isCurrentTrack())
                        audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null)
                            cacheService.setProgress2(item1.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_ID_DELETE:
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentFile());
                else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ID_PAUSE:
                // Pause is sent only when the service is on the shown track.
                if (isCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_ID_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Downloads with a play PendingIntent from Podcast30271.createPlayPendingIntent handed
            // to the cache as its autoplay intent. A fresh request code from IdGenerator keeps
            // each PendingIntent distinct instead of matching an earlier one with the same intent
            // and code.
            case CONTEXT_MENU_ID_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoPlayIntent = Podcast30271.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (cacheService != null)
                            cacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
                        else {
                            intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoPlayIntent);

                            startService(intent);
                        }
                        activityTitle = getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CONTEXT_MENU_ID_DOWNLOAD:
                if (cacheService != null)
                    cacheService.download(getCurrentFile(), false);
                else {
                    intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;
            // Stream always uses STREAM mode, while play uses the preference read in onStart.
            case CONTEXT_MENU_ID_STREAM:
                playEpisode(PlayerType.STREAM);
                activityTitle = getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_ID_PLAY:
                playEpisode(playMode);
                activityTitle = getActivityTitleForAnalytics();
                return true;
            default:
                return super.onContextItemSelected(item);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blink timer is stopped once the activity is destroyed.
        blinkTimer.stop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the stored one so onStart's fallback reads its TRACK_INDEX;
            // the manager's current playlist replaces this one only when it exists.
            setIntent(intent);
            Playlist p = Podcast30271_PlaylistManager.getCurrentPlaylist();
            if (p != null) playlist = p;
            int pos = intent.getIntExtra("TRACK_INDEX", -1);
            if (pos != -1)
                loadTrack(pos);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
