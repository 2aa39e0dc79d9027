/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService downloads files and tracks their
 * cache state. The playlist is built straight from resource arrays, or it is loaded or expanded by
 * Podcast30271_PlaylistManager, which reports back through local broadcasts that the inner
 * receivers handle. onStart binds both services and registers four receivers, and onStop saves,
 * cancels the sync task, unbinds and unregisters, so the service fields are usable only between
 * those two calls. A background PlaylistCacheSyncTask matches cache entries against files on disk
 * and against the player's current item, then redraws the list. Context menu items, toolbar
 * buttons and options items become service intents, permission-guarded ringtone saves, or
 * track-info dialogs filled by async metadata tasks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Podcast30271 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares it; when false, onCreateItemContextMenu
     * leaves out the "download" and "download and play" entries but still offers cancel, stream
     * and playback entries.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Static helper whose isReachable result is returned by isParentReachable.
     */
    private static ActivityHelper sharedFlags = new ActivityHelper();

    /**
     * Stays -1 until onCreate resolves it through ActivityIdResolver; the share actions use it to
     * name the activity when no track text is available.
     */
    int activityId = -1;

    /**
     * The pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its track, kept while
     * a permission dialog or the system settings screen is open. -1 in either field means nothing
     * is pending, and every outcome path resets both to -1.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrackIndex = -1;

    /**
     * Context menu group ids. onContextItemSelected switches on the group id and reads the item id
     * as the track position, so each group value must stay distinct from the others.
     */
    private static final int RINGTONE_MENU_GROUP = 0x00000001;
    private static final int NOTIFICATION_MENU_GROUP = 0x00000002;
    private static final int ALARM_MENU_GROUP = 0x00000003;
    private static final int AUDIO_MENU_GROUP = 0x00000004;
    private static final int META_DATA_MENU_GROUP = 0x00000006;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 0x000000B;
    private static final int DOWNLOAD_MENU_GROUP = 0x0000000C;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 0x0000000D;
    private static final int STREAM_MENU_GROUP = 0x0000000E;
    private static final int PLAY_MENU_GROUP = 0x0000000F;
    private static final int PAUSE_MENU_GROUP = 0x00000010;
    private static final int STOP_MENU_GROUP = 0x00000011;
    private static final int REWIND_MENU_GROUP = 0x00000012;
    private static final int DELETE_FILE_MENU_GROUP = 0x00000013;

    /**
     * Replaced in onStart with the preference value from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastDuration = -536870913;

    /**
     * Set from the binder in audioServiceConnection and nulled in onDestroy; every use checks it
     * for null because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * True once bindService has been called, before the connection arrives. It stops onStart from
     * binding twice and makes onStop unbind even when onServiceConnected never ran.
     */
    private boolean audioServiceStartRequested = false;

    /**
     * Set when the cache service connects and nulled in onStop after unbinding; the sync task
     * copies it into a local before looping.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Plays the same role for the cache service that audioServiceStartRequested plays for the
     * audio service.
     */
    private boolean cacheServiceStartRequested;

    /**
     * Gate the ringtone, notification and alarm context actions. While a flag is false, its group
     * breaks out of the switch in onContextItemSelected and reaches the final return true without
     * doing anything.
     */
    private boolean ringtonePermissionAllowed = false;
    private boolean notificationPermissionAllowed = false;
    private boolean alarmPermissionAllowed = false;

    /**
     * shareEnabled adds the share entry to each row's context menu; shareMenuEnabled keeps the
     * share item in the toolbar, otherwise onCreateOptionsMenu removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Each receiver is null while unregistered. onStart creates and registers one only when its
     * field is null, and onStop unregisters it and nulls the field, so registrations stay paired.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheSyncTask playlistSyncTask;

    /**
     * Toggled by timeBlinkRunnable on each run to flip the current-time label between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created on the main thread with the activity, so runnables posted from showTrackInfo and
     * onPrepareDialog update dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the toolbar should keep the refresh item; onCreateOptionsMenu removes the item
     * when it is false. It is saved and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Held only while the menu contains the refresh item, so showRefreshProgress and
     * hideRefreshProgress can expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested before the refresh item existed; onCreateOptionsMenu then
     * starts it. It is saved under StartProgressWhenActionReady.
     */
    private boolean refreshProgressActive;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding by the
     * playlist manager; it decides loading in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Display rotation read once in onCreate; stays -1 when no default display is available.
     */
    private int screenRotation = -1;

    /**
     * Track to start automatically, taken from the "AutoPlayTrack" intent extra on a fresh start.
     * It is consumed once, either when the audio service connects or in refreshTrackList, and -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private android.view.View trackInfoView;
    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling it, and
     * saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * Text shown in the track info dialog. These fields are saved in onSaveInstanceState and
     * restored in onCreate, so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the track info text, reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched while the progress dialog (id 3) is shown; it is parcelled
     * on save, and its presence in onCreate forces an immediate playlist reload.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and the other track info callbacks clear it.
     */
    TrackInfoTask trackInfoTask;

    private boolean retainingInstance;
    private boolean initialPlayPending;

    /**
     * Volatile so a value written on another thread is visible when isNewBadHtml reads it on the
     * UI thread; saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    private CacheSnapshot cacheItemSource;

    private TextView titleView;
    private String statusText;
    private TextView currentTimeView;

    private SeekBar seekBar;

    private int toolbarColor;

    /**
     * Returns true only for a non-null title that differs from lastBadHtml. With lastBadHtml null,
     * any non-null uri returns true and the live stream branch of onPrepareDialog starts a
     * MetadataTask.
     */
    private boolean isNewBadHtml(String title) {
        return title != null && !title.equals(lastBadHtml);
    }

    /**
     * Stores the text in statusText first, so onSaveInstanceState keeps it even when the layout
     * has no track_title view and only the field changes.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        // The view is looked up lazily and the lookup is repeated after playTrack or onStop reset
        // titleView to null.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Records the pending action and track, then explains why the app needs to change system
     * settings. OK opens the system write-settings screen for this package with request code 50,
     * which onActivityResult matches; cancel or any other button drops the pending request.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex) {
        pendingPermissionRequestCode = action;
        pendingPermissionTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgIf, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // toggle instead of the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgIf) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Records the pending pair, then checks external storage write permission. When it is missing,
     * the method shows a rationale first if the system asks for one, or requests it directly; the
     * action code doubles as the request code so onRequestPermissionsResult can map the answer
     * back to a sound type. When it is granted, the save runs at once and the pending pair is
     * cleared.
     */
    private void requestSavePermission(final int action, final int trackIndex) {
        pendingPermissionRequestCode = action;
        pendingPermissionTrackIndex = trackIndex;
        boolean granted =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlgIf, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionRequestCode, which
                                        // still equals action here because it was just set above
                                        // and the dialog is modal.
                                        ActivityCompat.requestPermissions(Podcast30271.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequestCode);
                                        break;
                                    default:
                                        pendingPermissionRequestCode = -1;
                                        pendingPermissionTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlgIf) {
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Maps the action code to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            // Any other code saves nothing but still clears the pending pair below.
            switch (action) {
                case 1:
                    saveToRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    saveToRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    saveToRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequestCode = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    /**
     * Before API 23 (M) the system-settings write right is granted at install, so the check only
     * runs on M and later through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Applies the mode to the bound service and the local playlist, whichever exist, and persists
     * it even when neither does. A status text that is null or empty shows no toast, which the
     * options menu repeat items rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name, for example "ONE_TRACK", in a preferences
                // file shared under a fixed name instead of this activity's own preferences.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and returns only after the file is written, unlike
                // apply.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            if (statusText != null && statusText.length() > 0) {
                // One toast is created lazily and reused, so fast repeated taps on the repeat
                // button replace its text instead of queueing a toast per tap.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Receives the service through ServiceBinder's serviceReference. An empty service takes this
     * playlist; a service already holding the same playlist is kept and its instance replaces the
     * local one. Any other playlist in the service is left alone, but the cache sync and autoplay
     * handling still run.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                // Example: a freshly started service has no playlist, so ours is installed and the
                // service is marked active with player type 2.
                if (srvPlaylist == null || srvPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else {
                    // Adopting the service's instance makes the activity, the adapter and the
                    // service share one Playlist object, so index and playback state changes made
                    // by the service show up in the list.
                    if (playlist.isSamePlaylist(srvPlaylist)) {
                        playlist = srvPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                }

                // Runs once the service is known so the sync can compare cache entries with the
                // service's current item.
                startPlaylistSync();

                // An explicit autoplay track wins over initialPlayPending; both are cleared after
                // one play so reconnecting does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialPlayPending = false;
                } else if (initialPlayPending) {
                    playTrack(0);
                    initialPlayPending = false;
                }
            }

            // Rebuilds the options menu because goto_current_track visibility depends on the
            // service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps the last reference until
            // onDestroy nulls it.
            audioServiceBound = false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Request 50 comes back from the write-settings screen. If the right is now granted and an
        // action is pending, the flow continues into the storage permission step; otherwise the
        // pending action is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequestCode != -1 && pendingPermissionTrackIndex != -1) {
                        requestSavePermission(pendingPermissionRequestCode,
                                pendingPermissionTrackIndex);
                    }
                } else {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Asks the playlist manager service to expand the track resources into a full playlist. It
     * seeds the manager with an empty playlist carrying the id, modes and detail activity, passes
     * the resource array ids and the JSON file name, and shows refresh progress. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev381207.app648057." +
                "Podcast30271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30271_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built directly in onCreate.
        builder.id = "Podcast30271/podcast_playlist_648057_381207_30271";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30271_Episode";
        // The template is handed over through the manager's static current-playlist slot, the same
        // slot PlaylistManagerReceiver reads back after PLAYLIST_EXPANDED.
        Podcast30271_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30271_track_files);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30271_track_titles);
        intent.putExtra("com.mivorio.dev381207.app648057." +
                "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30271_track_descriptions);
        intent.putExtra("com.mivorio.dev381207.app648057." +
                "PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30271_track_types);
        intent.putExtra("com.mivorio.dev381207.app648057." +
                        "PlaylistManager.extra.FILENAME",
                "Podcast30271_playlist.json");
        // Tells the manager to save the expanded result, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev381207.app648057." +
                        "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON playlist with a maximum age in milliseconds. The
     * outcome is PLAYLIST_LOADED, handled by adopting the playlist, or PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.dev381207.app648057." +
                "Podcast30271.PlaylistManager.action.LOAD", null,
                this, Podcast30271_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME",
                "Podcast30271_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057." +
                        "PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(intent);
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions are ignored, so a click reported without a valid row does nothing.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast30271_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // Published through the manager's static slot before launch so the episode screen can
            // read the same playlist; FLAG_ACTIVITY_CLEAR_TOP reuses an episode activity already
            // on the back stack.
            Podcast30271_PlaylistManager.setCurrentPlaylist(playlist);
            // The launch is wrapped in ActivityLauncher and handed to AdLoader.showInterstitial,
            // which runs it.
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position adds nothing, not even a header, so the menu stays empty. Every
        // entry uses the position as its item id, which onContextItemSelected reads back as the
        // track index.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Entries that depend on download or playback state appear only while the cache
            // service is bound; share and track info below are added regardless.
            if (audioCacheService != null) {
                // Remote branch: the item is remote, not a local file and not yet cached. Anything
                // else falls to the local/cached branch below.
                if (audioItem != null && audioItem.isRemote() &&
                        !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState downloadState;
                        // Downloadable when the cache status is none of QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. Example: a STREAMING item is downloadable but, by
                        // the check below, gets only "download" and not "download and play".
                        boolean downloadable =
                                audioCacheService != null
                                        && (downloadState = audioCacheService.getStatus(audioItem.uri))
                                                != CacheItem.CacheState.QUEUED
                                        && downloadState != CacheItem.CacheState.DOWNLOADING
                                        && downloadState != CacheItem.CacheState.DOWNLOADED
                                        && downloadState != CacheItem.CacheState.PLAYING;
                        if (downloadable) {
                            if (audioCacheService.getStatus(audioItem.uri) !=
                                    CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_MENU_GROUP, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading =
                            audioCacheService != null && audioCacheService.getStatus(audioItem.uri)
                                    == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(CANCEL_DOWNLOAD_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Stream is offered when the status is none of STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING; for example a QUEUED or PAUSED item gets a Stream
                    // entry.
                    boolean playable =
                            audioCacheService != null
                                    && (streamState = audioCacheService.getStatus(audioItem.uri))
                                            != CacheItem.CacheState.STREAMING
                                    && streamState != CacheItem.CacheState.DOWNLOADING
                                    && streamState != CacheItem.CacheState.DOWNLOADED
                                    && streamState != CacheItem.CacheState.PLAYING;
                    if (playable) {
                        menu.add(STREAM_MENU_GROUP, position, 0, R.string.audio_context_menu_stream);
                    }

                    // This row counts as playing only when the service holds the same playlist and
                    // this position is its current index.
                    boolean isPlayingThis = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isPlayingThis && audioService.isPlaying()) {
                        menu.add(PAUSE_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the current row while it plays or is paused, and rewind
                    // only when the service position is past zero.
                    if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For other rows, rewind depends on the stored progress. playTrack sends
                        // the same getDownloadProgress value as the SEEK_TO position, so a
                        // positive value means playback would resume partway in.
                        int progress2 = audioCacheService.getDownloadProgress(audioItem.uri);
                        if (progress2 > 0) {
                            menu.add(REWIND_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Local or cached branch. Playback state is read from playlist.playbackState
                    // instead of asking the service.
                    boolean isPlayable = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is the service's current track and the
                    // playlist reports Playing.
                    if (!isPlayable || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_MENU_GROUP, position, 0, R.string.audio_context_menu_play);
                    }
                    // Pause covers Preparing as well as Playing, and stop is shown in any state
                    // but Stopped.
                    if (isPlayable) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(REWIND_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress1 = audioCacheService.getDownloadProgress(audioItem.uri);
                        if (progress1 > 0) {
                            menu.add(REWIND_MENU_GROUP, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache service reports the file as cached.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(DELETE_FILE_MENU_GROUP, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share and track info do not depend on the cache service and appear for every valid
            // row.
            if (shareEnabled) {
                menu.add(AUDIO_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(META_DATA_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu, and -1 goes to the superclass.
     * Handled groups return true even when nothing could be done, such as a missing playlist or
     * service. Share falls through to the final return true when no intent was built.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            AudioItem audioItem = null;
            boolean isPlayingThis = false;
            // The item id is the track position set when the menu was built.
            int trackIndex = id;
            switch (item.getGroupId()) {
                case AUDIO_MENU_GROUP:
                    // When shareEnabled is false, or no intent could be built, control breaks out
                    // and reaches the final return true.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ActivityIdResolver.getActivityName(this, activityId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // If the app may already write system settings, the flow goes straight to the
                // storage permission step; otherwise it asks for the write-settings right first
                // and resumes in onActivityResult. The codes 1, 2 and 3 travel through both steps.
                case RINGTONE_MENU_GROUP:
                    if (ringtonePermissionAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;

                case NOTIFICATION_MENU_GROUP:
                    if (notificationPermissionAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmPermissionAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;

                // Stores the item and shows progress dialog 3; onPrepareDialog for that id starts
                // the metadata fetch that later replaces it with dialog 2.
                case META_DATA_MENU_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            boolean isShoutcast = audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Downloads the track and plays it once the download is done. A PendingIntent that
                // plays this index goes to the cache service, either by a direct call or, when the
                // service is not bound, inside a DOWNLOAD intent with the AUTOPLAY flag.
                case DOWNLOAD_AND_PLAY_MENU_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. Without FLAG_UPDATE_CURRENT,
                            // PendingIntent.getService would otherwise hand back an existing
                            // intent with the same code and target and keep its old extras, here
                            // the track index.
                            int pendingIntentId = IdGenerator.nextId();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist,
                                    trackIndex, audioItem.title, pendingIntentId);
                            // createPlayPendingIntent returns what PendingIntent.getService
                            // returns; a null result ends in the "unable to start audio service"
                            // toast.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                            autoPlayIntent);
                                } else {
                                    Intent cacheServiceIntent =
                                            new Intent("com.mivorio.dev381207." +
                                                    "app648057.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.mivorio.dev381207." +
                                                    "app648057.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheServiceIntent.putExtra("com.mivorio.dev381207." +
                                                    "app648057.extra.AUTOPLAY",
                                            true);
                                    cacheServiceIntent.putExtra("com.mivorio.dev381207." +
                                                    "app648057.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(cacheServiceIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Plain download with autoplay off; remote and non-live items only, and live
                // streams are ignored.
                case DOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent cacheServiceIntent =
                                        new Intent("com.mivorio.dev381207." +
                                                "app648057.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev381207." +
                                                "app648057.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev381207." +
                                                "app648057.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    return true;

                case CANCEL_DOWNLOAD_MENU_GROUP:
                    // Needs both a playlist and a bound cache service; otherwise the selection is
                    // consumed without effect.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Stream and play share one path; playTrack works out the resume position from the
                // cache's stored progress.
                case STREAM_MENU_GROUP:
                case PLAY_MENU_GROUP:
                    playTrack(trackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return true;

                case PAUSE_MENU_GROUP:
                    // Pause only acts when the selected row is the service's current track; the
                    // request goes as a service intent so the service handles it through its
                    // normal command path. Both outcomes return true.
                    isPlayingThis = audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isPlayingThis) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent serviceIntent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    return true;

                case STOP_MENU_GROUP:
                    // Stop follows the same rule as pause: it only acts on the service's current
                    // track.
                    isPlayingThis = audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (isPlayingThis) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent serviceIntent =
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    return true;

                case REWIND_MENU_GROUP:
                    // On the current track the service seeks to 0 and the stored progress is
                    // reset; on another track only the stored progress is reset. Either way the
                    // list is redrawn so the row's progress display updates.
                    boolean reloadList = false;
                    if (audioService != null && playlist != null) {
                        isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (isPlayingThis) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            reloadList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            reloadList = true;
                        }

                    }
                    if (reloadList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    return true;

                case DELETE_FILE_MENU_GROUP:
                    // Deletes through the bound service, or sends a DELETE intent when unbound;
                    // the DELETED broadcast then shows a toast in AudioCacheServiceReceiver.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent cacheServiceIntent =
                                        new Intent("com.mivorio.dev381207.app648057.AudioCache." +
                                                "action.DELETE", null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mivorio.dev381207." +
                                                "app648057.extra.FROM_URI", audioItem.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    return true;

                default:
                    // Groups this activity does not own go to the superclass.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and phone capability for the ringtone type. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void saveToRingtoneOrSound(int trackIndex, int type) {
        boolean externalStorageAvailable =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        TelephonyManager manager =
                                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. A device reporting
                        // PHONE_TYPE_NONE can still set notification and alarm sounds but gets the
                        // Wi-Fi toast for ringtones.
                        boolean isPhone = manager == null ||
                                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to a display name and throws IllegalArgumentException
     * for any other value; the calls in this file pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int result;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(result);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the bound service holds a playlist that isSamePlaylist matches against
        // ours; false while either is null.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False while the cache service is unbound or the name is null or empty; otherwise it
        // checks on disk that the file at the service's path exists. It runs on the sync task's
        // background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Ignores every audio service broadcast unless the service is playing this activity's
     * playlist. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and the time
     * label, and ERROR shows its message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                    int playerTypeExtra =
                            intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is looked up lazily because onStop nulls it.
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                        // The maximum is read from the service on every update so a track change
                        // also changes the seek bar range.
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
                    String errorText = intent.getStringExtra(
                            "com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                    if (errorText != null) setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows, DELETED shows a toast if the file belongs to this playlist,
     * LOADED starts a new sync for the cache files this screen uses, and ERROR shows its message.
     * Broadcasts for files outside the playlist change nothing here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filePath =
                        intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    int index = playlist != null ? playlist.indexOfUri(filePath) : -1;
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                String filePath =
                        intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(filePath) != -1) {
                        Toast.makeText(Podcast30271.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // The two names match the selectFile and mergeFile calls in onStart and in the
                // cache service connection, so loads of any other cache file are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast30271_cache.dat"))) {
                    startPlaylistSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (statusText != null && statusText.length() > 0) {
                    Toast.makeText(Podcast30271.this, statusText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reset repeat to OFF, keep the
     * current shuffle mode, push the playlist to the service and rebuild the list. LOADED also
     * saves it; EXPANDED also hides the refresh progress. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old local one.
                boolean restart =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist srcPlaylist = Podcast30271_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves the current list untouched.
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistToService(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean restart =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist srcPlaylist = Podcast30271_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    playlist = srcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistToService(playlist);
                    refreshTrackList();
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status name is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING needs action, because only expansion shows refresh
                    // progress; load and save errors change nothing on screen.
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone-set and error broadcasts from SetRingtoneService; both
     * recognised actions leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void showRefreshProgress() {
        // Without the menu item yet, start the progress once the options menu is created
        boolean startLater = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        // After a successful expand the flag is false, so a later onSaveInstanceState stores false
        // under StartProgressWhenActionReady.
        refreshProgressActive = startLater;
    }

    /**
     * Collapses the action view if the item exists and always clears the pending flag, so a menu
     * built later does not restart the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Stores the first fully visible row under "listIndex", or 0 when none is fully visible, such
     * as for an empty list; refreshTrackList scrolls back to it. The playback state name and
     * current index are stored with it when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Podcast30271.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot, then asks the manager to write it
     * to the JSON file; the result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev381207.app648057." +
                "Podcast30271.PlaylistManager.action.SAVE", null,
                this, Podcast30271_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057." +
                        "PlaylistManager.extra.FILENAME",
                "Podcast30271_playlist.json");
        Podcast30271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service even if it holds another one, and
                    // starts at the playlist's current index, or 0 with no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent serviceIntent =
                                new Intent(audioService.getPlayAction(),
                                        null, this,
                                        audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                        startService(serviceIntent);
                        String eventPrefix = getEventPrefix();
                        String title = getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.prev:
                    // If the service plays this playlist it moves to the previous track; otherwise
                    // only the local index moves and the list is redrawn, with no playback
                    // starting.
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent =
                                new Intent(audioService.getPreviousAction(),
                                        null, this,
                                        audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.pause:
                    // Pause and stop go to the service whatever playlist it holds.
                    if (audioService != null) {
                        Intent serviceIntent =
                                new Intent(audioService.getPauseAction(),
                                        null, this,
                                        audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this,
                                        audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case R.id.next:
                    // Next mirrors prev, advancing the local index with AdvanceMode.MANUAL when
                    // the service is elsewhere.
                    if (isPlayingThisPlaylist()) {
                        Intent serviceIntent =
                                new Intent(audioService.getNextAction(),
                                        null, this,
                                        audioService.getClass());
                        startService(serviceIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    String statusText = null;

                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                    // each. Without a playlist the mode reads as OFF, so a tap sets ONE_TRACK.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            statusText = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, statusText);
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            statusText = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, statusText);
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            statusText = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, statusText);
                            break;
                    }
                    break;

                // Flips between SEQUENTIAL and SHUFFLE based on getShuffleMode and stores the
                // result only on the local playlist.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String statusText2 = null;

                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        statusText2 = getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        statusText2 = getString(R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                    Toast.makeText(this, statusText2, Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

    /**
     * Prefers the playlist's mode, then the service's, and falls back to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Builds "title (artist, album, date) uri" from whichever parts are present, then wraps it in
     * the listening_to string. Example: title "Ep 1", artist "Ann", no album or date, uri "u"
     * gives "Ep 1 (Ann) u". With no title only the uri is used; with no item the wrapped text is
     * empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            String title = audioItem != null && audioItem.title != null &&
                    audioItem.title.length() > 0 ? audioItem.title : "";
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    StringBuilder builder = new StringBuilder(title + " (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and shown as a short date
                            // with an abbreviated month in the device locale.
                            Date parsed = DateParser.parse(date);
                            builder.append(", ");
                            builder.append(DateUtils.formatDateTime(this,
                                    parsed.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH));
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            builder.append(", ");
                            builder.append(DateUtils.formatDateTime(this,
                                    parsed.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH));
                        }
                    } else if (hasDate) {
                        Date parsed = DateParser.parse(date);
                        builder.append(DateUtils.formatDateTime(this,
                                parsed.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_MONTH));
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                if (title.length() > 0) {
                    itemText += title + " ";
                }
                itemText += audioItem.uri;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    itemText = audioItem.uri;
            }
        }
        itemText = getString(R.string.listening_to, itemText);
        return itemText;
    }

    /**
     * Each run flips the current-time label between visible and invisible, and does nothing while
     * the label has not been looked up.
     */
    private BlinkTimer timeBlinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, showing "0:00" when the
     * position is -1. It reposts itself every 1000 ms only while the service is playing, so the
     * loop stops on its own after pause or stop.
     */
    private Runnable progressUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String label = TimeFormatter.formatMillis(seekPosition);
                            currentTimeView.setText(label);
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String label = "0:00";
                            currentTimeView.setText(label);
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast30271.this.progressUpdateRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connect it selects the shared cache file, merges this screen's own cache file into it,
     * gives the adapter the service as its cache snapshot and starts a sync. On disconnect the
     * adapter loses the snapshot so rows stop reading the cache state.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService =
                    (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService
                    .selectFile("audio_cache.dat");
            audioCacheService.mergeFile
                    ("Podcast30271_cache.dat");

            // Marks the audio service active only when it is already playing this playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }

            startPlaylistSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheItemSource = null;
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Installs the playlist in the service while keeping the service's current track. A service
     * playing another playlist is left alone; a service playing an equivalent playlist has its
     * current index carried into the new one, and its playback state is copied across.
     */
    private void setCurrentPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The carry-over runs only when the service's playlist is not sameAs the local one
                // but isSamePlaylist matches the argument.
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (servicePlaylist.isSamePlaylist(playlist)) {
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only while its item still matches the
                        // service's current item. Otherwise the current item is looked up in the
                        // new playlist, first by equality and then by uri; if both fail the index
                        // stays -1 and the playlist keeps its own index.
                        if (currentIndex == -1 || !AudioItem.areSame(
                                servicePlaylist.getItem(currentIndex),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets the current index, gets the item through the adapter, and sends a PLAY intent with the
     * track index. When the cache has stored progress of 0 or more, it is sent as SEEK_TO so
     * playback resumes there. Nothing is sent without an adapter item or a bound service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seekPosition = audioCacheService.getDownloadProgress(audioItem.uri);
                if (seekPosition >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO",
                            seekPosition);
                }
            }
            startService(serviceIntent);

            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;

            // Binds through the same intent if the connection is not up yet, marking the request
            // so onStart does not bind a second time.
            if (!audioServiceBound) {
                audioServiceStartRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds an immutable service PendingIntent that plays the given track, carrying the index,
     * player type 2, playlist id, manager action prefix and an optional title. It also embeds a
     * second PendingIntent wrapping the manager's load intent for the saved JSON file.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist,
                                                 int trackIndex,
                                                 String name,
                                                 int autoPlayId) {
        Intent audioIntent =
                new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY",
                        null, context, AudioService.class);
        audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
        audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
        }

        audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30271_PlaylistManager.getActionPrefix());
        if (name != null && !name.isEmpty()) {
            audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", name);
        }
        Intent playlistLoadIntent = Podcast30271_PlaylistManager.createLoadIntent(context,
                "Podcast30271_playlist.json");
        // The nested PendingIntent gets its own id from IdGenerator so it is not matched to an
        // earlier one with the same target.
        audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context,
                        IdGenerator.nextId(),
                        playlistLoadIntent,
                        PendingIntent.FLAG_IMMUTABLE));

        // FLAG_IMMUTABLE means whoever fires this PendingIntent cannot fill in or change its
        // extras.
        return PendingIntent.getService(context, autoPlayId, audioIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs on AsyncTask's background thread and walks the playlist to match cache entries against
     * files on disk and against the player's state. It returns whether any entry changed so
     * onPostExecute can skip needless redraws.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        public PlaylistCacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Copied once into a local because onStop can null the field on the main thread while
            // the loop runs.
            final AudioCacheService audioCacheService = Podcast30271.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlayingInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of a real current item.
                    AudioItem audioItem = isPlayingInPlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    for (int t = 0; t < count; t++) {
                        // Checking cancellation on each item lets startPlaylistSync and onStop
                        // stop a long walk early.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(t);
                        if (item == null) continue;

                        String filePath = item.uri;
                        boolean isPlaying2 = item.isSameAs(audioItem);

                        // Only items already in the cache map are checked against the disk.
                        if (audioCacheService.isInMap(filePath)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(filePath);
                            // A cached entry whose file is gone, or whose storage is unmounted,
                            // becomes uncached. A DOWNLOADED entry that is not marked cached
                            // becomes cached if its file exists, or goes to NONE otherwise.
                            // Example: an unmounted card turns every cached entry uncached.
                            if (cacheItem.cached) {
                                boolean exists =
                                        externalStorageAvailable &&
                                                isCachedFileAvailable(cacheItem.fileName);
                                if (!exists) {
                                    audioCacheService.setCached(filePath, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = externalStorageAvailable &&
                                        isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    audioCacheService.setCached(filePath, true);
                                } else {
                                    audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued remote, non-live items start downloading only when
                            // StorageUtils.isDownloadAllowed reports true.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingInPlaylist || !isPlaying2) {
                                    audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused, even if it had no earlier cache entry.
                        if (isPlayingInPlaylist && isPlaying2) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file checks run; playback states are
                    // left as they are.
                    int count = playlist.size();
                    for (int t = 0; t < count; t++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(t);
                        if (item == null) continue;

                        String filePath = item.uri;
                        if (audioCacheService.isInMap(filePath)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(filePath);
                            if (cacheItem.cached) {
                                boolean exists =
                                        externalStorageAvailable &&
                                                isCachedFileAvailable(cacheItem.fileName);
                                if (!exists) {
                                    audioCacheService.setCached(filePath, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = externalStorageAvailable &&
                                        isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    audioCacheService.setCached(filePath, true);
                                } else {
                                    audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // A cancelled task or one that changed nothing leaves the list as it is.
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each call cancels the previous task and replaces the stored task, so onStop cancels the only
     * one left. execute() uses AsyncTask's serial executor, so overlapping syncs run one after
     * another.
     */
    private void startPlaylistSync() {
        if (playlistSyncTask != null) playlistSyncTask.cancel(true);
        playlistSyncTask = new PlaylistCacheSyncTask();
        if (playlistSyncTask != null) playlistSyncTask.execute();
    }

    /**
     * Creates the adapter on first use with the podcast row layout, or hands the current playlist
     * and cache to the existing one, then restores the saved scroll position. Pending autoplay
     * runs only if the service is bound.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast30271));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThis =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so it does not interrupt this playlist's paused track. The request is
                // used up either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (initialPlayPending) {
                boolean isPlayingThis =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThis)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending the method returns here, leaving initialPlayPending as
                // it is.
                return;
            }
            initialPlayPending = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30271_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingMetadata = false;
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }
        // Restores the track info dialog and refresh state saved by onSaveInstanceState, using the
        // same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) gettingMetadata = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification =
                    intent.getBooleanExtra("fromNotification",
                            false);
        }
        initialPlayPending = false;

        // When the manager is already loading, no new load starts; the flags are recomputed only
        // on a fresh start, and progress is shown if an expansion is running.
        if (!Podcast30271_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30271_track_types,
                    R.array.Podcast30271_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away while track info is shown or being fetched, else allow a day-old copy
                long maxAge =
                        showingTrackInfo || gettingMetadata ? 0 :
                                24 * 60 * 60 * 1000;
                // Example: with no track info open the age limit is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                requestPlaylistLoad(maxAge);
            } else {
                // Tracks that need no expansion are built straight from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast30271/podcast_playlist_648057_381207_30271";
                builder = builder.addTracks(this, R.array.Podcast30271_track_files,
                        R.array.Podcast30271_track_titles,
                        R.array.Podcast30271_track_descriptions,
                        R.array.Podcast30271_track_types);
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30271_Episode";
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30271_track_types,
                        R.array.Podcast30271_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Podcast30271_PlaylistManager.isExpanding(this);
            if (expanding) showRefreshProgress();
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and drops the pending item before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionRationale(String text, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1, 2 and 3 come from requestSavePermission and save the pending track if the first
        // result is granted. Any other code goes to the superclass. The pending pair is cleared in
        // every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtoneOrSound(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionTrackIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String statusText = null;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // Prefers the service's now-playing text, unless it is empty or equals the
                // no_track string, followed by the current item's uri; next the playlist's current
                // item; and finally the activity name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityIdResolver.getActivityName(this, activityId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before expanding, so the rebuilt list can return to
                // the same row.
                saveListState();
                expandPlaylist();
                String eventPrefix = getEventPrefix();
                String title = getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                boolean enabled = false;
                // Opens the episode screen for the service's current track only when it is playing
                // this playlist and has a current index; otherwise shows a toast. Either way the
                // item counts as handled.
                if (playlist != null && audioService != null) {
                    enabled = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.getCurrentIndex() != -1;
                    if (enabled) {
                        Intent activityIntent = new Intent(this, Podcast30271_Episode.class);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityIntent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                        Podcast30271_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(activityIntent);
                        result = true;
                    }
                }
                if (!enabled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;

            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                result = true;
                break;

            // The repeat menu items pass a null status text, so they persist the mode without a
            // toast, and do nothing without a playlist.
            case R.id.repeat_mode_off:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, statusText);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                statusText = null;
                if (playlist != null) {
                    setRepeatMode(repeatMode, statusText);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                statusText = null;
                if (playlist != null) {
                    setRepeatMode(repeatMode, statusText);
                    result = true;
                }
                break;

            // The shuffle items leave result false, so the item is still offered to the superclass
            // after the mode changes.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, coming back re-syncs with the manager's last status: EXPANDED
        // expands again, SAVED loads the saved copy if it is under a day old.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast30271_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores what onCreate restores, using the same keys; the dialog's scroll offset is read
        // live from its ScrollView when the dialog is showing.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound, with a START action and player type 2; it is created by
        // the bind and stays alive through its play intents.
        if (!audioServiceBound && !audioServiceStartRequested) {
            audioServiceStartRequested = true;
            Intent playIntent =
                    new Intent("com.mivorio.dev381207.app648057.audio.action.START",
                            null, this,
                            AudioService.class);
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound. If it is already bound, only the cache
        // files are selected and merged again.
        if (!cacheServiceBound && !cacheServiceStartRequested) {
            cacheServiceStartRequested = true;
            Intent playIntent =
                    new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START",
                            null, getApplicationContext(), AudioCacheService.class);
            startService(playIntent);
            bindService(playIntent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService
                    .selectFile("audio_cache.dat");
            audioCacheService.mergeFile
                    ("Podcast30271_cache.dat");
        }

        // All receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
        // this process reach them.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver
                        (audioCacheServiceReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver
                        (audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver
                        (setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving one.
        if (playlistExpandable && !Podcast30271_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancels the sync before the cache service reference is cleared below.
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived.
        if (audioServiceBound || audioServiceStartRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStartRequested = false;
        }

        PlaylistAdapter pAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (pAdapter != null) {
            // The adapter drops its cache snapshot before the service goes, so rows do not read
            // from an unbound service.
            pAdapter.setCacheSnapshot(null);
        }

        // Called before audioCacheService is nulled below, so it receives the live instance, or
        // null if the service never connected.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheServiceBound || cacheServiceStartRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStartRequested = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are cleared so the next lookup finds the views again after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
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
        pendingTrackInfoItem = null;
    }

    /**
     * Called with stream metadata once a fetch ends. It clears the pending fetch and posts to the
     * main thread, which removes the progress dialog, builds the title and listener stats, and
     * shows info dialog 2.
     */
    void showTrackInfo(final AudioItem pendingAudioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // With a song title, the item title and the song are separated by a blank
                        // line; example: "Radio" and "Song" give "Radio", an empty line, then
                        // "Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                pendingAudioItem.title + eol + eol + streamInfo.getSongTitle() :
                                pendingAudioItem.title;
                        trackInfoShoutcast =
                                getString(streamInfo.status == 0 ?
                                        R.string.metadata_status_offline :
                                        R.string.metadata_status_online) + eol +
                                        getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners,
                                                streamInfo.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners,
                                                streamInfo.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners,
                                                streamInfo.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate,
                                                streamInfo.bitrate);
                    } else {
                        trackInfoTitle = pendingAudioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingAudioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The return value is not used; the call only reads lastBadHtml.
                    isNewBadHtml(pendingAudioItem.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each of the
        // artist, album, year, stream and description sections hides its heading, divider and text
        // when its value is empty.
        boolean showingLocal = showingTrackInfo;
        if (id == 2 && showingLocal && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) artistHeader.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeader != null) albumHeader.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeader != null) yearHeader.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            View shoutCastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutCastHeader != null) shoutCastHeader.setVisibility(View.VISIBLE);
                if (shoutCastLine != null) shoutCastLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutCastHeader != null) shoutCastHeader.setVisibility(View.GONE);
                if (shoutCastLine != null) shoutCastLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text is laid out; scrolling
                        // right away would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            final AudioItem pendingAudioItem = pendingTrackInfoItem;
            if (pendingAudioItem != null) {
                boolean isShoutcast = pendingAudioItem.type.isLiveStream();
                if (isShoutcast) {
                    if (isNewBadHtml(pendingAudioItem.uri)) {
                        pendingTrackInfoItem = pendingAudioItem;
                        StreamInfoDownloader.DownloadListener listener =
                                new Podcast30271TrackInfoResult(this, pendingAudioItem);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingAudioItem.uri});
                    } else {
                        if (handler != null) handler.post(new Podcast30271ShowTrackInfo(this, pendingAudioItem));
                    }
                } else {
                    pendingTrackInfoItem = pendingAudioItem;
                    TrackInfoListener listener = new Podcast30271TrackInfoLoaded(this, pendingAudioItem);
                    if (pendingAudioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filePath = pendingAudioItem.uri;
                            // A non-empty folder prefixes the asset path; example: folder "audio"
                            // and uri "a.mp3" give "audio/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filePath = playlist.folder + "/" + filePath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast30271TrackInfoError(this));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{pendingAudioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Dialog 2 inflates a fresh info layout and keeps it in trackInfoView for
                // onPrepareDialog; OK and cancel both clear showingTrackInfo.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                return dialog;
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while metadata is fetched.
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops and forgets a running fetch and removes the dialog so
                        // it is rebuilt next time; with no task running only the normal cancel
                        // happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only while the service plays this playlist with a current
        // index set.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                enabled = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.getCurrentIndex() != -1;
            }
            menuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed when shareMenuEnabled
        // is false.
        if (this.shareMenuEnabled) {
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

        // The refresh item is kept only when needed, and progress requested before the menu
        // existed starts now.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30271_activity_title);
    }

    private static String getEventPrefix() {
        // Always yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedFlags.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultRgb, int swatchId) {
        // -1 leaves the previous toolbar color unchanged.
        if (defaultRgb != -1) toolbarColor = defaultRgb;
    }
}
