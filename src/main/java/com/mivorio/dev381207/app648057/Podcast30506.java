/*
 * Shows a podcast's episode list in a RecyclerView, plays episodes through a bound AudioService
 * and downloads them through a bound AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers. onStop saves, cancels the cache sync, unbinds and unregisters
 * them, so the receivers only run between those two calls. The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded or expanded by
 * Podcast30506_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * audio service. Context menu entries, player buttons and the options menu become intents or
 * direct calls to the two services. A track info dialog is filled by background metadata tasks
 * whose results come back through showTrackInfo, and dialog and refresh state survive recreation
 * through the saved instance bundle.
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
 * The activity passes itself to PlaylistAdapter in refreshAdapter as the episode click listener
 * and the context menu listener, and it also receives clicks from the player buttons.
 */
public class Podcast30506 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; the
     * request code is matched in onActivityResult when the system write-settings screen returns.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int INFO_DIALOG_ID = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Context menu group ids. Every entry added in onCreateItemContextMenu uses its group to pick
     * the action and its item id to carry the track index, which onContextItemSelected reads back.
     * The literal codes 1, 2 and 3 that are later passed to requestRingtonePermission have the
     * same values as the first three groups.
     */
    private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int AUDIO_CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Static switch checked in onCreateItemContextMenu; while false, neither download entry is
     * added for remote, uncached items.
     */
    private static boolean downloadActionsEnabled = true;

    /**
     * Filled from the default display in onCreate; it stays -1 if the display is null.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh launch; -1 means nothing to
     * start. Both the service connection callback and refreshAdapter consume it once and reset it,
     * so a later reconnection does not start the track again.
     */
    private int autoPlayTrack = -1;
    /**
     * When set without autoPlayTrack, track 0 is started on the next chance; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Replaced as a whole by the playlist manager broadcasts, or by the service's own instance
     * when the service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * serviceBound turns true only in the connection callback; serviceStarting is set before
     * bindService, so onStart does not bind twice while a bind is still pending. onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistExpandable;
    /**
     * Resolved once in onCreate; the share actions use it to name this screen when no track text
     * exists.
     */
    int activityId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Pending ringtone request kept across the permission dialog and the settings screen:
     * storageRequestIndex holds the code 1, 2 or 3 and storageRequestType holds the track index.
     * Both are -1 when nothing is pending.
     */
    private int storageRequestIndex = -1;
    private int storageRequestType = -1;

    /**
     * Created lazily by showMessage and reused, so each new message replaces the text of the one
     * still on screen.
     */
    private Toast toast = null;

    /**
     * Same pairing as for the audio service: cacheStarted marks a start and bind in progress,
     * cacheBound a live connection, and onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; read from the view when the state is saved
     * and applied after the description is set in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill the sections of the track info dialog; showTrackInfo writes them
     * and the saved instance bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null from the context menu choice until a result
     * or failure clears it, and it is parcelled into the bundle so a recreated activity can
     * resume.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream's uri by isNewBadHtml to decide between a new fetch and the
     * fallback. Being volatile, a write from another thread is seen by the next read here.
     */
    volatile String lastBadHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu kept the refresh entry;
     * refreshAnimating records a refresh that started before that item existed; needRefreshAction
     * decides whether the entry is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private CacheSnapshot cacheProvider;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Set from the toolbar swatch unless the swatch reports -1.
     */
    private int themeColor;
    /**
     * Last status or error text put in the track title view; saved in the bundle and shown again
     * in onCreate.
     */
    private String statusText;
    private int titleColor = -536870913;
    private int subtitleColor = -536870913;
    /**
     * Each flag gates its group in onContextItemSelected; when a flag is false the selection still
     * ends in the final return true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share context entry and its handler; downloadMenuEnabled decides
     * whether the toolbar share item is shown or removed.
     */
    private boolean shareEnabled = true;
    private boolean downloadMenuEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30506_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        // The same banner load also runs at the end of onCreate.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(final int headerTextColor, final int titleTextColor) {
        // Only headerTextColor is kept; titleTextColor is ignored, and a value of -1 leaves the
        // earlier themeColor in place.
        final int themeColor = headerTextColor;
        if (themeColor != -1) {
            this.themeColor = themeColor;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On connect the activity's playlist is reconciled with the service's. An empty service takes
     * ours; a service holding the same playlist gives us its instance, with its current index and
     * state, and the adapter is repointed at it; a different non-empty playlist is left alone.
     * Afterwards the cache sync restarts and any pending auto play runs, and the options menu is
     * rebuilt so goto_current_track reflects the new service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null) {
                // The binder's reference may come back null, and then only the menu refresh runs.
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    } else if (playlist.isSamePlaylist(oldPlaylist)) {
                        // Keeping the service's instance means later changes through the list and
                        // through the service act on the same object.
                        playlist = oldPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // A cancelled AsyncTask reports to onCancelled instead of onPostExecute, so
                    // only the newest sync task redraws the list.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    // An explicit track wins over the pending flag; both are cleared so a
                    // reconnection does not restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound changes here; playTrack checks it before binding again.
            serviceBound = false;
        }
    };

    private boolean blinkOn = false;

    // Toggles the visibility of the current time text
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkOn flips only while the time view exists; each tick shows the view when blinkOn
            // is set and hides it otherwise.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Writes the service's position into the seek bar and time text, then reposts itself on the
     * seek bar every 1000 ms while the service is playing. The loop ends on the first run that
     * finds playback stopped or paused, or finds no service or seek bar, and something else must
     * post it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none; the bar gets -1 and the text
                    // shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // The time view is looked up lazily and cached, because onStop clears
                        // other view references and the layout may not be ready on the first tick.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String formattedText = TimeFormatter.formatMillis(position);
                            currentTimeView.setText(formattedText);
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String formattedText = "0:00";
                            currentTimeView.setText(formattedText);
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text as the title, an optional parenthesised part of artist, album and date
     * in that order, a space and the uri, all wrapped in the listening_to string. Example: title
     * "Ep 1", artist "Ann", no album and a date gives "Ep 1 (Ann, <abbreviated month and year>)
     * <uri>". An untitled item yields only its uri, and a null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String albumArtist = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String info = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = info != null && info.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or date is
                // non-empty.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += info;
                        if (haveAlbum) {
                            title += ", " + album;
                            if (haveYear) {
                                // The date text is parsed to a Date and shown with an abbreviated
                                // month and the year, so the formatting follows the device locale.
                                Date date = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                            }
                        } else if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                        }
                    } else if (haveYear) {
                        Date date = DateParser.parse(year);
                        // With a date alone there is no leading comma, so the result reads "Title
                        // (<date>)".
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
                    }
                    title += ")";
                }
                albumArtist = title;

                // Separates the title part from the uri appended next.
                if (albumArtist.length() > 0) {
                    albumArtist += " ";
                }
                albumArtist += item.uri;
            } else {
                // Untitled items fall back to the uri; when the uri is also empty the wrapped text
                // is empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    albumArtist = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, albumArtist);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. When it is granted the ringtone is
     * set at once with the type mapped from the code (1 ringtone, 2 notification, 3 alarm) and the
     * request is cleared. Otherwise the system request is made, either directly or after a
     * rationale dialog, and the answer arrives in onRequestPermissionsResult with the same code as
     * its request code.
     */
    private void requestRingtonePermission(int permissionCode, int trackIndex) {
        storageRequestIndex = permissionCode;
        storageRequestType = trackIndex;

        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale is shown first; only its positive button asks
            // the system, while the negative button, any other button and a cancel all clear the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                storageRequestIndex = -1;
                                storageRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // storageRequestIndex still holds the code 1 to 3 here, so the
                                // result switch can pick the ringtone type from the request code.
                                ActivityCompat.requestPermissions(Podcast30506.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestIndex);
                                break;
                            default:
                                storageRequestIndex = -1;
                                storageRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        storageRequestIndex = -1;
                        storageRequestType = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(Podcast30506.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
                return;
            }
        }

        // Reached only when the permission is already held. A code outside 1 to 3 does nothing but
        // clear the request.
        switch (permissionCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing the request keeps a later result from reusing a stale track index.
        storageRequestIndex = -1;
        storageRequestType = -1;
    }

    /**
     * Builds the PendingIntent that starts AudioService with the PLAY action for one track. It
     * carries the track index, player type, playlist id, manager prefix and an optional title,
     * plus a nested PendingIntent that loads the saved playlist file through the manager. The
     * download-and-play action hands it to the cache service so playback can start once the file
     * is stored.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist,
                                         int trackIndex, String description, int requestCode)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context, AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast30506_PlaylistManager.getPrefix();
        serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        // The title extra is added only for a non-empty description.
        if (description != null && !description.isEmpty()) {
            serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", description);
        }

        String filename = "Podcast30506_playlist.json";
        Intent loadIntent = Podcast30506_PlaylistManager.createLoadIntent(context, filename);
        // A fresh id as request code keeps each nested PendingIntent distinct, since PendingIntent
        // matching ignores extras but does compare request codes. FLAG_IMMUTABLE stops the holder
        // from changing the intent.
        int invocationId = IdGenerator.nextId();
        PendingIntent pending = PendingIntent.getService(context, invocationId, loadIntent, PendingIntent.FLAG_IMMUTABLE);
        serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", pending);

        // The caller chooses the request code; onContextItemSelected passes a fresh IdGenerator id
        // so earlier play intents are not replaced.
        return PendingIntent.getService(context, requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAge in milliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver. onCreate passes 0 while track info is being restored and one day
     * otherwise; onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.action.LOAD", null, this, Podcast30506_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30506_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the mode to the service and to the playlist, then stores its enum name under
     * "REPEAT_MODE" in the named preferences file. commit writes synchronously. A null or empty
     * msg skips the toast, which is how the options menu sets the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showMessage(msg);
        }
    }

    private void showMessage(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back-press
     * or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** Forgets the finished track info request. */
    void clearInfoTask() {
        infoTask = null;
    }

    /** The track info dialog opens scrolled to its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Forgets the item whose track info was requested. */
    void clearPendingInfoItem() {
        pendingInfoItem = null;
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false, so
     * onPrepareDialog takes the fallback path.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Returns OFF in every case, so each loaded or expanded playlist starts with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Hands the new playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's current track is carried into the new list only when the service's
        // playlist is not sameAs the playlist field but isSamePlaylist as the new one; a service
        // holding an unrelated playlist returns early and keeps it. The service's playback state
        // is copied whenever it has a playlist, and a service with no playlist simply receives the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted when its item matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as the same item and then by uri. Example: a track playing at index 3 that
                    // moved to index 5 after a reload is found by indexOf and the new list points
                    // to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions.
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

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the field and is
     * handed to the service, a failed load falls back to expanding from resources, and an
     * expanding error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, because it compares the service's list
                // with the old playlist: a service with no playlist or with this same playlist is
                // given the new one.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through its static loaded-playlist slot, not
                // through an intent extra.
                Playlist loadedPlaylist = Podcast30506_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service is synced first so the current index is
                    // carried over, then the list redraws, and then the loaded playlist is written
                    // back through savePlaylist.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file the playlist is rebuilt from the resource arrays;
                // that answer comes back as PLAYLIST_EXPANDED.
                refreshPlaylist();
                return;
            }
            // Same handling as a load, except that nothing is saved here, since refreshPlaylist
            // already asked the manager to save after expanding; the refresh animation ends here.
            if ("com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast30506_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action gets past this test. The status extra is parsed with valueOf,
            // so a name that is not a PlaylistStatus constant throws IllegalArgumentException;
            // ERROR_EXPANDING stops the animation, and save or load errors change nothing else.
            if (!"com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status and load broadcasts redraw rows,
     * deletes of this playlist's files are announced, and errors are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row, since the broadcast is not tied to a row
            // position here.
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
                return;
            }
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast30506.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // Only the two cache files this activity selects and merges count; other files'
                // load broadcasts are ignored. A match restarts the sync so states are checked
                // against the newly loaded data.
                if (filename != null
                        && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals("Podcast30506_cache.dat"))) {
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
                return;
            }
            // Only the ERROR action shows its message, and only when the message is non-empty;
            // CANCELLED changes nothing.
            if (!"com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast30506.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service currently holds this activity's playlist, so
     * another list's playback does not move this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change redraws all rows so play and pause marks follow the service.
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up again when onStop cleared it. Its maximum is reset to
                // the service's duration on each update, so a track change rescales it, and a
                // missing position extra counts as 0.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String formattedText = TimeFormatter.formatMillis(position);
                        currentTimeView.setText(formattedText);
                    }
                }
                return;
            }
            if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // Only the ERROR action writes the status text, and only when the message is non-null;
            // TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED change nothing here.
            if (!"com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (text != null) {
                    showStatusText(text);
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the id, origin, modes and detail activity,
     * then asks it to expand the four resource arrays and save the result to the JSON file. The
     * refresh animation runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30506_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id string is used when onCreate builds the playlist directly, so both paths
        // produce the same playlist id.
        builder.id = "Podcast30506/podcast_playlist_648057_381207_30506";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30506_Episode";

        Podcast30506_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30506_track_files);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30506_track_titles);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30506_track_descriptions);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30506_track_types);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30506_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap in the current playlist and cache snapshot. The list then scrolls to the saved
     * "listIndex" row. With a bound service, any pending auto play is handled and cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast30506));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // Auto play starts only if the service is stopped, or paused while holding another
                // playlist, so a track of this list that is already playing is not restarted.
                // Example: service paused on this list gives isStarting false and
                // isPausedOrStopped false, so nothing plays but the request is still cleared.
                if (autoPlayTrack >= 0) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isStarting = audioService.isStopped();
                    boolean isPausedOrStopped = audioService.isPaused() && !isSameList;
                    if (isStarting || isPausedOrStopped) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isStarting = audioService.isStopped();
                    boolean isPausedOrStopped = audioService.isPaused() && !isSameList;
                    if (isStarting || isPausedOrStopped) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The playlist's mode wins, then the service's; SEQUENTIAL is returned when neither exists or
     * both are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return mode != null ? mode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index, in the activity's own preferences. Nothing is saved before
     * layoutManager exists. onPause and the refresh action call it, and refreshAdapter reads
     * "listIndex" back.
     */
    private void savePosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    @Override
    public final void onEpisodeClick(int trackIndex) {
        // Negative indexes are ignored. The playlist reaches the episode screen through the
        // manager's static slot, and the launch waits behind the interstitial ad through
        // ActivityLauncher.
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30506_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast30506_PlaylistManager.setLoadedPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdLoader.showInterstitial(this, launcher);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean isThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            // The row counts as current only when the service holds this playlist and the
            // playlist's current index is this row.
            boolean isCurrent = isThisPlaylist && playlist.isCurrentIndex(index);

            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                if (downloadActionsEnabled) {
                    CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                    // Downloading is offered only when the item is not queued, downloading,
                    // downloaded or playing; download-and-play is further dropped while it
                    // streams.
                    boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(AUDIO_CONTEXT_MENU_GROUP_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                // Streaming is offered unless the item already streams, downloads, is downloaded
                // or plays.
                boolean canStream = streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;
                if (canStream) {
                    menu.add(AUDIO_CONTEXT_MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                }
                // For the current row the service's flags decide: pause while playing, stop while
                // playing or paused, rewind once the position is past 0. Other rows get rewind
                // when the cache holds a stored progress above 0.
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(AUDIO_CONTEXT_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(AUDIO_CONTEXT_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(AUDIO_CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int progress = audioCacheService.getDownloadProgress(item.uri);
                    if (progress > 0) {
                        menu.add(AUDIO_CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Local or cached items use the playlist's recorded playback state rather than the
                // service's flags; play is offered unless this row is current and playing.
                AudioService.PlaybackState state = playlist.playbackState;
                if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                    menu.add(AUDIO_CONTEXT_MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(AUDIO_CONTEXT_MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(AUDIO_CONTEXT_MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(AUDIO_CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int progress = audioCacheService.getDownloadProgress(item.uri);
                    if (progress > 0) {
                        menu.add(AUDIO_CONTEXT_MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(AUDIO_CONTEXT_MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Track info is always offered; share depends on shareEnabled.
        menu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        if (shareEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    private static String getEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        // Player buttons: play hands the playlist to the service and plays its current index, or 0
        // without a playlist; pause and stop go to the service; prev and next go through the
        // service only when it holds this list.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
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
            // Without the service on this list, only the local current index moves and the list
            // redraws, so the next play starts from the new row.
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
            // Toggles between SEQUENTIAL and SHUFFLE on the playlist only; the service is not
            // told.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                showMessage(getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                showMessage(getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isThisPlaylist;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only remote items that are not live streams can be downloaded. With a bound cache
            // service the download starts directly with the play intent; otherwise a DOWNLOAD
            // intent with AUTOPLAY and the play intent starts the cache service.
            case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int invocationId = IdGenerator.nextId();
                        PendingIntent playIntent = buildPlayIntent(this, playlist, index, audioItem.title, invocationId);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            // Same checks as above but without auto play.
            case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_CANCEL: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Deletes through the bound service, or through a DELETE intent when it is not bound.
            case AUDIO_CONTEXT_MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_STREAM:
            case AUDIO_CONTEXT_MENU_GROUP_PLAY: {
                // Stream and play share playTrack; what actually happens depends on the cache and
                // service state for that uri.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Stop and pause act only on the row that is current in the service's copy of this
            // playlist; any other row falls to the final return true without effect.
            case AUDIO_CONTEXT_MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            // For the current row the service seeks to 0 and the stored progress is reset; for
            // other rows only the stored progress is reset, so the next play starts from the
            // beginning. The list redraws after either.
            case AUDIO_CONTEXT_MENU_GROUP_REWIND: {
                boolean rewound = false;
                if (audioService != null && playlist != null) {
                    isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(index)) {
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
                            return true;
                        }
                    }
                }
                break;
            }
            // Shares the item's built text as plain text through the system chooser; failures show
            // a toast and fall through.
            case AUDIO_CONTEXT_MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                String labelText = ActivityIdResolver.getActivityName(this, activityId);
                                nowPlaying = getString(R.string.listening_to, labelText);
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
            }
            case AUDIO_CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    // Setting a sound needs write-settings access first, then storage permission;
                    // without write access the settings screen is opened and onActivityResult
                    // continues the chain.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // pendingInfoItem to start the fetch.
                        pendingInfoItem = audioItem;
                        showDialog(INFO_DIALOG_ID);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Known groups whose preconditions fail still report the item as handled.
        return true;
    }

    /**
     * Records the request, explains it, and on the positive button opens the system write-settings
     * screen for this package. onActivityResult with WRITE_SETTINGS_REQUEST_CODE resumes the
     * request if access was granted; the negative button, any other button and a cancel clear it.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        storageRequestIndex = permissionCode;
        storageRequestType = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        storageRequestIndex = -1;
                        storageRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev381207.app648057"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        storageRequestIndex = -1;
                        storageRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                storageRequestIndex = -1;
                storageRequestType = -1;
            }
        });
    }

    /**
     * Moves the playlist's current index, takes the item from the adapter, and with a service
     * sends PLAY for that index, adding the cache's stored progress as a seek position. Without an
     * adapter item or a service only the index changes. If the service is not bound, the same
     * intent is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    int progress = audioCacheService.getDownloadProgress(item.uri);
                    // A stored progress of 0 is passed as well, so playback starts from the
                    // beginning; negative values leave the seek extra out.
                    if (progress >= 0) {
                        intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", progress);
                    }
                }
                startService(intent);
                // Cleared so showStatusText looks the view up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks that external storage is mounted, the index is valid and the item is not a live
     * stream; for a ringtone the device must also have a phone. It then passes the item, the
     * playlist folder and the type to SetRingtoneService. Example: a device with PHONE_TYPE_NONE
     * can still set a notification or alarm sound, but not a ringtone.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                boolean okToProceed = false;
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // A missing telephony service counts as a phone being present.
                if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                    okToProceed = true;
                }
                if (!okToProceed && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; any value other than the three RingtoneManager types
     * throws IllegalArgumentException.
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
     * Below API 23 no runtime grant is needed, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Without a refresh menu item yet, the animation is started once the item exists
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The flag is cleared once the animation is applied; while the item is missing it
            // stays set, and onCreateOptionsMenu starts the animation later.
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a later menu build does not start the
        // animation.
        refreshAnimating = false;
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent, because the manager
     * reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.action.SAVE", null, this, Podcast30506_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30506_playlist.json");
        Podcast30506_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start, so a change made in the preferences screen takes effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound with BIND_AUTO_CREATE here; it lives while bound unless
        // something else starts it.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // When already bound, the shared cache file is selected and this activity's file merged
        // again.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
                audioCacheService.mergeFile("Podcast30506_cache.dat");
            }
        }
        // Each receiver is registered at most once per start; onStop unregisters it and nulls the
        // field so the next onStart registers again.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Created during construction on the main thread, so posted runnables touch views on that
     * thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * At most one sync task is referenced; each start cancels the previous one first.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache states of the playlist's items in line with the stored files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs off the main thread and reconciles each playlist item known to the cache service:
         * cached flags are checked against files on storage, queued downloads are restarted, and
         * play states are set from the service. The returned flag tells onPostExecute whether to
         * redraw.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean haveChanges = false;
            // A local copy keeps the scan on one service even if onStop clears the field.
            AudioCacheService audioCacheService = Podcast30506.this.audioCacheService;

            // The playlist and audioService fields are read from this background thread; with no
            // playlist or cache service nothing is checked.
            if (playlist == null || audioCacheService == null) {
                return new Boolean(haveChanges);
            }

            boolean isCached;
            // Storage and download availability are read once for the whole scan.
            boolean isExternalAvailable = StorageUtils.isExternalStorageAvailable();
            boolean downloadAllowed = StorageUtils.isDownloadAllowed();
            if (audioService != null) {
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another list, an empty item is used so no row counts as
                // current.
                AudioItem currentItem = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
                int len = playlist.size();
                boolean dirty = false;
                // Checking isCancelled on each step lets a newer task or onStop end the scan
                // early.
                for (int ii = 0; ii < len && !isCancelled(); ++ii) {
                    AudioItem item = playlist.getItem(ii);
                    if (item != null) {
                        String key = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        // Items the cache service has no entry for are only given play states,
                        // never file checks.
                        if (audioCacheService.isInMap(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            isCached = cacheItem.cached;
                            // A cached item whose file is gone loses its cached flag. A DOWNLOADED
                            // item without the flag gains it when the file exists, or drops back
                            // to NONE when it does not.
                            if (isCached) {
                                boolean exists = isExternalAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!exists) {
                                    audioCacheService.setCached(key, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = isExternalAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (exists) {
                                    audioCacheService.setCached(key, true);
                                } else {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are handed to the download call again when downloads
                            // are allowed, but only remote items that are not live streams.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!sameAs || !isCurrent) {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // The current row always takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; these writes count as
                        // changes on every run.
                        if (sameAs && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                haveChanges = dirty;

            } else {
                int len = playlist.size();
                boolean dirty = false;
                for (int ii = 0; ii < len && !isCancelled(); ++ii) {
                    AudioItem item = playlist.getItem(ii);
                    if (item != null) {
                        String key = item.uri;
                        if (audioCacheService.isInMap(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            isCached = cacheItem.cached;
                            if (isCached) {
                                boolean exists = isExternalAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (!exists) {
                                    audioCacheService.setCached(key, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = isExternalAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                if (exists) {
                                    audioCacheService.setCached(key, true);
                                } else {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
                haveChanges = dirty;
            }
            return new Boolean(haveChanges);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only when the scan changed something and the task was not cancelled.
            boolean haveChanges = (Boolean)result;

            if (!isCancelled() && haveChanges && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
     * Shared cache file selected by this activity; its own "Podcast30506_cache.dat" is merged into
     * it.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * On connect the cache service selects the shared file and merges this activity's file, is
     * marked active when the audio service holds this playlist, gives the adapter its snapshot,
     * and triggers a fresh sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeFile("Podcast30506_cache.dat");
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter loses its snapshot so rows stop reading from a disconnected service.
            cacheBound = false;
            cacheProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast30506_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        // Runs before audioCacheService is nulled below, so the cache is written from the
        // still-known service.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheStarted = false;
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
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so it does not report back to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists only: an EXPANDED status triggers a new expansion, a SAVED
        // status reloads the file if it is under a day old, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast30506_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here means the scroll row survives the activity being stopped or killed.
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
    protected Dialog onCreateDialog(int id) {
        // The progress dialog's cancel stops a running fetch, clears the pending item and removes
        // the dialog so a later request builds a new one.
        switch (id) {
            case INFO_DIALOG_ID: {
                String title = getString(R.string.getting_track_info);
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(title);
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(Podcast30506.INFO_DIALOG_ID);
                        }
                    }
                });
                return dlg;
            }
            case TRACK_INFO_DIALOG_ID: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position; the OK button and a cancel both
                // clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case INFO_DIALOG_ID: {
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    boolean isLive = item.type.isLiveStream();
                    // A live stream whose uri differs from lastBadHtml gets a fresh MetadataTask;
                    // otherwise the fallback is posted to the main thread.
                    if (isLive) {
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            StreamInfoDownloader.DownloadListener listener = new PodcastLoadListener(this, item);
                            MetadataTask infoTask2 = new MetadataTask(listener);
                            infoTask = infoTask2;
                            infoTask2.execute(new String[]{item.uri});
                        } else if (mainHandler != null) {
                            mainHandler.post(new PodcastTrackInfoFallback(this, item));
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoListener callback = new PodcastTrackInfoCallback(this, item);
                        String uri = null;
                        boolean isAsset = item.isAsset();
                        // Assets are opened through the playlist folder when one is set. Example:
                        // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". A failed open
                        // clears the task and item and posts a toast fallback.
                        if (isAsset) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                uri = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uri = audioFolder + '/' + uri;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new PodcastToastFallback(this));
                                }
                            }
                        } else {
                            // Any other item is read remotely from its uri.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a failed restore, only an error
                    // toast is posted.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Podcast30506.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            case TRACK_INFO_DIALOG_ID: {
                // Each section's heading, divider and text are shown when its string is non-empty
                // and set to GONE otherwise; the title always shows, falling back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String info = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(info);
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling earlier could be clamped to the old height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the dialog texts and flags; the scroll offset is read from the live view only
        // while the track info dialog is showing.
        super.onSaveInstanceState(bundle);

        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress until the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30506_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }
        boolean restoringTrackInfo = false;
        // A pending item or a showing dialog both mean track info must be restored.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;

            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto play is read only on a fresh launch, never on recreation, so rotating does not
        // restart the track.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no second request starts; its
        // broadcast will deliver the playlist.
        boolean inProgress = Podcast30506_PlaylistManager.isLoadingOrExpanding(this);
        if (!inProgress) {
            int trackTypesId = R.array.Podcast30506_track_types;
            int filesId = R.array.Podcast30506_track_files;
            playlistExpandable = Playlist.isExpandable(this, trackTypesId, filesId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge stays 0 while track info is being restored, and is one day otherwise.
                long maxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built straight from the four arrays and shown at
                // once without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast30506/podcast_playlist_648057_381207_30506";
                builder = builder.addTracks(this,
                        R.array.Podcast30506_track_files,
                        R.array.Podcast30506_track_titles,
                        R.array.Podcast30506_track_descriptions,
                        R.array.Podcast30506_track_types);
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30506_Episode";
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // On recreation the bundle already restored these flags, so they are computed only on
            // a fresh launch.
            if (bundle == null) {
                int trackTypesId = R.array.Podcast30506_track_types;
                int filesId = R.array.Podcast30506_track_files;
                this.playlistExpandable = Playlist.isExpandable(this, trackTypesId, filesId);
                needRefreshAction = this.playlistExpandable;
            }
            if (Podcast30506_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The text is remembered so onSaveInstanceState can carry it across recreation.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only when both exist and the service's list isSamePlaylist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = false;
        if (audioService != null && playlist != null) {
            thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return thisPlaylist;
    }

	/**
	 * Clears the fetch state at once, then on the main thread removes the progress dialog, fills
	 * the dialog fields from the item and the stream info, and shows the track info dialog.
	 * Example: song title "Live set" gives a title of the item title, two line breaks and "Live
	 * set"; a non-zero status reads as online. A null or empty result leaves only the item title.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result) {
		infoTask = null;
		pendingInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(INFO_DIALOG_ID);

					String strMetaInfo = "";
					if (result != null && result != StreamInfo.empty()) {
					    String lineSep = System.getProperty("line.separator");
						String desc = result.getSongTitle();
						if (desc.length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + desc;
						} else {
							trackInfoTitle = item.title;
						}
						strMetaInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						strMetaInfo += lineSep;
						strMetaInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						strMetaInfo += lineSep;
						strMetaInfo += getString(R.string.metadata_peak_listeners, result.peakListeners);
						strMetaInfo += lineSep;
						strMetaInfo += getString(R.string.metadata_max_listeners, result.maxListeners);
						strMetaInfo += lineSep;
						strMetaInfo += getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = strMetaInfo;

					// Artist, album and year are emptied so earlier track info does not show in
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
                    trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (downloadMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // The inner check repeats the outer one, so the icon is set whenever the item
                // exists.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                enabled = sameAs && currentIndex != -1;
            }
            menuItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent = null;
        switch (menuItem.getItemId()) {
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
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            case R.id.goto_current_track: {
                boolean thisPlaylist = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null) {
                    thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                }
                if (!thisPlaylist || currentIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent(this, Podcast30506_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast30506_PlaylistManager.setLoadedPlaylist(playlist);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
                savePosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // Prefers the service's now-playing text plus the current uri; falls back to text
                // built from the playlist's current item, then to this screen's name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item);
                }
                if (nowPlaying.length() == 0) {
                    String labelText = ActivityIdResolver.getActivityName(this, activityId);
                    nowPlaying = getString(R.string.listening_to, labelText);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                break;
            }
            default:
                break;
        }
        // Launches the intent from preferences or goto_current_track.
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(storageRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(storageRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(storageRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        storageRequestIndex = -1;
        storageRequestType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a pending request resumes with the storage permission
        // step when access was granted; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (storageRequestIndex != -1 && storageRequestType != -1) {
                    requestRingtonePermission(storageRequestIndex, storageRequestType);
                }
            } else {
                storageRequestIndex = -1;
                storageRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
