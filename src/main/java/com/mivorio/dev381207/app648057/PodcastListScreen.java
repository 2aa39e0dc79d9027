/*
 * Shows one podcast's episodes in a list and drives playback and downloads for them. The playlist
 * is either built at once from the podcast's resource arrays or, when those arrays describe
 * something expandable, requested from the podcast's playlist manager service, whose
 * PLAYLIST_LOADED, PLAYLIST_EXPANDED and PLAYLIST_NOT_LOADED broadcasts bring it back through
 * getManagerPlaylist. AudioService and AudioCacheService are bound in onStart and unbound in
 * onStop; the buttons and menus first hand this playlist to AudioService, then send it start
 * commands, and the broadcasts of both services redraw the rows, title and seek bar. Track info is
 * fetched by a background task whose results reach the fields and dialog 2 through the subclass's
 * pieces.
 */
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * List screen of one podcast: its playlist, built from the podcast's resource arrays or loaded,
 * expanded and saved by its playlist manager when the arrays hold a feed, in a PlaylistAdapter. A
 * tap opens the podcast's episode screen; the player buttons, the options menu and the context
 * menu act through AudioService and AudioCacheService. The track info dialog (2, with its progress
 * dialog 3) gets its results through the podcast's track info pieces, which the subclass makes.
 * A subclass names its podcast, arrays and classes in its constructor and reaches its playlist
 * manager's statics through the hooks.
 */
