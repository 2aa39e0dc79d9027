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
 * List screen of podcast 24288: its episodes from the podcast's arrays, played through
 * AudioService and downloaded through AudioCacheService. A tap hands the playlist to the
 * playlist manager and opens the episode screen; the context menu plays, downloads, deletes,
 * shares and shows track info, whose results arrive at this podcast's track info pieces.
 */
public class Podcast24288 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    private static final String PREFIX = "com.mivorio.dev381207.app648057.";
    private static final String PLAYLIST_ID = "Podcast24288/podcast_playlist_648057_381207_24288";

    /** Context menu groups: the action; the item id is the row. */
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_DELETE = 19;

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;

    private AudioService audioService;
    private boolean audioServiceBound;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private BroadcastReceiver receiver;

    // Track info dialog (2) and its progress dialog (3); the pieces fill and show them.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    /** The live stream whose status page was last found unusable; it isn't asked again. */
    volatile String lastBadHtml;
    private AudioItem pendingTrackItem;
    private TrackInfoTask trackInfoTask;
    private View trackInfoView;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (audioService != null && playlist != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(current)) {
                    // One object for both sides, so the rows follow the service's index.
                    playlist = current;
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(current);
                }
            }
            refreshList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast24288_cache.dat");
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheSnapshot(audioCacheService);
            refreshList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheSnapshot(null);
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast24288_activity_title);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.addTracks(this, R.array.Podcast24288_track_files, R.array.Podcast24288_track_titles,
                R.array.Podcast24288_track_descriptions, R.array.Podcast24288_track_types);
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = Podcast24288_Episode.class.getName();
        playlist = builder.build();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, null, R.layout.podcast_list_row_podcast24288));
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        if (savedInstanceState != null) {
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("LastBad7Html", lastBadHtml);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent audioIntent = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
        audioIntent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        Intent cacheIntent = new Intent(PREFIX + "AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);

        // Any state, position, cache or download news redraws the rows; errors are shown.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "broadcast.STATE_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.ERROR",
                "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR" }) {
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                if (intent.getAction().endsWith(".ERROR") && message != null && message.length() > 0) {
                    Toast.makeText(Podcast24288.this, message, Toast.LENGTH_LONG).show();
                }
                refreshList();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
        }
        if (cacheServiceBound) {
            AudioCacheService.saveCache(this, audioCacheService);
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        super.onStop();
    }

    private void refreshList() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        AudioItem current = isPlayingThisPlaylist() ? playlist.getCurrentItem() : null;
        title.setText(current != null ? current.title : "");
        supportInvalidateOptionsMenu();
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Hand the playlist to the service and play the track. */
    private void playTrack(int index) {
        if (audioService == null || !playlist.isValidIndex(index)) {
            return;
        }
        if (audioService.getPlaylist() != playlist) {
            audioService.setPlaylist(playlist);
        }
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        if (audioCacheService != null) {
            intent.putExtra(PREFIX + "extra.SEEK_TO", Math.max(0, audioCacheService.getDownloadProgress(playlist.getUri(index))));
        }
        startService(intent);
    }

    private void sendToService(String action) {
        if (audioService != null) {
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    /** The episode screen's PendingIntent that plays a track once its download is done. */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestId) {
        Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Podcast24288_PlaylistManager.getPrefix());
        if (title != null && title.length() > 0) {
            intent.putExtra(PREFIX + "extra.TITLE", title);
        }
        Intent load = Podcast24288_PlaylistManager.createLoadIntent(context, "Podcast24288_playlist.json");
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), load, 0));
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24288_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24288_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        if (current && audioService.isPlaying()) {
            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(MENU_STREAM, position, 0, item.isDownloadable()
                    && (audioCacheService == null || !audioCacheService.isCached(item.uri))
                    ? R.string.audio_context_menu_stream : R.string.audio_context_menu_play);
        }
        if (current && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        if (item.isDownloadable() && audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (audioCacheService.isCached(item.uri)) {
                menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
        menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case MENU_STREAM:
                playTrack(position);
                return true;
            case MENU_PAUSE:
                sendToService(audioService.getPauseAction());
                return true;
            case MENU_STOP:
                sendToService(audioService.getStopAction());
                return true;
            case MENU_DOWNLOAD_AND_PLAY:
                if (audioCacheService != null) {
                    playlist.setCurrentIndex(position);
                    audioCacheService.startDownload(item.uri, false, true,
                            createPlayIntent(this, playlist, position, item.title, IdGenerator.nextId()));
                }
                return true;
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(item.uri, false);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
                return true;
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(item.uri);
                }
                return true;
            case MENU_TRACK_INFO:
                pendingTrackItem = item;
                showDialog(3);
                return true;
            case MENU_SHARE:
                share(item);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    private void share(AudioItem item) {
        String text = item != null ? item.title + " " + item.uri : getString(R.string.Podcast24288_activity_title);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
        startActivity(send);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            playTrack(playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0);
        } else if (id == R.id.pause && isPlayingThisPlaylist()) {
            sendToService(audioService.getPauseAction());
        } else if (id == R.id.stop && isPlayingThisPlaylist()) {
            sendToService(audioService.getStopAction());
        } else if (id == R.id.next && isPlayingThisPlaylist()) {
            sendToService(audioService.getNextAction());
        } else if (id == R.id.prev && isPlayingThisPlaylist()) {
            sendToService(audioService.getPreviousAction());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
        // The arrays hold the episodes themselves: there is no feed to refresh.
        menu.removeItem(R.id.refresh);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            gotoCurrent.setVisible(isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                onEpisodeClick(playlist.getCurrentIndex());
            }
            return true;
        } else if (id == R.id.stop) {
            if (isPlayingThisPlaylist()) {
                sendToService(audioService.getStopAction());
            }
            return true;
        } else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) {
            Playlist.RepeatMode mode = id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
                    : id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.OFF;
            playlist.repeatMode = mode;
            if (audioService != null) {
                audioService.setRepeatMode(mode);
            }
            Toast.makeText(this, mode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs
                    : mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song : R.string.repeat_is_off,
                    Toast.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            playlist.shuffleMode = id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            Toast.makeText(this, id == R.id.shuffle_mode_on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off,
                    Toast.LENGTH_SHORT).show();
            return true;
        } else if (id == R.id.share) {
            share(isPlayingThisPlaylist() ? playlist.getCurrentItem() : null);
            return true;
        } else if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    clearTrackInfo();
                    removeDialog(3);
                }
            });
            return progress;
        } else if (id == 2) {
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
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 3 && pendingTrackItem != null && trackInfoTask == null) {
            startTrackInfo(pendingTrackItem);
        } else if (id == 2) {
            updateTrackDisplay();
        }
    }

    /**
     * A live stream's status comes from its server unless that server's page was bad last time;
     * a bundled file's tags from its asset, any other file's from its URL.
     */
    private void startTrackInfo(AudioItem item) {
        if (item.isLiveStream()) {
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                MetadataTask task = new MetadataTask(new Podcast24288TrackInfoResultListener(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                handler.post(new Podcast24288TrackInfoRunnable(this, item));
            }
        } else if (item.isAsset()) {
            try {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                AssetInfoTask task = new AssetInfoTask(new Podcast24288TrackInfoListener(this, item));
                trackInfoTask = task;
                task.execute(descriptor);
            } catch (IOException e) {
                clearTrackInfo();
                handler.post(new Podcast24288TrackInfoErrorRunnable(this));
            }
        } else {
            RemoteMetadataTask task = new RemoteMetadataTask(new Podcast24288TrackInfoListener(this, item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** The stream's status as the dialog's title and stream lines. */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        removeDialog(3);
        clearTrackInfo();
        trackTitle = item.title;
        trackShoutcast = "";
        if (info != null && info != StreamInfo.empty()) {
            String line = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + line + line + info.getSongTitle();
            }
            trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + line
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + line
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
        updateTrackDisplay();
        showingTrackInfo = true;
        refreshTrackInfo();
        showDialog(2);
    }

    /** The fetch is over: forget it. */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /** Fill dialog 2 from the track fields; empty sections are hidden. */
    void updateTrackDisplay() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        showSection("artist", trackArtist);
        showSection("album", trackAlbum);
        showSection("year", trackYear);
        showSection("shoutcast", trackShoutcast);
        showSection("description", trackDescription);
        trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    private void showSection(String name, String text) {
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        for (String part : new String[] { "_heading", "_line", "_text" }) {
            View view = trackInfoView.findViewById(getResources().getIdentifier(name + part, "id", getPackageName()));
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
        TextView textView = (TextView) trackInfoView.findViewById(getResources().getIdentifier(name + "_text", "id", getPackageName()));
        if (textView != null) {
            textView.setText(shown ? text : "");
        }
    }

    /** The item's info is shown: it is no longer pending. */
    void refreshTrackInfo() {
        pendingTrackItem = null;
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
        return activityHelper.isReachable(this, "material");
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
        return getString(R.string.Podcast24288_activity_title);
    }
}
