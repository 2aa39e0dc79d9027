/*
 * An Android screen that lists a podcast's episodes in a RecyclerView and drives playback,
 * downloads, sharing, ringtone export and a track info dialog for them. onStart binds to
 * AudioService and AudioCacheService and registers four local broadcast receivers; onStop saves
 * state, cancels background work, unbinds both services and unregisters every receiver, so all
 * service and receiver work happens between those two calls. The playlist comes from one of two
 * places. onCreate builds it from resource arrays, or asks Podcast30504_PlaylistManager to load or
 * expand it, and that result comes back as a broadcast handled by PlaylistManagerReceiver. The
 * playlist, audioService and cacheService fields are shared by the receivers, the CacheSyncTask
 * background pass and the UI handlers. That pass fixes cache entries against files on disk and the
 * player's current item.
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

public class Podcast30504 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Handles broadcasts from the cache service while the activity is started. The receiver object
     * is created and registered in onStart and unregistered and nulled in onStop, so no cache
     * event reaches a stopped activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change only redraws the rows, since the adapter reads each item's cache
            // state from the cache service it was given. The early return keeps a status change
            // from also being tested against the other actions below.
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // A finished download and a request for a file that is already cached take the same
            // branch; both carry the source uri under the FROM_URI extra.
            boolean downloaded = "com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action);
            boolean already_in_cache = "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action);
            if (downloaded || already_in_cache) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist. indexOfUri
                // yields -1 for a uri not in the list, so a deletion made for some other list's
                // item passes silently.
                if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1)) {
                    Toast.makeText(Podcast30504.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                if (filename != null) {
                    // Only a reload of the shared audio_cache.dat or of this screen's own cache
                    // file triggers a resync. These are the same two names the cache connection
                    // selects and merges; other cache files are ignored.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast30504_cache.dat")) {
                        // Cancelling before replacing keeps only one sync pass running. The old
                        // task checks isCancelled between items, so it stops at its next item, and
                        // AsyncTask skips its onPostExecute.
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
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing message shows nothing, so the error broadcast never produces
                // a blank toast.
                String msg = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if ((msg != null) && (msg.length() > 0)) {
                    Toast.makeText(Podcast30504.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles broadcasts from the playback service. Every action is dropped unless the service
     * holds the same playlist as this screen, so another list's playback never moves this screen's
     * seek bar or status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // The row redraw lets the adapter show the new state of each episode; the state name
            // and player type are read from the extras but not applied here.
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                String state_name = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                int player_type = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop nulls seekBar, so the view is found again on the first position update
                // after a restart.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int current = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    // The range is reset from the service's duration on every update, before the
                    // progress is set, so after a track change the bar takes the new length at
                    // once.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(current);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(current));
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // Playback errors go into the status line (the track_title view) rather than a
                    // toast; setStatusText also keeps the text so it survives recreation.
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts and is registered in onStart
     * with the other receivers; onReceive only compares the action and changes no activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives results of the LOAD, EXPAND and SAVE requests sent by loadPlaylist,
     * requestPlaylistExpand and savePlaylist. A LOAD ends in PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. NOT_LOADED starts an expand, which ends in PLAYLIST_EXPANDED or an
     * ERROR carrying ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be made against the new list. The value is also true when the
                // service holds no list at all, so an idle service is handed the new one.
                boolean was_playing =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat resets to OFF, but shuffle is read through getPlaybackOrder before the
                // field changes. It therefore returns the previous list's shuffle mode, which is
                // what lets shuffle survive a reload.
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getPlaybackOrder();

                // The manager hands the result over through its static last playlist rather than
                // through intent extras.
                Playlist loaded_playlist = Podcast30504_PlaylistManager.getLastPlaylist();
                if (loaded_playlist != null) {

                    // Carry over non-persisted settings
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // The service is updated before the UI, so that updateServicePlaylist can
                    // carry the service's current track index over into the new list.
                    updateServicePlaylist(playlist);

                    // Update UI
                    refreshList();
                    // savePlaylist stores this list as the manager's last playlist and sends a
                    // SAVE request for it; the manager answers with PLAYLIST_SAVED, which this
                    // receiver ignores.
                    savePlaylist();
                    // The value 2 is the player type this screen gives the service every time it
                    // hands over a list, here, in onStart and in every playback intent.
                    if (was_playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilding the menu lets onPrepareOptionsMenu re-check whether
                    // goto_current_track has a current track in the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved list could be loaded, the list is rebuilt from the resource arrays
                // instead; that request also shows the refresh progress.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded branch except for the save: requestPlaylistExpand
                // already asked the manager to save after expanding, through SAVE_AFTER_EXPANDING.
                boolean was_playing =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getPlaybackOrder();

                Playlist loaded_playlist = Podcast30504_PlaylistManager.getLastPlaylist();
                if (loaded_playlist != null) {

                    // Carry over non-persisted settings
                    playlist = loaded_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    updateServicePlaylist(playlist);

                    // Update UI
                    refreshList();
                    if (was_playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The refresh progress stops once expansion reports back, even when
                // getLastPlaylist returned null and nothing changed.
                hideRefreshAction();
            } else if ("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status_name = intent.getStringExtra(
                        "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
                if (status_name != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant of the enum. Of the error kinds, only an expanding error
                    // changes the UI, by stopping the refresh action that requestPlaylistExpand
                    // started.
                    switch (PlaylistStatus.valueOf(status_name)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass that brings the cache service's entries for this playlist in line with the
     * files on disk and with the player's current item. It is started when either service connects
     * and when a cache file is reloaded, and it is cancelled in onStop. Its Boolean result tells
     * the UI thread whether any entry changed, so rows are redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        public CacheSyncTask() {
            super();
        }

        /**
         * Returns true once any setCached or setStatus call has been made. It has two loops: with
         * a playback service, besides the file checks it clears stale PLAYING or STREAMING states
         * and copies the player's state onto the current item; without one, it only does the file
         * checks.
         */
        private boolean updateCache() {
            boolean result = false;
            // Read once, since onStop may clear the field on the UI thread while this runs.
            final AudioCacheService cacheService = Podcast30504.this.cacheService;
            // With no playlist or no cache service the pass does nothing and reports no change.
            if ((playlist != null) && (cacheService != null)) {

                // Both storage flags are read once per pass. When storage is unreadable every file
                // check below counts the file as missing, so cached entries lose their cached flag
                // and DOWNLOADED entries reset to NONE.
                boolean storage_readable = StorageUtils.isExternalStorageAvailable();
                boolean storage_writable = StorageUtils.isDownloadAllowed();

                if (audioService != null) {

                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of a real current item. Both later uses also test is_current_list, so no
                    // item of this list is treated as current in that case.
                    boolean is_current_list = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current_item = is_current_list ? audioService.getCurrentItem() : AudioItem.empty();
                    int num_items = playlist.size();
                    // The loop stops early on cancel; changes already made to earlier items stay
                    // in the cache service.
                    for (int i = 0; (i < num_items) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean is_current_item = item.isSameAs(current_item);
                            if (cacheService.isInMap(uri)) {
                                CacheItem cache_item = cacheService.getCacheItem(uri);
                                // A cached entry keeps its flag only if storage is readable, it
                                // has a non-empty file name, and the file at getFilePath(fileName)
                                // exists; otherwise the flag is cleared and the pass reports a
                                // change.
                                if (cache_item.cached) {
                                    // still streaming during a download, so just check that the file exists
                                    boolean file_present = false;
                                    if (storage_readable) {
                                        if (cacheService != null) {
                                            if (cache_item.fileName != null) {
                                                if (cache_item.fileName.length() > 0) {
                                                    File cache_file = new File(cacheService.getFilePath(cache_item.fileName));
                                                    if (cache_file.exists()) {
                                                        file_present = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Only a missing file counts as a change here; a cached entry
                                    // whose file is still present is left untouched.
                                    if (!file_present) {
                                        cacheService.setCached(uri, false);
                                        result = true;
                                    }
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if downloaded, check for the file
                                    boolean file_present = false;
                                    if (storage_readable) {
                                        if (cacheService != null) {
                                            if (cache_item.fileName != null) {
                                                if (cache_item.fileName.length() > 0) {
                                                    File cache_file = new File(cacheService.getFilePath(cache_item.fileName));
                                                    if (cache_file.exists()) {
                                                        file_present = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // An uncached DOWNLOADED entry becomes cached when its file
                                    // exists and is reset to NONE when it does not. Both calls
                                    // alter the entry, which is why result is set after either
                                    // one.
                                    if (file_present) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        // remove cache entry, it's just stale
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state comes from the item fetched at the top of this
                                // iteration, so a setCached or setStatus call just above may not
                                // be reflected in it.
                                CacheItem.CacheState state = cache_item.state;
                                // Queued items are sent to download again only when downloads are
                                // allowed, and only if they are remote and not live streams; this
                                // re-queue is not counted as a change.
                                if (storage_writable && (state == CacheItem.CacheState.QUEUED)) {
                                    // re-queue it if it is an uncached stream
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING) ) {
                                    // if not the current item or not playing, it's stale: set it to stopped.
                                    if (!is_current_list || !is_current_item) {
                                        // A PLAYING or STREAMING entry that is not the service's
                                        // current item in this list is stale and becomes STOPPED.
                                        // For example, track 3 left as PLAYING after the player
                                        // moved on to track 4 turns STOPPED on the next pass.
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item mirrors the player: playing from a stream gives
                            // STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED.
                            // A stopped player leaves the entry as it is. This step runs even for
                            // a uri the cache map does not hold yet.
                            if (is_current_list && is_current_item) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service, nothing can be matched against a player, so only
                    // the two file checks run and playing states are left alone.
                    int num_items = playlist.size();
                    for (int i = 0; (i < num_items) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isInMap(uri)) {
                                CacheItem cache_item = cacheService.getCacheItem(uri);
                                if (cache_item.cached) {
                                    // still streaming during a download, so just check that the file exists
                                    boolean file_present = false;
                                    if (storage_readable) {
                                        if (cacheService != null) {
                                            if (cache_item.fileName != null) {
                                                if (cache_item.fileName.length() > 0) {
                                                    File cache_file = new File(cacheService.getFilePath(cache_item.fileName));
                                                    if (cache_file.exists()) {
                                                        file_present = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!file_present) {
                                        cacheService.setCached(uri, false);
                                        result = true;
                                    }
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // if downloaded, check for the file
                                    boolean file_present = false;
                                    if (storage_readable) {
                                        if (cacheService != null) {
                                            if (cache_item.fileName != null) {
                                                if (cache_item.fileName.length() > 0) {
                                                    File cache_file = new File(cacheService.getFilePath(cache_item.fileName));
                                                    if (cache_file.exists()) {
                                                        file_present = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (file_present) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        // remove cache entry, it's just stale
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The result is boxed because the task's result type is Object; onPostExecute unboxes
            // it again.
            boolean result = updateCache();
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {

            // A cancelled task never redraws, even if a result slipped through.
            if (isCancelled()) {
                return;
            }

            Boolean cache_modified_boxed = (Boolean) result;
            boolean cache_modified = cache_modified_boxed.booleanValue();

            // Redrawing only on change avoids rebinding every row after a pass that found nothing
            // to fix.
            if (cache_modified) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Request code passed to the system write-settings screen and matched in onActivityResult.
     */
    private static final int REQUEST_CODE_MODIFY_SETTINGS = 50;

    /**
     * Static, so shared by every instance of this screen; when false, onCreateItemContextMenu
     * offers no download entries.
     */
    private static boolean downloadEnabled = true;
    private static MivorioActivity.ActivityHelper appHelper = new MivorioActivity.ActivityHelper();

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The cache service's binding flags: binding is set when bindService is issued and bound when
     * the connection arrives. onStop unbinds when either is set and then clears both, so a bind
     * still in flight is also released.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track info dialog (id 2) shows. showTrackInfo and the
     * info listeners fill them, onPrepareDialog renders them, and onSaveInstanceState and onCreate
     * carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running track info fetch. It is non-null only while the progress dialog (id 3) waits,
     * and cancelling that dialog or destroying the screen cancels it.
     */
    TrackInfoTask trackInfoTask;

    // the last bad7.html, so that it isn't handled repeatedly
    volatile String lastBad7Html;

    private boolean playlistIsExpandable;
    private boolean autoPlayFirstTrack;
    /**
     * Set true when the system asks for a non-configuration instance and false in every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set by showRefreshAction when the menu's refresh item does not exist yet;
     * onCreateOptionsMenu starts the progress once the item is found, and hideRefreshAction clears
     * the flag.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it for playlists
     * built by expansion, and it is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and it is saved so a recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView statusTextView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate resolves it once and the share fallbacks use it to name
     * the screen.
     */
    int activityId = -1;
    /**
     * The pending export: which exporter (1 ringtone, 2 notification, 3 alarm) and which row. Both
     * are -1 when nothing is pending and are reset after every permission outcome, grant or
     * refusal.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    private PlayerType defaultPlayerType = PlayerType.STREAM;
    /**
     * Reused by setRepeatMode so that quick repeated taps replace the text of one toast instead of
     * queueing several.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareItemEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase; the timer applies the current value and then flips it, so successive ticks
     * alternate between visible and invisible.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to start from the AutoPlayTrack extra, -1 when none. It is read only on first creation
     * and cleared after one use, so a recreated screen does not start it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the playlist when the playback service connects, and then runs any pending
     * auto-play, which needs a bound service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist service_list = audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same playlist, the
                // screen adopts the service's instance so both share one current index and state.
                // If the service holds a different non-empty list, it is left alone. If it holds
                // nothing, it is given this screen's list.
                if ((service_list != null) && (service_list.size() != 0)) {
                    // AudioService currently using some playlist (could be the current one)
                    if (playlist.isSamePlaylist(service_list)) {
                        playlist = service_list;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_list);
                        }
                    }
                } else {
                    // AudioService not playing anything
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // The sync is restarted because the player's current item is now known and the
                // PLAYING and STREAMING states can be checked against it.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track index wins over the play-first-track flag. Both are cleared
                // after use, so auto-play runs at most once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            // The menu is rebuilt even without a playlist, since goto_current_track depends on the
            // service being bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference itself is left as it is.
            audioServiceBound = false;
        }
    };

    /**
     * Gives the adapter live cache state once the cache service connects, and starts a sync pass
     * off the UI thread.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The same select-then-merge pair is repeated in onStart when the service is already
            // bound, and the LOADED receiver reacts to a reload of either of these two file names.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeFile("Podcast30504_cache.dat");
            if (audioService != null) {
                if (playlist != null) {
                    boolean is_current_list = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (is_current_list) {
                        audioService.setActive(true);
                    }
                }
            }
            // recyclerView is set in onCreate, which always runs before the bind made in onStart.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter receives the service itself as its cache snapshot, so each row reads
                // the current cache state when it binds.
                adapter.setCacheSnapshot(cacheService);
            }

            // A task so it doesn't hold up the UI thread
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the snapshot from the adapter stops rows from reading state from a service
            // that has gone away.
            cacheServiceBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible; it does nothing while
     * that view has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((timeVisible ? View.VISIBLE : View.INVISIBLE));
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the player's position into the seek bar and time label. It posts itself again every
     * 1000 ms only while the service reports playing, so the polling ends by itself once playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    // A position of -1 means the player has none. It is still passed to
                    // setProgress, which SeekBar clamps to its minimum, and the label shows 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(current));
                        }
                    } else {
                        seekBar.setProgress(current);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast30504.this.progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for one track of the
     * given list. Download-and-play hands it to the cache service. The intent also carries a
     * second PendingIntent for the manager's load intent of the saved playlist file, and callers
     * pass a fresh request_code so each playback intent stays distinct.
     */
    static PendingIntent createPlaybackIntent(Context context, Playlist playlist, int index_in_playlist, String title, int request_code) {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index_in_playlist);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
        // A null playlist only omits the playlist id; the track index, player type and manager
        // prefix are always included.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30504_PlaylistManager.getActionPrefix());
        // The title extra is added only when it is non-empty.
        if ((title != null) && (!title.isEmpty())) {
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", title);
        }
        Intent lp_intent = Podcast30504_PlaylistManager.createLoadIntent(context, "Podcast30504_playlist.json");
        // A fresh id from IdGenerator keeps this PendingIntent distinct from earlier ones. Without
        // update flags, an equal intent with the same request code would return the existing
        // PendingIntent with its old extras.
        PendingIntent load_intent = PendingIntent.getService(context, IdGenerator.nextId(), lp_intent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", load_intent);
        // FLAG_IMMUTABLE means whoever fires this PendingIntent cannot change its extras.
        return PendingIntent.getService(context, request_code, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the share text for an episode: the title, an optional "(artist, album, date)" part, a
     * space and the uri, all placed into R.string.listening_to. Without a title only the uri is
     * used, and an empty or missing uri leaves the inserted part empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String output = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean have_artist = ((artist != null) && (artist.length() > 0));
                boolean have_album = ((album != null) && (album.length() > 0));
                boolean have_year = ((year != null) && (year.length() > 0));
                // Worked example: title "Ep 5", artist "Ann", no album, and a year string that
                // DateParser cannot parse, such as "x", gives "Ep 5 (Ann, x) " followed by the
                // uri. An album with no artist gives "(album, date)", and a year alone gives
                // "(date)".
                if (have_artist || have_album || have_year) {
                    title += " (";
                    if (have_artist) {
                        title += artist;
                        if (have_album) {
                            title += ", " + album;
                        }
                        if (have_year) {
                            // The year string is parsed to a date and shown as an abbreviated
                            // date, not as the raw string, unless it can't be parsed.
                            Date date = DateParser.parse(year);
                            // A parsed date is shown through DateUtils with abbreviated names, so
                            // its wording follows the device locale; an unparsed string is shown
                            // as it was given.
                            title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : year);
                        }
                    } else {
                        if (have_album) {
                            title += album;
                            if (have_year) {
                                Date date = DateParser.parse(year);
                                title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : year);
                            }
                        } else {
                            if (have_year) {
                                Date date = DateParser.parse(year);
                                title += (date != null ? DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : year);
                            }
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The uri always follows the title part, so a shared link points at the episode
                // itself.
                output = title + item.uri;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    output = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, output);
    }

    /**
     * Starts an export of row index as a ringtone (1), notification sound (2) or alarm (3). The
     * exporter number also serves as the permission request code, so onRequestPermissionsResult
     * can tell which export was asked for. The pending pair is stored first because the dialog
     * callbacks and the permission result only see those fields.
     */
    private void requestExportPermission(int which_exporter, int index) {
        pendingPermissionGroup = which_exporter;
        pendingPermissionItem = index;
        // With storage permission already granted, the export runs at once and the pending pair is
        // cleared.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the user taps OK;
                                // it still holds which_exporter unless a later request replaced
                                // it.
                                ActivityCompat.requestPermissions(Podcast30504.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionGroup);
                                break;
                            // The negative button also lands here, because showConfirmDialog wires
                            // both buttons to this listener and BUTTON_NEGATIVE falls to the
                            // default branch.
                            default: // cancel/'do nothing':
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel/'do nothing'
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), ok_listener, cancel_listener);

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        which_exporter);
            }
        } else {
            // Only the three exporter numbers export anything; any other value just clears the
            // pending pair.
            switch (which_exporter) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age it will
     * accept for it. onCreate passes 0 when a track info dialog is being restored. The answer
     * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long max_age_millis) {
        // The background service broadcasts PLAYLIST_LOADED when done
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.action.LOAD", null,
                this, Podcast30504_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30504_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a live stream's status result and opens the track info dialog.
     * The task and item are cleared first, so that cancelling the progress dialog afterwards finds
     * no running task. The work is posted to the handler, which the field initializer creates on
     * the thread that builds the activity, so the dialog calls run on that thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo raw_info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog(3) dismisses and discards the progress dialog before the info
                    // dialog (id 2) is shown.
                    removeDialog(3);
                    StreamInfo info = raw_info;
                    String info_text = "";
                    // The shared StreamInfo.empty() instance is compared by reference and treated
                    // like a null result: the title alone is shown, with no status lines.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty song title is appended after a blank line below the
                            // episode title.
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online, zero as offline. Listener counts,
                        // peaks, maximum and bitrate follow on separate lines.
                        info_text = getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        info_text += nl + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        info_text += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        info_text += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        info_text += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info_text;
                    // Live streams have no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
     * in a private preferences file; commit writes synchronously. The toast appears only for a
     * non-empty message, and the options menu passes null, so changes made from the menu are
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String resultString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // save it to prefs
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((resultString != null) && (resultString.length() > 0)) {
            if (resultString != null) {
                if (resultString.length() > 0) {
                    // One toast object is created on first use and kept in the toast field for
                    // later calls.
                    if (toast == null) {
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }
                    if (toast != null) {
                        toast.setText(resultString);
                        toast.show();
                    }
                }
            }
        }
    }

    /** Forgets the finished track info request. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** The track info dialog opens scrolled to its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Forgets the item whose track info was requested. */
    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * True only for a non-null uri that differs from lastBad7Html; a null argument gives false.
     * onPrepareDialog uses it to choose between fetching fresh stream metadata and showing the
     * track info directly.
     */
    private boolean isNewHtml(String new_html) {
        boolean result = false;
        if (new_html != null)
            if (!new_html.equals(lastBad7Html)) {
                result = true;
            }
        return result;
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons call on_yes_listener, whose switch on `which` lets
     * only BUTTON_POSITIVE act. Back or a touch outside calls on_cancel_listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener on_yes_listener,
                                   DialogInterface.OnCancelListener on_cancel_listener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, on_yes_listener)
                .setNegativeButton(android.R.string.cancel, on_yes_listener) // no means 'do nothing'
                .setOnCancelListener(on_cancel_listener)
        ;
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On API 23 and later the app must be granted write-settings access at runtime; below that
     * this check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Sends the user to the system screen that grants write-settings access, after a confirmation.
     * The pending pair is stored first so that onActivityResult, which receives
     * REQUEST_CODE_MODIFY_SETTINGS, can continue the same export.
     */
    private void requestWriteSettings(int which_exporter, int index) {
        pendingPermissionGroup = which_exporter;
        pendingPermissionItem = index;

        DialogInterface.OnClickListener on_yes_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: data uri opens that screen for this app's own package
                        // rather than for the list of all apps.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));

                        startActivityForResult(intent, REQUEST_CODE_MODIFY_SETTINGS);
                        break;
                    default: // cancel/'do nothing'
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel/'do nothing'
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), on_yes_listener, cancel_listener);
    }

    // Hands the new playlist to the audio service, keeping the current track selected if it is still in it
    private void updateServicePlaylist(Playlist new_playlist) {
        // Without a service or a new list nothing happens. If the service holds no list, the new
        // list is simply handed over.
        if ((audioService != null) && (new_playlist != null)) {
            Playlist old_playlist = audioService.getPlaylist();
            if (old_playlist != null) {
                Playlist.prepare();
                // When the service's list is not the same object state as the screen's current
                // list, the track position has to be recomputed. If the service's list is a
                // different playlist altogether, the method returns and the service keeps what it
                // is playing.
                if (!old_playlist.sameAs(playlist)) {
                    if (!old_playlist.isSamePlaylist(new_playlist)) {
                        return;
                    }
                    // The old index is kept only when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first as the same
                    // item and then by uri. For example, an episode at index 4 that now sits at
                    // index 6 gives index 6.
                    int index = old_playlist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(old_playlist.getItem(index),
                            audioService.getCurrentItem())) {
                        // track order may have changed in the new playlist
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = new_playlist.indexOf(current);
                            if (index == -1) {
                                index = new_playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when the episode is
                    // gone, leaves the new list's own current index unchanged.
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, so rows drawn from
                // the new list show the same playing, paused or stopped state.
                new_playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(new_playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text so onSaveInstanceState can save it, and shows it in the track_title view when
     * that view exists; onStop and playTrack null the cached view so it is looked up again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.track_title);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Makes index the current track, hands the list to the service and starts the PLAY action for
     * that index. Nothing is sent when the adapter has no item there or no service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // The SEEK_TO extra is the position the cache service keeps for this uri, and it
                // is added only when it is at least 0. Rewind in the context menu sets that
                // position back to 0, which makes playback start from the beginning.
                int seek_to_position = cacheService.getDownloadProgress(item.uri);
                if (seek_to_position >= 0) {
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seek_to_position);
                }
            }
            startService(intent);
            // Cleared so the next setStatusText call looks the status view up again.
            statusTextView = null;
            // A bind is made only when the connection has not arrived yet; the same intent both
            // starts and binds the service.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that the row exists, that it is not a
     * live stream, and that a ringtone is not being set on a device without phone hardware. A
     * toast names the first check that fails. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int position_in_playlist, int type) {
        // Ensure SD card is mounted
        boolean ok_to_write = "mounted".equals(Environment.getExternalStorageState());

        if (ok_to_write) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position_in_playlist)) {
                    item = playlist.getItem(position_in_playlist);
                }
                if (item != null) {

                    // Do not attempt to set a live stream as a ringtone
                    if (item.type.isLiveStream()) {
                        String ringtone_type_name = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, ringtone_type_name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Do not attempt to set a Phone ringtone if not a phone
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as a phone, so only a device that reports
                    // PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE.
                    boolean is_phone = ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
                    if (!is_phone && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The ringtone is set by a service that is asynchronously triggered by an intent.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service runs on its own and reports back through the RINGTONE_SET and
                    // ERROR broadcasts.
                    intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtone_types = getRingtoneTypeName(type);
            String warning = getString(R.string.unable_to_set_no_external_storage, ringtone_types);
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value; every caller in this class passes one of the
     * three.
     */
    private String getRingtoneTypeName(int type) {
        int type_string_id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                type_string_id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type_string_id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type_string_id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(type_string_id);
    }

    /**
     * Lowercasing gives "podcast_event".
     */
    private static String getEventName() {
        return ("Podcast".toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager to build this playlist from the four resource arrays (files,
     * titles, descriptions, track types) and to save it afterwards. The answer arrives as
     * PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the refresh progress
     * started here.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30504_PlaylistManager.class);

        // Pass in the initial playlist
        Playlist.PlaylistBuilder seed_builder = new Playlist.PlaylistBuilder(this);
        // This id matches the one onCreate gives its list built directly from resources.
        seed_builder.id = "Podcast30504/podcast_playlist_648057_381207_30504";
        seed_builder.origin = Playlist.PlaylistOrigin.MANUAL;
        seed_builder.shuffleMode = getPlaybackOrder();
        seed_builder.repeatMode = Playlist.RepeatMode.OFF;
        seed_builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30504_Episode";
        // A seed list with no tracks gives the manager the id, ordering and detail screen
        // settings; the tracks come from the arrays in the extras.
        Podcast30504_PlaylistManager.setLastPlaylist(seed_builder.build());

        // Pass in list of tracks
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30504_track_files);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30504_track_titles);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30504_track_descriptions);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30504_track_types);

        // Pass in filename to save (can load later with the LOAD action)
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30504_playlist.json");

        // Save it after successful expand
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu does not exist yet, this only sets the flag, and onCreateOptionsMenu starts
        // the progress later.
        showRefreshAction();
    }

    /**
     * Shows the current playlist, restores the scroll position and runs a pending auto-play. The
     * adapter is created on first call, with cacheService possibly still null; later calls swap in
     * the list and, when bound, the cache service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast30504));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }

        SharedPreferences data = getPreferences(MODE_PRIVATE);
        if (data != null) {
            // The row saved by savePosition under listIndex, or 0 when none was saved.
            int top = data.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }

        // If there's an AutoPlayTrack intent, play it
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean is_current_list = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play starts only when the player is stopped, or paused on another list,
                    // so a track that is already playing is never interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !is_current_list)) {
                        playTrack(autoPlayTrack);
                    }
                    // The track request is dropped even when it did not play. With no service
                    // bound, both pending values are kept for onServiceConnected.
                    autoPlayTrack = -1;
                } else if (autoPlayFirstTrack) {
                    boolean is_current_list = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !is_current_list)) {
                        playTrack(0);
                    }
                }
                autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * Shuffle mode falls back in order: the playlist's, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Saves the list's scroll position together with the playlist's playback state and current
     * track into this activity's private preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when no row is fully visible, is saved as 0, so refreshList
            // always restores a real row.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences data = getPreferences(MODE_PRIVATE);
            if (data != null) {
                SharedPreferences.Editor editor = data.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The state is saved as its enum name and the track as its index, which
                        // may be -1 when no track is current.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether or not audio is
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On returning from the settings screen, the pending export continues when access was
        // granted, which may still lead to a storage permission request; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1)) {
                    requestExportPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Until the options menu exists, the progress is started once the refresh item is ready
    private void showRefreshAction() {
        boolean start_when_ready;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start_when_ready = false;
        } else {
            start_when_ready = true;
        }
        startProgressWhenActionReady = start_when_ready;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start the progress again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action that
     * onContextItemSelected runs: 4 share, 6 info, 11 download and play, 12 download, 13 cancel,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. The item id carries the row
     * position. Playback and cache entries appear only while the cache service is bound; info and
     * share are added for every valid row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // A remote, non-local item that is not cached yet gets the streaming and download
                // entries. A cached or local item gets the play entries, which use the playlist's
                // own playback state.
                boolean have_network = (item != null) && item.isRemote() && !item.isLocalFile()
                        && !cacheService.isCached(item.uri);

                if (have_network) {

                    // Download
                    if (downloadEnabled) {
                        CacheItem.CacheState cache_state;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download-and-play is also hidden while the item streams,
                        // since it is already playing from the network.
                        boolean not_cached = (cacheService != null) &&
                                ((cache_state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED) &&
                                (cache_state != CacheItem.CacheState.DOWNLOADING) &&
                                (cache_state != CacheItem.CacheState.DOWNLOADED) &&
                                (cache_state != CacheItem.CacheState.PLAYING);
                        if (not_cached) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is actually running.
                    boolean cancel_download = ((cacheService != null) &&
                            (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING));
                    if (cancel_download) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState stream_state;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean stream = (cacheService != null) &&
                            ((stream_state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING) &&
                            (stream_state != CacheItem.CacheState.DOWNLOADING) &&
                            (stream_state != CacheItem.CacheState.DOWNLOADED) &&
                            (stream_state != CacheItem.CacheState.PLAYING);
                    if (stream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause/Stop Controls and Rewind
                    boolean is_active_track = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    // A row is the active track when the service holds this list and the row is
                    // the list's current index. Pause needs it to be playing; stop and rewind also
                    // accept paused.
                    if (is_active_track && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (is_active_track && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getDownloadProgress(item.uri) > 0) {
                        // A row that is not active but has a saved position above 0 can still be
                        // rewound; rewinding resets that position to 0.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Same active-track test as in the remote branch, but the play, pause and stop
                    // choices below come from the playlist's playback state rather than from
                    // asking the service.
                    boolean is_active_track = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered everywhere except on the active row while it is Playing.
                    if (!is_active_track || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (is_active_track) {
                        if ((state == AudioService.PlaybackState.Playing) ||
                                (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered on the active row in any state other than Stopped, such
                        // as Paused or Preparing.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getDownloadProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete Download
                    if ((item != null) && (cacheService.isCached(item.uri))) {
                        // Delete appears only for items whose file the cache service reports as
                        // cached.
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onEpisodeClick(int position) {
        // A negative position, for example a row that is no longer bound, opens nothing.
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast30504_Episode.class);
        // CLEAR_TOP brings back an existing instance of the episode screen instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Playlist loaded_playlist = playlist;
        // The list is handed to the episode screen through the manager's static last playlist
        // rather than through the intent.
        Podcast30504_PlaylistManager.setLastPlaylist(loaded_playlist);

        // The launch goes through AdLoader.showInterstitial with an ActivityLauncher wrapping the
        // intent.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30504_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Previous and next go to
     * the service only when it holds this list; otherwise they just move this list's current index
     * and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int view_id = view.getId();
            if (view_id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, track 0 is requested.
                    int pos = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    // Analytics
                    String event_name = getEventName();
                    String category = getActivityTitleForAnalytics();
                }
            } else if (view_id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view_id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view_id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast30504.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view_id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view_id == R.id.indicator_shuffle) {
                // Shuffle toggles only the playlist's own mode, and nothing happens without a
                // playlist apart from the toast. getPlaybackOrder is used so that, without a
                // playlist, the service's mode decides which message is shown.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) {
                        playlist.shuffleMode = order;
                    }
                    Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
                } else {
                    Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) {
                        playlist.shuffleMode = order;
                    }
                    Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
                }
            } else if (view_id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist it starts
                // from OFF. setRepeatMode also updates the service and the saved preference.
                Playlist.RepeatMode repeat_mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat_mode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 means the item did
        // not come from that menu, so the superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group_id = item.getGroupId();
        // Groups 1 to 3 export the row as a sound. They act only when that export is enabled, and
        // they go through the write-settings screen first when the app lacks that access.
        if (group_id == 1) {
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestExportPermission(1, position);
                } else {
                    requestWriteSettings(1, position);
                }
            }
        } else if (group_id == 2) {
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestExportPermission(2, position);
                } else {
                    requestWriteSettings(2, position);
                }
            }
        } else if (group_id == 3) {
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestExportPermission(3, position);
                } else {
                    requestWriteSettings(3, position);
                }
            }
        } else if (group_id == 4) {
            if (shareItemEnabled) {
                Intent intent = null;
                AudioItem selected = null;
                if (playlist != null) {
                    selected = playlist.getItem(position);
                    if (selected != null) {
                        // The share text comes from buildNowPlayingText; a zero-length result
                        // falls back to naming this screen.
                        String share_text = buildNowPlayingText(selected);
                        if (share_text.length() == 0) {
                            share_text = getString(R.string.listening_to,
                                    ActivityIdResolver.getActivityName(this, activityId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, share_text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        } else if (group_id == 6) { // track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // Dialog 3 shows an indeterminate progress, and onPrepareDialog starts the
                    // fetch for trackInfoItem when it is shown.
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
        } else if (group_id == 11) { // download/play
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if ((selected != null) && selected.isRemote() && !selected.type.isLiveStream()) {
                    // A fresh request code keeps each download's playback PendingIntent separate,
                    // so two download-and-play requests do not share extras.
                    int request_code = IdGenerator.nextId();
                    PendingIntent autoplay_intent = createPlaybackIntent(this, playlist, position,
                            selected.title, request_code);
                    if (autoplay_intent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (cacheService != null) {
                        cacheService.startDownload(selected.uri, false, true, autoplay_intent);
                    } else {
                        // Without a bound cache service, the same request goes as an intent that
                        // starts the service with the uri, the autoplay flag and the playback
                        // intent.
                        Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoplay_intent);
                        startService(intent);
                    }
                    // Analytics
                    String event_name = getEventName();
                    String category = getActivityTitleForAnalytics();
                }
            }
        } else if (group_id == 12) { // download
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if ((selected != null) && selected.isRemote() && !selected.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(selected.uri, false);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        } else if (group_id == 13) { // Cancel download
            if ((playlist != null) && (cacheService != null)) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null) {
                    cacheService.cancelDownload(selected.uri);
                }
            }
        } else if ((group_id == 14) || (group_id == 15)) { // Stream, Play
            // Stream and play share one path: playTrack resumes from the saved position when there
            // is one.
            playTrack(position);
            // Analytics
            String event_name = getEventName();
            String category = getActivityTitleForAnalytics();
        } else if (group_id == 16) { // Pause
            // Pause and stop act only on the service's current row in this list; any other row is
            // consumed and ignored.
            boolean is_current_track = (audioService != null) && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
            if (!is_current_track) {
                return true;
            }

            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (group_id == 17) { // Stop
            boolean is_current_track = (audioService != null) && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
            if (!is_current_track) {
                return true;
            }

            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (group_id == 18) { // Rewind
            if ((audioService != null) && (playlist != null)) {
                boolean rewound = false;
                // Rewinding the current track seeks the player to 0 and resets the saved position;
                // for any other row only the saved position is reset, which needs the cache
                // service.
                boolean is_current_track = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (is_current_track) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                    }
                    rewound = true;
                } else if (cacheService != null) {
                    cacheService.setProgress2(playlist.getUri(position), 0);
                    rewound = true;
                }
                // Rows are redrawn only when something was actually rewound.
                if (rewound) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (group_id == 19) { // Remove Download
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null) {
                    // Deleting without a bound service goes through a DELETE intent; either way
                    // the DELETED broadcast later raises the toast if the receiver is registered.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(selected.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", selected.uri);
                        startService(intent);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in a fixed order: list view setup, screen id, restoring saved state, reading
        // the auto-play extra, then obtaining the playlist. The playlist is built directly,
        // requested from the manager, or, if the manager is already busy, awaited through its
        // broadcast.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30504_activity_title);

        // The recycler and its layout manager are set up before anything that may call
        // refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        boolean is_tracking_last_track_info;
        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            is_tracking_last_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = is_tracking_last_track_info;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                is_tracking_last_track_info = true;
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

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            is_tracking_last_track_info = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so recreating the screen, for
        // example on rotation, does not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean from_notification = intent.getBooleanExtra("fromNotification", false);
        }
        // Playing the first track is never requested from here; only the explicit track index can
        // trigger auto-play.
        autoPlayFirstTrack = false;
        // When the manager is idle, an expandable list is loaded from its saved file. A list that
        // cannot be expanded is built at once from the four resource arrays and shown.
        if (!Podcast30504_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast30504_track_types,
                    R.array.Podcast30504_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Caching is not allowed while a track info dialog was showing or a fetch was
                // pending; the max age then becomes 0.
                boolean allow_cached = (!showingTrackInfo && !is_tracking_last_track_info);
                loadPlaylist(allow_cached ? 86400000L : 0L); // one day
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast30504/podcast_playlist_648057_381207_30504";
                // addTracks returns the builder that carries the rest of the settings, so those
                // are set on track_builder and not on builder.
                Playlist.PlaylistBuilder track_builder = builder.addTracks(this, R.array.Podcast30504_track_files,
                        R.array.Podcast30504_track_titles, R.array.Podcast30504_track_descriptions,
                        R.array.Podcast30504_track_types);
                track_builder.origin = Playlist.PlaylistOrigin.MANUAL;
                track_builder.shuffleMode = getPlaybackOrder();
                track_builder.repeatMode = Playlist.RepeatMode.OFF;
                track_builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30504_Episode";
                playlist = track_builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy the list arrives later through PlaylistManagerReceiver.
            // Only on first creation is the expandable flag recomputed, since a recreated screen
            // restored it from the bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast30504_track_types,
                        R.array.Podcast30504_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expand shows the refresh progress right away; before the menu exists this
            // only sets the deferred flag.
            if (Podcast30504_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // The display rotation is read once here and kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 is the track info view, which onPrepareDialog fills each time it is shown.
        // Dialog 3 is an indeterminate progress shown while track info is fetched.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the showing flag, so a closed dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                ;
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes dialog 3, so the next request builds it
                // again; with no task running, the cancel leaves the fields alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share option
        if (shareActionEnabled) {
            // When sharing is enabled the share item is always shown as an icon; otherwise it is
            // removed from the menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh
        if (needRefreshAction) {
            // The refresh item is kept only for lists that can be refreshed. A progress deferred
            // by showRefreshAction starts here, now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload also receives the inflater and a boolean.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending track info fetch and drops the service reference; unbinding has
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Every case except the two shuffle items sets handled, and unhandled items go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.share: {
                String share_text = "";
                // While the service has a current track, the share text is its now-playing text
                // plus the uri, unless that text is empty or the no_track placeholder string.
                // Otherwise it is built from this list's current item.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String track_title = audioService.getNowPlayingText();
                    if ((track_title != null) && (track_title.length() > 0) && !(track_title.equals(getString(R.string.no_track)))) {
                        share_text = getString(R.string.listening_to, track_title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (share_text.length() > 0) {
                            share_text += " ";
                        }
                        share_text += current.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem current_item = playlist.getCurrentItem();

                        share_text = buildNowPlayingText(current_item);
                    }
                }
                // An empty share text falls back to naming this screen.
                if (share_text.length() == 0) {
                    share_text = getString(R.string.listening_to,
                            ActivityIdResolver.getActivityName(this, activityId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Opens the episode screen for the current track only when the service holds this
                // list and a track is current; in every other case a toast says there is none.
                if ((playlist != null) && (audioService != null)) {
                    boolean is_current_list = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (is_current_list && position != -1) {
                        Intent intent = new Intent(this, Podcast30504_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);
                        Podcast30504_PlaylistManager.setLastPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the expanded list reopens at the same row.
                savePosition();
                requestPlaylistExpand();
                String event_name = getEventName();
                String category = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent preferences = new Intent(this, PodcastPreferences.class);
                startActivity(preferences);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items set the mode only on the playlist and leave handled false, so the
            // superclass also receives them.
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
            // The repeat items count as handled only when a playlist exists; setRepeatMode gets a
            // null message, so they show no toast.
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
            default:
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and playback state current in the
        // preferences, even if the process is later killed.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refreshed from the trackInfo fields on each show. Dialog 3 starts the fetch
        // chosen by the item's kind.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections (artist, album, year, stream status, description) shows
            // its heading, line and text only when its value is non-empty, and hides all three
            // otherwise. An empty title shows the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle;
                    if ((title == null || (title.length() <= 0))) {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View header_line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (header_line != null) {
                        header_line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (header_line != null) {
                        header_line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                header_line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (header_line != null) {
                        header_line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (header_line != null) {
                        header_line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                header_line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (header_line != null) {
                        header_line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (header_line != null) {
                        header_line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                header_line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (header_line != null) {
                        header_line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (header_line != null) {
                        header_line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                header_line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (header_line != null) {
                        header_line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The restored scroll offset is applied in a posted runnable. Running it
                        // after layout lets ScrollView scroll against the full height of the new
                        // text rather than the height it had before.
                        final ScrollView scroll_view = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll_view != null) {
                            scroll_view.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll_view.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (header_line != null) {
                        header_line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            // Live streams fetch stream metadata, assets read their file's tags, and any other
            // item fetches remote metadata. All of these report to listener classes that end by
            // showing dialog 2 or an error.
            AudioItem selected = trackInfoItem;
            if (selected != null) {
                if (selected.type.isLiveStream()) {
                    // A stream uri that differs from lastBad7Html starts a MetadataTask; otherwise
                    // the info is shown through Podcast30504ShowTrackInfo without a fetch.
                    if (isNewHtml(selected.uri)) {
                        trackInfoItem = selected;
                        StreamInfoDownloader.DownloadListener listener = new Podcast30504TrackInfoResult(this, selected);
                        MetadataTask metadata_task = new MetadataTask(listener);
                        trackInfoTask = metadata_task;
                        metadata_task.execute(new String[]{selected.uri});
                    } else if (handler != null) {
                        // Posted so that the dialog change happens after this prepare call has
                        // returned.
                        handler.post(new Podcast30504ShowTrackInfo(this, selected));
                    }
                } else {
                    trackInfoItem = selected;
                    TrackInfoListener listener = new Podcast30504TrackInfoLoaded(this, selected);
                    // Assets are opened through AssetManager.openFd, which throws IOException for
                    // a missing file and also for an asset that is stored compressed.
                    if (selected.isAsset()) {
                        AssetInfoTask asset_task = new AssetInfoTask(listener);
                        trackInfoTask = asset_task;
                        try {
                            String uri = selected.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed to the asset path: folder "ep" and
                            // uri "a.mp3" give "ep/a.mp3".
                            if ((folder != null) && !("".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            asset_task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ioe) {
                            // On failure the task and item are cleared and an error handler is
                            // posted, so the progress dialog is not left waiting.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast30504TrackInfoError(this));
                            }
                        }
                    } else {
                        // The remote task receives the item's uri.
                        RemoteMetadataTask remote_task = new RemoteMetadataTask(listener);
                        trackInfoTask = remote_task;
                        remote_task.execute(new String[]{selected.uri});
                    }
                }
            } else {
                // With no selected item, an alert is shown instead, and both of its exits remove
                // dialog 3.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            android.support.v7.app.AlertDialog.Builder builder =
                                    new android.support.v7.app.AlertDialog.Builder(Podcast30504.this);
                            builder.setMessage(getString(R.string.error_no_track_selected))
                                    .setTitle(R.string.alert_title)
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Podcast30504.this.removeDialog(3);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            Podcast30504.this.removeDialog(3);
                                        }
                                    });

                            android.support.v7.app.AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem play_item = menu.findItem(R.id.goto_current_track);
        if (play_item != null) {
            // goto_current_track is visible only when the service holds this list and the list has
            // a current index.
            boolean is_current_list = (playlist != null) && (audioService != null);
            is_current_list = is_current_list && (playlist.isSamePlaylist(audioService.getPlaylist()));
            int position_in_playlist = -1;
            if (playlist != null) {
                position_in_playlist = playlist.getCurrentIndex();
            }
            play_item.setVisible(is_current_list && (position_in_playlist != -1));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the exporter numbers passed by requestExportPermission. Only a
        // grant in the first result slot runs the export, for the row saved in
        // pendingPermissionItem.
        switch (requestCode) {
            case 1: { // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not, including codes handed
        // to the superclass.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable list refreshes it: an expanded list is expanded again, and
        // a saved one is reloaded with the same 86,400,000 ms (24 × 60 × 60 × 1000) maximum age.
        // Any other status leaves the list as it is.
        if (playlistIsExpandable) {
            AdLoader.reset();
            // The manager's status is checked after AdLoader.reset has been called.
            PlaylistStatus status = Podcast30504_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration change hands over the instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes the keys that onCreate reads back, including the pending track info item so that
        // a recreated screen knows a fetch was in progress.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured from the live view only while the dialog is showing;
        // otherwise the key is left out and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again from the preferences on each start.
        defaultPlayerType = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag stops a second bind between onStart and onServiceConnected. It is reset
        // in onStop, which unbinds a bound or still pending service.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after this screen
        // unbinds in onStop.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            // When the service is already bound, the cache files are selected and merged again
            // just as in onServiceConnected.
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeFile("Podcast30504_cache.dat");
            }
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls all four, so every start registers each receiver exactly once with
        // LocalBroadcastManager.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved only when the manager is not already saving or expanding, so
        // a save does not overlap work already in progress.
        if (playlistIsExpandable && !Podcast30504_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the cache service is released, so the background pass stops before
        // cacheService is cleared below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds both a bound and a still-pending connection, which is why onStart sets the
        // binding flag before calling bindService.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter stops reading from the cache service before it is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        // The cache is saved with the service reference before that reference is nulled a few
        // lines below.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        // Unregistering and nulling each receiver lets onStart register fresh ones on the next
        // start.
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again; playTrack,
        // setStatusText and the position receiver each re-find them.
        statusTextView = null;
        seekBar = null;

        // The refresh progress is stopped and the deferred flag cleared, so a stopped screen does
        // not come back showing a stale refresh.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int dark_bg_color, int light_bg_color) {
        // -1 means no dark color was supplied, and the previous toolbarColor is kept.
        if (dark_bg_color != -1) {
            toolbarColor = dark_bg_color;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30504.PlaylistManager.action.SAVE", null,
                this, Podcast30504_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30504_playlist.json");
        // The manager reads the list to save from its static last playlist, so that is set before
        // the SAVE request goes out.
        Podcast30504_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout holds the recycler, the seek bar, the time and status views and
        // the ad container that this class looks up.
        setContentView(R.layout.audio_main);
    }
}