public abstract class PodcastListScreen extends MivorioActivity implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The same string AudioService uses as its PREFIX, so the TRACK_INDEX, PLAYER_TYPE,
     * PLAYLIST_ID and PLAYLIST_LOAD_INTENT keys built here are the ones its onStartCommand reads.
     */
    static final String P = "com.mivorio.dev381207.app648057.";
    /**
     * Extra keys shared by every podcast's manager, unlike managerPrefix, which differs per
     * podcast and names the manager's actions and broadcasts.
     */
    private static final String MANAGER_EXTRA = P + "PlaylistManager.extra.";

    /** Dialog 2 shows the track info, dialog 3 waits for it. */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through showDialog and removeDialog; onCreateDialog builds the dialog for each.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * onCreateItemContextMenu gives every entry the row position as its item id, so
     * onContextItemSelected finds the item by item id and the action by group id; these values
     * only need to differ from each other.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_DELETE = 19;

    /**
     * Static, so one helper serves every podcast screen; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // The podcast: "PodcastNNNNN", its title, row layout, arrays and classes
    private final String name;
    private final int titleId;
    private final int rowLayoutId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int typesId;
    private final Class<?> episodeClass;
    private final Class<?> managerClass;
    /**
     * For a name such as "Podcast12345" this is P + "Podcast12345.PlaylistManager.", prefixed to
     * the LOAD and EXPAND actions and to the broadcasts managerReceiver listens for.
     */
    private final String managerPrefix;
    /**
     * Sent with both the LOAD and the EXPAND request, so the manager reads and writes the same
     * file, e.g. "Podcast12345_playlist.json".
     */
    private final String playlistFilename;

    // The track info dialog's fields, filled by the screen and its track info pieces
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set in showTrackInfo and cleared when dialog 2 is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /** The live stream whose status page could not be used; its track info is not fetched again. */
    volatile String lastBadHtml;
    /**
     * The fetch behind dialog 3; cancelled with the dialog or in onDestroy, and null when none
     * runs or after clearTrackInfo.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Created with the activity, so the pieces posted through it run on the thread the screen was
     * made on, after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Null until the arrays or the manager supply one; onServiceConnected may swap it for the
     * service's instance of the same playlist.
     */
    private Playlist playlist;
    /**
     * Fixed in onCreate; it decides whether managerReceiver is registered and unregistered and
     * whether the refresh menu entry stays.
     */
    private boolean playlistExpandable;
    private RecyclerView recyclerView;
    /**
     * Null before the connection is made and again after onStop, so every use either checks it or
     * goes through isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private final BroadcastReceiver receiver = new Receiver();

    PodcastListScreen(String name, int titleId, int rowLayoutId, int filesId, int titlesId, int descriptionsId, int typesId,
            Class<?> episodeClass, Class<?> managerClass) {
        this.name = name;
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.typesId = typesId;
        this.episodeClass = episodeClass;
        this.managerClass = managerClass;
        // name must start with "Podcast": newPlaylistBuilder cuts that word off to build the
        // playlist id, and a name shorter than it makes substring throw.
        managerPrefix = P + name + ".PlaylistManager.";
        playlistFilename = name + "_playlist.json";
    }

    /** The play request a finished download sends, from PodcastNNNNN's static builder; requestCode must differ between calls. */
    abstract PendingIntent newPlayIntent(Playlist playlist, int trackIndex, String title, int requestCode);

    /** The playlist manager's getCurrentPlaylist(). */
    abstract Playlist getManagerPlaylist();

    /** The playlist manager's setCurrentPlaylist(playlist). */
    abstract void setManagerPlaylist(Playlist playlist);

    /** The playlist manager's isLoadingOrExpanding(this). */
    abstract boolean isManagerBusy();

    /** The piece that takes a live stream's status. */
    abstract StreamInfoDownloader.DownloadListener newStreamInfoListener(AudioItem item);

    /** The piece that takes a file's tags. */
    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    /** The piece that shows a live stream's title and description only. */
    abstract Runnable newShowTrackInfoRunnable(AudioItem item);

    /** The piece that reports a failed fetch. */
    abstract Runnable newTrackInfoErrorRunnable();

    /** The stream whose status page failed, under the subclass's name for it. */
    String getLastBadHtml() {
        return lastBadHtml;
    }

    /**
     * The PLAY request a finished download sends to AudioService (autoplay). Its nested load
     * request lets the service ask the playlist manager for the saved playlist. The request code
     * must differ between calls.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode,
            String managerPrefix, Intent loadIntent) {
        // An explicit intent, so it reaches AudioService.onStartCommand through the PLAY branch.
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        // Type 2 is what every screen sets; AudioService only overwrites its playerType when the
        // extra is not 0.
        intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        // Without an id AudioService does not ask for a load; it plays trackIndex from whatever
        // playlist it already holds.
        if (playlist != null) {
            intent.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
        if (title != null && title.length() > 0) {
            intent.putExtra(P + "extra.TITLE", title);
        }
        // The system treats PendingIntents with equal intents and request codes as one, and extras
        // do not count, so a fresh request code from IdGenerator keeps this load request from
        // being folded into an earlier one carrying other extras.
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        // The caller's requestCode plays the same part for the outer PLAY request.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // AudioService.onBind returns a ServiceBinder around itself; the service is read back
            // from its weak reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The service's own copy of this playlist keeps its index and state.
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                showPlaylist(audioService.getPlaylist());
            }
            // Until now audioService was null and the title was blank.
            updateTrackTitle();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies, not on unbind; onStop clears the field
            // itself.
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // The shared file AudioService.getCachedFilePath looks up, so a download made here is
            // found when the item is played.
            cacheService.selectFile("audio_cache.dat");
            // This podcast's own cache file, named after it, is passed to mergeFile after the
            // shared one is selected.
            cacheService.mergeFile(name + "_cache.dat");
            // The rows' cache states come from this snapshot, so the list is redrawn as soon as
            // the cache service is bound.
            adapter().setCacheSnapshot(cacheService);
            adapter().notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This screen is both the adapter's row click listener and its context menu listener.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, null, rowLayoutId));

        // Decided from the type and file arrays alone; the result picks between asking the manager
        // and building the list here.
        playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
        if (playlistExpandable) {
            // The manager's broadcasts bring the loaded or expanded playlist.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered in onCreate and removed in onDestroy, not tied to onStart and onStop, so
            // a load or expand that ends while the screen is hidden still updates it.
            LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
            // A load or expand already running for this screen will broadcast its result to
            // managerReceiver, so no second request is sent.
            if (!isManagerBusy()) {
                // 86400000 ms is one day: a saved playlist older than that is reloaded.
                loadPlaylist(86400000L);
            }
        } else {
            // Built here from the arrays, with no file or network access.
            Playlist.PlaylistBuilder builder = newPlaylistBuilder();
            builder.addTracks(this, filesId, titlesId, descriptionsId, typesId);
            showPlaylist(builder.build());
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates AudioService only for binding; once it is stopped and no client
        // is bound it stops itself in onUnbind.
        Intent audioIntent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
        audioIntent.putExtra(P + "extra.PLAYER_TYPE", 2);
        bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        Intent cacheIntent = new Intent(P + "AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // Started as well as bound, so downloads go on after onStop unbinds it.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(P + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered only while started; broadcasts missed in between are made up by
        // onServiceConnected and the cache connection, which redraw on return.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        // Removed first, so no broadcast arrives while the services are being let go.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Saved while cacheService is still set; the fields are cleared below because
        // unbindService does not call onServiceDisconnected.
        AudioCacheService.saveCache(this, cacheService);
        unbindService(cacheConnection);
        unbindService(audioConnection);
        cacheService = null;
        audioService = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration, which onCreate only makes for an expandable playlist.
        if (playlistExpandable) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) recyclerView.getAdapter();
    }

    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Every swap of the playlist goes through here so the adapter and the field never differ.
        adapter().setPlaylist(playlist);
        adapter().notifyDataSetChanged();
    }

    /** The podcast's playlist with no tracks yet; its episodes open in the episode screen. */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // For "Podcast12345" the id is "Podcast12345/podcast_playlist_648057_381207_12345";
        // AudioService compares this id with PLAYLIST_ID to decide whether it must ask for a load.
        builder.id = name + "/podcast_playlist_648057_381207_" + name.substring("Podcast".length());
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        // Repeat starts off; managerReceiver forces it off again on each playlist the manager
        // returns.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = episodeClass.getName();
        return builder;
    }

    /** Asks the manager for the saved playlist; one older than maxAge is reloaded from the feed. */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(managerPrefix + "action.LOAD", null, this, managerClass);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFilename);
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Has the manager expand the feed of the arrays into episodes and save them. */
    private void expandPlaylist() {
        // The manager's current playlist becomes an empty one with this podcast's id and settings
        // before the EXPAND request goes out.
        setManagerPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", filesId);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", titlesId);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", typesId);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFilename);
        // Saved to playlistFilename, the file the next LOAD request reads.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither broadcast carries the playlist; it is read from the manager's current
            // playlist.
            if ((managerPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist loaded = getManagerPlaylist();
                // A null or empty result is ignored and the shown list stays.
                if (loaded != null && loaded.size() > 0) {
                    loaded.repeatMode = Playlist.RepeatMode.OFF;
                    showPlaylist(loaded);
                }
            } else if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist, or one older than maxAge, leads to a fresh expand whose
                // PLAYLIST_EXPANDED broadcast then shows it.
                expandPlaylist();
            }
        }
    };

    /** The service's and the cache's broadcasts redraw the rows, the title, the time and the seek bar. */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioService.BROADCAST_POSITION_CHANGED.equals(intent.getAction())) {
                // Positions are shown only while the service holds this podcast's playlist.
                if (isPlayingPlaylist()) {
                    int position = intent.getIntExtra(P + "extra.SEEK_POSITION", 0);
                    ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatMillis(position));
                    SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
                    // AudioService sends each position broadcast while its player is prepared, so
                    // the duration here is the track's length, not -1.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                }
                return;
            }
            // State, track and every cache broadcast land here and redraw the title and all rows.
            updateTrackTitle();
            adapter().notifyDataSetChanged();
        }
    }

    private boolean isPlayingPlaylist() {
        // True whenever the service holds the same playlist, stopped or not.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateTrackTitle() {
        AudioItem item = isPlayingPlaylist() ? audioService.getCurrentItem() : null;
        ((TextView) findViewById(R.id.track_title)).setText(item != null && item.title != null ? item.title : "");
    }

    /** Hands this playlist to the service, so its requests play this podcast. */
    private void usePlaylist() {
        // Handing over only a different playlist keeps the service's own instance and index;
        // AudioService.setPlaylist would stop playback for a different playlist.
        if (!playlist.isSamePlaylist(audioService.getPlaylist())) {
            audioService.setPlaylist(playlist);
        }
        audioService.playerType = 2;
        audioService.setActive(true);
    }

    private void sendToService(String action, int trackIndex) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // Without a track index AudioService plays its playlist's current index; pause, stop, next
        // and previous pass -1.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        // A start command, so it goes through onStartCommand even while the screen is bound.
        startService(intent);
    }

    /** The player buttons of the layout. */
    public void onClick(View view) {
        if (audioService == null || playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            usePlaylist();
            // A current index of -1 becomes 0, so the first episode plays.
            sendToService(audioService.getPlayAction(), Math.max(playlist.getCurrentIndex(), 0));
        } else if (id == R.id.pause) {
            sendToService(audioService.getPauseAction(), -1);
        } else if (id == R.id.stop) {
            sendToService(audioService.getStopAction(), -1);
        } else if (id == R.id.next || id == R.id.prev) {
            // When the service holds this playlist it moves the track itself; otherwise only this
            // screen's index moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                sendToService(id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction(), -1);
            } else {
                if (id == R.id.next) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                } else {
                    playlist.previous();
                }
                adapter().notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_repeat) {
            // Goes round from off: one track, all tracks, off.
            Playlist.RepeatMode mode = playlist.repeatMode == Playlist.RepeatMode.OFF ? Playlist.RepeatMode.ONE_TRACK
                    : playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF;
            setRepeatMode(mode);
            Toast.makeText(this, mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
                    : mode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs : R.string.repeat_is_off, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_shuffle) {
            // Any mode but SHUFFLE, null included, turns shuffle on.
            boolean shuffle = playlist.shuffleMode != Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
            Toast.makeText(this, shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onEpisodeClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0 || playlist == null) {
            return;
        }
        // The episode screen takes the playlist from the manager.
        setManagerPlaylist(playlist);
        Intent intent = new Intent(this, episodeClass);
        // CLEAR_TOP brings an open episode screen back instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen is launched after the interstitial, through ActivityLauncher.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);
        // A file on the host that is not cached, or a live stream, plays from the network.
        if (item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
            menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
        } else {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        // Download entries need a downloadable item and a bound cache service; queued or
        // downloading offers only cancel, cached offers delete, anything else both download
        // entries.
        if (item.isDownloadable() && cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(item.uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService.isCached(item.uri)) {
                menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
        menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
        case GROUP_PLAY:
        case GROUP_STREAM:
            if (audioService != null) {
                // Set before usePlaylist, so a playlist handed to the service already carries the
                // chosen index, which AudioService.setPlaylist copies to currentTrackIndex.
                playlist.setCurrentIndex(menuItem.getItemId());
                usePlaylist();
                sendToService(audioService.getPlayAction(), menuItem.getItemId());
            }
            return true;
        case GROUP_TRACK_INFO:
            // The progress dialog is shown before the fetch starts, since a failed fetch posts its
            // error piece at once.
            showDialog(DIALOG_GETTING_TRACK_INFO);
            startTrackInfo(item);
            return true;
        case GROUP_DOWNLOAD_AND_PLAY:
            if (cacheService != null) {
                if (audioService != null) {
                    usePlaylist();
                }
                // When the download ends the cache service sends the PLAY request built by
                // newPlayIntent, with a fresh request code for each download.
                cacheService.startDownload(item.uri, false, true,
                        newPlayIntent(playlist, menuItem.getItemId(), item.title, IdGenerator.nextId()));
            }
            return true;
        case GROUP_DOWNLOAD:
            if (cacheService != null) {
                cacheService.download(item.uri, false);
            }
            return true;
        case GROUP_CANCEL_DOWNLOAD:
            if (cacheService != null) {
                cacheService.cancelDownload(item.uri);
            }
            return true;
        case GROUP_DELETE:
            if (cacheService != null) {
                cacheService.deleteFile(item.uri);
            }
            return true;
        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
        // The refresh entry would expand the feed, so it stays only when there is a manager.
        if (!playlistExpandable) {
            menu.removeItem(R.id.refresh);
        }
        menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /** The playlist's repeat mode, and the service's while it plays this playlist. */
    private void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The service also keeps the mode and gives it to later playlists in setPlaylist.
        if (audioService != null && isPlayingPlaylist()) {
            audioService.setRepeatMode(mode);
        }
    }

    /** The service's copy of this playlist, while it plays it, takes the new order too. */
    private void setShuffleMode(Playlist.ShuffleMode mode) {
        // playlist must not be null; both callers check it before calling.
        playlist.shuffleMode = mode;
        if (isPlayingPlaylist()) {
            // The service's instance may differ from the screen's, so both are set.
            audioService.getPlaylist().shuffleMode = mode;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.stop && audioService != null) {
            sendToService(audioService.getStopAction(), -1);
        } else if (id == R.id.goto_current_track) {
            // Opens the episode screen on this screen's current index, which follows the service
            // once onServiceConnected swapped in its instance.
            if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                onEpisodeClick(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            if (playlist != null) {
                setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
            }
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_all || id == R.id.repeat_mode_single) {
            Playlist.RepeatMode mode = id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
                    : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.OFF;
            setRepeatMode(mode);
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /** Starts the fetch behind dialog 3: the stream's status, or the file's tags. */
    private void startTrackInfo(AudioItem item) {
        if (item.isLiveStream()) {
            // A stream whose status page failed before is not fetched again; only its title and
            // description are shown.
            if (item.uri != null && !item.uri.equals(getLastBadHtml())) {
                trackInfoTask = new MetadataTask(newStreamInfoListener(item));
                trackInfoTask.execute(item.uri);
            } else {
                handler.post(newShowTrackInfoRunnable(item));
            }
        } else if (item.isAsset()) {
            try {
                // Built the same way as the asset path in AudioService.loadTrack: folder, a slash,
                // then the item's uri.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                trackInfoTask = new AssetInfoTask(newTrackInfoListener(item));
                // openFd throws IOException for a missing asset; the error piece is then posted
                // rather than run, so it runs after this menu callback returns.
                trackInfoTask.execute(getAssets().openFd(path));
            } catch (IOException e) {
                trackInfoTask = null;
                handler.post(newTrackInfoErrorRunnable());
            }
        } else {
            // Every other item is neither a live stream nor an asset; its tags are read from its
            // uri.
            trackInfoTask = new RemoteMetadataTask(newTrackInfoListener(item));
            trackInfoTask.execute(item.uri);
        }
    }

    /** Shows a live stream's status (or, with StreamInfo.empty(), the title and description only). */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        // Dialog 3 goes first, then the finished fetch is forgotten.
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        clearTrackInfo();
        String title = item.title;
        String shoutcast = "";
        // An identity check: StreamInfo.empty() means title and description only.
        if (info != null && info != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // The song title goes under the item's title after a blank line, e.g. "Show",
                // empty line, "Song".
                title = item.title + nl + nl + info.getSongTitle();
            }
            // A non-zero status reads as online; the lines are joined with the platform line
            // separator.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Artist, album and year are empty for a stream, so their sections are hidden.
        setTrackInfoTexts(title, "", "", "", shoutcast, item.description);
        // showDialog reuses a dialog made earlier for the same id, so it is removed first and
        // onCreateDialog rebuilds it from the new fields.
        removeDialog(DIALOG_TRACK_INFO);
        showingTrackInfo = true;
        prepareTrackInfoDialog();
        showDialog(DIALOG_TRACK_INFO);
    }

    /** Fills the track info dialog's fields; a screen whose pieces keep the texts under other names passes them here. */
    void setTrackInfoTexts(String title, String artist, String album, String year, String shoutcast, String description) {
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
    }

    /** Forgets the finished fetch. */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /** Dialog 2 is built anew for the fields just filled. */
    void updateTrackInfoViews() {
        // The next showDialog(DIALOG_TRACK_INFO) then calls onCreateDialog with the current
        // fields.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** The track info pieces call this before dialog 2; onCreateDialog builds it from the fields alone. */
    void prepareTrackInfoDialog() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the fetch and forgets it, then drops
                    // the dialog so a later request builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    trackInfoTask = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            // The view is filled once here; new texts need removeDialog and a new showDialog.
            View view = getLayoutInflater().inflate(R.layout.audio_track_info, null);
            ((TextView) view.findViewById(R.id.title_text)).setText(trackInfoTitle);
            showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both end the display the same way, so showingTrackInfo is
                    // never left set.
                    showingTrackInfo = false;
                    removeDialog(DIALOG_TRACK_INFO);
                }
            };
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(view)
                    .setPositiveButton(android.R.string.ok, close).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    }).create();
        }
        return super.onCreateDialog(id);
    }

    /** An empty section of the track info is hidden. */
    private static void showSection(View view, int headingId, int lineId, int textId, String text) {
        // A null or empty text hides the heading, the line and the text view together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setVisibility(visibility);
        textView.setText(text);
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
        // Reachability is asked of the static helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens' class names come from a string array resource.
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
        return getString(titleId);
    }
}
