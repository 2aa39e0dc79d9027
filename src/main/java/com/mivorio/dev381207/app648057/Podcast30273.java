package com.mivorio.dev381207.app648057;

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
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * List screen of podcast 30273. Its playlist is built from the podcast's resource arrays or, when
 * they hold a feed, loaded by Podcast30273_PlaylistManager from Podcast30273_playlist.json, or
 * expanded by it and saved there. A tap hands the playlist to the manager and opens
 * Podcast30273_Episode. The player bar and the options menu act through AudioService. The context
 * menu plays, downloads, deletes or shares an episode, or shows its track info, whose results come
 * back through Podcast30273TrackInfoResult, Podcast30273TrackInfoLoaded, Podcast30273ShowTrackInfo
 * and Podcast30273TrackInfoError.
 */
public class Podcast30273 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String P = "com.mivorio.dev381207.app648057.";
    private static final String PLAYLIST_ID = "Podcast30273/podcast_playlist_648057_381207_30273";
    private static final String PLAYLIST_FILENAME = "Podcast30273_playlist.json";
    private static final String CACHE_FILENAME = "Podcast30273_cache.dat";
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    private static final String EPISODE_CLASS = P + "Podcast30273_Episode";
    /** A saved playlist older than a day is expanded again. */
    private static final long MAX_AGE_MILLISECS = 86400000L;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups; the item id is the row.
    private static final int MENU_PLAY = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_DOWNLOAD_AND_PLAY = 3;
    private static final int MENU_CANCEL_DOWNLOAD = 4;
    private static final int MENU_DELETE = 5;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_SHARE = 7;

    private static final MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    // The track info dialog's texts, filled by the track info pieces.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    /** The live stream whose status page could not be read; its track info is not fetched again. */
    volatile String lastBadHtml;
    private int trackInfoScrollY;
    private AudioItem pendingTrackInfoItem;
    private TrackInfoTask trackInfoTask;
    /** The track info dialog's content; the dialog installs it only when first shown. */
    private View trackInfoView;

    private final Handler handler = new Handler();
    private Playlist playlist;
    private boolean playlistExpandable;
    private PlaylistAdapter adapter;
    private RecyclerView recyclerView;
    private TextView trackTitleView;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private AudioService audioService;
    private boolean audioServiceBound;
    private AudioCacheService audioCacheService;
    private boolean audioCacheServiceBound;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            syncWithService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheService.selectFile(SHARED_CACHE_FILENAME);
            audioCacheService.mergeFile(CACHE_FILENAME);
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /** The service's and the cache's broadcasts change what the rows and the player bar show. */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((P + "broadcast.ERROR").equals(intent.getAction()) && isPlayingThisPlaylist()) {
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                if (trackTitleView != null && message != null)
                    trackTitleView.setText(getString(R.string.error_message, message));
                return;
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
            updatePlayerBar();
        }
    };

    /** Answers of the playlist manager: a loaded or expanded playlist is shown; a missing one is expanded. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast30273_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Podcast30273_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                Playlist loaded = Podcast30273_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                    showPlaylist(loaded);
            } else if (Podcast30273_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Podcast30273_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                String status = intent.getStringExtra(Podcast30273_PlaylistManager.EXTRA_STATUS);
                Toast.makeText(Podcast30273.this, getString(R.string.error_message,
                        status != null ? status : getString(R.string.error_no_playlist)), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The play request AudioCacheService sends once an episode is downloaded. It names the
     * playlist and carries the manager's load request, so the service can reload the playlist
     * when it holds another one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
            String title, int requestCode) {
        Intent intent = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast30273_PlaylistManager.getActionPrefix());
        if (title != null && title.length() > 0)
            intent.putExtra(P + "extra.TITLE", title);
        Intent loadIntent = Podcast30273_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context,
                IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast30273_activity_title);
        repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(P + "SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        trackTitleView = (TextView) findViewById(R.id.track_title);
        int[] buttons = { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat };
        for (int id : buttons) {
            View button = findViewById(id);
            if (button != null)
                button.setOnClickListener(this);
        }

        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30273_track_types,
                R.array.Podcast30273_track_files);
        if (playlistExpandable) {
            // Shown empty until the manager's answer: the saved playlist, or an expanded one.
            showPlaylist(newPlaylistBuilder().build());
            Intent load = Podcast30273_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            load.putExtra(Podcast30273_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
            startService(load);
        } else {
            // The arrays hold the episodes themselves: built here, with no network or file access.
            showPlaylist(newPlaylistBuilder().addTracks(this, R.array.Podcast30273_track_files,
                    R.array.Podcast30273_track_titles, R.array.Podcast30273_track_descriptions,
                    R.array.Podcast30273_track_types).build());
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter audioFilter = new IntentFilter();
        for (String action : new String[] { "broadcast.STATE_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.ERROR",
                "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.LOADED", "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.ERROR" })
            audioFilter.addAction(P + action);
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, audioFilter);
        IntentFilter playlistFilter = new IntentFilter();
        playlistFilter.addAction(Podcast30273_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        playlistFilter.addAction(Podcast30273_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        playlistFilter.addAction(Podcast30273_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        playlistFilter.addAction(Podcast30273_PlaylistManager.BROADCAST_ERROR);
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, playlistFilter);

        // The audio service is only bound here; a play request is what starts it.
        Intent audioIntent = new Intent(P + "audio.action.START", null, this, AudioService.class);
        audioIntent.putExtra(P + "extra.PLAYER_TYPE", 2);
        audioServiceBound = bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        Intent cacheIntent = new Intent(P + "AudioCache.action.START", null, getApplicationContext(),
                AudioCacheService.class);
        startService(cacheIntent);
        audioCacheServiceBound = bindService(cacheIntent, audioCacheServiceConnection,
                BIND_AUTO_CREATE | BIND_IMPORTANT);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (playlistExpandable && playlist != null && playlist.size() > 0
                && !Podcast30273_PlaylistManager.isSavingOrExpanding(this)) {
            Intent save = new Intent(Podcast30273_PlaylistManager.ACTION_SAVE, null, this,
                    Podcast30273_PlaylistManager.class);
            save.putExtra(Podcast30273_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
            startService(save);
        }
        if (audioCacheService != null)
            AudioCacheService.saveCache(this, audioCacheService);
        if (adapter != null)
            adapter.setCacheSnapshot(null);
        if (audioServiceBound)
            unbindService(audioServiceConnection);
        if (audioCacheServiceBound)
            unbindService(audioCacheServiceConnection);
        audioServiceBound = false;
        audioCacheServiceBound = false;
        audioService = null;
        audioCacheService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
        super.onDestroy();
    }

    /** A builder with the podcast's id, order and episode screen; the tracks are added by the caller. */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = EPISODE_CLASS;
        return builder;
    }

    /** Seeds the manager with an empty playlist and has it expanded from the arrays and saved. */
    private void expandPlaylist() {
        Podcast30273_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(Podcast30273_PlaylistManager.ACTION_EXPAND, null, this,
                Podcast30273_PlaylistManager.class);
        intent.putExtra(Podcast30273_PlaylistManager.EXTRA_FILES_RESID, R.array.Podcast30273_track_files);
        intent.putExtra(Podcast30273_PlaylistManager.EXTRA_TITLES_RESID, R.array.Podcast30273_track_titles);
        intent.putExtra(Podcast30273_PlaylistManager.EXTRA_DESCRIPTIONS_RESID,
                R.array.Podcast30273_track_descriptions);
        intent.putExtra(Podcast30273_PlaylistManager.EXTRA_TRACK_TYPES_RESID, R.array.Podcast30273_track_types);
        intent.putExtra(Podcast30273_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Podcast30273_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist newPlaylist) {
        newPlaylist.repeatMode = Playlist.RepeatMode.OFF;
        newPlaylist.shuffleMode = shuffleMode;
        playlist = newPlaylist;
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast30273);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setPlaylist(playlist);
            adapter.notifyDataSetChanged();
        }
        syncWithService();
    }

    /**
     * An idle service takes this playlist; a service on the same playlist lends its instance, so
     * the rows show its current track and state. Another playlist the service plays is left alone.
     */
    private void syncWithService() {
        if (audioService == null || playlist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
            if (playlist.size() > 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                audioService.setRepeatMode(repeatMode);
            }
        } else if (!servicePlaylist.sameAs(playlist) && servicePlaylist.isSamePlaylist(playlist)) {
            servicePlaylist.shuffleMode = shuffleMode;
            playlist = servicePlaylist;
            adapter.setPlaylist(playlist);
            adapter.notifyDataSetChanged();
        }
        updatePlayerBar();
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayerBar() {
        if (trackTitleView == null)
            return;
        AudioItem current = playlist != null ? playlist.getCurrentItem() : null;
        trackTitleView.setText(current != null ? current.title : getString(R.string.no_track));
    }

    /** Plays the episode at index through AudioService, handing it this playlist first. */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        Intent intent = new Intent(P + "audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.setRepeatMode(repeatMode);
        }
        startService(intent);
        if (!audioServiceBound)
            audioServiceBound = bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    private void sendToService(String action) {
        if (audioService != null)
            startService(new Intent(action, null, this, AudioService.class));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (isPlayingThisPlaylist() && audioService.isPaused())
                playTrack(audioService.currentTrackIndex);
            else if (playlist != null)
                playTrack(Math.max(playlist.getCurrentIndex(), 0));
        } else if (id == R.id.pause) {
            if (isPlayingThisPlaylist())
                sendToService(audioService.getPauseAction());
        } else if (id == R.id.stop) {
            if (isPlayingThisPlaylist())
                sendToService(audioService.getStopAction());
        } else if (id == R.id.next || id == R.id.prev) {
            if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                sendToService(id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction());
            } else if (playlist != null) {
                // Nothing plays from this list: only the list's current track moves.
                if (id == R.id.next)
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                else
                    playlist.previous();
                adapter.notifyDataSetChanged();
                updatePlayerBar();
            }
        } else if (id == R.id.indicator_shuffle) {
            setShuffleMode(shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);
        } else if (id == R.id.indicator_repeat) {
            // OFF, then one track, then all tracks, then OFF again.
            setRepeatMode(repeatMode == Playlist.RepeatMode.OFF ? Playlist.RepeatMode.ONE_TRACK
                    : repeatMode == Playlist.RepeatMode.ONE_TRACK ? Playlist.RepeatMode.ALL_TRACKS
                    : Playlist.RepeatMode.OFF);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode) {
        shuffleMode = mode;
        if (playlist != null)
            playlist.shuffleMode = mode;
        Toast.makeText(this, mode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on
                : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
    }

    private void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        getSharedPreferences(P + "SoundBoardActivity", MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", mode.name()).apply();
        if (isPlayingThisPlaylist())
            audioService.setRepeatMode(mode);
        Toast.makeText(this, mode == Playlist.RepeatMode.OFF ? R.string.repeat_is_off
                : mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
                : R.string.repeating_all_songs, Toast.LENGTH_SHORT).show();
    }

    /** Hands the playlist to the manager and opens the episode at position. */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0 || playlist == null || !playlist.isValidIndex(position))
            return;
        openEpisode(position);
    }

    private void openEpisode(int position) {
        Podcast30273_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(this, Podcast30273_Episode.class);
        intent.putExtra("TRACK_INDEX", position);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null)
            return;
        menu.setHeaderTitle(item.title);
        menu.add(MENU_PLAY, position, 0, item.isDownloadable() ? R.string.audio_context_menu_stream
                : R.string.audio_context_menu_play);
        if (item.isDownloadable() && audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService.isCached(item.uri)) {
                menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            }
        }
        menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
        case MENU_PLAY:
            playTrack(position);
            return true;
        case MENU_DOWNLOAD:
            if (audioCacheService != null)
                audioCacheService.download(item.uri, false);
            return true;
        case MENU_DOWNLOAD_AND_PLAY:
            if (audioCacheService != null)
                audioCacheService.startDownload(item.uri, false, true,
                        buildPlayPendingIntent(this, playlist, position, item.title, IdGenerator.nextId()));
            return true;
        case MENU_CANCEL_DOWNLOAD:
            if (audioCacheService != null)
                audioCacheService.cancelDownload(item.uri);
            return true;
        case MENU_DELETE:
            if (audioCacheService != null)
                audioCacheService.deleteCachedFile(item.uri);
            return true;
        case MENU_SHARE:
            share(item);
            return true;
        case MENU_TRACK_INFO:
            pendingTrackInfoItem = item;
            showDialog(DIALOG_GET_TRACK_INFO);
            startTrackInfoTask(item);
            return true;
        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    /** Sends "title (artist, album, date) uri", leaving out the parts the episode lacks. */
    private void share(AudioItem item) {
        StringBuilder details = new StringBuilder();
        for (String part : new String[] { item.artist, item.album, item.date }) {
            if (part != null && part.length() > 0)
                details.append(details.length() > 0 ? ", " : "").append(part);
        }
        String text = (item.title != null ? item.title : "")
                + (details.length() > 0 ? " (" + details + ")" : "") + " " + item.uri;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.listening_to, item.title));
        intent.putExtra(Intent.EXTRA_TEXT, text.trim());
        startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
        if (!playlistExpandable)
            menu.removeItem(R.id.refresh);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
        setVisible(menu, R.id.shuffle_mode_on, !shuffle);
        setVisible(menu, R.id.shuffle_mode_off, shuffle);
        setVisible(menu, R.id.repeat_mode_off, repeatMode != Playlist.RepeatMode.OFF);
        setVisible(menu, R.id.repeat_mode_single, repeatMode != Playlist.RepeatMode.ONE_TRACK);
        setVisible(menu, R.id.repeat_mode_all, repeatMode != Playlist.RepeatMode.ALL_TRACKS);
        setVisible(menu, R.id.goto_current_track, playlist != null && playlist.getCurrentItem() != null);
        return super.onPrepareOptionsMenu(menu);
    }

    private static void setVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null)
            item.setVisible(visible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.stop) {
            if (isPlayingThisPlaylist())
                sendToService(audioService.getStopAction());
        } else if (id == R.id.goto_current_track) {
            if (playlist != null && playlist.getCurrentIndex() >= 0)
                openEpisode(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
        } else if (id == R.id.repeat_mode_off) {
            setRepeatMode(Playlist.RepeatMode.OFF);
        } else if (id == R.id.repeat_mode_single) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        } else if (id == R.id.repeat_mode_all) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        } else if (id == R.id.share) {
            AudioItem current = playlist != null ? playlist.getCurrentItem() : null;
            if (current != null)
                share(current);
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        supportInvalidateOptionsMenu();
        return true;
    }

    /**
     * Starts the fetch behind the progress dialog: a live stream's status (unless its status page
     * failed before), an asset's tags, or a remote file's tags.
     */
    private void startTrackInfoTask(AudioItem item) {
        if (item.isLiveStream()) {
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                MetadataTask task = new MetadataTask(new Podcast30273TrackInfoResult(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                handler.post(new Podcast30273ShowTrackInfo(this, item));
            }
        } else if (item.isAsset()) {
            String path = item.uri;
            if (playlist.folder != null && playlist.folder.length() > 0)
                path = playlist.folder + "/" + path;
            try {
                AssetFileDescriptor afd = getAssets().openFd(path);
                AssetInfoTask task = new AssetInfoTask(new Podcast30273TrackInfoLoaded(this, item));
                trackInfoTask = task;
                task.execute(afd);
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(new Podcast30273TrackInfoError(this));
            }
        } else {
            RemoteMetadataTask task = new RemoteMetadataTask(new Podcast30273TrackInfoLoaded(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** Shows a live stream's status (or only the episode's texts when there is none) in dialog 2. */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        removeDialog(DIALOG_GET_TRACK_INFO);
        clearTrackInfo();
        trackTitle = item.title;
        trackShoutcast = "";
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackTitle = item.title + newline + newline + info.getSongTitle();
            trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
        updateTrackInfoViews();
        showingTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(DIALOG_TRACK_INFO);
    }

    /** The track info pieces forget the finished fetch first. */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /** A new track info dialog opens scrolled to the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The item asked about is no longer pending once its dialog is shown. */
    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GET_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null)
                        trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrackInfoItem = null;
                }
            });
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                    removeDialog(DIALOG_TRACK_INFO);
                }
            };
            trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    })
                    .setOnCancelListener(closed)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO || trackInfoView == null)
            return;
        View view = trackInfoView;
        TextView title = (TextView) view.findViewById(R.id.title_text);
        if (title != null)
            title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                    : getString(R.string.track_has_no_title));
        setTrackInfoText(view, R.id.artist_text, R.id.artist_heading, R.id.artist_line, trackArtist);
        setTrackInfoText(view, R.id.album_text, R.id.album_heading, R.id.album_line, trackAlbum);
        setTrackInfoText(view, R.id.year_text, R.id.year_heading, R.id.year_line, trackYear);
        setTrackInfoText(view, R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line, trackShoutcast);
        setTrackInfoText(view, R.id.description_text, R.id.description_heading, R.id.description_line,
                trackDescription);
        View scrollView = view.findViewById(R.id.scrollview);
        if (scrollView != null)
            scrollView.scrollTo(0, trackInfoScrollY);
    }

    /** An empty section of the track info dialog is hidden with its heading and line. */
    private static void setTrackInfoText(View parent, int textId, int headingId, int lineId, String text) {
        boolean shown = text != null && text.length() > 0;
        TextView textView = (TextView) parent.findViewById(textId);
        if (textView != null) {
            textView.setText(shown ? text : "");
            textView.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        for (int id : new int[] { headingId, lineId }) {
            View view = parent.findViewById(id);
            if (view != null)
                view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30273_activity_title);
    }
}
