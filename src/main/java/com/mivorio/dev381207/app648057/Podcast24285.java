/*
 * Shows one podcast's episodes in a RecyclerView and lets the user play, download, stream, delete,
 * share or set them as ringtones, plus view track details in managed dialogs. In onStart it binds
 * AudioService for playback and AudioCacheService for downloads and registers four local broadcast
 * receivers; onStop undoes all of this, so fields holding services or views are often null outside
 * that span. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by Podcast24285_PlaylistManager, whose results come back as PLAYLIST_* broadcasts;
 * the manager's current-playlist slot carries playlists both ways. CacheUpdateTask reconciles
 * cache entries with files on disk and with the player's state off the main thread, and the
 * PlaylistAdapter is redrawn whenever playlist, cache or player state changes.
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
 * Acts as its own click listener for the player buttons and as the adapter's episode-click and
 * context-menu listener, which is why refreshAdapter passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Podcast24285 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by every instance, passing this activity and the
        // key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one helper instance serves every Podcast24285.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Managed-dialog ids: showDialog, removeDialog, onCreateDialog and onPrepareDialog all switch
     * on these two values, so they must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SHOW_TRACK_INFO_PROGRESS = 3;

    /**
     * cacheServiceBinding turns true when onStart calls bindService and cacheServiceBound when the
     * connection arrives; onStop clears both, and onStart binds again only while both are false.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Bound AudioCacheService, or null before the connection arrives and after onStop; the code
     * checks it for null before each use.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so registrations never pile up.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Most recent reconciliation pass; startCacheUpdate cancels it before starting a new one, and
     * onStop cancels it too.
     */
    private CacheUpdateTask cacheUpdateTask;

    //  Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the track-info dialog, read from the live view
     * in onSaveInstanceState and applied by onPrepareDialog after layout; every new lookup result
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog text, filled by fillTrackInfo or the metadata callback, kept across
     * recreation through the saved state, and read in onPrepareDialog, where a null or empty value
     * hides the matching heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched: context-menu group 6 sets it before showing the
     * progress dialog, and it is cleared once a result is shown, the lookup fails or the dialog is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; cancelled with interrupt when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * URI of the last live stream whose lookup reported -1 or -3; isNewHtml compares against it,
     * and it survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager; it gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played at the next point where both the service and the playlist are
     * present, after which it is cleared.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null before the menu exists or when
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation should run: startRefreshAnimation sets it when there is
     * no menu item yet, so onCreateOptionsMenu can start it later; it is saved under
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is shown; its OK and cancel handlers clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. Manager broadcasts replace it, and onServiceConnected swaps in
     * the service's own object when both hold the same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot playlistLoadTask;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView titleView;
    private int toolbarColor;
    private String statusText;

    /**
     * -1 until onCreate resolves it through ActivityIdResolver; the generic share text uses it to
     * name the screen.
     */
    int activityId = -1;

    /**
     * Ringtone flow state: pendingRequestCode holds the menu group (1, 2 or 3) and
     * pendingPermissionType the track index; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Replaced in onStart with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Toast kept by setRepeatMode so that repeated taps change one toast's text rather than making
     * a new toast each time.
     */
    private Toast toast = null;

    private int blinkVisibleIndicator = -536870913;
    private int unusedFlagsC = -536870913;

    /**
     * Static, so it applies to every instance; when false, the context menu leaves out the
     * download-and-play and download entries.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the start intent's AutoPlayTrack extra, or -1 for none; cleared after its
     * first play attempt so it fires once.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceBinding is set before bindService and serviceBound in onServiceConnected; onStop
     * unbinds when either is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    //  Context menu
    private boolean ringtoneMenuEnabled = false;
    /**
     * Context-menu switches: groups 1 to 3 act only when their flag is true, share entries in the
     * context menu follow shareMenuEnabled, and the share option in the options menu follows
     * shareOptionEnabled.
     */
    private boolean alarmMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posting to it moves dialog work from lookup
     * callbacks onto that thread.
     */
    private final Handler handler = new Handler();

    //  Get hold of the AudioService binder...
    private AudioService audioService;
    /**
     * Runs when the AudioService bind completes; it takes the service from the binder and
     * reconciles the two playlists before any autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder services) {
            final ServiceBinder binder = (ServiceBinder)services;
            // The binder only carries a reference; get() yields the service object, which is cast
            // to AudioService.
            audioService = (AudioService)binder.serviceReference.get();
            Podcast24285.this.serviceBound = true;

            //  If the service has no playlist, hand it ours; if it has the same one, adopt the service's copy
            if (playlist != null && audioService != null)
            {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // playerType 2 is the value this class writes each time it hands the service a
                    // playlist, and buildPlayIntent sends the same 2 as PLAYER_TYPE.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Adopting the service's object keeps current index and playback state in one
                    // place, and the adapter is pointed at that object below.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // With the service now bound, a reconciliation pass can also fold the player's
                // state into the cache entries.
                startCacheUpdate();

                // Autoplay waits until here because playTrack needs audioService; a track index
                // from the start intent wins over the play-first-track request, and both are
                // cleared so they fire once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            //  Need to do this again so Prepare will reflect binding to AudioService...
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here.
            Podcast24285.this.serviceBound = false;
        }
    };

    //  Get hold of the AudioCacheService binder...
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            // Same binder pattern as the audio connection: get() on serviceReference yields the
            // AudioCacheService.
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            //  Use the global cache file for this app, plus our own
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast24285_cache.dat");

            // If the service is already playing this playlist it is marked active again.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter reads download states from the cache service, so it gets the service as
            // soon as the bind completes, and a reconciliation pass follows.
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname)
        {
            cacheServiceBound = false;
            // Losing the cache service also detaches it from the adapter, so rows stop reading
            // from it.
            playlistLoadTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    //  Toggles the current time view on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // blinkVisible flips after each call, so two ticks give one hidden-then-shown cycle;
        // nothing happens until currentTimeView has been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //  Timer task to update the UI counters
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing until both the service and the seek bar exist.
            if (audioService != null) {
                if (seekBar != null) {
                    final int newPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition is treated as no position: the bar gets -1 and
                    // the label reads 0:00 instead of a formatted time.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        // TimeFormatter.formatMillis turns the millisecond position into the label
                        // text.
                        setTimeText(TimeFormatter.formatMillis(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setTimeText("0:00");
                    }

                    // Reposts itself one second later only while playing, so the loop ends by
                    // itself once playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast24285.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks Podcast24285_PlaylistManager to load Podcast24285_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS; callers pass 86,400,000 (24 × 60 × 60 × 1000, one day) or 0. The outcome
     * comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.action.LOAD", null, Podcast24285.this, Podcast24285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24285_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons are given okListener, so the listener must tell them apart by its which
        // argument; back or an outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    //  Syncs the cache states of the playlist items with the cache service and the player
    final class CacheUpdateTask extends AsyncTask {

        public CacheUpdateTask() {
        }

        /**
         * Returns a Boolean that is true when any cache entry was changed. With the audio service
         * bound it also starts queued downloads and mirrors the player's state onto the playing
         * item; without it only the cached flags are checked against files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean bufferingCacheOp = false;
            // Fields are copied to locals once, so a reassignment on the main thread during the
            // pass doesn't switch objects midway.
            final AudioCacheService audioCacheService = Podcast24285.this.audioCacheService;
            final Playlist playlist = Podcast24285.this.playlist;
            if (playlist != null && audioCacheService != null) {
                // Both conditions are read once per pass; a missing file or unavailable storage
                // makes a cached entry count as not cached.
                final boolean storageReady = StorageUtils.isExternalStorageAvailable();
                final boolean canDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // playingCurrent is true when the service holds this same playlist; otherwise
                    // AudioItem.empty() is the player item used in the comparisons below.
                    final boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem playerItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = playlist.size();

                    // isCancelled is checked on every iteration so a newer pass or onStop ends
                    // this one early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            //  Compare items by content rather than by position
                            String keyUri = item.uri;
                            boolean sameAsPlaying = item.isSameAs(playerItem);
                            // Only URIs already in the cache service's map are reconciled; the
                            // rest are skipped.
                            if (audioCacheService.isInMap(keyUri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(keyUri);

                                // Example: an entry flagged cached whose file was removed is
                                // unflagged; a DOWNLOADED entry not yet flagged becomes cached if
                                // its file exists, else its state drops to NONE. Each such
                                // correction marks the pass as having changed something.
                                if (cacheItem.cached) {
                                    if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setCached(keyUri, false);
                                        bufferingCacheOp = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setCached(keyUri, true);
                                    } else {
                                        audioCacheService.setStatus(keyUri, CacheItem.CacheState.NONE);
                                    }
                                    bufferingCacheOp = true;
                                }

                                //  Start queued downloads when downloading is possible
                                CacheItem.CacheState statusState = cacheItem.state;
                                // A QUEUED entry starts downloading only when downloads are
                                // allowed and the item is remote and not a live stream, using the
                                // same download(uri, false) call as the context menu's plain
                                // download.
                                if (canDownload && statusState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                //  If we're playing, that trumps the download status
                                else if ((statusState == CacheItem.CacheState.PLAYING || statusState == CacheItem.CacheState.STREAMING) && (!playingCurrent || !sameAsPlaying)) {
                                    // A PLAYING or STREAMING state left on an item the service is
                                    // not playing right now becomes STOPPED.
                                    audioCacheService.setStatus(keyUri, CacheItem.CacheState.STOPPED);
                                    bufferingCacheOp = true;
                                }
                            }

                            // For the item the service is playing in this playlist, the player's
                            // state is copied in: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (playingCurrent && sameAsPlaying) {
                                final CacheItem.CacheState itemState;
                                if (audioService.isPlaying()) {
                                    itemState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    // Neither playing nor paused: the entry is left as it is and
                                    // nothing is counted.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(keyUri, itemState);
                                bufferingCacheOp = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flag is reconciled with the files
                    // on disk; queued, playing and streaming states are left untouched.
                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String keyUri = item.uri;
                            if (audioCacheService.isInMap(keyUri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(keyUri);
                                if (cacheItem.cached) {
                                    // A cached entry whose file still exists needs no change.
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setCached(keyUri, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setCached(keyUri, true);
                                    } else {
                                        audioCacheService.setStatus(keyUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                bufferingCacheOp = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            //  Return whether we need to update the UI
            return bufferingCacheOp;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the pass changed something, was not cancelled, and the
            // list still exists.
            final boolean updateUi = ((Boolean)result).booleanValue();
            if (!isCancelled() && updateUi && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //  Builds the intent that starts playback of a track once its download completes
    static final PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int intentId)
    {
        PendingIntent pendingIntent = null;
        // PLAY command for AudioService: TRACK_INDEX selects the track and PLAYER_TYPE 2 matches
        // the playerType this class sets on the service.
        final Intent audioIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context, AudioService.class);
        audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
        audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

        // A null playlist leaves out PLAYLIST_ID, and a null or empty title leaves out TITLE.
        if (playlist != null) {
            audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
        }

        // The manager's action prefix travels with the play command.
        audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast24285_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", title);
        }

        // Wrapped as an immutable PendingIntent with a fresh IdGenerator.nextId request code and
        // attached as PLAYLIST_LOAD_INTENT.
        final Intent serviceIntent = Podcast24285_PlaylistManager.newLoadIntent(context, "Podcast24285_playlist.json");
        audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), serviceIntent, PendingIntent.FLAG_IMMUTABLE));

        // PendingIntents match on action, data, component and request code, but not on extras.
        // With FLAG_IMMUTABLE alone, an existing match comes back with its old extras. intentId must therefore
        // differ from any live play intent's code, or an old track index would be used.
        pendingIntent = PendingIntent.getService(context, intentId, audioIntent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    //  BroadcastReceivers
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            if ("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Acts only while the service is playing this activity's playlist; broadcasts about any other
     * playlist are dropped before the action is looked at.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();
            final boolean playingThis = isPlayingCurrentPlaylist();
            if (!playingThis) {
                return;
            }

            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                // Any player state change redraws every row.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The seek bar is looked up lazily because onStop nulls it.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    // audioService is non-null here because isPlayingCurrentPlaylist checked it;
                    // the maximum is refreshed from getDuration on each update before the position
                    // is set.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(intentAction)) {
                final String error = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (error != null) {
                    // Player errors replace the text in the track title view and are kept in
                    // statusText for the saved state.
                    setStatusText(error);
                }
            }
        }
    }

    //  Support for the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps each cache broadcast to a UI reaction: redraw rows, a toast for deletions of
            // this playlist's tracks or for errors, and a fresh reconciliation when a cache file
            // this activity uses has loaded.
            final String intentAction = intent.getAction();
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(intentAction) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                final String keyUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (keyUri != null && keyUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(keyUri);
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(intentAction)) {
                final String keyUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (keyUri != null && keyUri.length() > 0) {
                    // The toast appears only when the deleted URI belongs to this playlist, that
                    // is when indexOfUri is not -1.
                    if (playlist != null && playlist.indexOfUri(keyUri) != -1) {
                        Toast.makeText(Podcast24285.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(intentAction)) {
                final String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // Only the two files selected and merged in onStart and on connect matter; for
                // them entries are reconciled and rows redrawn.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24285_cache.dat"))) {
                    startCacheUpdate();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(intentAction)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                // A missing or empty message shows nothing.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24285.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //  Support for loading/saving the playlist...
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both take the manager's current playlist, carry over the shuffle
            // mode, set repeat to OFF, sync with the service and redraw; LOADED also saves,
            // EXPANDED also stops the refresh animation.
            final String intentAction = intent.getAction();

            if ("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before playlist is replaced, so it compares the service against the old
                // playlist; a service with no playlist counts as playing this one.
                final boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // getRepeatMode always yields OFF, while getShuffleMode still reads the old
                // playlist here, so its shuffle mode survives the swap.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist restoredPlaylist = Podcast24285_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync runs before the adapter refresh so the new playlist's current index
                    // already matches the track the service is playing.
                    syncWithService(playlist);

                    refreshAdapter();
                    savePlaylist();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the current-track entry reflects the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                //  Expand it when we can't load...
                expandPlaylist();
            } else if ("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same flow as PLAYLIST_LOADED without the save; expandPlaylist sends
                // SAVE_AFTER_EXPANDING with its request.
                final boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Podcast24285_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    refreshAdapter();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The refresh animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, because
                    // Enum.valueOf throws IllegalArgumentException for any other string; only
                    // ERROR_EXPANDING stops the refresh animation.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24285_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics type string for this screen.
        return "Podcast";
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions, meaning no row, are ignored.
        if (position < 0) {
            return;
        }
        final Intent episodeIntent = new Intent(this, Podcast24285_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        // The playlist is put in the manager's shared slot before the episode screen is launched.
        Podcast24285_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader.showInterstitial wrapped in an ActivityLauncher rather
        // than started here.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, episodeIntent));
    }

    @Override
    public void onClick(final View clickedview) {
        if (clickedview != null) {
            final int viewId = clickedview.getId();
            // play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist; pause and stop are sent only when the service is
            // bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    startService(new Intent(audioService.getPlayAction(), null, Podcast24285.this, audioService.getClass()).putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0).putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2));
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Podcast24285.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast24285.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the playlist's current index moves and the list redraws, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Podcast24285.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Podcast24285.this, audioService.getClass()));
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE on the playlist only; getShuffleMode
                // reads the playlist first, then the service, then defaults to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) {
                        playlist.shuffleMode = newShuffleMode;
                    }
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                } else {
                    final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) {
                        playlist.shuffleMode = newShuffleMode;
                    }
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist
                // the cycle starts from OFF.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    /**
     * Applies the mode to the bound service and to the playlist, stores it, and shows feedback
     * only when non-empty; the options menu passes null, so it shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Saved as the enum name under REPEAT_MODE in the
        // com.mivorio.dev381207.app648057.SoundBoardActivity preferences file. Readers need the
        // same file and RepeatMode.valueOf. commit() writes synchronously on this thread.
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            if (feedback != null && feedback.length() > 0) {
                // Created once with empty text and reused; setText and show then update it on
                // every later call.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(feedback);
                    toast.show();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // -1 means the item has no id and goes to the base class. Every item onCreateItemContextMenu adds
        // uses the track position as its id.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        // The group ids match those in onCreateItemContextMenu: 4 share, 11 download and play, 12
        // download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
        // delete. Groups 1 to 3 and 6 are handled here as well.
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one path: with write-settings access they go straight to the
            // storage-permission check, otherwise they first ask for write-settings access,
            // keeping group and track for onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case 2:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        // id is the track position, so the item is fetched by index.
                        final AudioItem selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null) {
                            // Share text comes from buildTrackDescription; the generic
                            // listening-to text with the activity name is used only when that
                            // comes back empty.
                            String share = buildTrackDescription(selectedItem);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, this.activityId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", share);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Share consumes the item only when an intent was built; otherwise it breaks,
                    // and the method still returns true below.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                // Starts a track-info lookup: the item is stored and the progress dialog shown,
                // and onPrepareDialog then starts the task.
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        this.pendingTrackItem = selectedItem;
                        showDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        // A fresh request code per call keeps each play PendingIntent distinct, as
                        // buildPlayIntent requires.
                        int intentId = IdGenerator.nextId();
                        final PendingIntent playIntent = buildPlayIntent(this, this.playlist, id, selectedItem.title, intentId);
                        if (playIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with AUTOPLAY true and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, playIntent);
                            } else {
                                startService(new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class).putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", selectedItem.uri).putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true).putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playIntent));
                            }
                            this.getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null play intent still consumes the menu item, after an error toast.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false);
                        } else {
                            startService(new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class).putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", selectedItem.uri).putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false));
                        }
                    }
                }
                break;
            case 13:
                // Cancel needs the bound cache service; while it is unbound nothing is cancelled.
                if (this.playlist != null && audioCacheService != null) {
                    final AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(id);
                this.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the track that is current in the service's copy of
                // this playlist.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Rewind: on the current track it seeks to 0 and resets the stored progress;
                    // on any other track only the stored progress is reset. Rows redraw when
                    // either happened.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(this.playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(this.playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is unbound.
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(id);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                        } else {
                            startService(new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class).putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", selectedItem.uri));
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group that breaks out of the switch, disabled ones included, still reports the
        // item as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. If access is now granted, the stored group and track resume the ringtone flow;
        // if not, both are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionType != -1) {
                    this.checkPermissionAndSetRingtone(this.pendingRequestCode, this.pendingPermissionType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up before onStart registers receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast24285_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes don't change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only while still -1.
        if (this.activityId == -1) {
            this.activityId = ActivityIdResolver.resolve(this);
        }
        boolean restoringInstance;
        if (savedInstanceState != null) {
            // restoringInstance is true when the dialog was showing or a lookup was pending; it
            // selects max age 0 for the reload below.
            restoringInstance = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringInstance;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringInstance = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInstance = false;
        }
        final Intent startIntent = this.getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // The autoplay extra is read only on a fresh start, not after recreation, so a
            // restored screen doesn't start playback again.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending always starts false.
        this.autoPlayPending = false;

        // If the manager isn't already loading: an expandable playlist is loaded from the saved
        // file with a one-day max age, or 0 when dialog state was restored; any other playlist is
        // built right here from the resource arrays.
        if (!Podcast24285_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24285_track_types, R.array.Podcast24285_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringInstance ? 86400000L : 0L);
            } else {
                //  Create our playlist from the resources...
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id string as the skeleton playlist in expandPlaylist.
                builder.id = "Podcast24285/podcast_playlist_648057_381207_24285";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast24285_track_files, R.array.Podcast24285_track_titles, R.array.Podcast24285_track_descriptions, R.array.Podcast24285_track_types);
                // Built playlists start with repeat OFF and the current shuffle mode, and
                // detailActivityClassName names the episode screen.
                trackBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24285_Episode";
                playlist = trackBuilder.build();
                this.refreshAdapter();
            }
        }
        else {
            // A load is already running: on a fresh start the expandable flag is recomputed, and
            // if the manager is expanding the refresh animation is requested, to start once the
            // menu exists.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24285_track_types, R.array.Podcast24285_track_files);
            }
            if (Podcast24285_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);

        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // "window" is Context.WINDOW_SERVICE; the rotation is recorded in displayRotation.
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // OK and cancel both clear the flag that onSaveInstanceState stores.
                        Podcast24285.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Podcast24285.this.showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_SHOW_TRACK_INFO_PROGRESS:
                // Indeterminate progress shown while a lookup runs; onPrepareDialog starts the
                // lookup each time this dialog is shown.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the task with interrupt and clears the pending state;
                        // removeDialog discards the dialog so the next request builds a new one.
                        // With no task stored nothing happens.
                        if (Podcast24285.this.pendingInfoTask != null) {
                            Podcast24285.this.pendingInfoTask.cancel(true);
                            Podcast24285.this.pendingInfoTask = null;
                            Podcast24285.this.pendingTrackItem = null;
                            Podcast24285.this.removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With sharing on, the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (this.shareOptionEnabled) {
            MenuItem item = null;
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; an animation requested
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends with the base class's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Lookups are cancelled and audioService dropped before the base class tears down.
        if (this.pendingInfoTask != null) {
            this.pendingInfoTask.cancel(true);
            this.pendingInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled false passes the item on to the base class; the shuffle items set it false even
        // after acting.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the service's current track only when the service
                // plays this playlist and it has a current index; otherwise a toast says there is
                // no current track.
                if (playlist != null && audioService != null) {
                    final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int playingIndex = playlist.getCurrentIndex();
                    if (playingPlaylist && playingIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast24285_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", playingIndex);
                        Podcast24285_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                final Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshAdapter can scroll back to it when
                // the expanded playlist arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat items need a playlist; without one they fall through to the base class. They
            // pass null feedback, so no toast appears.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                // Share text: the service's now-playing text, unless it equals the no_track text,
                // plus the current item's URI; else the playlist's current item; else the generic
                // listening-to text.
                String share = "";
                //  Base the message on the current track, if any
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, currentTrack);
                    }
                    final AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = buildTrackDescription(playlist.getCurrentItem());
                }

                if (share.length() == 0) {
                    share = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(sendIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                handled = false;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        // super runs first, then the first visible row and playback state are stored.
        super.onPause();

        //  Save the currently visible playlist row...
        savePreferences();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Fills the track-info dialog from the trackInfo fields, or, for the progress dialog,
        // starts the lookup for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is flagged as shown and its view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View headingView = null;
                View lineView = null;
                TextView textView = null;
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleString = null;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleString = this.trackInfoTitle;
                    } else {
                        // A null or empty title shows the track_has_no_title text.
                        titleString = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(titleString);
                }
                // Artist, album, year, stream status and description each have a heading, a
                // divider line and a text view; all three are shown when the value is non-empty
                // and set to GONE otherwise.
                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView descriptionScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (descriptionScrollView != null) {
                            //  Restore the saved scroll position once laid out
                            descriptionScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    descriptionScrollView.scrollTo(0, Podcast24285.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_SHOW_TRACK_INFO_PROGRESS) {
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // Live streams get stream info instead of tags, unless their URI is the last one
                // that failed, in which case the dialog shows right away with empty stream info.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        final MetadataTask mdTask = new MetadataTask(new StreamInfoDownloader.DownloadListener() {
                            @Override
                            public void onResult(final StreamInfo streamInfo) {
                                Podcast24285.this.showTrackInfo(trackItem, streamInfo);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // A stream whose status page is unusable (-1) or missing (-3) is
                                // not asked again while it stays the last bad one.
                                if (code == -1 || code == -3) {
                                    Podcast24285.this.lastBadHtml = url;
                                }
                            }
                        });
                        this.pendingInfoTask = mdTask;
                        // The task runs with the stream URI; its result reaches showTrackInfo,
                        // which posts the dialog swap to the main thread.
                        mdTask.execute(new String[] { trackItem.uri });
                        return;
                    }
                    this.showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }
                // Shared by asset and remote lookups. It clears the pending state first and then,
                // on the main thread, closes the progress dialog and shows the tags.
                final TrackInfoListener contentHandler = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // Unreadable tags (null) leave the album, artist and year blank.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        Podcast24285.this.pendingInfoTask = null;
                        Podcast24285.this.pendingTrackItem = null;
                        if (Podcast24285.this.handler != null) {
                            Podcast24285.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast24285.this.removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                                    // The tag title wins when non-empty, else the playlist title
                                    // is used; stream-status text is cleared and the description
                                    // comes from the playlist item.
                                    Podcast24285.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                    Podcast24285.this.trackInfoAlbum = album;
                                    Podcast24285.this.trackInfoArtist = artist;
                                    Podcast24285.this.trackInfoYear = year;
                                    Podcast24285.this.trackInfoShoutcast = "";
                                    Podcast24285.this.trackInfoDescription = trackItem.description;
                                    Podcast24285.this.trackInfoScrollY = 0;
                                    Podcast24285.this.showingTrackInfo = true;
                                    Podcast24285.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened through the AssetManager and read by AssetInfoTask; other
                // items go to RemoteMetadataTask with their URI.
                if (trackItem.isAsset()) {
                    final AssetInfoTask mdTask = new AssetInfoTask(contentHandler);
                    this.pendingInfoTask = mdTask;
                    try {
                        // Asset paths are relative to playlist.folder when it is set. Folder
                        // "audio" with uri "ep1.mp3" opens "audio/ep1.mp3".
                        String path = trackItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        mdTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Pending state is cleared here because no task will call back.
                        this.pendingInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            //  Show what we know about the track without metadata
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast24285.this.removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                                    Podcast24285.this.fillTrackInfo(trackItem, null);
                                    Podcast24285.this.trackInfoScrollY = 0;
                                    Podcast24285.this.showingTrackInfo = true;
                                    Podcast24285.this.showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                final RemoteMetadataTask mdTask2 = new RemoteMetadataTask(contentHandler);
                this.pendingInfoTask = mdTask2;
                mdTask2.execute(new String[] { trackItem.uri });
                return;
            }
            // No pending item: the progress dialog is removed on a later main-thread turn rather
            // than during its own prepare.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast24285.this.removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The current-track entry is visible only when the service plays this playlist and it has
        // a current index, the same test the goto_current_track handler makes.
        MenuItem showCurrentItem = menu.findItem(R.id.goto_current_track);
        if (showCurrentItem != null) {
            boolean validTrack = false;
            if (playlist != null && audioService != null) {
                final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int playingIndex = playlist.getCurrentIndex();
                if (playingPlaylist && playingIndex != -1) {
                    validTrack = true;
                }
            }
            showCurrentItem.setVisible(validTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        // Request codes 1, 2 and 3 come from checkPermissionAndSetRingtone and map to ringtone
        // types 1, 2 and 4, the values ringtoneTypeName accepts (RingtoneManager's TYPE_RINGTONE,
        // TYPE_NOTIFICATION and TYPE_ALARM). pendingPermissionType holds the track index here.
        int permissionType = -1;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionType = 1;
                    setAsRingtone(this.pendingPermissionType, permissionType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionType = 2;
                    setAsRingtone(this.pendingPermissionType, permissionType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionType = 4;
                    setAsRingtone(this.pendingPermissionType, permissionType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every request code, granted or denied.
        this.pendingRequestCode = -1;
        this.pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist resyncs with the manager: EXPANDED triggers a new
        // expand, SAVED a reload with a one-day max age; other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24285_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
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
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each key written here is read back in onCreate under the same name, so renaming one
        // needs both sides changed.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is shown; otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View descriptionScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (descriptionScrollView != null) {
                trackInfoScrollY = descriptionScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so preference changes take effect.
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);

        //  If we haven't bound the service, do that...
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with the START action and PLAYER_TYPE 2; BIND_AUTO_CREATE creates the service
            // if it isn't running.
            final Intent startIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class).putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        //  Likewise for the CacheService...
        if (!cacheServiceBound && !cacheServiceBinding) {
            // Starting the service before binding makes it a started service, which is not
            // destroyed when onStop unbinds; BIND_IMPORTANT marks it as important to this client
            // while bound.
            cacheServiceBinding = true;
            final Intent cacheIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            //  Already bound: still select the cache files to load and merge
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast24285_cache.dat");
        }

        //  Register for UI status change notifications
        if (cacheServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so they only see broadcasts sent inside
            // this app; each filter also carries CATEGORY_DEFAULT.
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Podcast24285_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // Teardown order: audio service unbound, adapter detached from the cache, cache saved
        // while the service is still referenced, then the cache service unbound and nulled.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        // saveCache receives audioCacheService before it is nulled below; it is null if the bind
        // never completed.
        AudioCacheService.saveCache(this, audioCacheService);

        if (this.cacheServiceBound || this.cacheServiceBinding) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }

        // All four receivers are dropped so none fire while stopped; onStart registers them again.
        if (this.cacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped; setStatusText and the position handler look them up again.
        this.titleView = null;
        this.seekBar = null;

        //  Stop progress animation - keep refreshAnimating for later...
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch colour, so the previous colour is kept.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Builds the long-press menu for row pos; every entry uses pos as its item id and a group
        // id that onContextItemSelected switches on. An invalid position or missing playlist gives
        // no entries.
        if (playlist == null || !playlist.isValidIndex(pos))
            return;
        AudioItem item = playlist.getItem(pos);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Playback and download entries need the bound cache service; without it only track info
        // and share are added.
        if (audioCacheService != null) {
            boolean trackNeedsControls = true;
            // This branch covers remote, non-local tracks not yet in the cache; the else branch
            // covers cached or local tracks.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                if (downloadMenuEnabled) {
                    boolean currentTrackIsAvailable;
                    CacheItem.CacheState state;
                    // Download entries appear unless the track is QUEUED, DOWNLOADING, DOWNLOADED
                    // or PLAYING, and download-and-play is also hidden while STREAMING. Example: a
                    // remote episode in state NONE gets download-and-play, download and stream.
                    if (audioCacheService != null && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                        currentTrackIsAvailable = true;
                    } else {
                        currentTrackIsAvailable = false;
                    }
                    if (currentTrackIsAvailable) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, pos, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while DOWNLOADING.
                if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                }

                //  Only show Stream option if the track is not being cached or played
                boolean currentTrackIsStreamable;
                CacheItem.CacheState streamState;
                // Stream appears unless the track is STREAMING, DOWNLOADING, DOWNLOADED or
                // PLAYING.
                if (audioCacheService != null && (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING) {
                    currentTrackIsStreamable = true;
                } else {
                    currentTrackIsStreamable = false;
                }
                if (currentTrackIsStreamable) {
                    menu.add(14, pos, 0, R.string.audio_context_menu_stream);
                }

                // trackNeedsControls stays true only for the service's current track in this
                // playlist, which also guarantees audioService is non-null for the calls below.
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(pos)) {
                    trackNeedsControls = false;
                }
                if (trackNeedsControls && audioService.isPlaying()) {
                    menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                }
                // Stop needs the player playing or paused, and rewind a position above 0; for
                // other tracks rewind appears when getDownloadProgress is above 0, the value
                // rewind resets.
                if (trackNeedsControls && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getDownloadProgress(item.uri) > 0) {
                    menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(pos)) {
                    trackNeedsControls = false;
                }

                // playbackState is the copy syncWithService took from the service. Play appears
                // unless this is the current track and it is Playing; pause while Playing or
                // Preparing; stop unless Stopped.
                AudioService.PlaybackState state = playlist.playbackState;
                if (!trackNeedsControls || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, pos, 0, R.string.audio_context_menu_play);
                }
                if (trackNeedsControls) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getDownloadProgress(item.uri) > 0) {
                    menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only for tracks that are in the cache.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, pos, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Track info is always added, and share when shareMenuEnabled.
        menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        if (shareMenuEnabled)
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
    }

    /**
     * Build track description from audio item
     * @param audioItem audio item to be described
     * @return string description of audio item
     */
    private String buildTrackDescription(final AudioItem audioItem) {
        // Example: title Intro, album Season 2, no artist or date gives "Intro (Season 2) "
        // followed by the URI, then wrapped in listening_to. With a null item or empty title the
        // text is just the URI, or empty when there is none.
        String share = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            share = audioItem.title;
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String date = audioItem.date;

            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveDate = (date != null && date.length() > 0);

            // Inside the parentheses artist comes first, then album, then the date, joined by
            // commas; artist plus date without album gives "(artist, date)".
            if (haveArtist || haveAlbum || haveDate) {
                share += " (";
                if (haveArtist) {
                    share += artist;
                    if (haveAlbum) {
                        share += ", " + album;
                    }
                    if (haveDate) {
                        // DateParser.parse turns the item's date string into a Date, which
                        // DateUtils formats as an abbreviated date for the device locale.
                        Date releaseDate = DateParser.parse(date);
                        share += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else {
                    if (haveAlbum) {
                        share += album;
                        if (haveDate) {
                            Date releaseDate = DateParser.parse(date);
                            share += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveDate) {
                            Date releaseDate = DateParser.parse(date);
                            share += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                }
                share += ")";
            }
            if (share.length() > 0) {
                share += " ";
            }
            share += audioItem.uri;
        } else if (audioItem != null) {
            if (audioItem.uri != null && audioItem.uri.length() > 0) {
                share = audioItem.uri;
            }
        }

        // Every path, even an empty one, is wrapped in the listening_to format string.
        share = this.getString(R.string.listening_to, share);
        return share;
    }

    /**
     * Entry for groups 1 to 3: group and track are stored first so the dialog callbacks,
     * onRequestPermissionsResult and onActivityResult can continue the flow.
     */
    private void checkPermissionAndSetRingtone(int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionType = trackIndex;
        // Needs WRITE_EXTERNAL_STORAGE: when granted it goes straight to setAsRingtone; when a
        // rationale should be shown a dialog asks first; otherwise the system prompt opens with
        // the group as request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; only the
                        // positive button requests the permission, with the stored group as
                        // request code.
                        switch (which) {
                            case -2: {
                                Podcast24285.this.pendingRequestCode = -1;
                                Podcast24285.this.pendingPermissionType = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Podcast24285.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast24285.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Podcast24285.this.pendingRequestCode = -1;
                                Podcast24285.this.pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Podcast24285.this.pendingRequestCode = -1;
                        Podcast24285.this.pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else {
            // Group 3 maps to type 4 and groups 1 and 2 to types 1 and 2, the same mapping as
            // onRequestPermissionsResult.
            switch (requestCode) {
                case 1: {
                    this.setAsRingtone(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsRingtone(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(trackIndex, 4);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingPermissionType = -1;
        }
    }

    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED; without mounted external storage a toast names
        // the requested type instead.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index yields no item and an error toast.
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams can't be set; a toast names the requested type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    //  Devices without telephony can't have a ringtone
                    final TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
                    // A missing TelephonyManager counts as having a phone; only type 1 is refused,
                    // and only when the phone type is PHONE_TYPE_NONE.
                    final boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!hasPhone && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the type, and
                    // its outcome comes back as RINGTONE_SET or ERROR.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void showTrackInfo(final AudioItem selectedItem, final StreamInfo streamInfo) {
        // Pending state is cleared at once; the dialog swap is posted so it runs on the main
        // thread after the current call returns.
        this.pendingInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast24285.this.removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                    Podcast24285.this.fillTrackInfo(selectedItem, streamInfo);
                    Podcast24285.this.trackInfoScrollY = 0;
                    Podcast24285.this.showingTrackInfo = true;
                    Podcast24285.this.showDialog(DIALOG_TRACK_INFO);
                    Podcast24285.this.isNewHtml(selectedItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(final AudioItem selectedItem, final StreamInfo streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String line = System.getProperty("line.separator");
            // With stream info, the title becomes the item title, two line separators, then the
            // current song title; an empty song title leaves just the item title.
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? selectedItem.title + line + line + streamInfo.getSongTitle() : selectedItem.title;
            // The status block has five lines: online when status is non-zero (offline otherwise),
            // current and unique listeners, peak, maximum and bitrate.
            shoutcast = this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                    + this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + line
                    + this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + line
                    + this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + line
                    + this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            this.trackInfoTitle = selectedItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = selectedItem.description;
    }

    private boolean isNewHtml(String mediaUri) {
        // True for a non-null URI other than lastBadHtml; a null URI counts as not new.
        return mediaUri != null && !mediaUri.equals(Podcast24285.this.lastBadHtml);
    }

    private boolean cachedFileExists(final String path) {
        // False while the cache service is unbound or the path is null or empty. Otherwise it
        // checks the file at getFilePath(path).
        final AudioCacheService service = audioCacheService;
        return service != null && path != null && path.length() > 0 && new File(service.getFilePath(path)).exists();
    }

    /**
     * Same pending fields as the storage flow; on OK the system MANAGE_WRITE_SETTINGS screen for
     * this package opens with request code 50, handled in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, final int selectedItem) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionType = selectedItem;
        final String message = this.getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -2: {
                        Podcast24285.this.pendingRequestCode = -1;
                        Podcast24285.this.pendingPermissionType = -1;
                        break;
                    }
                    case -1: {
                        // -1 is BUTTON_POSITIVE, the only button that opens the settings screen;
                        // showPermissionDialog routes both buttons here.
                        final Intent request = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        request.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
                        Podcast24285.this.startActivityForResult(request, 50);
                        break;
                    }
                    default: {
                        Podcast24285.this.pendingRequestCode = -1;
                        Podcast24285.this.pendingPermissionType = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Podcast24285.this.pendingRequestCode = -1;
                Podcast24285.this.pendingPermissionType = -1;
            }
        };
        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Only 1, 2 and 4 are accepted; any other value throws IllegalArgumentException, so callers
     * must pass a mapped type.
     */
    private String ringtoneTypeName(int eventType) {
        String name = null;
        int id = 0;
        switch (eventType) {
            case 1: {
                id = R.string.ringtone;
                break;
            }
            case 2: {
                id = R.string.notification_sound;
                break;
            }
            case 4: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + eventType);
            }
        }
        name = this.getString(id);
        return name;
    }

    private static String getEventName() {
        // Always returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Expansion hands the manager an empty playlist with the same id and settings as
        // onCreate's built playlist, plus the resource array ids to fill it from.
        final Intent expandIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast24285_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast24285/podcast_playlist_648057_381207_24285";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24285_Episode";
        // The shared slot is filled before startService sends EXPAND.
        Podcast24285_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24285_track_files);
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24285_track_titles);
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24285_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24285_track_types);
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24285_playlist.json");
        // SAVE_AFTER_EXPANDING is set, and the EXPANDED handler accordingly doesn't save.
        expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.action.SAVE", null, this, Podcast24285_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24285_playlist.json");
        // The playlist to save travels through the manager's shared slot, filled before the SAVE
        // intent is sent.
        Podcast24285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startCacheUpdate() {
        // Each call cancels the earlier task and starts a new one, kept in cacheUpdateTask for
        // onStop to cancel. execute() queues tasks on one serial executor on API 11 and later, so
        // passes run one after another.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        if (cacheUpdateTask != null) {
            cacheUpdateTask.execute();
        }
    }

    //  Aligns the new playlist's current track with the service and hands the playlist to the service
    private void syncWithService(final Playlist newPlaylist) {
        // Does nothing unless the service is bound and a playlist is given; a service with no
        // playlist skips the alignment and simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is sameAs the current one no alignment is needed; if
                // it is a different playlist altogether the method returns without handing over.
                if (!audioServicePlaylist.sameAs(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    //  Locate the playing item by index first, then by item and finally by URI
                    int playingItemIndex = audioServicePlaylist.getCurrentIndex();
                    // The service playlist's index is reused as is when its item matches the
                    // service's current item. Otherwise, e.g. index -1, the current item is looked
                    // up in the new playlist by indexOf, then by URI; found at 5, index 5 becomes
                    // current. A result of -1 changes nothing.
                    if (playingItemIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(playingItemIndex), audioService.getCurrentItem())) {
                        final AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingItemIndex = newPlaylist.indexOf(playingItem);
                            if (playingItemIndex == -1) {
                                playingItemIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingItemIndex)) {
                        newPlaylist.setCurrentIndex(playingItemIndex);
                    }
                }
                // Copied whether or not the lookup found the track. onCreateItemContextMenu and
                // savePreferences read this state from the playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Whenever the method gets this far, the service ends up holding newPlaylist with
            // playerType 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // Current index is set first, so the service starts from the right track once handed
            // the playlist.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter; without an adapter or a bound service nothing plays.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // The stored per-URI progress goes along as SEEK_TO when it is 0 or more, so a
                // rewound track (progress 0) starts from the beginning.
                final int position = audioCacheService.getDownloadProgress(item.uri);
                if (position >= 0) {
                    playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
                }
            }
            startService(playIntent);
            // titleView is dropped so the next setStatusText looks it up again.
            titleView = null;
            // If the service isn't bound yet it is bound with the play intent, so
            // onServiceConnected runs afterwards.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setStatusText(final String text) {
        // The text is kept in statusText for the saved state even when the view isn't found.
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(final String text) {
        // Looked up once and kept; it stays null on layouts without time_current.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter base = recyclerView.getAdapter();
        if (base == null) {
            // The first call creates the adapter with this as all three listeners and the row
            // layout; later calls swap in the current playlist and, when bound, the cache service.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24285));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)base;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }

        //  Scroll to last-shown item...
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restores the row savePreferences stored under listIndex, or 0 when absent.
            int yPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(yPosition);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay happens here only if the service is stopped, or paused on another playlist;
            // a requested track index is cleared whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without either request there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Prefers the playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Always OFF, so loaded and expanded playlists start with repeat off.
        return Playlist.RepeatMode.OFF;
    }

    private void savePreferences() {
        if (layoutManager != null) {
            //  Store the first visible row so it can be restored on the next start
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, meaning no row is fully visible, is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state is stored by enum name, with the current index, next to
                        // the row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a playlist exists and both are the same playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs the user's explicit grant; older versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void startRefreshAnimation() {
        // With the menu item present the action view expands now; otherwise the flag makes
        // onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the refresh action view if present and clears the request flag.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

}
