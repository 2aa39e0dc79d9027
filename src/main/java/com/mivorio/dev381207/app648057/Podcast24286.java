/*
 * Lists one podcast's episodes in a RecyclerView and drives their playback and downloads through
 * two bound services, an audio service and an audio cache service. onStart binds both services and
 * registers four local broadcast receivers. onStop saves the playlist and cache, unbinds and
 * unregisters them, so receivers and live service links exist only between those two calls. The
 * playlist is either built at once from resource arrays or, when those arrays make it expandable,
 * loaded or expanded by a playlist manager service whose broadcasts hand it back; it then goes to
 * the audio service when that service holds the same playlist. A background CacheSyncTask
 * reconciles the cache records of the playlist's items with storage and with what is playing, the
 * row context menu encodes each action as a group id and the row as the item id, and track info
 * uses two managed dialogs: 3 shows progress while metadata is fetched, 2 shows the result.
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
import java.util.Date;

/**
 * The activity is its own listener for the player buttons and for the adapter's episode clicks and
 * context menus; refreshEpisodeList passes this for both adapter listener roles, and
 * onCreateItemContextMenu and onContextItemSelected must agree on the group ids used between them.
 */
public class Podcast24286 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one value serves all instances of this screen in the process; while true,
     * onCreateItemContextMenu may offer the download-and-play and download entries for uncached
     * remote items.
     */
    private static boolean showDownloadOptions = true;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; paths that can run
     * before the service connects check it for null and do nothing or fall back, as onClick and
     * onContextItemSelected do.
     */
    private AudioService audioService;
    /**
     * audioServiceBound turns true when the connection reports in; audioServiceStarted marks that
     * a bind has been requested. onStop unbinds when either is set and clears both, and playTrack
     * binds again only while audioServiceBound is false.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * Connection callbacks run on the main thread, so this one can touch the list, the adapter and
     * the options menu directly.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read through the binder's serviceReference; the null checks
            // below cover a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Adoption rule: when the service already holds a non-empty playlist that
            // isSamePlaylist with this one, the service's instance replaces the local one so
            // current index and state are shared; when the service holds none or an empty one, it
            // takes this screen's playlist. A different non-empty playlist in the service is left
            // alone, so its playback is not replaced just by binding.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        // playerType is set to 2 wherever this screen hands a playlist to the
                        // service, matching the PLAYER_TYPE extra it sends with its start and play
                        // commands.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // The sync pass is restarted because the playlist it reads may just have been
                // swapped for the service's instance; cancelling first keeps at most one pass
                // referenced.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A launch-time AutoPlayTrack index wins over pendingAutoPlayFirst, and both are
                // cleared after use so a later reconnect doesn't start playback again.
                // refreshEpisodeList keeps the same rule for when the playlist arrives after the
                // service, but there it plays only if the service is stopped or paused on another
                // playlist; here that check is not made.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlayFirst = false;
                } else if (pendingAutoPlayFirst) {
                    playTrack(0);
                    pendingAutoPlayFirst = false;
                }
            }

            // Whether goto_current_track is visible depends on the service's playlist, so the menu
            // is rebuilt once the service is known.
            supportInvalidateOptionsMenu();
        }
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old object, so
            // isPlaybackActive and the menu can still consult it until onDestroy clears it.
            audioServiceBound = false;
        }
    };

    /**
     * Set when the cache service binds and cleared in onStop; while it is null, the context-menu
     * download and delete actions fall back to sending intent commands to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheStarted;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected and this podcast's own cache file merged into it;
            // onStart repeats the pair when the service is already bound, and cacheReceiver
            // resyncs when either file reports LOADED.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast24286_cache.dat");

            // The audio service is marked active again only when it holds this screen's playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Rows read download states from the cache service, so the adapter gets it as soon as
            // it exists; onServiceDisconnected and onStop pass null again.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service detaches it from the adapter so rows stop reading from it;
            // cacheBound is cleared, but audioCacheService keeps its reference until onStop nulls
            // it.
            cacheBound = false;
            episodeSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Registered in onStart, unregistered and nulled in onStop, so a null field means no
     * registration is active and onStart may register a new one. The other three receiver fields
     * follow the same pattern.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles local broadcasts from the cache service. STATUS_CHANGE repaints the rows;
            // DELETED shows a toast when the URL matches this playlist; LOADED restarts the sync
            // pass; ERROR toasts the service's message when it is non-empty.
            final String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(url);
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        // A result of -1 shows no toast, so only deletions matched to this
                        // playlist are announced.
                        int index = playlist.indexOfUri(url);
                        if (index != -1) {
                            Toast.makeText(Podcast24286.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // Only LOADED broadcasts for the two cache files chosen in cacheConnection restart
                // the sync pass and repaint; loads of other files are ignored.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast24286_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24286.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's broadcasts: LOADED and EXPANDED adopt the manager's
            // current playlist, NOT_LOADED falls back to expanding from resources, and an ERROR
            // carrying ERROR_EXPANDING stops the refresh animation.
            String action = intent.getAction();
            boolean playing = false;
            if ("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is computed before the local playlist is replaced: true when the service
                // has no playlist or holds the same playlist as the old one. The new playlist is
                // then handed to the service so playback continues on the fresh instance instead
                // of the replaced one.
                playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The loaded playlist gets repeat OFF and the shuffle mode from getShuffleMode,
                // which still reads the old local playlist because it runs before the assignment;
                // so shuffle survives a reload while repeat does not.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast24286_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setCurrentPlaylistState copies the service's current index and playback
                    // state onto the new playlist before refreshEpisodeList draws it, so the
                    // highlighted row matches what is playing.
                    setCurrentPlaylistState(playlist);
                    refreshEpisodeList();
                    // The freshly loaded playlist is written back to its JSON file; the EXPANDED
                    // branch doesn't save, since expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist came back, so the list is rebuilt from the resource arrays; a
                // PLAYLIST_EXPANDED broadcast is handled in the branch below.
                expandPlaylist();
            } else if ("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast24286_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistState(playlist);
                    refreshEpisodeList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner started by expandPlaylist stops here whether or not the manager had
                // a playlist to hand back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a string that
                    // names no constant of the enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion changes the screen: without this, the
                            // refresh animation started by expandPlaylist would keep running. Save
                            // and load errors are not shown.
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's playlist, so
            // playback of another playlist doesn't move this seek bar or overwrite the status
            // text.
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                // A state change repaints the whole list rather than a single row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // The view is looked up lazily because onStop nulls seekBar; the max is reset from
                // the service's duration on each position update, so a new track's length rescales
                // the bar. Example: position 90000 with a duration of 180000 puts the thumb
                // halfway.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                // The message takes over the track title line and is kept in statusText, which
                // onSaveInstanceState stores and onCreate shows again.
                String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }

        }
    }

    /**
     * Set in onCreate; every receiver registration in onStart and removal in onStop goes through
     * it, so these broadcasts stay within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one pass is referenced: each restart cancels the previous pass first, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The track info dialog (id 2) view, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * The fields below hold the dialog's content so it survives recreation: onSaveInstanceState
     * writes them and onCreate restores them under matching keys. trackInfoScrollY is the vertical
     * offset of the dialog's scroll view, reapplied when the description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 shows. It is saved as GettingTrackInfo,
     * and a restored one makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, cancelled by dialog 3's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved under LastBad7Html. A live stream whose URI equals it skips the metadata fetch in
     * onPrepareDialog and shows empty stream info. volatile makes a write from any thread visible
     * to later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays make the playlist expandable. It selects the manager path in
     * onCreate and gates the file save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, present only when onCreateOptionsMenu kept it; while it is null,
     * the refresh animation methods only track their state in refreshRunning.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshRunning records an animation requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found, and onSaveInstanceState carries it
     * across recreation.
     */
    private boolean refreshRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; both ways of closing it clear the flag, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate resolves it; used for the fallback share text.
     */
    int activityId = -1;
    /**
     * The ringtone type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the
     * track index it applies to; -1 means nothing is pending. The type also serves as the
     * permission request code, which is how onRequestPermissionsResult maps the answer back to a
     * RingtoneManager type.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick repeat-mode taps update a single toast rather
     * than stacking new ones.
     */
    private Toast toast = null;
    private int titleTextColor = -536870913;
    private int bodyTextColor = -536870913;
    /**
     * With these values, context groups 1 to 3 return true in onContextItemSelected without
     * acting, and group 4 shares. shareMenuVisible decides whether the options menu keeps its
     * share item.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The list's playlist. A connecting service or a manager broadcast may replace it, so code
     * needing a stable value copies it to a local first, as the sync task and
     * onContextItemSelected do.
     */
    private Playlist playlist;
    private CacheSnapshot episodeSource;
    /**
     * seekBar is looked up lazily where used and nulled in onStop; currentTimeView is looked up
     * lazily the same way.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean blinkVisible = false;

    /**
     * Each run flips the current-time view between visible and invisible and inverts blinkVisible
     * for the next run; nothing happens until the view has been looked up.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Shows the service's position and reschedules itself through seekBar.postDelayed every 1000
     * ms only while the service reports playing, so the loop ends by itself once playback pauses
     * or stops. A position of -1 shows 0:00 in the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted to it may remove and show
     * dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private String statusText;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
     * whichever of onServiceConnected and refreshEpisodeList first has both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    private TextView trackTitleView;

    private int toolbarColor;

    private static ActivityHelper navigationHelper = new ActivityHelper();
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The delayed banner goes into the same contentAdLayout container that onCreate loads it
        // into.
        AdLoader.loadBanner(Podcast24286.this, (LinearLayout) Podcast24286.this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores type and index first so the rationale dialog and onRequestPermissionsResult can find
     * them. Without WRITE_EXTERNAL_STORAGE it asks for it, through a rationale dialog when the
     * system says one is due; with it granted, type maps to a RingtoneManager type and the pending
     * pair is cleared. Example: type 2 with the permission granted calls
     * setAsRingtoneOrSound(index, TYPE_NOTIFICATION).
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionItem = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                !=  PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK asks the system, using the pending type as the request
                                // code; Cancel and any other button drop the pending pair.
                                switch(which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24286.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // Here the request code is type, the same value just stored in
                // pendingPermissionRequest.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type outside 1 to 3 does nothing but still clears the pending pair.
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the ringtone types used as codes by setRingtoneWithPermission, and
     * pendingPermissionItem supplies the track. An empty or denied result does nothing. The
     * pending pair is cleared afterwards in all cases, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * OK and Cancel share one listener that tells them apart by its which argument; closing the
     * dialog with back or an outside touch reaches cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and for TYPE_RINGTONE a phone type other than PHONE_TYPE_NONE. Each
     * failed check shows its own toast and stops. When all pass, SetRingtoneService is started
     * with the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream is refused, with the toast naming the requested sound type
                    // through getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // a missing TelephonyManager counts as a phone, only PHONE_TYPE_NONE does not
                    boolean hasPhone = telephonyManager == null
                            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    // Notification and alarm sounds are still allowed on such devices; only the
                    // ringtone is refused.
                    if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to the string naming it; any other value throws
     * IllegalArgumentException, so callers pass only the three types used in this screen.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing
     * maxAgeInMilliseconds as MAX_AGE_MILLISECS. onCreate passes 86400000 (24 hours) normally and
     * 0 when a track info dialog or fetch is being restored; onRestart passes 24 hours.
     * playlistReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.action.LOAD",
                null,
                Podcast24286.this, Podcast24286_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24286_playlist.json");
        loadIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        this.startService(loadIntent);
    }

    /**
     * With shareMenuVisible the share item is pinned to the action bar with its icon, else
     * removed. The refresh item stays only when needRefreshAction; keeping the reference lets the
     * animation methods reach it, and an animation requested earlier through refreshRunning starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareMenuItem != null) {
                        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved first so refreshEpisodeList can scroll back to it when
            // the expanded playlist arrives.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Stop is sent as a command to the service using its own stop action, the same path
            // onClick uses for the stop button; without a connected service the item does nothing
            // but still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Podcast24286.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String trackTitle = "";
                // The share text is built in priority order. First comes the service's now-playing
                // text plus the URL of its current item. Next is describeTrack of this playlist's
                // current item. Last is a fallback naming the activity resolved from activityId.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(this.getString(R.string.no_track))) {
                        trackTitle = this.getString(
                                R.string.listening_to, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            ActivityIdResolver.getActivityName(this, activityId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Shuffle items change only the local playlist's mode and leave handled false, so they
            // also reach the superclass; the service isn't told, unlike repeat mode in
            // setRepeatMode.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                break;
            }
            // Repeat items need a playlist; setRepeatMode gets no status text here, so no toast
            // shows.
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
            // Opens the episode screen at the current index only while the service holds this
            // playlist and an index is current, the same test onPrepareOptionsMenu uses to show
            // this item; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                boolean playing = isPlaybackActive();
                Playlist playlist = this.playlist;
                int index = (playlist != null)?playlist.getCurrentIndex():-1;
                if (playing && index != -1) {
                    Intent intent = new Intent(this, Podcast24286_Episode.class);
                    // CLEAR_TOP closes any activities above an existing episode screen in the task
                    // instead of stacking another one on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    // The playlist is published through the manager before the episode screen
                    // starts, as onEpisodeClick also does.
                    Podcast24286_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                } else {
                    Toast.makeText(Podcast24286.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        // Unhandled ids, the shuffle items among them, go to the superclass, and its answer is
        // returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * goto_current_track is visible only when isPlaybackActive holds and the playlist has a
     * current index, matching the check in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean showGotoCurrent = false;
            boolean playing = isPlaybackActive();
            Playlist playlist = this.playlist;
            int index = (playlist != null)?playlist.getCurrentIndex():-1;
            if (playing && index != -1) {
                showGotoCurrent = true;
            }
            gotoCurrentItem.setVisible(showGotoCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds "title (artist, album, date) uri" from the non-empty parts and wraps it in
     * listening_to. Example: title "Ep 1", no artist, album "Show" and a date text for which
     * DateParser returns null, say "Spring", give "Ep 1 (Show, Spring) " followed by the URI. With
     * no title the URI stands alone, and a null track gives listening_to with an empty argument.
     */
    private String describeTrack(AudioItem track) {
        String trackTitle = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            trackTitle = track.title;
            String artist = track.artist;
            String album = track.album;
            String year = track.date;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                trackTitle = track.title + " (";
                if (hasArtist) {
                    trackTitle += artist;
                    if (hasAlbum) {
                        trackTitle = trackTitle + ", " + album;
                    }
                    if (hasYear) {
                        // The date text is parsed and then reformatted as an abbreviated,
                        // locale-aware date; a text the parser can't read is used as written.
                        Date d = DateParser.parse(year);
                        trackTitle = trackTitle + ", " + (d != null ? DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                    }
                } else if (hasAlbum) {
                    trackTitle = trackTitle + album;
                    if (hasYear) {
                        Date d = DateParser.parse(year);
                        trackTitle = trackTitle + ", " + (d != null ? DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                    }
                } else if (hasYear) {
                    Date d = DateParser.parse(year);
                    trackTitle = trackTitle + (d != null ? DateUtils.formatDateTime(this, d.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                }
                trackTitle = trackTitle + ")";
            }
            if (trackTitle.length() > 0) {
                trackTitle = trackTitle + " ";
            }
            trackTitle = trackTitle + track.uri;
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            trackTitle = track.uri;
        }
        trackTitle = this.getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int countId) {
        // A swatch of -1 leaves toolbarColor as it was.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * On first call creates the adapter with this activity as its episode-click and context-menu
     * listener; later calls swap in the current playlist and, when bound, the cache service. It
     * then scrolls to the listIndex saved by savePlaylistPosition (0 when none) and runs a pending
     * autoplay if the service is already connected.
     */
    private void refreshEpisodeList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast24286));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so autoplay runs when the service is stopped, or
                // paused on a different playlist; a service paused on this playlist, or neither
                // stopped nor paused, is left as it is. The pending request is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlayFirst = false;
            } else if (pendingAutoPlayFirst) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
                pendingAutoPlayFirst = false;
            }
        }
    }

    /**
     * Negative indexes are ignored. The intent carries only the index, so the playlist is
     * published through the manager before the launch, which is passed to
     * AdLoader.showInterstitial wrapped in an ActivityLauncher.
     */
    @Override
    public void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) return;
        Intent intent = new Intent(Podcast24286.this, Podcast24286_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast24286_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(Podcast24286.this, new ActivityLauncher(Podcast24286.this, intent));
    }

    /**
     * Returns "podcast_event": "Podcast" lowercased plus the suffix.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24286_activity_title);
    }

    /**
     * Publishes a playlist built here without adding tracks (fixed id, MANUAL origin, the current
     * shuffle mode, repeat OFF, the episode screen class) through the manager, then asks the
     * manager service to fill it from the four resource arrays and save it to the JSON file. The
     * refresh animation runs until playlistReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24286_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The id matches the one given to the resource-built playlist in onCreate.
        builder.id = "Podcast24286/podcast_playlist_648057_381207_24286";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24286_Episode";
        Podcast24286_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24286_track_files);
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24286_track_titles);
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24286_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24286_track_types);
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24286_playlist.json");
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Sources in order: the local playlist, then the audio service, then SEQUENTIAL. Example: in
     * onCreate's resource branch no playlist exists yet and the service binds only in onStart, so
     * SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Makes the service hold current while keeping its place. At both call sites the local
     * playlist is already current. When the service's playlist is not sameAs it but isSamePlaylist
     * with it, the index comes from the service or, if that index no longer matches the playing
     * item, is searched in current by item and then by URI. If the service's playlist is a
     * different playlist, the method returns without handing current over.
     */
    private void setCurrentPlaylistState(final Playlist current) {
        if (audioService != null && current != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(current)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 whose item isn't the playing one, with the playing
                    // item found at 5 in current, sets current's index to 5; a result isValidIndex
                    // rejects, such as -1, leaves current's index untouched.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = current.indexOf(playingItem);
                            if (index == -1) {
                                index = current.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (current.isValidIndex(index)) {
                        current.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including the
                // sameAs case that skips the index lookup.
                current.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(current);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE in the preferences file named after SoundBoardActivity, and shows statusText in
     * the reused toast when non-empty. commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row as listIndex (0 when none is fully visible) in this
     * activity's private preferences, with the playlist's playback state name and current index.
     * onPause calls it, and so does the refresh item before expanding, so refreshEpisodeList can
     * scroll back.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }
        int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topItemIndex == -1) {
            topItemIndex = 0;
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", topItemIndex);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playbackState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The track info pieces' steps around filling the dialog fields: the pending fetch is
     * forgotten, the dialog scrolls to the top, and the item is no longer pending.
     */
    void updateProgress() {
        trackInfoTask = null;
    }

    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    void prepareNowPlayingInfo() {
        pendingTrackItem = null;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI counts as not new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * The cache service is read once into a local because onStop may null the field while the sync
     * task calls this off the main thread. A null or empty name counts as missing.
     */
    private boolean fileExists(String path) {
        final AudioCacheService cacheService = audioCacheService;
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Takes a fetch result: clears the pending fetch at once, then on the main thread through
     * handler removes dialog 3, fills the info fields and shows dialog 2. Without stream info the
     * title is the item's title; with it, a status and listener block is built for the stream
     * section.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference, so only null and that exact
                    // instance take the plain path.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Show" and song title "Song" give "Show", two line
                        // separators, then "Song"; an empty song title leaves "Show" alone.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                item.title + lineSeparator +
                                        lineSeparator +
                                        streamInfo.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online; the lines
                        // after it show current and unique listeners, peak, maximum and bitrate.
                        sb.append(getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate,
                                streamInfo.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The WRITE_SETTINGS grant can't be asked for with a runtime permission dialog, so after the
     * rationale, OK opens the system settings screen for this package with request code 50, and
     * onActivityResult picks up from there. Type and index are stored first for that return.
     */
    private void requestWriteSettings(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionItem = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is read back through canWriteSystemSettings rather than from resultCode. When
        // granted and a request is pending, the flow resumes at setRingtoneWithPermission, which
        // still checks the storage permission.
        if (requestCode == 50) {
            if (!canWriteSystemSettings()) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            } else if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionItem);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view, looked up again
     * after playTrack or onStop drop the reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the current index, gets the item through the adapter, and when both the item and the
     * service exist hands the playlist over and sends a play command with TRACK_INDEX. The cache
     * service's getDownloadProgress value for the URI goes along as SEEK_TO when it is 0 or more.
     * If the service isn't bound yet, it is bound with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Podcast24286.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekPos = audioCacheService.getDownloadProgress(track.uri);
                if (seekPos >= 0) {
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPos);
                }
            }
            startService(intent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:{
                if (audioService == null) {
                    break;
                }
                // Play hands the playlist to the service and starts at the current index, or 0
                // without a playlist; the service must already be connected or the button does
                // nothing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, Podcast24286.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex(): 0);
                playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Podcast24286.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Podcast24286.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // While the service holds this playlist, prev and next go to the service; otherwise
            // they only move the local current index and repaint the rows, starting no playback.
            case R.id.prev: {
                if (isPlaybackActive()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, Podcast24286.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    Playlist current = playlist;
                    if (current != null) {
                        current.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlaybackActive()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, Podcast24286.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    Playlist current = playlist;
                    if (current != null) {
                        current.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL; the toast shows
            // even when there is no playlist to take the mode.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast;
                // without a playlist the cycle starts from OFF.
                Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode nextRepeat = null;
                switch (currentRepeat) {
                    case OFF:
                        nextRepeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextRepeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        nextRepeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextRepeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        currentRepeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(currentRepeat, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Without a menu item yet, refreshRunning stays true so onCreateOptionsMenu can start the
     * animation later; with one, the action view expands and the flag clears at once.
     */
    private void startRefreshAnimation() {
        refreshRunning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshRunning = false;
        }
    }

    /**
     * Collapses the refresh action view if it exists and clears the pending flag, so a later menu
     * rebuild doesn't restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshRunning = false;
    }

    /**
     * Order matters: the RecyclerView and its layout manager exist before any path reaches
     * refreshEpisodeList, and saved state is restored before the load decision because a restored
     * dialog or fetch forces a load with a maximum age of 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24286_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        boolean needAttention = false;
        // Restores the track info dialog content and refresh flags written by onSaveInstanceState;
        // a restored pending item sets needAttention.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needAttention = true;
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
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation doesn't play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlayFirst = false;
        // If the manager is already loading, no new request is sent: a fresh start only recomputes
        // the refresh flags, and the spinner restarts when the manager is expanding. Otherwise an
        // expandable playlist is requested from the manager, and a plain one is built at once from
        // the four resource arrays and shown.
        if (!Podcast24286_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24286_track_types, R.array.Podcast24286_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a restored track info dialog gives max age 0, forcing a fresh load;
                // otherwise 86400000 ms, one day.
                loadPlaylist(showingTrackInfo || needAttention ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast24286/podcast_playlist_648057_381207_24286";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast24286_track_files,
                        R.array.Podcast24286_track_titles,
                        R.array.Podcast24286_track_descriptions,
                        R.array.Podcast24286_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24286_Episode";
                playlist = resourceBuilder.build();
                refreshEpisodeList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24286_track_types, R.array.Podcast24286_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast24286_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(Podcast24286.this, (LinearLayout) Podcast24286.this.findViewById(R.id.contentAdLayout));

        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position and current track on each pause so refreshEpisodeList can restore
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart: saves the playlist file unless the manager is already saving, cancels the
     * sync pass, unbinds the audio service, detaches the cache from the adapter, saves the cache,
     * unbinds the cache service and unregisters the four receivers. Clearing the bound and started
     * flags lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast24286_PlaylistManager.isBusySaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        // The cache is saved while audioCacheService is still set; the field is nulled just below
        // when the service is unbound.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again lazily after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True when the service holds the same playlist as this screen; it says nothing about whether
     * audio is playing at the moment.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Only the scroll offset has to be read from the live dialog; the other fields already hold
     * what it shows. When the dialog isn't showing, no offset is written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is reread from preferences on each start, so changes made on the
        // preferences screen apply on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // audioServiceStarted marks a bind already in flight. onStop unbinds it and clears the flag,
        // so the next onStart binds again.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            // The audio service is bound, not started, here; startService with the play, pause or
            // stop commands starts it later. PLAYER_TYPE 2 is the value this screen uses for
            // playerType.
            final Intent startIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START",
                    null, Podcast24286.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it can keep running after onStop
        // unbinds; BIND_IMPORTANT asks the system to treat it as important to this client.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            final Intent cacheStartIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(cacheStartIntent);
            bindService(cacheStartIntent, cacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound from before: the cache files are selected and merged again, as
            // cacheConnection does on first bind.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast24286_cache.dat");
        }

        // Each receiver is registered only when its field is null, which onStop ensures after
        // unregistering, so a start never registers a receiver twice.
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Start listening for audio change events
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Two managed dialogs: 3 is an indeterminate progress dialog whose cancel stops the running
     * fetch, and 2 inflates the track info layout and keeps it in trackInfoView for
     * onPrepareDialog to fill. Either way of closing dialog 2 clears showingTrackInfo, so
     * onPrepareDialog and saved state stop treating it as shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only when a fetch exists; it also forgets the pending
                        // item and removes the dialog so the next request creates it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with files on
     * storage and with what the audio service plays; it returns whether any record changed so
     * onPostExecute repaints only then.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() { }
        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            // The playlist is read once; the field may be swapped on the main thread during the
            // pass.
            final Playlist current = playlist;
            // The cache service is read once as well, since onStop may clear the field while this
            // pass runs.
            final AudioCacheService audioCacheService = Podcast24286.this.audioCacheService;
            if (current != null && audioCacheService != null) {
                // Storage availability and download permission are read once per pass and applied
                // to every item.
                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();

                // With the service connected, each row is also compared with the now-playing item;
                // without it, the second loop only corrects cached flags and DOWNLOADED records.
                if (audioService != null) {
                    boolean playlistPlaying = current.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared against
                    // AudioItem.empty() instead of its current item.
                    AudioItem nowPlayingItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = current.size();
                    for (int i = 0; i < playlistSize; i++) {
                        // isCancelled is checked before each row, so a pass replaced by a restart
                        // stops early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = current.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        boolean needsUpdate = false;
                        String url = item.uri;
                        boolean nowPlaying = item.isSameAs(nowPlayingItem);
                        if (audioCacheService.isInMap(url)) {
                            CacheItem data = audioCacheService.getCacheItem(url);
                            // A cached record whose file is gone, or whose storage is unavailable,
                            // is marked not cached. A DOWNLOADED record becomes NONE when the file
                            // is missing, or cached when it exists. Example: storage unmounted and
                            // a record marked cached gives setCached(url, false) and a repaint.
                            if (data.cached) {
                                if (!externalStorageAvailable || !fileExists(data.fileName)) {
                                    audioCacheService.setCached(url, false);
                                    needsUpdate = true;
                                }
                            } else if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!externalStorageAvailable || !fileExists(data.fileName)) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setCached(url, true);
                                }
                                needsUpdate = true;
                            }
                            CacheItem.CacheState state = data.state;
                            // When downloads are allowed, a QUEUED remote item that isn't live
                            // starts downloading; otherwise a record left PLAYING or STREAMING is
                            // set to STOPPED unless it is the item now playing from this playlist.
                            if (!canDownload || state != CacheItem.CacheState.QUEUED) {
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !nowPlaying) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            } else if (item.isRemote() && !item.type.isLiveStream()) {
                                audioCacheService.download(item.uri, false);
                            }
                        }

                        // The now-playing row then gets the live state: STREAMING or PLAYING while
                        // the service plays, PAUSED while paused; otherwise its record is left as
                        // is.
                        if (playlistPlaying && nowPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                needsUpdate = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }

                        if (needsUpdate) {
                            changed = true;
                        }
                    }
                } else {
                    // Without the service, a cached record with its file present and records that
                    // are neither cached nor DOWNLOADED are skipped; anything corrected counts as
                    // a change.
                    int playlistSize = current.size();
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = current.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        boolean needsUpdate = false;
                        String url = item.uri;
                        if (audioCacheService.isInMap(url)) {
                            CacheItem data = audioCacheService.getCacheItem(url);
                            if (data.cached) {
                                if (!externalStorageAvailable || !fileExists(data.fileName)) {
                                    audioCacheService.setCached(url, false);
                                } else {
                                    continue;
                                }
                            } else if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!externalStorageAvailable || !fileExists(data.fileName)) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setCached(url, true);
                                }
                            } else {
                                continue;
                            }
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            changed = true;
                        }
                    }
                }
            } else if (current != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled pass leaves repainting to the pass that replaced it; otherwise the list
            // repaints only when a record changed.
            if (isCancelled()) {
                return;
            }
            if (changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id carries the action, both as set in
     * onCreateItemContextMenu. Groups that this screen owns return true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        // An item id of -1 goes to the superclass untouched.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The playlist is copied once so every branch works on the same object even if a callback
        // replaces the field.
        final Playlist current = playlist;
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 share one flow and pass the group number as the ringtone type: with
            // the settings grant, which is assumed before API 23, it goes straight to the storage
            // permission step, otherwise through the system settings screen first. While the menu
            // flag is false the group still returns true without acting.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSystemSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                return true;
            // Share uses describeTrack for the row; a missing playlist or item shows an error
            // toast instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (current != null) {
                        AudioItem track = current.getItem(index);
                        if (track != null) {
                            String trackTitle = Podcast24286.this.describeTrack(track);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        ActivityIdResolver.getActivityName(Podcast24286.this, activityId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(Podcast24286.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast24286.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Download-and-play applies to remote items that aren't live streams. The cache
            // service gets a PendingIntent that plays this index, built with a fresh IdGenerator
            // id; when the service isn't bound, the same request goes as a DOWNLOAD command with
            // AUTOPLAY extras.
            case 11:
                if (current != null) {
                    AudioItem track = current.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        int requestId = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast24286.buildPlayPendingIntent(Podcast24286.this,
                                current, index, track.title, requestId);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, playIntent);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                                        null, Podcast24286.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playIntent);
                                Podcast24286.this.startService(intent);
                            }
                        } else {
                            // A null PendingIntent ends the action with a toast and no download
                            // request.
                            Toast.makeText(Podcast24286.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Download only: the same remote, non-live rule, with AUTOPLAY false on the command
            // path.
            case 12:
                if (current != null) {
                    AudioItem track = current.getItem(index);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                                    null, Podcast24286.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                            Podcast24286.this.startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; unlike download and delete there is no
            // command fallback.
            case 13:
                if (current != null && audioCacheService != null) {
                    AudioItem track = current.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;
            // Stream and play both start the row through playTrack.
            case 14:
            case 15:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current index of the playlist the
            // service holds; other rows return true without effect.
            case 16:
                if (audioService != null && current != null) {
                    boolean handled = false;
                    boolean playlistPlaying = current.isSamePlaylist(audioService.getPlaylist());
                    if (playlistPlaying && current.isCurrentIndex(index)) {
                        handled = true;
                    }
                    if (handled) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null, Podcast24286.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 17:
                if (audioService != null && current != null) {
                    boolean handled = false;
                    boolean playlistPlaying = current.isSamePlaylist(audioService.getPlaylist());
                    if (playlistPlaying && current.isCurrentIndex(index)) {
                        handled = true;
                    }
                    if (handled) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent intent = new Intent(audioService.getStopAction(),
                                null, Podcast24286.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Rewind seeks the service to 0 when this row is the current one of the service's
            // playlist, and resets the cache service's progress for the URI with setProgress2 when
            // the cache service is bound; the rows repaint only if one of these was done.
            case 18: {
                if (audioService != null && current != null) {
                    boolean playing = false;
                    boolean playlistPlaying = current.isSamePlaylist(audioService.getPlaylist());
                    if (playlistPlaying && current.isCurrentIndex(index)) {
                        playing = true;
                    }
                    if (playing) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        playing = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(current.getUri(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(current.getUri(index), 0);
                        playing = true;
                    }
                    if (playing) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Delete goes straight to the bound cache service, or as a DELETE command when
            // unbound; a DELETED broadcast for a URL in this playlist toasts through
            // cacheReceiver.
            case 19:
                if (current != null) {
                    AudioItem track = current.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(track.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
                                    null, Podcast24286.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", track.uri);
                            Podcast24286.this.startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            // Track info only stores the item and shows dialog 3; onPrepareDialog for id 3 starts
            // the fetch from pendingTrackItem.
            case 6: {
                if (current != null) {
                    AudioItem track = current.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        Podcast24286.this.showDialog(3);
                    }
                }
                return true;
            }
        }
        // Groups this screen doesn't define go to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the row's menu with the action as group id and the row index as item id, which
     * onContextItemSelected reads back. Remote, non-local, uncached items get download and stream
     * entries by cache state; other items get play, pause, stop, rewind and delete by playback
     * state. Track info is added for any valid row, and share when shareEnabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only the track info and share entries appear.
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    String url = item.uri;
                    // Example of the download and stream entries: state NONE offers
                    // download-and-play, download and stream; QUEUED offers only stream; STREAMING
                    // offers only download; DOWNLOADING offers only cancel. Playback entries below
                    // are added on top.
                    if (showDownloadOptions &&
                            audioCacheService.getStatus(url) != CacheItem.CacheState.QUEUED &&
                            audioCacheService.getStatus(url) != CacheItem.CacheState.DOWNLOADING &&
                            audioCacheService.getStatus(url) != CacheItem.CacheState.DOWNLOADED &&
                            audioCacheService.getStatus(url) != CacheItem.CacheState.PLAYING) {
                        if (audioCacheService.getStatus(url) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, i, 0, R.string.audio_context_menu_download);
                    }
                    if (audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (audioCacheService.getStatus(url) != CacheItem.CacheState.STREAMING &&
                            audioCacheService.getStatus(url) != CacheItem.CacheState.DOWNLOADING &&
                            audioCacheService.getStatus(url) != CacheItem.CacheState.DOWNLOADED &&
                            audioCacheService.getStatus(url) != CacheItem.CacheState.PLAYING) {
                        menu.add(14, i, 0, R.string.audio_context_menu_stream);
                    }
                    boolean playlistPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean thisTrackPlaying = playlistPlaying && playlist.isCurrentIndex(i);
                    // Here the service's live isPlaying and isPaused decide pause and stop; the
                    // branch below reads the playlist's stored playbackState instead.
                    if (thisTrackPlaying && audioService.isPlaying()) {
                        menu.add(16, i, 0, R.string.audio_context_menu_pause);
                    }
                    if (thisTrackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, i, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For rows that aren't playing, rewind appears when the cache service
                        // holds progress above 0 for the URL.
                        int progress = audioCacheService.getDownloadProgress(url);
                        if (progress > 0) {
                            menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean playlistPlaying = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean thisTrackPlaying = playlistPlaying && playlist.isCurrentIndex(i);
                    final AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is current and its stored state is Playing;
                    // pause needs Playing or Preparing, stop any state but Stopped.
                    if (!thisTrackPlaying || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, i, 0, R.string.audio_context_menu_play);
                    }
                    if (thisTrackPlaying) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, i, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, i, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getDownloadProgress(item.uri);
                        if (progress > 0) {
                            menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, i, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSystemSettings() {
        // Settings.System.canWrite exists from API 23; earlier releases grant WRITE_SETTINGS at
        // install, so true is returned there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Builds the PendingIntent that the cache service fires to play a track once it is downloaded.
     * requestId must differ between calls: with FLAG_IMMUTABLE alone, an existing PendingIntent with an equal
     * intent and the same code is reused, and its old extras are kept.
     */
    static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestId) {
        // The play command carries the track index, player type 2, the playlist id when there is a
        // playlist, the manager's preferences name and a non-empty title.
        final Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY",
                null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24286_PlaylistManager.getPreferencesName());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", title);
        }
        // The manager's load intent for the playlist JSON rides along as its own PendingIntent,
        // with a fresh IdGenerator id for the same reuse reason that applies to requestId.
        final Intent intentPl = Podcast24286_PlaylistManager.createLoadIntent(context,
                "Podcast24286_playlist.json");
        final PendingIntent pendingIntentPl = PendingIntent.getService(context, IdGenerator.nextId(), intentPl, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", pendingIntentPl);
        return PendingIntent.getService(context, requestId, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs before each show of a managed dialog. For 2 it copies the info fields into the inflated
     * view, hiding heading, separator and text of each empty section; for 3 it starts the fetch
     * for pendingTrackItem, or removes the dialog when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        String titleText = "";
                        if (trackInfoTitleView != null) {
                            // An empty title shows the track_has_no_title string rather than a
                            // blank line.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText = trackInfoTitle;
                            } else {
                                titleText = getString(R.string.track_has_no_title);
                            }
                            trackInfoTitleView.setText(titleText);
                        }

                        View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View trackInfoArtistSeparatorView = trackInfoView.findViewById(R.id.artist_line);
                        TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (trackInfoArtistHeadingView != null) {
                                trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoArtistSeparatorView != null) {
                                trackInfoArtistSeparatorView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoArtistView != null) {
                                trackInfoArtistView.setText(trackInfoArtist);
                                trackInfoArtistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoArtistHeadingView != null) {
                                trackInfoArtistHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoArtistSeparatorView != null) {
                                trackInfoArtistSeparatorView.setVisibility(View.GONE);
                            }
                            if (trackInfoArtistView != null) {
                                trackInfoArtistView.setVisibility(View.GONE);
                            }
                        }

                        View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View trackInfoAlbumSeparatorView = trackInfoView.findViewById(R.id.album_line);
                        TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (trackInfoAlbumHeadingView != null) {
                                trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoAlbumSeparatorView != null) {
                                trackInfoAlbumSeparatorView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoAlbumView != null) {
                                trackInfoAlbumView.setText(trackInfoAlbum);
                                trackInfoAlbumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoAlbumHeadingView != null) {
                                trackInfoAlbumHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoAlbumSeparatorView != null) {
                                trackInfoAlbumSeparatorView.setVisibility(View.GONE);
                            }
                            if (trackInfoAlbumView != null) {
                                trackInfoAlbumView.setVisibility(View.GONE);
                            }
                        }

                        View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View trackInfoYearSeparatorView = trackInfoView.findViewById(R.id.year_line);
                        TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (trackInfoYearHeadingView != null) {
                                trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoYearSeparatorView != null) {
                                trackInfoYearSeparatorView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoYearView != null) {
                                trackInfoYearView.setText(trackInfoYear);
                                trackInfoYearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoYearHeadingView != null) {
                                trackInfoYearHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoYearSeparatorView != null) {
                                trackInfoYearSeparatorView.setVisibility(View.GONE);
                            }
                            if (trackInfoYearView != null) {
                                trackInfoYearView.setVisibility(View.GONE);
                            }
                        }

                        View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View trackInfoShoutcastSeparatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (trackInfoShoutcastHeadingView != null) {
                                trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoShoutcastSeparatorView != null) {
                                trackInfoShoutcastSeparatorView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoShoutcastView != null) {
                                trackInfoShoutcastView.setText(trackInfoShoutcast);
                                trackInfoShoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (trackInfoShoutcastHeadingView != null) {
                                trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoShoutcastSeparatorView != null) {
                                trackInfoShoutcastSeparatorView.setVisibility(View.GONE);
                            }
                            if (trackInfoShoutcastView != null) {
                                trackInfoShoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View trackInfoDescriptionSeparatorView = trackInfoView.findViewById(R.id.description_line);
                        TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (trackInfoDescriptionHeadingView != null) {
                                trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoDescriptionSeparatorView != null) {
                                trackInfoDescriptionSeparatorView.setVisibility(View.VISIBLE);
                            }
                            if (trackInfoDescriptionView != null) {
                                trackInfoDescriptionView.setText(trackInfoDescription);
                                trackInfoDescriptionView.setVisibility(View.VISIBLE);
                                // The saved offset is applied in a posted runnable, so it runs
                                // after the view has taken the new text rather than against the
                                // old layout.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (trackInfoDescriptionHeadingView != null) {
                                trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (trackInfoDescriptionSeparatorView != null) {
                                trackInfoDescriptionSeparatorView.setVisibility(View.GONE);
                            }
                            if (trackInfoDescriptionView != null) {
                                trackInfoDescriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams fetch stream metadata unless their URI equals lastBadHtml, in
                    // which case empty stream info is shown at once; other items read bundled
                    // assets with an asset reader and anything else with a remote reader. Each
                    // result comes back through a listener built with this activity and the item.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataTask metadataTask = new MetadataTask(new Podcast24286DownloadListener(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener listener = new Podcast24286TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Example: folder "ep" and URI "a.mp3" open "ep/a.mp3"; a null or
                                // empty folder opens the URI as written.
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + item.uri :
                                        item.uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                            trackInfoTask = remoteMetadataTask;
                            remoteMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (dialog != null) {
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * After returning to a stopped screen, an expandable playlist is refreshed by the manager's
     * recorded status: EXPANDED starts a new expansion, SAVED a load with a one-day maximum age;
     * other statuses leave it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24286_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager and asks its service to write it to the
     * JSON file; PLAYLIST_SAVED needs no handling in playlistReceiver.
     */
    private void savePlaylistFile() {
        final Intent saveIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.action.SAVE",
                null, this, Podcast24286_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24286_playlist.json");
        Podcast24286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
