/*
 * Drives a podcast episode list screen: it gets a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, download, share, track-info and ringtone actions to
 * bound services or system screens. onStart binds AudioService and AudioCacheService and registers
 * four local broadcast receivers; onStop saves an expandable playlist, cancels the cache sync
 * task, unbinds both services and unregisters the receivers, so the two methods must stay paired.
 * Playlist loading and expansion run in Podcast30501_PlaylistManager and come back as broadcasts
 * that swap in the new list, align it with the service's current track and refresh the adapter.
 * CacheSyncTask checks each track's cache record against files on storage and the service's play
 * state whenever either service connects. Track info is fetched by async tasks behind a progress
 * dialog, and the fields that fill the info dialog are kept across recreation through the saved
 * instance state.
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
 * The activity is its own row click and long-press listener, so refreshAdapter passes this three
 * times when it builds the PlaylistAdapter.
 */
public class Podcast30501
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, // Track click listener
        PlaylistAdapter.ContextMenuListener { // Track long click listener

    /**
     * Static, so it is shared by every instance. When false, onCreateItemContextMenu leaves out
     * both download entries (groups 11 and 12) for uncached remote tracks; cancel, stream and the
     * playback entries are still offered.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop. The null check is what keeps a second onStart from
     * registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate. Every receiver here registers on this in-process
     * LocalBroadcastManager, so it hears only broadcasts sent through the same manager, not
     * system-wide intents.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static and shared by all instances; isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static ActivityHelper navChecker = new ActivityHelper();

    /**
     * The list the adapter shows. It is replaced as a whole when a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast arrives, or by the service's own instance when both describe the
     * same playlist, so a reference held across those events can point at an old list.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Created lazily by setRepeatMode and then reused, so quick repeated taps on the repeat
     * indicator change the text of one toast instead of queueing several.
     */
    private Toast statusToast = null;
    private int pendingPosition = -536870913;
    private int storedPosition = -536870913;

    /**
     * audioServiceStarted is set as soon as bindService is called, audioServiceBound only once
     * onServiceConnected runs. onStart checks both so a bind that is still in flight is not
     * requested again.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * Null until onServiceConnected runs and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * Bound in onStart and unbound in onStop. audioServiceBound or, while the connection is still
     * on its way, audioServiceStarted decides whether onStop calls unbindService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes out of the binder's serviceReference; the null test below
            // covers a lookup that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // Three cases: a service with no playlist or an empty one is handed this activity's
            // list; a service already holding the same playlist keeps its own instance and this
            // activity adopts it; a different non-empty playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 2 is the value this activity writes into playerType every time it hands the
                    // service a playlist, and the same value goes into every PLAYER_TYPE extra it
                    // sends.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // After this assignment the activity and the service share one Playlist
                    // object, so an index or state change made by either is seen by both, and the
                    // adapter is pointed at it below.
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Runs after the playlist decision above, so the sync compares cache records
                // against the list that is now in use and can mark the service's current track as
                // playing or paused.
                startCacheSync();
                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is reset
                // to -1 here so a later reconnect does not play it again. Example: a launch with
                // AutoPlayTrack=3 plays track 3 on the first connect. refreshAdapter consumes the
                // same request instead if the playlist arrives after the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy or
            // the next connect.
            audioServiceBound = false;
        }
    };

    /**
     * Same started and bound pair as the audio service, set in onStart and cleared in onStop,
     * where the service reference is also nulled.
     */
    private boolean audioCacheStarted;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Bound in onStart after an explicit startService, so the cache service stays running when
     * onStop unbinds it.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            // Make sure we have all of the data from this activity.
            audioCacheService.selectFile("audio_cache.dat");
            // The shared cache file is selected before this screen's own file is merged; onStart
            // makes the same two calls when the service is already bound from before.
            audioCacheService.mergeFile("Podcast30501_cache.dat");

            // The audio service is marked active only when it already holds this same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Giving the adapter the cache service lets rows show download and cache status; the
            // adapter is given null on disconnect and in onStop.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
            // Started again here because a sync launched from the audio connection may have run
            // while audioCacheService was still null, in which case CacheSyncTask found nothing to
            // check.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            currentStatusItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Views found lazily with findViewById the first time they are needed; onStop nulls seekBar
     * and trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Each tick sets timeCurrentView to visible or invisible from blinkVisible and then flips the
     * flag, so consecutive ticks alternate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time label, then reposts itself every
     * 1000 ms while the service reports playing, so the loop ends on its own once playback pauses
     * or stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playPosition = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00; the seek bar is given the same -1 value
                    // as its progress.
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(playPosition));
                        }
                    } else {
                        seekBar.setProgress(playPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar's own handler; nothing reposts once isPlaying
                        // turns false, so another start of this Runnable is needed to resume
                        // updates.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * autoPlayTrack holds a requested track index, -1 for none; autoPlayPending asks for track 0.
     * Both are consumed by whichever of onServiceConnected or refreshAdapter first finds both
     * playlist and service present.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Gate the ringtone, notification and alarm entries handled as groups 1, 2 and 3 in
     * onContextItemSelected; each group runs only while its flag is true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Set from the default display's rotation at the end of onCreate; stays -1 when the display is
     * unavailable.
     */
    private int startRotation = -1;

    /**
     * Builds an immutable service PendingIntent asking AudioService to play trackIndex. The
     * playlist id and the manager prefix identify the list, and a nested PendingIntent wrapping
     * the manager's load intent for Podcast30501_playlist.json goes along in the extras. Callers
     * pass a fresh requestCode, as onContextItemSelected does with IdGenerator, so separate play
     * requests do not collapse into one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int trackIndex, String description,
                                                int requestCode) {
        Intent internalIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context,
                AudioService.class);
        internalIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
        internalIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
        // A null playlist still yields a play intent, only without the PLAYLIST_ID extra.
        if (playlist != null) {
            internalIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
        }
        internalIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30501_PlaylistManager.getPrefix());
        // The TITLE extra is left out for a null or empty description.
        if (description != null && !description.isEmpty()) {
            internalIntent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", description);
        }
        // load returns an Intent here, not a playlist; it is only wrapped in a PendingIntent
        // below, so the load runs when whoever receives the extra sends it.
        Intent dataIntent = Podcast30501_PlaylistManager.load(context, "Podcast30501_playlist.json");
        // With FLAG_IMMUTABLE alone, Android returns an existing PendingIntent if one already matches on
        // request code and intent, and it keeps that one's old extras. A fresh IdGenerator value
        // keeps each nested load intent distinct.
        PendingIntent dataPendingIntent = PendingIntent.getService(context,
                IdGenerator.nextId(), dataIntent, PendingIntent.FLAG_IMMUTABLE);
        internalIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT",
                dataPendingIntent);
        // The requestCode is what separates this PendingIntent from another play request with the
        // same action and component, because extras are not compared when Android matches
        // PendingIntents.
        return PendingIntent.getService(context, requestCode, internalIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Remember which menu group and track asked for a ringtone while the write-settings screen or
     * a permission dialog is open; -1 in either means nothing is pending. Each result, cancel or
     * completed set clears both.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;

    /**
     * Loads the banner into contentAdLayout again after the superclass's delayed step; onCreate
     * loads it once as well.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30501_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Builds share text: the title followed by a parenthesised album, artist and date when
     * present, then a space and the uri; with no title, only the uri; with no item, an empty text.
     * Example: title "Ep 1", artist "Host", a date and no album give "Ep 1 (Host, <date>) <uri>".
     * The result is then placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                // Each part counts only when non-null and non-empty; the comma placement below
                // depends on which earlier parts exist, so album, artist and date are joined with
                // ", " and the first part gets no leading comma.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The stored date text is parsed and shown with an abbreviated month;
                            // getTime is called on the parse result directly, so DateParser.parse
                            // must return a Date for any non-empty value.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this,
                                date.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // A non-empty title is joined to the uri with exactly one space.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // A single return, so the text is wrapped in listening_to even when it stayed empty.
        return getString(R.string.listening_to, text);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The info dialog is filled from these fields in onPrepareDialog, and they are saved and
     * restored across recreation, so a shown dialog can be rebuilt after rotation without fetching
     * again.
     */
    View trackInfoView;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched: set before showDialog(DIALOG_GETTING_TRACK_INFO), read
     * in onPrepareDialog, saved in the instance state, and cleared when the fetch ends, fails or
     * is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The one running info fetch; the progress dialog's cancel and onDestroy stop it with
     * cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks make
     * their dialog changes on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Compared against a stream uri by isNewStatus and kept in the saved state; declared volatile
     * so a value written on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable decides whether the list comes through the playlist manager;
     * needRefreshAction keeps the refresh menu item; refreshProgressActive records that the
     * refresh spinner should start once that menu item exists. All three are saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean refreshProgressActive;

    /**
     * Opens the episode screen for a tapped row behind an interstitial. The playlist goes through
     * the manager's static current-playlist slot rather than the intent; only the index travels,
     * as TRACK_INDEX.
     */
    @Override
    public void onEpisodeClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30501_Episode.class);
        // CLEAR_TOP brings an existing episode screen in the task back to the top instead of
        // stacking another on it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30501_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu from the track's cache state and whether it is the service's
     * current track. The group id names the action and the item id carries the row position, which
     * onContextItemSelected reads back. Uncached remote items get download, cancel, stream, pause,
     * stop and rewind entries; cached or local items get play, pause, stop, rewind and delete;
     * every valid row gets track info and, when enabled, share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // With no cache service bound, only the track info and share entries are added.
            if (audioCacheService != null) {
                // isCached is tested before any state, so a finished download goes to the play
                // branch below instead of offering download again.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
                        !audioCacheService.isCached(audioItem.uri)) {
                    if (downloadMenuEnabled) {
                        boolean addDownload = false;
                        String uri = audioItem.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(uri);
                            // Download is offered only while the record is not queued,
                            // downloading, downloaded or playing, so one track is not queued
                            // twice.
                            addDownload = state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING;
                        }
                        if (addDownload) {
                            // Download-and-play is hidden while the track streams. Example: state
                            // STREAMING adds group 12 but not group 11.
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = audioItem.uri;
                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    uri = audioItem.uri;
                    boolean addStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getStatus(uri);
                        // Stream uses the same exclusions as download except for one pair: a
                        // QUEUED record still allows streaming, while STREAMING blocks it.
                        if (state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING) {
                            addStream = true;
                        }
                    }
                    if (addStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Current means the service holds this same playlist and the row is its
                    // current index; pause then needs playing, and stop needs playing or paused.
                    boolean isCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind appears only when there is a position to go back from: the
                        // player's position for the current track, or the cache service's saved
                        // progress for any other row.
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getDownloadProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // In this branch the state comes from the playlist's playbackState field
                    // instead of asking the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is hidden only for the current row while it is Playing; a Preparing row
                    // offers both play and pause.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for any state other than Stopped, which includes Paused
                        // and Preparing.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getDownloadProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete needs an actual cached file; a downloaded status alone does not add
                    // it.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Group 6 is added for every valid row, even without a cache service.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns from the system write-settings screen. With the permission now granted, the ringtone
     * request saved in pendingPermissionGroup and pendingPermissionItem resumes with the storage
     * permission step; otherwise the pending pair is dropped. Every result code is still passed to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ActivityCodes.REQUEST_SYSTEM_SETTINGS_MANAGE_WRITE) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    requestRingtonePermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navChecker.isReachable(this, "material");
    }

    /**
     * Cancels the running info fetch with interruption, then clears the pending item and the
     * service reference before the superclass tears the activity down.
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

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop go to
     * AudioService as startService intents built from its action strings; previous and next go to
     * the service only when it holds this playlist, and otherwise just move this list's current
     * index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Handing over the playlist first makes TRACK_INDEX below refer to this list;
                    // with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Away from the service, previous and next only move the playlist's current
                    // index; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode;
                String status;
                // Shuffle toggles between the two modes; the toast is shown even when there is no
                // playlist to change.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    status = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    status = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK and setRepeatMode
                // still stores it.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns "podcast_event": the lower-cased activity type with "_event" appended.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Items that set handled return true and start any intent built for them; everything else goes
     * to the superclass. The repeat items count as handled only when a playlist exists, and the
     * shuffle items never do.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                handled = true;
                // Scroll position and playback state are saved first so they survive the playlist
                // being replaced when the expand result arrives.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.preferences:
                handled = true;
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share:
                handled = true;
                String text = "";
                // Share text prefers the service's now-playing text plus the current item's uri,
                // then this playlist's current item, then the activity's name. Example:
                // now-playing "Ep 2" with uri u gives the listening_to text for "Ep 2", a space,
                // then u.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Both shuffle items set the playlist's order, then reach the superclass unhandled.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    playlist.shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;

            // Opens the episode screen only when the service holds this playlist and it has a
            // current index; onPrepareOptionsMenu hides the item under the same test, so the toast
            // branch covers state that changed after the menu was shown.
            case R.id.goto_current_track:
                handled = true;
                boolean isCurrentPlaylistPlaying = false;
                int currentTrack = -1;
                if (playlist != null && audioService != null) {
                    isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }
                if (isCurrentPlaylistPlaying && currentTrack != -1) {
                    intent = new Intent(this, Podcast30501_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast30501_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
        if (handled) {
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Share becomes an always-shown action with an icon, or is removed; refresh is kept only when
     * needRefreshAction is set. refreshMenuItem is captured here because showRefreshProgress can
     * only expand the action view once the item exists, and a request made earlier is replayed
     * through refreshProgressActive.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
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

    /**
     * Runs before each menu display: goto_current_track is visible only while the service holds
     * this playlist and the list has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isCurrent && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs. The info dialog's layout is kept in trackInfoView so
     * onPrepareDialog can fill it; OK and cancel both clear showingTrackInfo, which
     * onSaveInstanceState stores. The progress dialog's cancel stops the fetch and removes the
     * dialog so a fresh one is created the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DialogId.DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DialogId.DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is still registered; removeDialog makes
                        // onCreateDialog build a new progress dialog on the next request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DialogId.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, fills its views from the trackInfo fields; for the progress dialog,
     * starts the fetch that will later set those fields and open the info dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DialogId.DIALOG_TRACK_INFO:
                // Returns early when the dialog should not be showing or was not inflated, leaving
                // the views as they are.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }

                // Each optional section shows or hides its heading, divider line and text
                // together, hiding all three for a null or empty value; album, year, stream status
                // and description below follow the same pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text is
                            // laid out, restoring the offset that onSaveInstanceState read from
                            // the dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DialogId.DIALOG_GETTING_TRACK_INFO:
                // The progress dialog starts the fetch itself; each branch stores its task in
                // trackInfoTask so the dialog's cancel and onDestroy can stop it.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get a metadata request only when isNewStatus finds the uri
                    // differs from lastBadHtml; otherwise the info dialog opens at once with the
                    // empty StreamInfo.
                    if (item.type.isLiveStream()) {
                        if (isNewStatus(item.uri)) {
                            pendingTrackItem = item;
                            MetadataTask task = new MetadataTask(new Podcast30501TrackInfoResultListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoListener callback = new Podcast30501TrackInfoListener(this, item);
                        // Assets open through the AssetManager, prefixed with the playlist folder
                        // when one is set. Example: folder "audio" and uri "ep1.mp3" open
                        // "audio/ep1.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String name = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    name = folder + "/" + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast30501TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Every other non-live, non-asset item is passed to RemoteMetadataTask
                            // by its uri.
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DialogId.DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in this
     * activity's private preferences; refreshAdapter scrolls back to listIndex. NO_POSITION, as
     * with an empty list, is stored as 0. commit writes synchronously, so the values are on disk
     * when the method returns.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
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
     * The track info pieces' steps around filling the dialog fields: the pending fetch is
     * forgotten, the dialog scrolls to the top, and the item is no longer pending.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    /**
     * Ends the fetch and, on the main thread, turns the stream result into the info fields and
     * opens the info dialog. A real result puts the song title under the item title after a blank
     * line and builds a status block of online state, current and unique listeners, peak, maximum
     * and bitrate; the empty result leaves only the item title and no status.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DialogId.DIALOG_GETTING_TRACK_INFO);
                    String stream;
                    // StreamInfo.empty() is compared with != by reference, so only the instance it
                    // returns counts as no result.
                    if (info != null && info != StreamInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status is shown as online.
                        int resId = info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        stream = getString(resId);
                        stream += line + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        stream += line + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        stream += line + getString(R.string.metadata_max_listeners, info.maxListeners);
                        stream += line + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        stream = "";
                    }
                    trackInfoShoutcast = stream;
                    // Artist, album and year are set to empty strings, so the info dialog hides
                    // those sections for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Shows the rationale text with OK and Cancel buttons; the click listener receives the button
     * code in which, and cancelListener covers back presses and taps outside.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null token that differs from lastBadHtml; null is never new. Example:
     * lastBadHtml null and token "u" give true, while lastBadHtml "u" and token "u" give false.
     */
    private boolean isNewStatus(String token) {
        return token != null && !token.equals(lastBadHtml);
    }

    /**
     * Looks for fileName on disk at the path the cache service gives; false when that service is
     * gone or the name is null or empty. CacheSyncTask calls it from its background thread.
     */
    private boolean fileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Sets up the list, restores the info dialog and refresh state after recreation, then gets a
     * playlist. Expandable playlists are requested from the playlist manager and arrive later by
     * broadcast; fixed ones are built here from the Podcast30501 resource arrays. If the manager
     * is already loading or expanding, no new request is made and only the spinner is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30501_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // activityId is resolved only while still -1; the share fallback names the activity
        // through it.
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }

        boolean isInitializing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BundleKey.TRACK_INFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(BundleKey.TRACK_INFO_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BundleKey.TRACK_INFO_PENDING_ITEM);
            // A restored pending item means a fetch was under way; it forces a load with age 0
            // below.
            isInitializing = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(BundleKey.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BundleKey.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BundleKey.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BundleKey.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BundleKey.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BundleKey.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BundleKey.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BundleKey.STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean(BundleKey.START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BundleKey.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BundleKey.PLAYLIST_IS_EXPANDABLE);
        }

        Intent callingIntent = getIntent();
        // The autoplay extra is read only on a fresh launch, so a recreation does not replay it.
        if (callingIntent != null && savedInstanceState == null) {
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Podcast30501_PlaylistManager.isLoadingOrExpanding(this)) {
            int playlistTypesResource = R.array.Podcast30501_track_types;
            int playlistFilesResource = R.array.Podcast30501_track_files;
            playlistExpandable = Playlist.isExpandable(this, playlistTypesResource, playlistFilesResource);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms equals 24 hours and is passed as the MAX_AGE_MILLISECS extra; a
                // restored info dialog or pending fetch passes 0 instead.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || isInitializing) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The id string here is the same one expandPlaylist uses, so both ways of building
                // the list give it one identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                String savedPlaylistPath = "Podcast30501/podcast_playlist_648057_381207_30501";
                builder.id = savedPlaylistPath;
                int filesResId = R.array.Podcast30501_track_files;
                int titlesResId = R.array.Podcast30501_track_titles;
                int descriptionsResId = R.array.Podcast30501_track_descriptions;
                int typesResId = R.array.Podcast30501_track_types;
                builder = builder.addTracks(this, filesResId, titlesResId, descriptionsResId, typesResId);
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30501_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh launch during a running load, expandability is recomputed; after
            // recreation the restored flags are kept.
            if (savedInstanceState == null) {
                int playlistTypesResource = R.array.Podcast30501_track_types;
                int playlistFilesResource = R.array.Podcast30501_track_files;
                playlistExpandable = Playlist.isExpandable(this, playlistTypesResource, playlistFilesResource);
                needRefreshAction = playlistExpandable;
            }
            boolean playlistLoading = Podcast30501_PlaylistManager.isLoadingOrExpanding(this);
            if (playlistLoading) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist and cache service,
     * then scrolls to the saved listIndex. When playlist and service both exist, a pending
     * autoplay runs only if the service is stopped, or paused on a different playlist, so a paused
     * episode of this list is not restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            audioCacheService, R.layout.podcast_list_row_podcast30501));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int savedPosition = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when the service was busy and nothing played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request nothing is consumed and the method ends here.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Takes the mode from this playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Binds AudioService with the START action and starts, then binds, AudioCacheService through
     * the application context. If the cache service is still bound from before, it only reselects
     * and merges its cache files. Then each receiver whose field is null is created and registered
     * for its actions.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (audioServiceBound == false && audioServiceStarted == false) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            // bindService alone does not start the audio service; a service that is only bound
            // stops once every binding is gone, unless something such as playTrack's startService
            // started it.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheBound == false && audioCacheStarted == false) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it.
            startService(intent);
            bindService(intent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            String fn = "Podcast30501_cache.dat";
            audioCacheService.mergeFile(fn);
        }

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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity; the play state is not
     * checked, so a paused or stopped service also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isCurrent;
    }

    /**
     * Before Android M there is no runtime grant for system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Asks the playlist manager to load Podcast30501_playlist.json no older than maxAgeMillis; the
     * answer comes as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, which leads to expandPlaylist, or
     * ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.action.LOAD", null,
                this, Podcast30501_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30501_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists and clears the flag; with no item
     * yet, refreshProgressActive stays true so onCreateOptionsMenu starts the spinner once the
     * item appears.
     */
    private void showRefreshProgress() {
        boolean result;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            result = false;
        } else {
            result = true;
        }
        refreshProgressActive = result;
    }

    /**
     * Collapses the spinner if the item exists and clears the flag either way, so a later
     * onCreateOptionsMenu does not restart it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Places the list in the manager's static current-playlist slot before starting the SAVE
     * action, which is where the manager finds what to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.action.SAVE", null,
                this, Podcast30501_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30501_playlist.json");
        Podcast30501_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves scroll and playback position on every pause so they survive leaving the screen, and
     * clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set true when the framework asks for retained state during a configuration change; onPause
     * sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingInstance;

    /**
     * A primaryColor of -1 keeps the earlier toolbarSwatchColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the sync
     * task, unbinds both services, saves the cache and unregisters all receivers. The adapter's
     * cache snapshot is dropped before the cache service reference is nulled, so rows stop reading
     * a service this activity no longer holds.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Podcast30501_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if onServiceConnected has not run yet.
        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        // saveCache is called before the reference is cleared below; it is handed whatever
        // audioCacheService holds, null if the service never connected.
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * For expandable playlists, picks up manager work that finished while the screen was stopped:
     * an EXPANDED status leads to another expand, a SAVED status to a load with the 24-hour age
     * limit. AdLoader is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast30501_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * playlist with this screen's id and modes but no tracks goes through the static
     * current-playlist slot; the tracks come from the array ids in the extras. The answer arrives
     * as PLAYLIST_EXPANDED, which hides the spinner started here, or ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30501_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        String playlistUniqueName = "Podcast30501/podcast_playlist_648057_381207_30501";
        builder.id = playlistUniqueName;
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30501_Episode";
        Podcast30501_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30501_track_files);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30501_track_titles);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30501_track_descriptions);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30501_track_types);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30501_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Stores the info dialog fields, the pending fetch item, the refresh flags and the status text
     * for onCreate. The scroll offset is read from the live dialog only while it is shown;
     * otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(BundleKey.TRACK_INFO_PENDING_ITEM, pendingTrackItem);
        }
        outState.putString(BundleKey.TRACK_INFO_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BundleKey.TRACK_INFO_SHOWING, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(BundleKey.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(BundleKey.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BundleKey.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BundleKey.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BundleKey.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BundleKey.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BundleKey.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BundleKey.START_PROGRESS_WHEN_ACTION_READY, refreshProgressActive);
        outState.putBoolean(BundleKey.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BundleKey.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BundleKey.STATUS_TEXT, statusText);
    }

    /**
     * Runs the action chosen from the long-press menu by its group id. Track info opens the
     * progress dialog, which starts the fetch; ringtone groups go through the write-settings and
     * storage permission steps; download groups use the bound cache service or, without one, send
     * the same request as a startService intent with the uri in FROM_URI.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set by onCreateItemContextMenu. -1 marks an item
        // that belongs to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Setting pendingTrackItem before showDialog is required, because onPrepareDialog reads it
        // to choose which fetch to start.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DialogId.DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean logEvent = false;
        switch (groupId) {
            case 1:
                // The group number stays the pending group and permission request code through
                // each step and becomes the ringtone type at the end: group 1 gives type 1, group
                // 2 type 2 and group 3 type 4, matching RingtoneManager's ringtone, notification
                // and alarm constants.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares the same text buildNowPlayingText makes for the row; a missing row item
                // gets a toast and the method goes on to return true below.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        ActivityIdResolver.getActivityName(this, activityId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download-and-play: a fresh request code keeps this play PendingIntent distinct from
            // earlier ones, and it is passed to the cache service as the autoplay intent. Live
            // streams and local items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Plain download of a remote non-live track; the intent fallback sends AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Needs a bound cache service; without one, nothing is cancelled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Stream and play both call playTrack, which resumes from the saved progress for that
            // uri.
            case 14:
            case 15:
                playTrack(trackIndex);
                logEvent = true;
                break;
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Rewind resets the saved progress to 0 so the next playTrack sends SEEK_TO 0; for the
            // service's current track the player also seeks to 0 now. The rows are redrawn only
            // when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the cache service directly, or as a DELETE intent when it is not
            // bound; the DELETED broadcast later shows the toast.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Reaching this line counts as handled even when a guard above failed, so the listed
        // groups are not passed to the superclass.
        return true;
    }

    /**
     * Request codes 1 to 3 are the menu groups passed to requestPermissions; a grant sets the
     * saved track as ringtone type 1, 2 or 4. The pending pair is cleared afterward whatever the
     * outcome, including for other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Explains the need, then sends the user to the system write-settings page for this package;
     * onActivityResult resumes from the saved group and track when the user returns.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex) {
        pendingPermissionGroup = menuGroup;
        pendingPermissionItem = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // The package: uri opens the settings page for this package only.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
                        startActivityForResult(intent,
                                ActivityCodes.REQUEST_SYSTEM_SETTINGS_MANAGE_WRITE);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * The storage permission step. When write access to external storage is already granted, the
     * ringtone is set at once and the pending pair cleared; otherwise the system request is made,
     * behind a rationale dialog when Android advises one. The menu group is the request code so
     * onRequestPermissionsResult can pick the type.
     */
    private void requestRingtonePermission(int menuGroup, int trackIndex) {
        pendingPermissionGroup = menuGroup;
        pendingPermissionItem = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast30501.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // The result comes back through onRequestPermissionsResult with menuGroup as its
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroup);
            }
        } else {
            switch (menuGroup) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Background pass that corrects each track's cache record. A cached flag without its file is
     * cleared, a DOWNLOADED record is marked cached or reset to NONE by whether the file exists,
     * queued items are sent for download when allowed, and PLAYING or STREAMING marks move to
     * STOPPED except on the service's current track. It returns whether anything changed, and
     * onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] obj) {
            // A local copy keeps the service reference stable while onStop clears the field.
            final AudioCacheService audioCacheService = Podcast30501.this.audioCacheService;
            boolean stateCorrected = false;
            if (playlist != null && audioCacheService != null) {
                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                // The local name aside, this holds isDownloadAllowed, which gates sending queued
                // items to download below.
                boolean wifiOnly = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another list, the items are compared with
                    // AudioItem.empty(), and no row matches it as the current track.
                    AudioItem audioItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0;
                         i < trackCount && isCancelled() == false;
                         i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(audioItem);
                            if (audioCacheService.isInMap(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // A cached record whose file is missing, or whose storage is
                                // unavailable, loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean externallyAvailable = externalStorageAvailable &&
                                            fileExists(cacheItem.fileName);
                                    if (!externallyAvailable) {
                                        stateCorrected = true;
                                        audioCacheService.setCached(fromUri, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean externallyAvailable = externalStorageAvailable &&
                                            fileExists(cacheItem.fileName);
                                    if (!externallyAvailable) {
                                        stateCorrected = true;
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        stateCorrected = true;
                                        audioCacheService.setCached(fromUri, true);
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records are sent to download only when downloads are
                                // allowed and the item is a remote, non-live track.
                                if (wifiOnly && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track is reset to STOPPED.
                                    if (isCurrent == false || isCurrentTrack == false) {
                                        stateCorrected = true;
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, unchanged otherwise.
                            if (isCurrent && isCurrentTrack) {
                                CacheItem.CacheState newState = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    stateCorrected = true;
                                    audioCacheService.setStatus(fromUri, newState);
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service connected only the file checks run; play states are
                    // left as they are.
                    int trackCount = playlist.size();
                    for (int i = 0;
                         i < trackCount && isCancelled() == false;
                         i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCacheService.isInMap(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean externallyAvailable = externalStorageAvailable && fileExists(cacheItem.fileName);
                                    if (externallyAvailable) {
                                        continue;
                                    }
                                    stateCorrected = true;
                                    audioCacheService.setCached(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean externallyAvailable = externalStorageAvailable && fileExists(cacheItem.fileName);
                                    if (!externallyAvailable) {
                                        stateCorrected = true;
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        stateCorrected = true;
                                        audioCacheService.setCached(fromUri, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(stateCorrected);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Results of a cancelled task are dropped, and nothing is redrawn when no record changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (isCancelled() == false &&
                    result &&
                    recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Each call cancels the previous task and replaces the field, so onStop cancels the only one left.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            // On Android 3.0 and later execute uses AsyncTask's serial executor, so a newer task
            // waits until the one cancelled above has returned.
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Reacts to cache broadcasts: a status change redraws the rows, a deletion of a track in this
     * playlist shows a toast, a reload of either cache file reruns the sync, and a non-empty error
     * message is shown as a toast.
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
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast30501.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // Only the two cache files this screen uses trigger a resync and redraw.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast30501_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                String query = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (query != null && query.length() > 0) {
                    Toast.makeText(Podcast30501.this, query, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist; then state changes redraw
     * rows, position changes move the seek bar and time label, and errors show in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The test runs before the action is read, so even errors from another playlist's
            // playback are not shown here.
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    // The bar's maximum is reset from the service's duration on every position
                    // update, so a new track's length is picked up without a separate step.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        String text = TimeFormatter.formatMillis(seekPosition);
                        timeCurrentView.setText(text);
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                // setStatusText also stores the message in statusText, so it is kept across
                // recreation.
                String text = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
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
     * Takes results from the playlist manager: a loaded or expanded list replaces this one with
     * repeat OFF and the current shuffle mode, is aligned with the service and shown; a load that
     * found nothing starts an expand; an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is handed the new list only
                // when it had none or already held this playlist.
                boolean playlistSync = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the old list's shuffle mode carries over to
                // the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast30501_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // Only the loaded branch saves here; the expanded branch relies on
                    // SAVE_AFTER_EXPANDING set in expandPlaylist.
                    savePlaylist();
                    if (playlistSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistSync = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast30501_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (playlistSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a name that PlaylistStatus does
                    // not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track over to a reloaded copy of its playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service's list differs from this activity's playlist but describes the same
        // playlist, the current index is found again from the service's playing item, first by
        // item, then by uri, and set on the new list. The playback state is copied whenever the
        // service has a list, and the service ends up holding newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null) {
                Playlist.prepare();
                if (!previousPlaylist.sameAs(playlist)) {
                    if (!previousPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldTrackIndex = previousPlaylist.getCurrentIndex();
                    // The old index is kept only when its item is still the service's current
                    // item. Example: old index 4 while the service now plays the item found at 2
                    // in the new list gives index 2.
                    if (oldTrackIndex == -1 ||
                            !AudioItem.areSame(previousPlaylist.getItem(oldTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            oldTrackIndex = newPlaylist.indexOf(activeTrack);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(activeTrack.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // Copied even when the index transfer above was skipped because the lists were the
                // same.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets the current index, hands the playlist to the service and sends a play intent for
     * trackIndex, adding the cache service's saved progress for that uri as SEEK_TO when it is 0
     * or more. Nothing is sent when the adapter has no item at that index or the service is not
     * connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A negative progress value sends no SEEK_TO extra.
                int position = audioCacheService.getDownloadProgress(audioItem.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            trackTitleView = null;
            // The play intent also serves as the bind request when the service is not bound yet.
            if (audioServiceBound == false) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks mounted external storage, the item and the device before asking SetRingtoneService to
     * install the track. Live streams are refused for every type, and the ringtone type is refused
     * on a device reporting no phone type; a null TelephonyManager counts as ready.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean externalStorageAvailable =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telMgr = (TelephonyManager) getSystemService(
                            Context.TELEPHONY_SERVICE);
                    boolean serviceReady = telMgr == null
                            || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!serviceReady && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item);
                    String folder = playlist.folder;
                    intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", folder);
                    intent.putExtra(
                            "com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than RingtoneManager's ringtone,
     * notification and alarm constants, so callers pass only 1, 2 or 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
     * shows a non-empty status in the single reused toast; the menu items pass null and show no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // This preferences file is named after SoundBoardActivity, so any reader of REPEAT_MODE in
        // that file sees the value written here.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev381207.app648057.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            if (status != null && status.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(status);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText, which is saved and restored, and shows it in the track title
     * view when the layout has one.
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
     * Keys shared by onSaveInstanceState and onCreate; both sides must use the same constant for a
     * value to come back after recreation.
     */
    private static class BundleKey {
        public static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
        public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        public static final String TRACK_INFO_PENDING_ITEM = "GettingTrackInfo";
        public static final String TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";
        public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        public static final String TRACK_INFO_YEAR = "TrackInfoYear";
        public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        public static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        public static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        public static final String STATUS_TEXT = "StatusText";
    }

    private String statusText;
    private int toolbarSwatchColor;
    private boolean shareActionEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheSnapshot currentStatusItem;
    int activityId = -1;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static class ActivityCodes {
        public static final int REQUEST_SYSTEM_SETTINGS_MANAGE_WRITE = 50;
    }

    /**
     * Managed dialog ids used by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static class DialogId {
        public final static int DIALOG_GETTING_TRACK_INFO = 3,
                DIALOG_TRACK_INFO = 2;
    }

    private boolean blinkVisible = false;
    /**
     * Both are set in onCreate, and several methods read recyclerView's adapter without checking
     * the view for null, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the info dialog should be visible: set by showTrackInfo, cleared by the dialog's
     * OK and cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
}
