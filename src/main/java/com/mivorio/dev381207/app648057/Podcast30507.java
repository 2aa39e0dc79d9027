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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The list screen of podcast 30507. Its episodes come from its feed, which its playlist manager
 * loads from the saved playlist file or expands again; a tap opens the episode screen, the
 * buttons and the options menu drive AudioService, and the context menu offers downloads and the
 * track info dialog.
 */
public class Podcast30507 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String PREFIX = "com.mivorio.dev381207.app648057.";
    private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
    private static final String PLAYLIST_ID = "Podcast30507/podcast_playlist_648057_381207_30507";
    private static final String PLAYLIST_FILENAME = "Podcast30507_playlist.json";
    private static final String EPISODE_CLASS_NAME = PREFIX + "Podcast30507_Episode";

    /** Dialog 2 shows the track info, dialog 3 the progress while it is fetched. */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /** Context menu groups; the item id is the episode's index. */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_DELETE = 19;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /** The live stream whose status page was unusable; it is not asked again. */
    volatile String lastBadHtml;
    private int trackInfoScrollY;
    private AudioItem trackInfoItem;
    private TrackInfoTask trackInfoTask;
    private View trackInfoView;

    private final Handler handler = new Handler();
    private Playlist playlist;
    private boolean playlistExpandable;
    private RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean audioBound;
    private boolean cacheBound;

    /**
     * Creates the PendingIntent that plays the episode at the index once its download is done. When
     * the service holds no copy of the playlist, it asks the manager to load the saved file first.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title,
            int requestCode) {
        Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Podcast30507_PlaylistManager.getPrefsKeyPrefix());
        if (title != null && title.length() > 0) {
            intent.putExtra(PREFIX + "extra.TITLE", title);
        }
        Intent load = Podcast30507_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), load, PendingIntent.FLAG_IMMUTABLE));
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            handPlaylistToService();
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Podcast30507_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(cacheService);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Playback broadcasts repaint the rows and the time while the service plays this list. */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                int position = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0);
                ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatMillis(position));
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast30507.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                AudioItem item = playlist.getCurrentItem();
                ((TextView) findViewById(R.id.track_title)).setText(item != null ? item.title : "");
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    /** Any change in the cache repaints the rows, which show the cache state. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    /** The manager's results: a loaded or expanded playlist is shown, a missing one is expanded. */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast30507_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || Podcast30507_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                Playlist loaded = Podcast30507_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    loaded.repeatMode = Playlist.RepeatMode.OFF;
                    loaded.shuffleMode = playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
                    showPlaylist(loaded);
                    handPlaylistToService();
                }
            } else if (Podcast30507_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (Podcast30507_PlaylistManager.ACTION_ERROR.equals(action)) {
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                    Toast.makeText(Podcast30507.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast30507_activity_title);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        int[] buttons = { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next };
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30507_track_types,
                R.array.Podcast30507_track_files);
        if (!playlistExpandable) {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = PLAYLIST_ID;
            builder.addTracks(this, R.array.Podcast30507_track_files, R.array.Podcast30507_track_titles,
                    R.array.Podcast30507_track_descriptions, R.array.Podcast30507_track_types);
            builder.origin = Playlist.PlaylistOrigin.MANUAL;
            builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.detailActivityClassName = EPISODE_CLASS_NAME;
            showPlaylist(builder.build());
        } else if (!Podcast30507_PlaylistManager.isLoadingOrExpanding(this)) {
            // A saved playlist up to a day old is shown; an older or missing one is expanded.
            Intent intent = new Intent(Podcast30507_PlaylistManager.ACTION_LOAD, null, this,
                    Podcast30507_PlaylistManager.class);
            intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
            intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            startService(intent);
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter audioFilter = new IntentFilter();
        audioFilter.addAction(PREFIX + "broadcast.STATE_CHANGED");
        audioFilter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        audioFilter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        audioFilter.addAction(PREFIX + "broadcast.ERROR");
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioReceiver, audioFilter);
        IntentFilter cacheFilter = new IntentFilter();
        cacheFilter.addAction(PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction(PREFIX + "AudioCache.broadcast.DELETED");
        cacheFilter.addAction(PREFIX + "AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        IntentFilter managerFilter = new IntentFilter();
        managerFilter.addAction(Podcast30507_PlaylistManager.ACTION_PLAYLIST_LOADED);
        managerFilter.addAction(Podcast30507_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        managerFilter.addAction(Podcast30507_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        managerFilter.addAction(Podcast30507_PlaylistManager.ACTION_ERROR);
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, managerFilter);

        if (!audioBound) {
            Intent intent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
            audioBound = bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class);
            cacheBound = bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(audioReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        broadcastManager.unregisterReceiver(managerReceiver);
        if (recyclerView.getAdapter() != null) {
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheSnapshot(null);
        }
        AudioCacheService.saveCache(this, cacheService);
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
    }

    private void showPlaylist(Playlist shown) {
        playlist = shown;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast30507));
        } else {
            adapter.setPlaylist(playlist);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A service without a playlist, or stopped on an older copy of this one, gets this playlist;
     * while it plays this playlist the screen shows the service's copy, so both share the index.
     */
    private void handPlaylistToService() {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0
                || (playlist.isSamePlaylist(servicePlaylist) && audioService.isStopped())) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
            showPlaylist(servicePlaylist);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Seeds the manager with an empty playlist and has it expand the feed and save the result. */
    private void expandPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = EPISODE_CLASS_NAME;
        Podcast30507_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(Podcast30507_PlaylistManager.ACTION_EXPAND, null, this,
                Podcast30507_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Podcast30507_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Podcast30507_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast30507_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast30507_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Plays the episode through the service. In the download play mode a remote episode that is
     * not cached is downloaded first and played when the download is done.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        if (PodcastPreferences.getDefaultPlayMode(this) == PlayerType.DOWNLOAD && item.isDownloadable()
                && cacheService != null && !cacheService.isCached(item.uri)) {
            cacheService.startDownload(item.uri, false, true,
                    buildPlayPendingIntent(this, playlist, index, item.title, IdGenerator.nextId()));
            return;
        }
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        if (cacheService != null && cacheService.getDownloadProgress(item.uri) >= 0) {
            intent.putExtra(PREFIX + "extra.SEEK_TO", cacheService.getDownloadProgress(item.uri));
        }
        startService(intent);
    }

    private void sendToService(String action) {
        if (audioService != null) {
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play && playlist != null) {
            playTrack(Math.max(playlist.getCurrentIndex(), 0));
        } else if (id == R.id.pause && audioService != null) {
            sendToService(audioService.getPauseAction());
        } else if (id == R.id.stop && audioService != null) {
            sendToService(audioService.getStopAction());
        } else if ((id == R.id.next || id == R.id.prev) && isPlayingThisPlaylist()) {
            sendToService(id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction());
        } else if ((id == R.id.next || id == R.id.prev) && playlist != null) {
            if (id == R.id.next) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
            } else {
                playlist.previous();
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** The episode screen takes the playlist from the manager, so it is handed over first. */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30507_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30507_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return;
        }
        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        if (cacheService != null && item.isDownloadable()) {
            CacheItem.CacheState state = cacheService.getStatus(item.uri);
            if (cacheService.isCached(item.uri)) {
                menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
        menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case GROUP_PLAY:
                playTrack(position);
                return true;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (cacheService != null) {
                    playlist.setCurrentIndex(position);
                    cacheService.startDownload(item.uri, false, true,
                            buildPlayPendingIntent(this, playlist, position, item.title, IdGenerator.nextId()));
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
                    cacheService.deleteCachedFile(item.uri);
                }
                return true;
            case GROUP_TRACK_INFO:
                trackInfoItem = item;
                showDialog(GETTING_TRACK_INFO_DIALOG);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
        if (!playlistExpandable) {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            expandPlaylist();
        } else if (id == R.id.goto_current_track) {
            if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                onEpisodeClick(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_track, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.stop && audioService != null) {
            sendToService(audioService.getStopAction());
        } else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            if (playlist != null) {
                playlist.shuffleMode = id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE
                        : Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            Playlist.RepeatMode mode = id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                    : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                playlist.repeatMode = mode;
            }
            if (audioService != null) {
                audioService.setRepeatMode(mode);
            }
        } else if (id == R.id.share) {
            AudioItem current = playlist != null ? playlist.getCurrentItem() : null;
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, current != null ? getString(R.string.listening_to, current.title)
                    + " " + current.uri : getString(R.string.listening_to, getString(R.string.Podcast30507_activity_title)));
            startActivity(Intent.createChooser(send, getString(R.string.menu_share)));
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == GETTING_TRACK_INFO_DIALOG) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    trackInfoTask = null;
                    trackInfoItem = null;
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 shows the sections that have text. Dialog 3 starts the fetch: a live stream's status
     * page, unless it failed before, or else the tags of the bundled or remote file; the screen's
     * track info pieces take the results.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            showSection(R.id.title_text, 0, 0, trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showSection(R.id.artist_text, R.id.artist_heading, R.id.artist_line, trackInfoArtist);
            showSection(R.id.album_text, R.id.album_heading, R.id.album_line, trackInfoAlbum);
            showSection(R.id.year_text, R.id.year_heading, R.id.year_line, trackInfoYear);
            showSection(R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line, trackInfoShoutcast);
            showSection(R.id.description_text, R.id.description_heading, R.id.description_line, trackInfoDescription);
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
            return;
        }
        if (id != GETTING_TRACK_INFO_DIALOG) {
            return;
        }
        AudioItem item = trackInfoItem;
        if (item == null) {
            handler.post(new Podcast30507TrackInfoError(this));
        } else if (item.isLiveStream()) {
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                MetadataTask task = new MetadataTask(new Podcast30507TrackInfoResult(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                handler.post(new Podcast30507ShowTrackInfo(this, item));
            }
        } else if (item.isAsset()) {
            String path = playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + item.uri : item.uri;
            try {
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                AssetInfoTask task = new AssetInfoTask(new Podcast30507TrackInfoLoaded(this, item));
                trackInfoTask = task;
                task.execute(descriptor);
            } catch (IOException e) {
                trackInfoItem = null;
                handler.post(new Podcast30507TrackInfoError(this));
            }
        } else {
            RemoteMetadataTask task = new RemoteMetadataTask(new Podcast30507TrackInfoLoaded(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    private void showSection(int textId, int headingId, int lineId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
        if (headingId != 0) {
            trackInfoView.findViewById(headingId).setVisibility(visibility);
            trackInfoView.findViewById(lineId).setVisibility(visibility);
        }
    }

    /**
     * Shows the live stream's status: the stream title under the episode title, then whether it is
     * on air, its listeners and bitrate. Empty stream info shows the title and description only.
     */
    void applyTrackInfo(AudioItem item, StreamInfo info) {
        removeDialog(GETTING_TRACK_INFO_DIALOG);
        clearTrackInfo();
        savePlaylistState();
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        refreshTrackView();
        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG);
    }

    /** Forgets the finished track info request. */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /** The track info dialog opens scrolled to its top. */
    void refreshTrackView() {
        trackInfoScrollY = 0;
    }

    /** Forgets the item whose track info was requested. */
    void savePlaylistState() {
        trackInfoItem = null;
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
        return new MivorioActivity.ActivityHelper().isReachable(this, "material");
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
        return getString(R.string.Podcast30507_activity_title);
    }
}
