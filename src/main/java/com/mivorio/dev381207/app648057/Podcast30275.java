/*
 * Shows a podcast's episode list in a RecyclerView and controls playback and offline caching of
 * those episodes. The activity binds to AudioService for playback and to AudioCacheService for
 * downloads, and listens for their local broadcasts and for broadcasts from the playlist manager.
 * When the manager loads or expands a playlist, the result replaces the current one and is handed
 * to the player. Bindings and receivers are set up in onStart and released in onStop, so they last
 * only while the activity is visible. CacheSyncTask brings per-track cache states back in line
 * with the files on storage after either service connects.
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
 * The activity is its own listener for the player buttons (onClick), for row taps (onEpisodeClick)
 * and for building row context menus (onCreateItemContextMenu). That is why updateList passes this
 * three times to the PlaylistAdapter constructor.
 */
public class Podcast30275 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it. When false, onCreateItemContextMenu leaves out the
     * "download and play" and "download" items for remote tracks that are not yet cached; the
     * cancel and stream items are still offered.
     */
    private static boolean offlineDownloadEnabled = true;

    /**
     * Used only by isParentReachable, which asks it about the "material" key for this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * -1 means not resolved yet. onCreate resolves it once through ActivityIdResolver. The share
     * paths then pass it to ActivityIdResolver.getActivityName for the fallback "listening to"
     * text when a track gives no text of its own.
     */
    int activityId = -1;

    /**
     * Storage action (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * or the write-settings screen; -1 in either means nothing is pending. Every completion or
     * cancel path resets both, so a stale request cannot fire later.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy. Nearly every use
     * is null-checked, because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Set when cacheConnection connects and cleared in onStop after unbinding. The adapter and
     * CacheSyncTask read cache state through it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * cacheBinding is set when bindService is requested and cacheBound when the connection
     * arrives. onStart skips binding if either is set, and onStop unbinds if either is set, so a
     * bind that was requested but has not yet connected is still released.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    
    private Toast toast = null;
    private int pendingFlags = ~0x20000000;
    private int pendingMask = ~0x20000000;
    
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Same requested/connected pair as the cache flags, but for AudioService. playTrackAt can also
     * set serviceStarting and bind again when the player is not bound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * These flags gate the context-menu groups in onContextItemSelected: ringtone is group 1,
     * notification group 2, alarm group 3 and share group 4. shareMenuEnabled only decides whether
     * the toolbar share item is kept or removed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Replaced in three places: by the service's own playlist on connect when both are the same
     * playlist, by the manager's result on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and by the
     * resource-built playlist in onCreate. updateList or adapter.setPlaylist passes each new one
     * to the rows.
     */
    private Playlist playlist;
    /**
     * Holds the latest sync run so that a new start, or onStop, can cancel it.
     */
    private Podcast30275.CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects unexpectedly.
     */
    private CacheSnapshot currentAdapterSource;

    /**
     * These views are looked up lazily by setStatusText, setCurrentTime and the POSITION_CHANGED
     * handler. onStop drops trackTitleView and seekBar, and playTrackAt drops trackTitleView, so
     * the next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Flips on every blink tick. The tick shows the time view when this is true and hides it when
     * false, so the view alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it (dialog removal,
     * showing track info) run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track to start playing, taken from the "AutoPlayTrack" extra only on a fresh start. It is
     * consumed by whichever of onServiceConnected or updateList first runs with both a playlist
     * and a service, and is then reset to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * playlistExpandable picks the path: the manager's load/expand flow when true, or a playlist
     * built directly from resource arrays when false. It is saved and restored with the instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available; onCreate
     * resets it to false.
     */
    private boolean pendingPlayOnList;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    // 'showingTrackInfo': The dialog is being displayed or should be. When set to false,
    // the dialog should be dismissed.
    boolean showingTrackInfo;            // save/restore
    /**
     * Contents of the track info dialog (id 2). They are kept in fields and written to the saved
     * state so the dialog can be refilled by onPrepareDialog after the activity is recreated.
     */
    int trackInfoScrollY;                // save/restore
    String trackInfoTitle;               // save/restore
    String trackInfoAlbum;               // save/restore
    String trackInfoArtist;              // save/restore
    String trackInfoYear;                // save/restore
    String trackInfoShoutcast;           // save/restore
    String trackInfoDescription;         // save/restore
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows. A non-null value
     * after restore makes onCreate treat track info as still in progress.
     */
    AudioItem pendingTrackInfoItem;      // save/restore
    private View trackInfoView;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared as soon as a result is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile, so a write from a worker thread is seen by the UI thread. isNewHtml compares a
     * live stream's uri against it to decide whether a metadata lookup runs.
     */
    volatile String lastBadHtml;         // save/restore

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds it, and null again when the refresh item is removed.
     * The spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the menu. refreshSpinning records a spinner
     * request made before the menu existed, so onCreateOptionsMenu can start it later.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    private String statusText;

    /**
     * Holds the last toolbar swatch color that was not -1.
     */
    private int toolbarColor;

    // Toggles the current time view on each tick
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily by setCurrentTime, so ticks that come before the first
            // time update do nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so each tick shows the opposite state of the tick
                // before.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until both the service and the seek bar exist. The seek bar is found
            // by the POSITION_CHANGED handler.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position. The bar is still set to that
                    // value, while the label shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // It reposts itself only while the service is playing, so the loop ends by
                    // itself on pause or stop, and something must post it again to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast30275.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the PendingIntent that AudioCacheService fires to start playback once a download
     * finishes. It carries the PLAY action, track index, player type 2, the playlist id when there
     * is one, the manager's preference key prefix, the title when it is not empty, and a nested
     * PendingIntent that reloads the playlist file. Group 11 of the context menu passes a fresh
     * IdGenerator id as requestCode.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
        if (playlist != null) intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast30275_PlaylistManager.getPreferenceKeyPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) intent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", trackTitle);

        Intent loadIntent = Podcast30275_PlaylistManager.createLoadIntent(context, "Podcast30275_playlist.json");
        // The nested load intent gets its own request code from IdGenerator.nextId(). With
        // FLAG_IMMUTABLE alone, PendingIntent.getService returns an existing matching PendingIntent
        // with its old extras, so reusing a request code could hand back an earlier intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        // The outer PendingIntent follows the same matching rule as the nested one, which is why
        // its caller draws a new request code for each download-and-play request.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Negative indexes are ignored. The playlist is stored in the manager's shared slot before the
     * episode screen is launched. FLAG_ACTIVITY_CLEAR_TOP reuses an episode activity that is
     * already in the task and clears anything above it.
     */
    @Override
    public final void onEpisodeClick(int episodeIndex) {
        if (episodeIndex < 0) return;

        Intent intent = new Intent(this, Podcast30275_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", episodeIndex);
        Podcast30275_PlaylistManager.setCurrentPlaylist(playlist);

        // start activity
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Delegates to the shared static checker, so all instances answer the same way.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30275_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Parent activity class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 leaves the stored color unchanged, and titleColor is not kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Order matters here: views and the layout manager come first, because updateList (called from
     * the playlist branch) needs recyclerView and layoutManager. Saved state is then read before
     * the playlist is loaded, because whether track info is showing decides the load's maximum
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30275_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // *** activity id ***
        if (activityId == -1) activityId = ActivityIdResolver.resolve(this);

        // *** state ***
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restoring is also treated as in progress when a fetch was pending
            // (pendingTrackInfoItem not null). That forces the playlist load below to skip any
            // cached copy.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored text is written back into the title view at once, not only kept in the
            // field.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // *** intent ***
    	Intent intent = getIntent();
        // The intent is read only on a fresh start, so recreating the activity after a rotation
        // does not replay auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlayOnList = false;

        // *** playlist ***
        if (!Podcast30275_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast30275_track_types,
                    R.array.Podcast30275_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Same id, origin, repeat mode and detail class as refreshPlaylist's builder, but
                // here the tracks are added directly from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast30275/podcast_playlist_648057_381207_30275";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Podcast30275_track_files, R.array.Podcast30275_track_titles, R.array.Podcast30275_track_descriptions, R.array.Podcast30275_track_types);
                loaded.origin = Playlist.PlaylistOrigin.MANUAL;
                // playlist is still null in a new instance, and audioService is only bound later
                // in onStart, so getPlayOrder falls back to SEQUENTIAL here.
                loaded.shuffleMode = getPlayOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30275_Episode";
                playlist = loaded.build();
                // Creates the adapter. audioCacheService is still null at this point, so the
                // adapter starts without a cache; cacheConnection supplies one later.
                updateList();
            }
        } else {
            // A load is already running, for example one started by an earlier instance before a
            // rotation, so no second one is started. The result arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30275_track_types, R.array.Podcast30275_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so this only sets refreshSpinning, and
            // onCreateOptionsMenu starts the spinner once the refresh item exists.
            if (Podcast30275_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adPane = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adPane);

        // *** display rotation ***
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Loads the banner again into the same pane when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adPane = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adPane);
    }

    /**
     * Keys must match those read in onCreate, including the odd "LastBad7Html" and
     * "GettingTrackInfo". The scroll offset is written only when the dialog is showing and its
     * view is inflated; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Records that the activity is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs. Id 2 is the track info alert, built around an inflated view kept in
     * trackInfoView so onPrepareDialog can fill it. Id 3 is the indeterminate progress dialog
     * shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Podcast30275.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(Podcast30275.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Pressing OK or cancelling clears the flag, so
                                // onSaveInstanceState stops restoring the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog dlg = new ProgressDialog(Podcast30275.this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the fetch and forgets the item.
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dlg;
                break;

            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, after onCreateDialog the first time, so the
        // dialog reflects the current fields each time it is shown.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // For each of artist, album, year, shoutcast and description, the heading,
                // separator and text views are shown only when the value is non-empty; otherwise
                // all three are GONE, so empty sections leave no gap.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted instead of done directly, so it runs after this
                        // preparation returns and the description just set is in place;
                        // trackInfoScrollY is restored from saved state or reset to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Preparing the progress dialog is what starts the fetch, so showDialog(3) must be
            // preceded by setting pendingTrackInfoItem. Each task receives a listener built from
            // this activity and the item.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    // A live stream whose uri matches lastBadHtml skips the lookup and shows the
                    // dialog at once with StreamInfo.empty(), which gives a title-only view.
                    if (isNewHtml(item.uri)) {
                        // Live stream: look up the stream metadata
                        pendingTrackInfoItem = item;
                        MetadataTask task = new MetadataTask(new Podcast30275TrackInfoResultListener(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new Podcast30275TrackInfoListener(this, item);
                    // Assets are read through a file descriptor. The path is the item uri,
                    // prefixed with the playlist folder when one is set: folder "audio" and uri
                    // "ep1.mp3" give "audio/ep1.mp3".
                    if (item.isAsset()) {
                        // Local asset: read the info from the file descriptor
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast30275TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        // Remote file
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // There is no item to fetch, for example after a restore without one, so the
                // progress dialog is removed. The removal is posted so it runs after
                // onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, the share item is forced onto the toolbar with its icon; otherwise it is
        // removed from the menu entirely.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner request recorded
        // before the menu existed is honoured now that the item can be found.
        if (needRefreshAction) {
            // It's null until onCreateOptionsMenu runs
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's three-argument overload, passing the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The jump-to-current-track item is visible only when the service plays this same playlist
        // and the playlist has a current index. Connect and load handlers call
        // supportInvalidateOptionsMenu so this is evaluated again.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (playingThisPlaylist && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            // Uses the same test as onPrepareOptionsMenu, and shows a toast when there is no
            // current track to open.
            case R.id.goto_current_track:
                boolean started = false;
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (playingThisPlaylist && index != -1) {
                        Intent episodeIntent = new Intent(this, Podcast30275_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", index);
                        Podcast30275_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        started = true;
                    }
                }
                if (!started) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so updateList can restore it when
                // the expanded playlist arrives.
                savePosition();
                refreshPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // Stop is sent as the service's own stop action through startService, not as a
                // direct method call.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // These options change only the local playlist's shuffle field; the service is not
            // told directly.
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

            // Repeat options go through setRepeatMode, which also updates the service and the
            // saved preference, with no toast text.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String title = "";
                // Share text prefers the service's current track: "listening to" plus its
                // now-playing text, unless that is empty or equal to no_track, followed by the
                // item uri. For example, now-playing "Ep 1" with uri "ep1.mp3" gives
                // listening_to("Ep 1") followed by a space and "ep1.mp3".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (title.length() > 0) title = title + " ";
                        title = title + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildShareText(playlist.getCurrentItem());
                }
                // When nothing produced text, the fallback names this activity through its
                // resolved id.
                String info = title.length() == 0 ? getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId)) : title;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

        }

        if (handled) return true;
        // Items not handled here go to the superclass.
        return super.onOptionsItemSelected(item) ? true : false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service first, then sends PLAY with the playlist's
            // current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // only the local cursor moves and the rows are redrawn, so the highlighted row
                // changes without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on
                // getPlayOrder, and shows a short toast with the new state.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                    Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                    Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK. The
                // cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) return;
        if (playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service, only the track info and share items are offered.
            if (audioCacheService != null) {
                // First branch: a remote, non-local file that is not cached yet. It offers
                // download, stream and cancel items, and playback controls based on the service's
                // state.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    // A remote file that isn't cached yet can be downloaded or streamed
                    if (offlineDownloadEnabled) {
                        String fileName = item.uri;
                        CacheItem.CacheState state;
                        // Download items need a state other than QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING. "Download and play" is also hidden while STREAMING, so a
                        // streaming track offers only "download".
                        boolean canProgressivePlay = audioCacheService != null
                                && (state = audioCacheService.getStatus(fileName)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canProgressivePlay) {
                            // Add menu item for downloading and playing immediately
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            // Add menu item for downloading only
                            menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    // Add menu item to cancel the download if it's downloading
                    String fileName = item.uri;
                    // Cancel is offered only while the file is DOWNLOADING.
                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
    
                    // Add menu item for streaming, if it can be streamed
                    fileName = item.uri;
                    CacheItem.CacheState state;
                    // Stream is offered unless the track is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStream = audioCacheService != null
                            && (state = audioCacheService.getStatus(fileName)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }
    
                    // Pause and stop are offered for the row only when it is the current track of
                    // the playlist the service holds. Rewind needs a position above 0.
                    boolean playingThisPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                    if (playingThisTrack && audioService.isPlaying()) {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For other rows, rewind is offered when the cache service reports a saved
                        // progress above 0, the same value playTrackAt uses as its seek target.
                        int localTime = audioCacheService.getDownloadProgress(item.uri);
                        if (localTime > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
    
                } else {
                    // Second branch: local or already cached tracks. These use the playlist's
                    // playbackState instead of asking the service.
                    boolean playingThisPlaylist = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // *** play ***
                    if (!playingThisTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (playingThisTrack) {
                        // *** pause ***
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // *** stop ***
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        // *** rewind ***
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int localTime = audioCacheService.getDownloadProgress(item.uri);
                        if (localTime > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for files the cache reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the row index set in onCreateItemContextMenu, and -1 means no row. The
        // group id selects the action.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm all follow one chain. On API 23 and later
                    // the write-settings grant is checked first, then runStorageAction checks the
                    // storage permission. For example, group 2 without the grant goes to
                    // requestWriteSettings(2, index), then onActivityResult, then
                    // runStorageAction(2, index), then setRingtone with TYPE_NOTIFICATION.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            runStorageAction(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            runStorageAction(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            runStorageAction(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    // Sharing a row uses buildShareText on that item, and falls back to the
                    // activity name when the text is empty.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem obj = playlist.getItem(index);
                            if (obj != null) {
                                String text = buildShareText(obj);
                                text = text.length() != 0
                                        ? text : getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Stores the item and shows the progress dialog; preparing dialog 3 is what starts
                // the metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                // Only remote items that are not live streams can be downloaded. Each request gets
                // a new request code so its PendingIntent does not match an earlier one.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent = buildPlayPendingIntent(
                                    this, playlist, index, audioItem.title, requestCode);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the PendingIntent is started on
                                // the application context, so the service is started even when not
                                // bound.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false,
                                            true, pendingIntent);
                                } else {
                                    // Ask AudioCacheService to download the file and play it when done
                                    Intent intent = new Intent(
                                            "com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Same as download-and-play, but with AUTOPLAY false and no PendingIntent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                // Ask AudioCacheService to download the file without playing it
                                Intent intent = new Intent(
                                        "com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancel works only through a bound cache service; no intent is sent otherwise.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                // Stream and play share one path: playTrackAt sets the index, adds any saved seek
                // position and starts playback.
                case 14:
                case 15:
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Pause and stop act only on the current track of the playlist the service holds.
                // The service is marked active before the action is sent.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                // Rewind on the current track seeks the player to 0 and resets the saved progress.
                // On any other track it only resets the saved progress. Rows are redrawn only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Delete goes to a bound cache service directly, or is sent as a DELETE intent on
                // the application context.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                // Ask AudioCacheService to delete the file
                                Intent intent = new Intent(
                                        "com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    break;
            }
        }

        if (handled) return true;
        return super.onContextItemSelected(item);
    }

    /**
     * Saves the scroll position and playback snapshot each time the activity leaves the
     * foreground, and clears the retain flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
         super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode preference is read again on each start, so changes made in
        // PodcastPreferences take effect on return.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // AudioService is bound with a START intent carrying player type 2; the connection
        // callback sets serviceBound.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound. A started service keeps running after this
        // activity unbinds, so downloads can continue. BIND_NOT_FOREGROUND keeps the binding from
        // raising the service's priority to foreground level.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        } else if (cacheBound && audioCacheService != null) {
            // With a live binding, the shared cache file is selected and this podcast's file
            // merged in, in the same order as in cacheConnection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast30275_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so each start/stop cycle registers a receiver exactly once.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.ERROR");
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

        // Saves an expandable playlist unless the manager is already saving or expanding, so two
        // writes to the same file are not started.
        if (playlistExpandable && !Podcast30275_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since it reads the
        // service from the activity field.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // The adapter's cache snapshot is cleared first, so rows stop reading cache state before
        // the service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        // The cache is saved while the service reference is still held; it is cleared just after
        // unbinding.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up fresh after the next start, and the spinner is
        // collapsed so it does not stay expanded.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch so its result does not arrive for a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. An EXPANDED status expands again, a SAVED
        // status loads the file with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast30275_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
        // refreshPlaylist. A max age of 0 asks that no saved copy be accepted.
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.action.LOAD", null, this
                , Podcast30275_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30275_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshPlaylist() {
        // Seeds the manager's shared slot with a playlist that has an id and modes but no tracks,
        // then sends the resource ids of the track arrays to expand. SAVE_AFTER_EXPANDING is set,
        // so the manager saves by itself. The spinner runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30275_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast30275/podcast_playlist_648057_381207_30275";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30275_Episode";
        Podcast30275_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30275_track_files);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30275_track_titles);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30275_track_descriptions);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30275_track_types);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30275_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist to save is placed in the
        // manager's shared slot before the service starts.
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.action.SAVE", null, this
                , Podcast30275_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30275_playlist.json");
        Podcast30275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playback state name and current index. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0;
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls swap in the new playlist and, when
        // bound, the cache service.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast30275));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Scrolls back to the row stored by savePosition, or to the top when none was stored.
            int pos = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on another playlist. For
            // example, if the service is paused on this same playlist, nothing plays, but
            // autoPlayTrack is still reset so the request is not retried.
            if (autoPlayTrack >= 0) {
                boolean playingIt = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingIt)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingPlayOnList = false;
            } else if (pendingPlayOnList) {
                boolean playingIt = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingIt)) {
                    playTrackAt(0);
                }
                pendingPlayOnList = false;
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's serviceReference yields the service instance; serviceBound is set only
            // once the reference is taken.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same playlist replaces the local one,
                // so the rows reflect the service's current index and state. If the service holds
                // a different non-empty playlist, the local playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it belongs to this activity
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service is not playing a playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // The sync runs again after the player connects, because PLAYING and STREAMING
                // states depend on what the service is playing.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new Podcast30275.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // Unlike updateList, this path plays the pending track without checking whether
                // the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayOnList = false;
                } else if (pendingPlayOnList) {
                    playTrackAt(0);
                    pendingPlayOnList = false;
                }
            }

            // The menu is rebuilt so the jump-to-current-track item can appear now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder localBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected before this podcast's file is merged into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast30275_cache.dat");

            // Marks the player active when it already plays this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter receives the cache service so rows can show download state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }

            // Update cache status for all the files in the track list.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new Podcast30275.CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            // Called when the connection with the service disconnects unexpectedly
            cacheBound = false;

            // Rows stop reading from a service that is gone, and the bound flag is cleared so
            // onStart binds again.
            currentAdapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another screen's
            // player does not move this seek bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // On each position broadcast the seek bar's maximum is reset to the service's
                // duration, so a change of track also updates the range.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int songProgress = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(songProgress);
                    setCurrentTime(TimeFormatter.formatMillis(songProgress));
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title view through setStatusText, which also
                // keeps them for the saved state.
                String loadError = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (loadError != null) {
                    setStatusText(loadError);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache status change redraws all rows.
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fileName);
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                // A deletion toast appears only when the deleted uri belongs to this playlist.
                String fileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fileName) != -1) {
                        Toast.makeText(Podcast30275.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                if (loadedFileName != null) {
                    // A reload of either cache file restarts the sync and redraws the rows.
                    if (loadedFileName.equals("audio_cache.dat")
                            || loadedFileName.equals("Podcast30275_cache.dat")) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new Podcast30275.CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing.
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with a non-empty message are shown as a long toast.
                String error = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast30275.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean restart;
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restart is computed before the playlist field is replaced. It is true when the
                // service holds no playlist, or holds the same playlist as the old one. Repeat
                // mode becomes OFF, and shuffle is taken from getPlayOrder on the old playlist, so
                // the shuffle choice survives the swap.
                restart = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeStub();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast30275_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Once the playlist is replaced it is handed to the service, shown, and saved
                    // back to file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateList();
                    savePlaylist();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except nothing is saved here, since
                // SAVE_AFTER_EXPANDING makes the manager save, and the spinner is hidden.
                restart = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeStub();
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist expandedPlaylist = Podcast30275_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateList();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status name is mapped to the enum. valueOf throws
                    // IllegalArgumentException for a name that PlaylistStatus does not declare.
                    // Only ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist as the
     * local one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Order of preference: the local playlist's shuffle mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its name under
     * REPEAT_MODE in the named preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // One Toast is reused, so quick repeated taps replace its text instead of queueing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    private static Playlist.RepeatMode getRepeatModeStub() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Returns "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    // Hands the playlist to the service, keeping the service's current track where possible
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing is handed over without both a service and a new playlist. When the service holds
        // no playlist at all, the new one is handed over directly without copying state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares against the playlist field, which callers have already set to
                // newPlaylist. If the service's playlist is not even the same playlist as the new
                // one, the method returns and the service keeps its own.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item there is the one it is playing.
                    // Otherwise the playing item is looked up in the new list, first by item and
                    // then by uri. For example, if the service plays Y and Y sits at index 5 in
                    // the new list, the current index becomes 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Looks the time view up once and keeps it; does nothing if the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            // The current index is set before anything else, so the adapter and the service see
            // the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        // The item comes from the adapter, so with no adapter, or no service, only the index
        // changes and nothing plays.
        item = adapter != null
                ? adapter.getItem(trackIndex)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);

            // Resume from the saved position, if there is one
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getDownloadProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);

            trackTitleView = null;

            // If the player is not bound, binding is requested again with the play intent, and
            // serviceStarting is set so onStop unbinds it.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // === STORAGE ACCESS (isWriteable, setRingtone...) ======================

    private void setRingtone(int trackIndex, int ringtoneType) {
        String currentState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(currentState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String type = ringtoneTypeName(ringtoneType);
                        Toast toast = Toast.makeText(Podcast30275.this,
                                getString(R.string.unable_to_set_live_stream, type),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        boolean allowed;
                        TelephonyManager telephonyManager = (TelephonyManager)
                                getSystemService(Context.TELEPHONY_SERVICE);
                        // A device without telephony (PHONE_TYPE_NONE) may still set notification
                        // and alarm sounds; only TYPE_RINGTONE is refused there.
                        allowed = (telephonyManager != null)
                                && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (allowed || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder and the type, and
                            // reports back through the broadcasts SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast toast = Toast.makeText(Podcast30275.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(Podcast30275.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String type = ringtoneTypeName(ringtoneType);
            Toast toast = Toast.makeText(Podcast30275.this,
                    getString(R.string.unable_to_set_no_external_storage, type),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The cases match RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
     * (4). Any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int rid;
        switch (ringtoneType) {
            case 1: rid = R.string.ringtone; break;
            case 4: rid = R.string.alarm_sound; break;
            case 2: rid = R.string.notification_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(rid);
    }

    private void showRefreshSpinner() {
        // With the item available the spinner starts now and the pending flag is cleared;
        // otherwise the request is kept for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // The menu item doesn't exist yet; onCreateOptionsMenu starts the spinner
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always clears the pending request, even when there is no menu item yet, so a later
        // onCreateOptionsMenu does not start the spinner.
        refreshSpinning = false;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 on; older versions grant this
        // permission at install time, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument:
     * DialogInterface.BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettings(int requestCode, int index) {
        // The pending action is stored before the dialog, because it completes later in
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;

                            case -1:
                                // OK opens the system write-settings screen for this package with
                                // request code 50, which onActivityResult matches.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is checked again instead of reading resultCode; the pending action runs only
        // when it was granted and both values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    runStorageAction(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the storage action codes 1–3, and the row comes from
        // pendingRequestIndex. Both are reset after any result, including denial or an unknown
        // code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    private void runStorageAction(int requestCode, int index) {
        // Stored first, so the rationale dialog and the permission callback can find the action
        // when they complete later.
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case -2:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    case -1:
                                        // The rationale path asks using pendingRequestCode, so the
                                        // result arrives with the same action code that
                                        // runStorageAction was called with.
                                        ActivityCompat.requestPermissions(Podcast30275.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission already granted, the action runs at once and the pending values are
            // cleared.
            switch (requestCode) {
                case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * The track info pieces' steps around filling the dialog fields: the pending fetch is
     * forgotten, the dialog scrolls to the top, and the item is no longer pending.
     */
    void cancelGettingTrackInfo() {
        metadataTask = null;
    }

    void setTrackInfoTitle() {
        trackInfoScrollY = 0;
    }

    void startTrackInfoThread() {
        pendingTrackInfoItem = null;
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The fetch state is cleared at once. The dialog work is posted to the main handler, so
        // the result may be delivered from any thread.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(3);
                    // Compares by reference to StreamInfo.empty(), so only that exact instance
                    // counts as no stream info.
                    if (info != null && info != StreamInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        // A non-empty song title is added below the item title after a blank line.
                        // The shoutcast block lists the online or offline status, the current and
                        // unique listeners, the peak, the maximum and the bitrate, one per line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + br +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + br +
                                getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + br +
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                                + br +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be true before showDialog(2), because onPrepareDialog fills
                    // the fields only while it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String newInput) {
        if (newInput != null) {
            if (!newInput.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    private String buildShareText(AudioItem item) {
        String obj = "";
        // The result is always wrapped in listening_to. With a title, any of artist, album or date
        // go in parentheses after it, followed by the uri. For example, title "Ep 1", artist "A",
        // album "B" and uri "ep1.mp3" give "Ep 1 (A, B) ep1.mp3". Without a title only the uri is
        // used.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.date != null && item.date.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + item.artist;
                        if (hasAlbum) {
                            text = text + ", " + item.album;
                        }
                        if (hasYear) {
                            // A date that DateParser can parse is formatted as an abbreviated
                            // date; otherwise the raw string is used.
                            Date date = DateParser.parse(item.date);
                            text = text + ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : item.date);
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            Date date = DateParser.parse(item.date);
                            text = text + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : item.date);
                        }
                    } else {
                        text = text + item.album;
                        if (hasYear) {
                            Date date = DateParser.parse(item.date);
                            text = text + ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE) : item.date);
                        }
                    }
                    title = text + ")";
                }
                obj = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    obj = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, obj);
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can save it, and is shown in the title
     * view when the layout has one.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Runs on a fresh instance each time, because an AsyncTask can execute only once. Each start
     * cancels the one before and the field holds the latest instance, so onStop cancels that one.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] values) {
            // A local copy of the field, so onStop setting it to null does not affect this run.
            final AudioCacheService audioCacheService = Podcast30275.this.audioCacheService;
            boolean updatePlaylistUI = false;
            if (playlist != null && audioCacheService != null) {
                // Bring the cache status of each track in line with the stored files
                // and with what the player is doing.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean resumeDownloads = StorageUtils.isDownloadAllowed();
                // With a player bound, playing states are corrected as well as file states;
                // without one, only file states are checked.
                if (audioService != null) {
                    CacheItem.CacheState status;
                    boolean playingPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playingPlaylistTrack) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    String trackFileName;
                    int n = playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Cancellation is checked on every track, so a cancelled run stops part
                        // way through.
                        if (Podcast30275.CacheSyncTask.this.isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        trackFileName = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (audioCacheService.isInMap(trackFileName)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(trackFileName);
                            // A track marked cached whose file is missing on storage is unmarked.
                            // A DOWNLOADED track is marked cached if its file exists and reset to
                            // NONE if not.
                            if (cacheItem.cached) {
                                boolean fileExists = (storageAvailable
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                );
                                if (!fileExists) {
                                    audioCacheService.setCached(trackFileName, false);
                                    updatePlaylistUI = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (storageAvailable
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    audioCacheService.setCached(trackFileName, true);
                                } else {
                                    audioCacheService.setStatus(trackFileName, CacheItem.CacheState.NONE);
                                }
                                updatePlaylistUI = true;
                            }
                            status = cacheItem.state;
                            // Queued downloads of remote, non-live tracks are started again when
                            // downloads are allowed.
                            if (resumeDownloads && status == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!playingPlaylistTrack || !isCurrentTrack) {
                                    audioCacheService.setStatus(trackFileName, CacheItem.CacheState.STOPPED);
                                    updatePlaylistUI = true;
                                }
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (playingPlaylistTrack && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                audioCacheService.setStatus(trackFileName,
                                        audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING);
                                updatePlaylistUI = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(trackFileName, CacheItem.CacheState.PAUSED);
                                updatePlaylistUI = true;
                            }
                        }
                    }
                } else {
                    int n = playlist.size();
                    String trackFileName;
                    for (int i = 0; i < n; i++) {
                        if (Podcast30275.CacheSyncTask.this.isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        trackFileName = audioItem.uri;
                        if (audioCacheService.isInMap(trackFileName)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(trackFileName);
                            if (cacheItem.cached) {
                                boolean fileExists = (storageAvailable
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                );
                                if (!fileExists) {
                                    audioCacheService.setCached(trackFileName, false);
                                    updatePlaylistUI = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (storageAvailable
                                        && audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileExists) {
                                    audioCacheService.setCached(trackFileName, true);
                                } else {
                                    audioCacheService.setStatus(trackFileName, CacheItem.CacheState.NONE);
                                }
                                updatePlaylistUI = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // The flag tells onPostExecute whether any row needs redrawing.
            return new Boolean(updatePlaylistUI);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatePlaylistUI = (Boolean) result;
            // The rows are redrawn only when the run was not cancelled and changed something.
            if (!isCancelled() && updatePlaylistUI && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
