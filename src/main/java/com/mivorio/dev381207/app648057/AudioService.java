package com.mivorio.dev381207.app648057;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the items of a playlist with a MediaPlayer. An asset is opened from the playlist's asset
 * folder, a local file from its path, and a remote item from its cached download when the shared
 * audio cache holds one, else its URL is streamed. The screens bind to it to set the playlist and
 * read its state, and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. Every state
 * change is written to the playlist's playbackState and index first and then broadcast locally, so
 * screens that share the playlist instance see it. While playing it is in the foreground; once it
 * is stopped and no client is bound it stops itself.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player's state. */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PREFIX = "com.mivorio.dev381207.app648057.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The shared cache file the screens select; a cached download is looked up in its map. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final long POSITION_INTERVAL_MS = 1000;

    private static WeakReference<AudioService> instance = new WeakReference<>(null);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Who plays through the service; the screens always set 2 (a playlist). */
    public int playerType;
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean loaded;
    private boolean streaming;
    private int pendingSeek;
    private boolean bound;
    private boolean active;
    private Playlist.RepeatMode repeatMode;
    private boolean foreground;
    private LocalBroadcastManager broadcastManager;

    /** A PLAY for a playlist the service does not hold waits here while the manager loads it. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing && prepared) {
                broadcastPosition(player.getCurrentPosition());
                mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        loaded = false;
        if (playbackState != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
        if (instance.get() == this)
            instance = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (playbackState == PlaybackState.Stopped)
            stopSelf();
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int type = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            if (type != 0)
                playerType = type;
            // A playlist with no current track (-1) plays from its first, as the screens do without one.
            int trackIndex = Math.max(0, intent.getIntExtra(PREFIX + "extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : -1));
            int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Autoplay for a playlist this service does not hold: have its manager load it,
                // and play once onPlaylistLoaded hands it over.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                pendingSeekTo = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.audio_playback_unable_to_play, playlistId));
                }
            } else {
                playTrack(trackIndex, seekTo, false);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        if (playbackState == PlaybackState.Stopped && !bound && pendingPlaylistId == null)
            stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers (on their worker thread) after a playlist was loaded. A PLAY
     * waiting for this playlist starts now; a stopped service holding an older copy of it takes
     * the new one.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance.get();
                if (service != null && loadedPlaylist != null)
                    service.handlePlaylistLoaded(loadedPlaylist);
            }
        });
    }

    /**
     * Called by the playlist managers with the expanded playlist, before they make it current. A
     * stopped service lets go of its copy of that playlist, so the screens hand it the expanded
     * one; one that is playing or paused keeps its copy until it stops.
     */
    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance.get();
                if (service != null && expandedPlaylist != null && service.playlist != null
                        && service.playlist.isSamePlaylist(expandedPlaylist)
                        && service.playbackState == PlaybackState.Stopped)
                    service.setPlaylist(null);
            }
        });
    }

    private void handlePlaylistLoaded(Playlist loadedPlaylist) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loadedPlaylist.id)) {
            pendingPlaylistId = null;
            setPlaylist(loadedPlaylist);
            playTrack(pendingTrackIndex, pendingSeekTo, true);
        } else if (playlist != null && playlist != loadedPlaylist && playlist.isSamePlaylist(loadedPlaylist)
                && playbackState == PlaybackState.Stopped) {
            setPlaylist(loadedPlaylist);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist to play from. Anything still playing from the old one is stopped first,
     * unless the new one is a copy of the same playlist on the same item, and the new playlist's
     * state is set to the service's.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist)
            return;
        if (playbackState != PlaybackState.Stopped && !(newPlaylist != null && newPlaylist.isSamePlaylist(playlist)
                && AudioItem.areSame(newPlaylist.getCurrentItem(), getCurrentItem())))
            stopPlayback();
        playlist = newPlaylist;
        currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist != null) {
            playlist.playbackState = playbackState;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
        }
    }

    /** The item at the playlist's current index; AudioItem.empty() when there is none, never null. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        return item != null ? item : AudioItem.empty();
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is loaded, so its duration and position are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Sets the flag the screens raise when they hand over their playlist; it has no other effect. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** The current item plays from the network. */
    public boolean isStreaming() {
        return loaded && streaming;
    }

    /** The current item plays from a file on the device: a local file, an asset or a cached download. */
    public boolean isPlayingLocalFile() {
        return loaded && !streaming;
    }

    /** There is a track in play, playing, paused or being prepared. */
    public boolean hasCurrentTrack() {
        return playbackState != PlaybackState.Stopped && playlist != null && playlist.getCurrentItem() != null;
    }

    /** The current track's title (its URI when it has none), or R.string.no_track. */
    public String getNowPlayingText() {
        if (hasCurrentTrack()) {
            AudioItem item = playlist.getCurrentItem();
            if (item.title != null && item.title.length() > 0)
                return item.title;
            return item.uri;
        }
        return getString(R.string.no_track);
    }

    /** The position in milliseconds; before the track is prepared, where it will start. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : pendingSeek;
    }

    /** The duration in milliseconds, -1 while it is unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            pendingSeek = Math.max(position, 0);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the playlist's item at trackIndex from seekTo milliseconds. The track that is paused or
     * playing resumes in place unless reload is set; any other is loaded and prepared.
     */
    private void playTrack(int trackIndex, int seekTo, boolean reload) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            broadcastError(getString(R.string.audio_playback_unable_to_play, String.valueOf(trackIndex)));
            return;
        }
        if (!reload && prepared && trackIndex == currentTrackIndex && playlist.getCurrentIndex() == trackIndex
                && (playbackState == PlaybackState.Paused || playbackState == PlaybackState.Playing)) {
            if (seekTo > 0)
                player.seekTo(seekTo);
            startPlaying();
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        currentTrackIndex = trackIndex;
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        broadcastManager.sendBroadcast(intent);
        loadTrack(playlist.getItem(trackIndex), seekTo);
    }

    private void loadTrack(AudioItem item, int seekTo) {
        mainHandler.removeCallbacks(positionTicker);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        } else {
            player.reset();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        else
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        prepared = false;
        loaded = false;
        streaming = false;
        pendingSeek = Math.max(seekTo, 0);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else if (item.isLocalFile()) {
                player.setDataSource(item.uri);
            } else {
                String cachedPath = getCachedFilePath(item.uri);
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            loaded = true;
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failTrack(item);
        }
    }

    /** The path of a complete cached download of the URI in the shared cache, else null. */
    static String getCachedFilePath(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isCached(uri)) {
            String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0 && new File(path).exists())
                return path;
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0)
            mp.seekTo(pendingSeek);
        pendingSeek = 0;
        // A pause that came while preparing keeps the track paused.
        if (playbackState == PlaybackState.Paused)
            broadcastPosition(mp.getCurrentPosition());
        else
            startPlaying();
    }

    private void startPlaying() {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_playback_notification, buildNotification());
        foreground = true;
        mainHandler.removeCallbacks(positionTicker);
        mainHandler.post(positionTicker);
    }

    /**
     * At a track's end the playlist picks the next one by its repeat and shuffle rules. When the
     * index did not move and nothing repeats, the end of the playlist was reached and playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mainHandler.removeCallbacks(positionTicker);
        if (playlist == null) {
            stop();
            return;
        }
        int before = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        int after = playlist.getCurrentIndex();
        if ((after != before || playlist.repeatMode != Playlist.RepeatMode.OFF) && playlist.isValidIndex(after))
            playTrack(after, 0, true);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failTrack(getCurrentItem());
        return true;
    }

    private void failTrack(AudioItem item) {
        broadcastError(getString(R.string.audio_playback_unable_to_play,
                item.title != null && item.title.length() > 0 ? item.title : item.uri));
        stop();
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing && prepared) {
            player.pause();
            mainHandler.removeCallbacks(positionTicker);
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
            leaveForeground(false);
        } else if (playbackState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    /** Stops playback, and the service itself when no client is bound. */
    private void stop() {
        stopPlayback();
        if (!bound)
            stopSelf();
    }

    private void stopPlayback() {
        mainHandler.removeCallbacks(positionTicker);
        if (player != null)
            player.reset();
        prepared = false;
        loaded = false;
        streaming = false;
        pendingSeek = 0;
        setState(PlaybackState.Stopped);
        leaveForeground(true);
    }

    private void next() {
        if (playlist == null || playlist.size() == 0)
            return;
        playlist.next(Playlist.AdvanceMode.MANUAL);
        playTrack(playlist.getCurrentIndex(), 0, true);
    }

    private void previous() {
        if (playlist == null || playlist.size() == 0)
            return;
        playlist.previous();
        playTrack(playlist.getCurrentIndex(), 0, true);
    }

    private void leaveForeground(boolean removeNotification) {
        if (foreground || removeNotification) {
            stopForeground(removeNotification);
            foreground = false;
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.title != null)
            builder.setContentText(playlist.title);
        // The episode screen of the playlist opens on the playing track.
        if (playlist != null && playlist.activityClassName != null && playlist.activityClassName.length() > 0) {
            Intent intent = new Intent().setClassName(this, playlist.activityClassName);
            intent.putExtra("TRACK_INDEX", currentTrackIndex);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                flags |= PendingIntent.FLAG_IMMUTABLE;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    /** Writes the state to the service and its playlist, then broadcasts it. */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.playbackState = state;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        intent.putExtra(PREFIX + "extra.FILE", getCurrentItem().uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
