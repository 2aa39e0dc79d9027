/*
 * Shows a list of audio tracks and drives their playback, downloads and ringtone setting through
 * two bound services. onStart binds AudioService and AudioCacheService and registers local
 * receivers for their broadcasts and for the playlist manager's; onStop saves, cancels, unbinds
 * and unregisters in turn. The playlist is built from resource arrays in onCreate or comes back as
 * a LOAD or EXPAND broadcast answer. It is then merged with the service's current track and shown
 * by refreshListView. Context menu group ids route row actions to service calls or intents, while
 * CacheSyncTask reconciles cache records with files and playback state in the background.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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
 * Activity for displaying audio playlists
 *
 */
public class Podcast30272
    extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Fields
    // ======

    private static boolean              downloadEnabled = true;
    /**
     * The field is static, so one helper is shared by every instance of this activity;
     * isParentReachable is its only user in this class.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected and onStop leave it in
     * place, and only onDestroy clears it.
     */
    private AudioService                audioService;
    private AudioServiceReceiver        audioServiceReceiver;
    /**
     * cacheBinding turns true when onStart calls bindService, and cacheBound turns true when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, which keeps bind and unbind calls paired.
     */
    private boolean                     cacheBound;
    private boolean                     cacheBinding;
    /**
     * Non-null only between the cache connection and onStop, which nulls it after unbinding.
     * CacheSyncTask and isFileCached read it from a background thread.
     */
    private AudioCacheService           audioCacheService;
    private AudioCacheServiceReceiver   audioCacheReceiver;
    private SetRingtoneReceiver         ringtoneReceiver;
    private PlaylistManagerReceiver     playlistReceiver;
    private LocalBroadcastManager       localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask               cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog is first created.
     */
    private View                        trackInfoView;

    /*package*/ int                     trackInfoScrollY;
    /*package*/ String                  trackInfoTitle;
    /*package*/ String                  trackInfoAlbum;
    /*package*/ String                  trackInfoArtist;
    /*package*/ String                  trackInfoYear;
    /*package*/ String                  trackInfoShoutcast;
    /*package*/ String                  trackInfoDescription;
    /*package*/ AudioItem               pendingTrack; // item being retrieved for info dialog
    /*package*/ TrackInfoTask           trackInfoTask;
    /*package*/ volatile String         lastBadHtml;

    /**
     * Chooses between loading a saved JSON playlist and building one straight from resources. It
     * also decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean                     playlistExpandable;
    /**
     * Checked by onServiceConnected and refreshListView, which play track 0 when it is set and
     * then clear it; a pending autoPlayTrack takes priority over it.
     */
    private boolean                     autoStartPending;
    private boolean                     retainingInstance;
    protected RecyclerView              recyclerView;
    protected LinearLayoutManager       layoutManager;
    private MenuItem                    refreshItem;
    /**
     * progressPending remembers a refresh-progress request made before the refresh menu item
     * existed, so onCreateOptionsMenu can show it later. refreshNeeded decides whether the refresh
     * item stays in the menu at all. Both survive rotation through the saved instance state.
     */
    private boolean                     progressPending;
    private boolean                     refreshNeeded;
    /*package*/ boolean                 showingTrackInfo;
    /**
     * The list shown here. It is replaced by the audio service's own instance when both hold the
     * same content, and by the playlist manager's after a load or expand broadcast.
     */
    private Playlist                    playlist;
    private CacheSnapshot               cacheSnapshot;
    private SeekBar                     seekBar;
    private TextView                    currentTimeView;
    private TextView                    trackTitleView;
    private int                         toolbarColor;
    private String                      statusText;
    /*package*/ int                     activityId = -1;
    /**
     * A value of -1 in this field and the next means no ringtone request is waiting. Together they
     * carry a request across the write-settings screen and the storage permission prompt, and they
     * are reset once the request is granted, refused or cancelled.
     */
    private int                         pendingPermissionType = -1;
    private int                         pendingPermissionTrack = -1;
    private PlayerType                  playerType = PlayerType.STREAM; // Refreshed on each start
    private Toast                       toast; // Reused for repeat mode messages
    private int                         backgroundColor = -536870913;
    private int                         textColor = -536870913;
    /**
     * audioServiceBinding is set when bindService is called, and audioServiceBound when the
     * connection arrives. onStart skips binding when either is set, playTrack only when the
     * service is bound, and onStop unbinds if either is set.
     */
    private boolean                     audioServiceBound = false;
    private boolean                     audioServiceBinding = false;
    /**
     * These flags gate the ringtone, notification and alarm context actions. When a flag is false,
     * its group in onContextItemSelected breaks out without acting.
     */
    private boolean                     ringtonePermitted = false;
    private boolean                     notificationPermitted = false;
    private boolean                     alarmPermitted = false;
    /**
     * shareEnabled controls the per-row share action in the context menu, while shareVisible
     * controls the toolbar share item.
     */
    private boolean                     shareEnabled = true;
    private boolean                     shareVisible = true;
    private boolean                     blinkVisible = false;

    /** handler to call code later from UI thread */
    private final Handler handler = new Handler();
    /**
     * Holds -1 until onCreate reads the default display's rotation.
     */
    private int                         displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is cleared after the first attempt to act on it, in either the connection
     * callback or refreshListView.
     */
    private int                         autoPlayTrack = -1;

    /** Toggles the visibility of the current time view */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            TextView view = Podcast30272.this.currentTimeView;
            if (view != null) {
                // blinkVisible starts false, so the first run hides the view and sets the flag,
                // and the second run shows it again. Nothing happens until the current-time view
                // has been looked up.
                if (Podcast30272.this.blinkVisible) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                Podcast30272.this.blinkVisible = !Podcast30272.this.blinkVisible;
            }
        }
    });

    /** Updates the seek bar and current time once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position from the bound service, and a position of -1 shows as 0:00. While
            // the service plays, the runnable reposts itself on the seek bar every 1000 ms. It
            // therefore stops on its own once playback pauses or stops, or once onStop drops the
            // seek bar.
            AudioService service = Podcast30272.this.audioService;
            if (service != null && Podcast30272.this.seekBar != null) {
                int position = service.getCurrentPosition();
                Podcast30272.this.seekBar.setProgress(position);
                if (position != -1) {
                    Podcast30272.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    Podcast30272.this.setCurrentTimeText("0:00");
                }
                if (service.isPlaying()) {
                    Podcast30272.this.seekBar.postDelayed(Podcast30272.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int themeColor, int parentColor) {
        // A value of -1 means no theme colour and keeps the previous toolbarColor; the parent
        // colour is not used here.
        if (themeColor != -1) {
            this.toolbarColor = themeColor;
        }
    }

    /**
     * Does the current playlist match the one playing in the audio service?
     * @return true if both have same content
     */
    private boolean isPlayingThisPlaylist() {
        // Returns false when no service is bound or no playlist is loaded yet. Callers such as the
        // prev and next buttons then fall back to moving the local cursor.
        AudioService service = this.audioService;
        if (service != null) {
            Playlist playing = this.playlist;
            if (playing != null) {
                return playing.isSamePlaylist(service.getPlaylist());
            }
        }
        return false;
    }

    /**
     * Can Write Settings?
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M), so earlier versions are treated as
        // allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this));
    }

    /**
     * Request Write Settings Permission
     * @param type ringtone type
     * @param index file index
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // The type and index are stored before the dialog opens, because the grant comes back
        // later through onActivityResult, which reads them to resume the action.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this app's package. Request
                        // code 50 is the one onActivityResult checks for.
                        Intent permission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permission.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
                        Podcast30272.this.startActivityForResult(permission, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Pressing cancel, or dismissing the dialog below, clears the pending
                        // request so a later grant does not act on it.
                        Podcast30272.this.pendingPermissionType = -1;
                        Podcast30272.this.pendingPermissionTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Podcast30272.this.pendingPermissionType = -1;
                    Podcast30272.this.pendingPermissionTrack = -1;
                }
            }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument; a
        // back-press dismissal goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // Only request code 50, from requestWriteSettingsPermission, is handled. The user may come
        // back without granting, so canWriteSettings is checked again and resCode is not
        // consulted.
        if (reqCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, or there is no request to resume.
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    handlePermissionResult(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        // super receives every result, including code 50.
        super.onActivityResult(reqCode, resCode, data);
    }

    private void setStatusText(String status) {
        // The text is kept in statusText so onSaveInstanceState can restore it after rotation. The
        // TextView lookup is cached in trackTitleView, which playTrack and onStop reset to force a
        // fresh lookup.
        this.statusText = status;
        TextView view = this.trackTitleView;
        if (view == null) {
            view = (TextView) findViewById(R.id.track_title);
            this.trackTitleView = view;
        }
        if (view != null) {
            view.setText(status);
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached. If the layout lacks it, the text is dropped.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions are ignored, so no detail screen opens for them.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30272_Episode.class);
        // CLEAR_TOP brings back a detail screen already in the task and closes whatever sits above
        // it. Only the index travels in the intent, so the playlist itself is published through
        // the static setCurrentPlaylist.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30272_PlaylistManager.setCurrentPlaylist(this.playlist);
        // The launch is handed to AdLoader.showInterstitial, wrapped in an ActivityLauncher,
        // instead of being started here directly.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    private static String getEventName() {
        // Lower-cases the type name, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /*package*/ static PendingIntent createPlayIntent(Context context, Playlist playlist, int index,
        String trackTitle, int requestIdBase) {
        // Builds the service intent that plays one track. It carries player type 2, the track
        // index, the playlist id when a playlist is given, the playlist manager prefix and, when
        // non-empty, a title.
        Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context,
            AudioService.class);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast30272_PlaylistManager.getPrefix();
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", trackTitle);
        }
        // A second PendingIntent, for loading the saved playlist file, rides along as an extra.
        // Its request code comes from IdGenerator.nextId(), so it does not match an earlier
        // PendingIntent and reuse that one's extras.
        Intent loadIntent = Podcast30272_PlaylistManager.createLoadIntent(context, "Podcast30272_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(context,
            IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        // Without FLAG_UPDATE_CURRENT, the platform returns an existing PendingIntent that matches action,
        // component and request code, and it keeps the old extras. Callers therefore pass a fresh
        // request id for each play request.
        return PendingIntent.getService(context, requestIdBase, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Podcast30272.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast30272.this.audioServiceBound = true;
            AudioService audio = Podcast30272.this.audioService;
            if (Podcast30272.this.playlist != null && audio != null) {
                Playlist fromService = audio.getPlaylist();
                // There are three cases here. A service with no tracks adopts this playlist. A
                // service holding the same content gives this activity its own instance, which is
                // rebound to the adapter so current index and playback state live in one object. A
                // service playing another playlist is left alone.
                if (fromService == null || fromService.size() == 0) {
                    audio.setPlaylist(Podcast30272.this.playlist);
                    audio.playerType = 2;
                    audio.setActive(true);
                } else if (Podcast30272.this.playlist.isSamePlaylist(fromService)) {
                    Podcast30272.this.playlist = fromService;
                    audio.playerType = 2;
                    audio.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) Podcast30272.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(fromService);
                    }
                }
                // The cache sync needs the service to compare playback states, so it restarts now.
                // Then any waiting autoplay runs: the intent's track takes priority over
                // autoStartPending's track 0, and both requests are cleared.
                Podcast30272.this.startCacheSync();
                if (Podcast30272.this.autoPlayTrack >= 0) {
                    Podcast30272.this.playTrack(Podcast30272.this.autoPlayTrack);
                    Podcast30272.this.autoPlayTrack = -1;
                    Podcast30272.this.autoStartPending = false;
                } else if (Podcast30272.this.autoStartPending) {
                    Podcast30272.this.playTrack(0);
                    Podcast30272.this.autoStartPending = false;
                }
            }
            // The go-to-current-track item depends on the service, so the menu is invalidated to
            // run onPrepareOptionsMenu again.
            Podcast30272.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops; audioService keeps its last value.
            Podcast30272.this.audioServiceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast30272.this.audioCacheService = service;
            Podcast30272.this.cacheBound = true;
            // The shared cache file is selected and this playlist's own cache file is merged into
            // it. onStart repeats both calls when the service is already bound.
            service.selectFile("audio_cache.dat");
            service.mergeFile("Podcast30272_cache.dat");
            // If the service is already playing this playlist, it is marked active again.
            if (Podcast30272.this.audioService != null) {
                Playlist active = Podcast30272.this.playlist;
                if (active != null) {
                    Playlist playing = Podcast30272.this.audioService.getPlaylist();
                    if (active.isSamePlaylist(playing)) {
                        Podcast30272.this.audioService.setActive(true);
                    }
                }
            }
            RecyclerView recycler = Podcast30272.this.recyclerView;
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                // The adapter receives the cache service, then a sync pass reconciles the cache
                // records with the files on disk.
                adapter.setCacheSnapshot(Podcast30272.this.audioCacheService);
            }
            Podcast30272.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Podcast30272.this.cacheBound = false;
            // On disconnect the cache is detached from the adapter, so rows no longer read from a
            // service that has gone.
            Podcast30272.this.cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast30272.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Restarts the background reconciliation of cache records. Callers include both service
     * connections and the cache LOADED broadcast.
     */
    private void startCacheSync() {
        // Cancelling with true may interrupt the pass that is running. The new task starts from
        // the current playlist and cache service.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Registered in onStart for the cache service's broadcasts and unregistered in onStop; it runs
     * on the main thread and touches views directly.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message;
            String action = intent.getAction();
            // Each branch reacts to one cache broadcast. A status change redraws every row, and a
            // deletion shows a toast only when its URI belongs to this playlist. A load of the
            // shared or this playlist's cache file reruns the sync and redraws, and an error shows
            // its message when non-empty.
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast30272.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    Playlist source = Podcast30272.this.playlist;
                    if (source != null) {
                        source.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    Playlist source = Podcast30272.this.playlist;
                    if (source != null) {
                        // indexOfUri returns -1 for URIs outside this playlist, so deletions of
                        // other playlists' files stay silent.
                        int pos = source.indexOfUri(uri);
                        if (pos != -1) {
                            Toast.makeText(Podcast30272.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // Only the two cache files this activity selects and merges count; loads of any
                // other file are ignored.
                if (fileName != null &&
                    (fileName.equals("audio_cache.dat") || fileName.equals("Podcast30272_cache.dat"))) {
                    Podcast30272.this.startCacheSync();
                    RecyclerView listView = Podcast30272.this.recyclerView;
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast30272.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The track info pieces forget the finished fetch first.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * A new track info dialog opens scrolled to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The item asked about is no longer pending once its dialog is shown.
     */
    void refreshTrackInfo() {
        pendingTrack = null;
    }

    /**
     * Updates the track info
     * @param item The item associated with the click.
     * @param streamInfo The parsed info. Could be StreamInfo.empty() OR null.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The fetch is over, so the task and the pending item are cleared before the dialogs are
        // swapped.
        trackInfoTask = null;
        pendingTrack = null;
        final Handler currentHandler = this.handler;
        if (currentHandler != null) {
            Runnable onShowTrackInfo = new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo;
                    String lineSep;
                    // The handler was created on the thread that built this activity, so posting
                    // moves the dialog work there whatever thread delivers the result. The
                    // progress dialog 3 is removed before dialog 2 opens.
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity. It and null both mean no stream
                    // metadata, which leaves the stream section empty.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        lineSep = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            // For example, title "Live" and song "Morning Mix" give "Live", two
                            // line separators, then "Morning Mix". An empty song title leaves just
                            // "Live".
                            Podcast30272.this.trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getSongTitle();
                        } else {
                            Podcast30272.this.trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online. The stream section lists status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        int resId = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastInfo = getString(resId) + lineSep +
                            getString(R.string.metadata_current_listeners,
                            new Object[]{streamInfo.currentListeners, streamInfo.uniqueListeners}) + lineSep +
                            getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate,
                            streamInfo.bitrate);
                    } else {
                        Podcast30272.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Podcast30272.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections,
                    // and the scroll offset starts at the top for the new dialog.
                    Podcast30272.this.trackInfoArtist = "";
                    Podcast30272.this.trackInfoAlbum = "";
                    Podcast30272.this.trackInfoYear = "";
                    Podcast30272.this.trackInfoDescription = item.description;
                    Podcast30272.this.trackInfoScrollY = 0;
                    Podcast30272.this.showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // returns early without it.
                    Podcast30272.this.showDialog(2);
                    Podcast30272.this.isNewBadHtml(item.uri);
                }
            };
            currentHandler.post(onShowTrackInfo);
        }
    }

    @Override
    public void onClick(View v) {
        // Null views are ignored, and the branches below dispatch on the clicked view's id.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The play button hands this playlist to the service and plays its current index,
                // or index 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Playlist playlist = this.playlist;
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, it moves between tracks itself. Otherwise only
            // the local cursor moves and the list redraws, and no playback starts.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlayOrder();
            String message;
            // Toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL becomes
            // SEQUENTIAL. The new mode is stored on the playlist only, not sent to the service,
            // and the toast shows even with no playlist.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (this.playlist != null) {
                this.playlist.shuffleMode = mode;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it starts from
            // OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Continues a sound-setting request once write-settings access is in place, by checking
     * storage permission and then setting the sound.
     */
    private void handlePermissionResult(int type, int index) {
        // Storing the values again covers direct calls from onContextItemSelected, which reach
        // here without going through requestWriteSettingsPermission.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = index;
        // A result other than 0 (PERMISSION_GRANTED) means storage access is still missing. The
        // request code passed to requestPermissions is the type, which onRequestPermissionsResult
        // maps back to a sound type.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            // When the system says a rationale is due, a confirm dialog explains the need first;
            // otherwise the system prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast30272.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
            // The pending values stay set on this path, because the permission answer arrives
            // later in onRequestPermissionsResult.
            return;
        }

        // Permission already granted
        switch (type) {
            // Context group types map to sound types: 1 to 1 (ringtone), 2 to 2 (notification) and
            // 3 to 4 (alarm). getSoundTypeName uses the same 1, 2 and 4 codes.
            case 1:
                setAsSound(index, 1);
                break;

            case 2:
                setAsSound(index, 2);
                break;

            case 3:
                setAsSound(index, 4);
                break;

            default:
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] results) {
        switch (reqCode) {
            case 1:
                // results[0] == 0 is a grant. An empty results array, as when the request is
                // interrupted, counts as refused. The pending values are cleared afterwards on
                // every path.
                if (results.length > 0 && results[0] == 0) {
                    setAsSound(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == 0) {
                    setAsSound(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == 0) {
                    setAsSound(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(reqCode, perms, results);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Hands one playlist item to SetRingtoneService as ringtone (1), notification (2) or alarm (4)
     * sound.
     */
    private void setAsSound(int position, int type) {
        // The checks run in order: external storage in the "mounted" state, then a playlist, a
        // valid index and a non-live item. Each failure shows its own toast instead of starting
        // the service.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else {
                        boolean isPhone = false;
                        // A missing TelephonyManager counts as a phone, as does any phone type
                        // other than NONE. Only the ringtone type (1) needs a phone; notification
                        // and alarm sounds are set on any device.
                        TelephonyManager tpm = (TelephonyManager) getSystemService("phone");
                        if (tpm == null || tpm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                            isPhone = true;
                        }
                        if (isPhone || type != 1) {
                            // The service receives the item, the playlist's folder and the sound
                            // type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Codes 1, 2 and 4 name ringtone, notification and alarm sounds. Any other value,
        // including 3, throws IllegalArgumentException. Callers in this class pass only 1, 2 or 4.
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Produces the listening_to text used when a row or the current playlist item is shared.
     */
    private String buildNowPlayingText(AudioItem item) {
        String auxInfo;

        String msg = "";
        // The text is built as "title (artist, album, year) " followed by the URI. For example,
        // title "Ep 1", artist "Host", album "Show" and a year text "spring" that DateParser
        // cannot read give "Ep 1 (Host, Show, spring) " and then the URI.
        if ( item != null ) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parts are joined with ", " in artist, album, year order, and missing ones
                // are skipped. With only a year present, no comma precedes it.
                if (hasArtist || hasAlbum || hasYear) {
                    Date dateParts;
                    auxInfo = title + " (";
                    if (hasArtist) {
                        auxInfo += artist;
                        if (hasAlbum) {
                            auxInfo += ", " + album;
                        }
                        if (hasYear) {
                            // The year field goes through DateParser and is shown as an
                            // abbreviated date, not as the raw text, unless DateParser can't read it.
                            dateParts = DateParser.parse(year);
                            auxInfo += ", " + (dateParts != null ? DateUtils.formatDateTime(this, dateParts.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                        }
                    } else if (hasAlbum) {
                        auxInfo += album;
                        if (hasYear) {
                            dateParts = DateParser.parse(year);
                            auxInfo += ", " + (dateParts != null ? DateUtils.formatDateTime(this, dateParts.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                        }
                    } else {
                        if (hasYear) {
                            dateParts = DateParser.parse(year);
                            auxInfo += (dateParts != null ? DateUtils.formatDateTime(this, dateParts.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
                        }
                    }
                    auxInfo += ")";
                    title = auxInfo;
                }
                if (title.length() > 0) {
                    title += " ";
                }
                msg = title + item.uri;
            } else {
                // Without a title only the URI is used. With neither, msg stays empty and
                // listening_to is still formatted around it.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{msg});
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, to the playlist, and to the shared preference REPEAT_MODE,
        // stored under the mode's enum name; commit writes synchronously.
        AudioService service = this.audioService;
        if (service != null) {
            service.setRepeatMode(mode);
        }
        Playlist source = this.playlist;
        if (source != null) {
            source.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message, as from the options menu items, changes the mode silently.
        // Otherwise one Toast is reused, so quick taps replace its text instead of queueing new
        // toasts.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                Toast currentToast = this.toast;
                if (currentToast == null) {
                    currentToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    this.toast = currentToast;
                }
                if (currentToast != null) {
                    currentToast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    private boolean isFileCached(String fileName) {
        // Returns false without a cache service or a file name. Otherwise the service maps the
        // name to a path, and the file's existence decides. CacheSyncTask calls this from its
        // background thread.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Carries the current track and playback state of the audio service's playlist over to the given playlist
     * and hands it to the audio service.
     */
    private void syncWithServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When sameAs reports the service list equal to the shown one, the index lookup
                // is skipped and only the playback state is copied.
                if (!serviceList.sameAs(this.playlist)) {
                    // A service playlist with different content ends the sync here and leaves the
                    // service's list untouched.
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is used only when its item matches the item the service
                    // reports as current. Otherwise that item is searched for in the new playlist,
                    // first with indexOf and then by URI. For example, if index 2 names another
                    // episode and the current one sits at 5 in the new list, 5 is used.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = playlist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is still -1, or outside the list, leaves the playlist's own
                    // current index as it is.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }
                // Playback state is copied even when the index lookup was skipped. The service
                // then receives this playlist whether or not it had one before, unless the content
                // check returned early.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item ids are row positions, and group ids are action codes that onContextItemSelected
        // dispatches on. Without a cache service only share and track info are offered.
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean matchesCurrent = true;
                // This branch covers downloadable remote items not yet cached; other rows get the
                // play, pause, stop, rewind and delete set.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    String uri;
                    CacheItem.CacheState state;
                    if (downloadEnabled) {
                        uri = item.uri;
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            state = audioCacheService.getStatus(uri);
                            // Download actions hide while the item is queued, downloading,
                            // downloaded or playing. "Download and play" also hides while the item
                            // streams.
                            if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                                canDownload = true;
                            }
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    uri = item.uri;
                    // Cancel appears only while a download runs.
                    if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    uri = item.uri;
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        state = audioCacheService.getStatus(uri);
                        // Streaming is offered unless the item already streams, downloads, is
                        // downloaded or plays.
                        if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
                            state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // matchesCurrent holds only when the service plays this playlist and this row
                    // is its current index. Because of the null check on audioService, the service
                    // calls guarded by matchesCurrent never run without a service.
                    boolean isPlayingThisPlaylist = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (!isPlayingThisPlaylist || !this.playlist.isCurrentIndex(position)) {
                        matchesCurrent = false;
                    }
                    if (matchesCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs playback or a pause, and rewind needs a position past 0. Rows
                    // that are not current get rewind when the cache holds saved progress above 0.
                    if (matchesCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null &&
                            this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getDownloadProgress(item.uri) > 0) {
                        menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Sync with controls in buttons in list_row
                    boolean isPlayingThisPlaylist = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (!isPlayingThisPlaylist || !this.playlist.isCurrentIndex(position)) {
                        matchesCurrent = false;
                    }
                    // Play shows unless the row is current and Playing; pause shows for Playing or
                    // Preparing; stop shows for any state but Stopped. All three read the
                    // playlist's own playbackState, not the service's.
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    if (!matchesCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (matchesCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null &&
                            this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getDownloadProgress(item.uri) > 0) {
                        menu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items the cache service reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share, when enabled, and track info close every menu built for a valid row.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; -1 means no row.
        int selectedPosition = item.getItemId();
        if (selectedPosition != -1) {
            Intent intent;
            AudioItem audioItem;
            int itemGroup = item.getGroupId();
            // Group 6 opens the track-info flow. Groups 1 to 3 set the item as ringtone,
            // notification or alarm sound after the write-settings and storage checks. Everything
            // else is an action code from onCreateItemContextMenu.
            if (itemGroup != 6) {
                switch (itemGroup) {
                    case 1:
                        // Each sound action needs its permitted flag. With write-settings access
                        // it goes straight to the storage check; without it, the user is first
                        // sent to the settings screen. A false flag breaks out and still reaches
                        // the return true after the switch.
                        if (this.ringtonePermitted) {
                            if (canWriteSettings()) {
                                handlePermissionResult(1, selectedPosition);
                            } else {
                                requestWriteSettingsPermission(1, selectedPosition);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationPermitted) {
                            if (canWriteSettings()) {
                                handlePermissionResult(2, selectedPosition);
                            } else {
                                requestWriteSettingsPermission(2, selectedPosition);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmPermitted) {
                            if (canWriteSettings()) {
                                handlePermissionResult(3, selectedPosition);
                            } else {
                                requestWriteSettingsPermission(3, selectedPosition);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                // The share text comes from buildNowPlayingText, with the
                                // activity-name text used when that comes back empty.
                                AudioItem track = this.playlist.getItem(selectedPosition);
                                if (track != null) {
                                    String listeningTo = buildNowPlayingText(track);
                                    if (listeningTo.length() == 0) {
                                        listeningTo = getString(R.string.listening_to,
                                            new Object[]{ActivityIdResolver.getActivityName(this, this.activityId)});
                                    }
                                    Intent share = new Intent("android.intent.action.SEND");
                                    share.setType("text/plain");
                                    share.putExtra("android.intent.extra.TEXT", listeningTo);
                                    shareIntent = share;
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(selectedPosition);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each download-and-play gets a new request id, so the play
                                // PendingIntent carries this track's extras. With the cache
                                // service bound, the download starts by a direct call; otherwise a
                                // DOWNLOAD intent with AUTOPLAY set and the PendingIntent goes to
                                // the service.
                                int nextId = IdGenerator.nextId();
                                PendingIntent intentToStart = createPlayIntent(this, this.playlist, selectedPosition, audioItem.title, nextId);
                                if (intentToStart != null) {
                                    AudioCacheService cacheService = this.audioCacheService;
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, intentToStart);
                                    } else {
                                        intent = new Intent(
                                            "com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT",
                                            intentToStart);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(selectedPosition);
                            // Live streams and non-downloadable items fall through. The download
                            // goes to the bound service or, when none is bound, to a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false);
                                    return true;
                                }
                                intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            audioItem = this.playlist.getItem(selectedPosition);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Stream (14) and play (15) both go through playTrack, which resumes from
                        // the cache's saved position when it has one.
                        playTrack(selectedPosition);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        if (this.audioService != null && this.playlist != null) {
                            // Pause and stop act only on the current row of the playlist the
                            // service is playing. The service is marked active with player type 2
                            // before the intent goes out.
                            boolean playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            boolean isCurrent = playingPlaylist && this.playlist.isCurrentIndex(selectedPosition);
                            if (isCurrent) {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                intent = new Intent(
                                    this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null) {
                            boolean playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            boolean isCurrent = playingPlaylist && this.playlist.isCurrentIndex(selectedPosition);
                            if (isCurrent) {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                intent = new Intent(
                                    this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean handled = false;
                            boolean playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                            boolean isCurrent = playingPlaylist && this.playlist.isCurrentIndex(selectedPosition);
                            // Rewinding the current row seeks the service to 0 and zeroes the
                            // saved progress. For any other row only the saved progress is zeroed,
                            // so its next playTrack starts at 0. The list then redraws.
                            if (isCurrent) {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                this.audioService.seekTo(0);
                                AudioCacheService cacheService = this.audioCacheService;
                                if (cacheService != null) {
                                    cacheService.setProgress2(this.playlist.getUri(selectedPosition), 0);
                                }
                                handled = true;
                            } else {
                                AudioCacheService cacheService = this.audioCacheService;
                                if (cacheService != null) {
                                    cacheService.setProgress2(this.playlist.getUri(selectedPosition), 0);
                                    handled = true;
                                }
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(selectedPosition);
                            // Deletion goes to the bound cache service directly, or to a DELETE
                            // intent when none is bound.
                            if (audioItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteFile(audioItem.uri);
                                    return true;
                                }
                                intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                audioItem = this.playlist.getItem(selectedPosition);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored in pendingTrack and dialog 3 is shown; onPrepareDialog
                    // then starts the metadata fetch for it.
                    this.pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Registered in onStart for the audio service's state, text, position, track and error
     * broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another playlist's
            // progress never moves this seek bar.
            if (Podcast30272.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast30272.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                    int currentPosition;
                    // The seek bar is found lazily, and its maximum is reset from the service's
                    // duration on each update, so a track with a different length is picked up.
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (Podcast30272.this.seekBar != null) {
                        currentPosition = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                        Podcast30272.this.seekBar.setMax(Podcast30272.this.audioService.getDuration());
                        Podcast30272.this.seekBar.setProgress(currentPosition);
                        Podcast30272.this.setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    }
                } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Do nothing
                } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing
                } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // The error text replaces the status line and is kept in statusText across
                        // rotation.
                        Podcast30272.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void saveListState() {
        LinearLayoutManager lm = this.layoutManager;
        if (lm != null) {
            // The first fully visible row is saved; -1, returned when no row is fully visible, is
            // stored as 0. refreshListView scrolls back to this row.
            int index = lm.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    Playlist source = this.playlist;
                    if (source != null) {
                        // The playback state name and the current index are written as well, all
                        // in one commit to this activity's private preferences.
                        editor.putString("playerState", source.playbackState.name());
                        editor.putInt("currentTrack", source.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30272_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Shows the current playlist, restores the saved scroll position, and then performs any
     * waiting autoplay.
     */
    private void refreshListView() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as its click and context-menu
        // listener. Later calls swap in the current playlist and, if one is bound, the cache
        // service.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService,
                R.layout.podcast_list_row_podcast30272));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCacheSnapshot(this.audioCacheService);
                }
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The scroll position comes from saveListState, or 0 if none was saved.
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

        Playlist source = this.playlist;
        AudioService service = this.audioService;
        // Nothing autoplays until both the playlist and the service exist. onServiceConnected
        // covers the case where the service connects later.
        if (source != null && service != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameAsCurrently = source.isSamePlaylist(service.getPlaylist());
                // && binds tighter than ||, so the autoplay runs when the service is stopped, or
                // paused on a different playlist; a service playing anything blocks it.
                // autoPlayTrack is cleared either way, so it fires at most once.
                if (service.isStopped() || service.isPaused() && !sameAsCurrently) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an autoplay track, autoStartPending decides, and the method ends here
                // when it is false.
                if (!this.autoStartPending) {
                    return;
                }
                boolean sameAsCurrently = source.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !sameAsCurrently) {
                    playTrack(0);
                }
            }
            this.autoStartPending = false;
        }
    }

    /**
     * Starts one row through the audio service, binding the service first when needed.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            // The playlist's current index moves first, so the cursor points at the requested row
            // even when nothing can play.
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // The item comes from the adapter, so without an adapter nothing plays.
            item = adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", position);
            if (this.audioCacheService != null) {
                // The cache's saved progress for the URI becomes SEEK_TO when it is 0 or more,
                // resuming where the item was left.
                int seekTo = this.audioCacheService.getDownloadProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // trackTitleView is dropped so the next status update looks the view up again. When
            // the service is not bound, the same play intent is used to bind it.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = null;
        // Falls back in order: the playlist's shuffle mode, then the service's, then SEQUENTIAL.
        if (mode == null) {
            Playlist source = this.playlist;
            if (source != null) {
                return source.shuffleMode;
            }
            AudioService service = this.audioService;
            if (service != null) {
                return service.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private boolean isNewBadHtml(String html) {
        // Returns false for null or for the URI recorded in lastBadHtml, and true for anything
        // else. onPrepareDialog skips the stream fetch when this is false.
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When shareVisible is set, the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when refreshNeeded is set, and its reference is kept for
        // showRefreshProgress. A progress request made before the menu existed is replayed now.
        if (refreshNeeded) {
            MenuItem item = menu.findItem(R.id.refresh);
            refreshItem = item;
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Opens the detail screen on the current track only when the service plays this
            // playlist and a current index exists; otherwise a toast says there is none.
            case R.id.goto_current_track:
                handled = true;
                if (this.playlist != null &&
                    this.audioService != null) {
                    Playlist audioPlaylist = this.audioService.getPlaylist();
                    boolean playingPlaylist = this.playlist.isSamePlaylist(audioPlaylist);
                    int current = this.playlist.getCurrentIndex();
                    if (playingPlaylist &&
                        current != -1) {
                        Intent intent = new Intent(this, Podcast30272_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current);
                        Podcast30272_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                handled = true;
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                break;
            case R.id.refresh:
                handled = true;
                // Refresh saves the scroll position first, then expands the playlist again from
                // its resources.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The repeat menu items set the mode without a toast and report handled only when a
            // playlist exists.
            case R.id.repeat_mode_all:
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String listeningTo = "";
                // Share prefers the service's now-playing text, skipping it when it equals the
                // no_track string, and then appends the current item's URI. Without a current
                // service track, the text is built from the playlist's current item. Empty text
                // falls back to the activity name.
                if (this.audioService != null &&
                    this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem trackInfo = this.audioService.getCurrentItem();
                    if (trackInfo != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += trackInfo.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                        ActivityIdResolver.getActivityName(this, this.activityId));
                }
                Intent shared = new Intent("android.intent.action.SEND");
                shared.setType("text/plain");
                shared.putExtra("android.intent.extra.TEXT", listeningTo);
                startActivity(shared);
                break;
            // The shuffle items update the playlist but report unhandled, so the item is also
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                handled = false;
                break;
            }
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items return whatever super reports.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) {
                return false;
            }
            return true;
        }
        return true;
    }

    private void expandPlaylist() {
        // Sends an EXPAND request naming the track resources, with SAVE_AFTER_EXPANDING set. The
        // playlist published beforehand carries id, origin, shuffle, repeat and detail class but
        // no tracks. The expanded list returns through the PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent(
            "com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast30272_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast30272/podcast_playlist_648057_381207_30272";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30272_Episode";
        Podcast30272_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30272_track_files);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30272_track_titles);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30272_track_descriptions);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30272_track_types);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30272_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
        // it.
        showRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so coming back restores it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String title;
        if (id == 2) {
            // Dialog 2 is only filled while showingTrackInfo is set and its view exists. An empty
            // or null title shows the track_has_no_title text.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView nameView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (nameView != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                } else {
                    title = this.trackInfoTitle;
                }
                nameView.setText(title);
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            nameView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section below follows one rule: non-empty text shows the heading, divider and
            // text, while empty or null text hides all three with GONE, which leaves no space
            // behind.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (nameView != null) {
                    nameView.setText(this.trackInfoArtist);
                    nameView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (nameView != null) {
                    nameView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            nameView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (nameView != null) {
                    nameView.setText(this.trackInfoAlbum);
                    nameView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (nameView != null) {
                    nameView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            nameView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (nameView != null) {
                    nameView.setText(this.trackInfoYear);
                    nameView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (nameView != null) {
                    nameView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            nameView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (nameView != null) {
                    nameView.setText(this.trackInfoShoutcast);
                    nameView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (nameView != null) {
                    nameView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            nameView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (nameView != null) {
                    nameView.setText(this.trackInfoDescription);
                    nameView.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a posted runnable, after the new text has
                    // been set, so the position saved before rotation is restored.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Podcast30272.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (nameView != null) {
                    nameView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog for pendingTrack. Preparing it starts the fetch
            // whose result reaches showTrackInfo or an error runnable.
            final AudioItem retrievingItem = this.pendingTrack;
            if (retrievingItem != null) {
                if (retrievingItem.type.isLiveStream()) {
                    // Live streams fetch stream metadata with MetadataTask, unless the URI matches
                    // lastBadHtml, in which case the info shows at once through
                    // Podcast30272ShowTrackInfo.
                    boolean newLink = isNewBadHtml(retrievingItem.uri);
                    if (newLink) {
                        this.pendingTrack = retrievingItem;
                        StreamInfoDownloader.DownloadListener listener = new Podcast30272TrackInfoResult(this, retrievingItem);
                        MetadataTask task = new MetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{retrievingItem.uri});
                    } else {
                        if (this.handler != null) this.handler.post(new Podcast30272ShowTrackInfo(this, retrievingItem));
                    }
                } else {
                    this.pendingTrack = retrievingItem;
                    TrackInfoListener listener = new Podcast30272TrackInfoLoaded(this, retrievingItem);
                    String fullPath;
                    // Bundled assets are opened as file descriptors under the playlist folder. For
                    // example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while an
                    // empty or null folder opens "ep1.mp3". Other items go to RemoteMetadataTask.
                    if (retrievingItem.isAsset()) {
                        AssetInfoTask task2 = new AssetInfoTask(listener);
                        this.trackInfoTask = task2;
                        try {
                            String target = retrievingItem.uri;
                            String baseFolder = this.playlist != null ? this.playlist.folder : null;
                            fullPath = target;
                            if (baseFolder != null) {
                                fullPath = target;
                                if (!"".equals(baseFolder)) {
                                    fullPath = baseFolder + "/" + target;
                                }
                            }
                            task2.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            Handler currentHandler = this.handler;
                            if (currentHandler != null) {
                                currentHandler.post(new Podcast30272TrackInfoError(this));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{retrievingItem.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed in a posted runnable, which
                // runs after this prepare call returns.
                Handler currentHandler = this.handler;
                if (currentHandler != null) {
                    currentHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Podcast30272.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item shows only under the same condition that
        // onOptionsItemSelected checks: this playlist playing in the service, with a current
        // index.
        MenuItem goItem = menu.findItem(R.id.goto_current_track);
        if (goItem != null) {
            boolean showItem = false;
            if (this.playlist != null &&
                this.audioService != null) {
                Playlist audioPlaylist = this.audioService.getPlaylist();
                boolean playingPlaylist = this.playlist.isSamePlaylist(audioPlaylist);
                int current = this.playlist.getCurrentIndex();
                if (playingPlaylist &&
                    current != -1) {
                    showItem = true;
                }
            }
            goItem.setVisible(showItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable playlist is refreshed according to the manager's status.
        // EXPANDED expands again, and SAVED reloads with a maximum age of 86400000 ms, which is 24
        // hours.
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast30272_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item survives rotation as a Parcelable, so onCreate can tell that a fetch
        // was under way.
        AudioItem retrievingItem = this.pendingTrack;
        if ( retrievingItem != null) {
            outState.putParcelable("GettingTrackInfo", retrievingItem);
        }

        // The key "LastBad7Html" must stay identical to the one onCreate reads.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows. Otherwise
        // nothing is stored under that key, and onCreate reads its default of 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30272_activity_title);

        // The RecyclerView and its layout manager are set up before any path below can call
        // refreshListView.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // activityId is resolved only while it is still -1.
        if (this.activityId == -1) {
            this.activityId = ActivityIdResolver.resolve(this);
        }
        boolean wasShowingInfo = false;
        if (savedInstanceState != null) {
            wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was under way counts as showing info, which makes the playlist load
            // below use a maximum age of 0 instead of 86400000.
            if (this.pendingTrack != null) {
                wasShowingInfo = true;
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
                setStatusText(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not repeat the
        // autoplay.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoStartPending = false;
        // If the manager is already loading or expanding, no new request is made. A fresh start
        // still works out the expandable flag, and the refresh spinner shows while an expansion
        // runs.
        if (!Podcast30272_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30272_track_types, R.array.Podcast30272_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge = 86400000L;
                if (wasShowingInfo || showingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast30272/podcast_playlist_648057_381207_30272";
                builder = builder.addTracks(this, R.array.Podcast30272_track_files, R.array.Podcast30272_track_titles, R.array.Podcast30272_track_descriptions, R.array.Podcast30272_track_types);
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30272_Episode";
                this.playlist = builder.build();
                refreshListView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30272_track_types, R.array.Podcast30272_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Podcast30272_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The intent carries the file name and the maximum age. PlaylistManagerReceiver handles
        // the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers; the second one starts an expansion.
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.action.LOAD", null,
            this, Podcast30272_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30272_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.action.SAVE", null,
            this, Podcast30272_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30272_playlist.json");
        // Only the file name travels in the intent; the playlist itself is published through
        // setCurrentPlaylist first.
        Podcast30272_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Each service is bound only when it is neither bound nor binding, so repeated starts do
        // not stack connections. The audio service is asked for player type 2.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop's
            // unbind. When the service is already bound, it just selects and merges its cache
            // files again.
            startService(intent);
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.mergeFile("Podcast30272_cache.dat");
        }
        // Each receiver is created and registered with the local broadcast manager only while its
        // field is null. onStop unregisters it and nulls the field, so each start registers it
        // exactly once.
        if (this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * Brings the cache records of this playlist's tracks in line with the files on disk and with
     * the audio service's state, then redraws the list if any record changed. It runs on a
     * background thread and uses the playlist and cache service it finds when it starts; onStop
     * cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        public CacheSyncTask() {
        }

        /**
         * Run in the Background on a non-UI thread
         * @param params ignored
         * @return a boolean if the playlist needs to be redrawn
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean dirty = false;
            // The fields are read once into locals. A null playlist or cache service makes the
            // pass report nothing to redraw.
            Playlist source = Podcast30272.this.playlist;
            AudioCacheService cache = Podcast30272.this.audioCacheService;
            if (source != null && cache != null) {
                // The storage and auto-download conditions are read once per pass.
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (Podcast30272.this.audioService != null) {
                    boolean isPlayingPlaylist = source.isSamePlaylist(Podcast30272.this.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead of
                    // the service's current item.
                    AudioItem playingItem = isPlayingPlaylist ? Podcast30272.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = source.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = source.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean sameTrack = track.isSameAs(playingItem);
                            if (cache.isInMap(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A record marked cached whose file is gone, or whose storage
                                    // is unavailable, is marked uncached.
                                    if (!(storageReady && Podcast30272.this.isFileCached(cacheItem.fileName))) {
                                        cache.setCached(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record not yet marked cached is marked cached
                                    // when its file exists, or is reset to NONE otherwise. Either
                                    // way the list needs a redraw.
                                    if (storageReady && Podcast30272.this.isFileCached(cacheItem.fileName)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // Auto download if required
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks that are downloadable and not live start
                                // downloading when auto-download is allowed. PLAYING or STREAMING
                                // left on a row that is not the service's current track becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cache.download(track.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingPlaylist || !sameTrack)) {
                                    // State left over from last control, change to stopped
                                    cache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // Update state to match audio service
                            if (isPlayingPlaylist && sameTrack) {
                                // The service's live state then overrides the record for its
                                // current track: STREAMING or PLAYING while it plays, and PAUSED
                                // while it is paused.
                                if (Podcast30272.this.audioService.isPlaying()) {
                                    if (Podcast30272.this.audioService.isStreaming()) {
                                        cache.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (Podcast30272.this.audioService.isPaused()) {
                                    cache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else { // Cache service only
                    // Without the audio service only the file checks run. continue skips records
                    // that are already consistent, so only real changes set dirty.
                    int size = source.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = source.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cache.isInMap(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && Podcast30272.this.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cache.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && Podcast30272.this.isFileCached(cacheItem.fileName)) {
                                        cache.setCached(uri, true);
                                    } else {
                                        cache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (Podcast30272.this.playlist != null) {
                AudioCacheService cacheService = Podcast30272.this.audioCacheService;
            }
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object needsUpdate) {
            // The list redraws only after a pass that was not cancelled and changed something.
            if (!isCancelled() && ((Boolean) needsUpdate).booleanValue() && Podcast30272.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast30272.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the playlist manager's load, save, expand and error answers, and
     * swaps the resulting playlist into this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean audioServiceUsesExistingList;
            PlaylistStatus status;
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided before this.playlist
                // is replaced, by comparing against the old list. A service with no playlist
                // counts as a yes.
                if (Podcast30272.this.audioService != null &&
                    (Podcast30272.this.audioService.getPlaylist() == null ||
                        Podcast30272.this.audioService.getPlaylist().isSamePlaylist(Podcast30272.this.playlist))) {
                    audioServiceUsesExistingList = true;
                } else {
                    audioServiceUsesExistingList = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat resets to OFF, while shuffle keeps the mode read before the swap, from
                // the old playlist or the service.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist pmPlaylist = Podcast30272_PlaylistManager.getCurrentPlaylist();
                if (pmPlaylist != null) {
                    Podcast30272.this.playlist = pmPlaylist;
                    Podcast30272.this.playlist.repeatMode = repeatMode;
                    Podcast30272.this.playlist.shuffleMode = shuffleMode;
                    // The new list takes the service's current track and state, is shown, and is
                    // saved back to its file. The service then receives it if it held the old
                    // list.
                    Podcast30272.this.syncWithServicePlaylist(Podcast30272.this.playlist);
                    Podcast30272.this.refreshListView();
                    Podcast30272.this.savePlaylist();
                    if (audioServiceUsesExistingList) {
                        Podcast30272.this.audioService.setPlaylist(Podcast30272.this.playlist);
                        Podcast30272.this.audioService.playerType = 2;
                    }
                    Podcast30272.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion instead.
                Podcast30272.this.expandPlaylist();
            } else if ("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that savePlaylist is not called. The
                // refresh spinner is hidden even when no playlist came back.
                if (Podcast30272.this.audioService != null &&
                    (Podcast30272.this.audioService.getPlaylist() == null ||
                        Podcast30272.this.audioService.getPlaylist().isSamePlaylist(Podcast30272.this.playlist))) {
                    audioServiceUsesExistingList = true;
                } else {
                    audioServiceUsesExistingList = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist pmPlaylist = Podcast30272_PlaylistManager.getCurrentPlaylist();
                if (pmPlaylist != null) {
                    Podcast30272.this.playlist = pmPlaylist;
                    Podcast30272.this.playlist.repeatMode = repeatMode;
                    Podcast30272.this.playlist.shuffleMode = shuffleMode;
                    Podcast30272.this.syncWithServicePlaylist(Podcast30272.this.playlist);
                    Podcast30272.this.refreshListView();
                    if (audioServiceUsesExistingList) {
                        Podcast30272.this.audioService.setPlaylist(Podcast30272.this.playlist);
                        Podcast30272.this.audioService.playerType = 2;
                    }
                    Podcast30272.this.supportInvalidateOptionsMenu();
                }
                Podcast30272.this.hideRefreshProgress();
            } else if ("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name outside
                    // the enum. Only ERROR_EXPANDING acts, by hiding the refresh spinner.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Podcast30272.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Podcast30272_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Work tied to the services stops before they are unbound. The sync task is cancelled, and
        // the audio service is unbound even if its connection never arrived.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        RecyclerView listView = this.recyclerView;
        // The adapter drops the cache before the cache is saved and unbound. The reference is then
        // nulled, so later code sees no cache service.
        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        if ( adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        AudioCacheService.saveCache(this, this.audioCacheService);
        if (this.cacheBound || this.cacheBinding) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again, and the refresh
        // spinner is closed.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState. Closing with OK or cancel clears showingTrackInfo, so the
                // dialog is not restored after rotation.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Podcast30272.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Podcast30272.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and removes
                        // dialog 3, so the next showDialog(3) creates it again. Without a task,
                        // the dialog closes and the state is left unchanged.
                        if (Podcast30272.this.trackInfoTask != null) {
                            Podcast30272.this.trackInfoTask.cancel(true);
                            Podcast30272.this.trackInfoTask = null;
                            Podcast30272.this.pendingTrack = null;
                            Podcast30272.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    private void showRefreshProgress() {
        // Before the menu exists refreshItem is null, so the request is stored in progressPending
        // and replayed by onCreateOptionsMenu.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        MenuItem menuItem = this.refreshItem;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
        }
        // progressPending is cleared even when there is no item to collapse, so a stale request is
        // not replayed.
        this.progressPending = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container that onCreate used.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled, and the pending item and service reference are dropped
        // before super.onDestroy.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }
}
