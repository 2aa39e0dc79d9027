/*
 * Shows a podcast playlist in a RecyclerView and drives playback, download caching, track info
 * dialogs, sharing and ringtone setting for its items. onCreate either builds the playlist from
 * string-array resources or asks Podcast30270_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver later installs the result through onPlaylistReady. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers; onStop saves
 * state, unbinds both services and unregisters the receivers, so the service fields are only
 * usable between those two calls. The two ServiceConnection callbacks reconcile this activity's
 * playlist with the one the service holds and start a CacheRefreshTask that checks each item's
 * cache entry against files on storage and the player's state. Context menu entries carry the
 * action in their group id and the playlist index in their item id, and onContextItemSelected
 * decodes that pair.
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

/**
 * Acts as the click listener for the player buttons and, through PlaylistAdapter, as the listener
 * for row clicks and row context menus, so the adapter is always constructed with this activity
 * passed twice (see refreshList).
 */
public class Podcast30270 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
	PlaylistAdapter.ContextMenuListener
{
	// Instance data

	protected RecyclerView recyclerView;
	/**
	 * Kept so saveListPosition can read the first fully visible row and refreshList can scroll
	 * back to it from the "listIndex" preference.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable and saved in instance state so a recreated activity keeps the item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set by showRefreshProgress when no refresh menu item exists yet, so onCreateOptionsMenu can
	 * start the progress once the item is created; also saved as "StartProgressWhenActionReady".
	 */
	private boolean progressShown;
	/**
	 * Captured in onCreateOptionsMenu and null when the refresh item was removed;
	 * showRefreshProgress and hideRefreshProgress expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 until onCreate resolves it through ActivityIdResolver; used as the fallback name in
	 * shared text when no track text can be built.
	 */
	int activityId = -1;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean retainingInstance;
	/**
	 * Read from PodcastPreferences in onStart each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The playlist shown in the list; it can be replaced by the service's own instance in
	 * onServiceConnected or by the manager's current playlist in onPlaylistReady, after which the
	 * adapter is repointed.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheStatusMap;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) carried across the permission dialogs
	 * and system screens; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index that the pending ringtone request applies to; -1 when none, reset together
	 * with pendingRequestCode.
	 */
	private int pendingItemId = -1;
	/**
	 * Created once by setRepeatMode and reused, so repeated taps on the repeat control replace the
	 * visible text instead of queueing new toasts.
	 */
	private Toast toast = null;
	@SuppressWarnings("FieldCanBeLocal")
	private TextView trackTitleView;
	/**
	 * Looked up lazily from R.id.time_current by the updaters and receivers, since it may be null
	 * until first needed.
	 */
	private TextView currentTimeView;
	@SuppressWarnings("FieldCanBeLocal")
	private SeekBar seekBar;
	private int lastSeekPosition = -536870913;
	private int savedSeekPosition = -536870913;

	/**
	 * Non-null only after playerConnection has connected; onDestroy clears it. Every caller checks
	 * for null before use.
	 */
	private AudioService audioService;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean audioCacheStarted;
	
	/**
	 * The three receiver fields are non-null only while registered; onStart registers each once
	 * and onStop unregisters and clears it, so the null check prevents double registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Set by cacheConnection and cleared in onStop; the adapter and CacheRefreshTask read cache
	 * state through it.
	 */
	private AudioCacheService audioCacheService;
	@SuppressWarnings("FieldCanBeLocal")
	private CacheRefreshTask cacheTask;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * serviceBound turns true in onServiceConnected, while serviceStartRequested marks that
	 * bindService was already called; onStop unbinds when either is set so a bind still in flight
	 * is also released.
	 */
	private boolean serviceBound = false;
	/**
	 * Together with audioCacheStarted, ensures the cache service is started and bound once per
	 * onStart/onStop cycle.
	 */
	private boolean audioCacheBound;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean serviceStartRequested = false;
	
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding by the
	 * playlist manager; controls loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both a playlist and the service are available; consumed
	 * by onServiceConnected or refreshList.
	 */
	private boolean pendingAutoPlay;
	/**
	 * These three flags gate context menu groups 1, 2 and 3; when a flag is false the selection
	 * breaks out of the switch and is reported as handled without any action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled controls the Share row action in the context menu; showShareAction controls
	 * whether the toolbar share item is kept.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * True while the track info dialog (id 2) is meant to be visible; the dialog's OK and cancel
	 * handlers clear it and onPrepareDialog only fills the view while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text shown in dialog 2; showTrackInfo fills them,
	 * onPrepareDialog reads them and they survive recreation through onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose track info is being fetched; saved as "GettingTrackInfo" so a recreated
	 * activity knows a lookup was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata lookup; cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared against item URIs by isNewHtml; when a live stream's URI equals it, the stream
	 * lookup is skipped and empty stream info is shown. Written to and read from instance state as
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private int toolbarColor;

	/**
	 * Last text passed to setStatusText, kept so onCreate can put it back on the title view after
	 * recreation.
	 */
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Created during construction, so it posts to the thread that creates the activity;
	 * showTrackInfo and onPrepareDialog use it to run dialog work after the current call returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index passed as the "AutoPlayTrack" extra on a fresh launch; -1 means no auto-play. It
	 * takes precedence over pendingAutoPlay and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	
	private static boolean downloadEnabled = true;
	
	/**
	 * Connection to AudioService; on connect it decides whose playlist wins, refreshes cache state
	 * and performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // service; get() can return null, which the check below handles.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            
            if (playlist != null && audioService != null)
            {
                // If the service already holds a non-empty playlist and it is the same playlist as
                // ours, the service's instance replaces ours so both share one current index and
                // state; a different non-empty playlist is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    //	The service already has a playlist loaded, so make ours match it, but only
                    //	if it represents the same playlist which ours does
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The same player type value 2 is written here and before every playback
                        // intent in this activity.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        
                        //	Point adapter at the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    //	Set the service's playlist to match our own
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                
                //	Since the playlist may have changed, refresh the cache state of its items
                if (cacheTask != null)
                    cacheTask.cancel(true);
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null)
                    cacheTask.execute();
                
                //	Check for auto-play
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
	
            // onPrepareOptionsMenu only shows the jump-to-current-track item once audioService is
            // set, so the menu is rebuilt after connecting.
            supportInvalidateOptionsMenu();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
    /**
     * Connection to AudioCacheService; on connect it selects the cache files, attaches the adapter
     * to the cache and starts a CacheRefreshTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            
            // audio_cache.dat is selected first and Podcast30270_cache.dat merged into it; onStart
            // repeats the same two calls in the same order when the service is already bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast30270_cache.dat");
            
            // Marks the player active when it is already working on our playlist.
            if (audioService != null && playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist))
                {
                    audioService.setActive(true);
                }
            }
            
            //	Point adapter at the cache service
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSnapshot(audioCacheService);
            
            if (cacheTask != null)
                cacheTask.cancel(true);
            // The cache map may have changed while unbound, so the items are checked again.
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null)
                cacheTask.execute();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears the local cache references so no code uses state from a service that is gone.
            audioCacheBound = false;
            cacheStatusMap = null;
            
            //	Detach the adapter from the cache service
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSnapshot(null);
        }
    };
    
    /**
     * Each run flips the time label between visible and invisible, so two runs make one blink; it
     * does nothing until the label has been looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            //	Blink the current time display
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Copies the player position into the seek bar and time label, then reschedules itself one
     * second later while the service is still playing, so the updates stop when playback pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService == null) return;
            
            if (seekBar != null)
            {
                int pos = audioService.getCurrentPosition();
                // A position of -1 shows "0:00" instead of formatting the position.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatMillis(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }
                
                if (audioService.isPlaying())
                    seekBar.postDelayed(Podcast30270.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the PendingIntent that starts playback of trackIndex once a download finishes;
     * onContextItemSelected passes it to the cache service for "Download and play".
     */
    static PendingIntent buildPlayIntent(
            final Context context,
            final Playlist playlist,
            final int trackIndex,
            final String notificationTitle,
            final int requestCode)
	{
		// The outer intent targets AudioService with the PLAY action and carries track index,
		// player type, playlist id, the manager's action prefix and, when non-empty, the
		// notification title.
		final Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

		// A null playlist simply omits the PLAYLIST_ID extra; the track index is still sent.
		if (playlist != null)
			playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
		
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast30270_PlaylistManager.getActionPrefix());
		if (notificationTitle != null && !notificationTitle.isEmpty())
			playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", notificationTitle);

		// A load request for the saved playlist file is wrapped and attached below as
		// PLAYLIST_LOAD_INTENT, so the play intent carries its own way to load the playlist file.
		final Intent playlistLoadIntent = Podcast30270_PlaylistManager.createLoadIntent(context, "Podcast30270_playlist.json");
		// Each nested load intent gets a fresh IdGenerator request code. PendingIntents whose
		// intents differ only in their extras count as the same one when the request code also
		// matches, and with FLAG_IMMUTABLE alone the existing one keeps its old extras. Distinct codes keep
		// each load intent separate.
		final PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context,
			IdGenerator.nextId(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE);

		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

		// The same rule applies to this outer intent, so callers must pass a request code that is
		// unique per download, as onContextItemSelected does with IdGenerator.nextId().
		return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * Opens the episode screen for the tapped row after an interstitial; negative indexes, such as
	 * a row without an adapter position, are ignored.
	 */
	@Override
	public void onEpisodeClick(int index)
	{
		if (index < 0)
			return;
		
		Intent intent = new Intent(Podcast30270.this, Podcast30270_Episode.class);
		// CLEAR_TOP brings an existing episode activity to the front instead of stacking another
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		
		// The playlist is published through the manager before launch, and the intent carries only
		// the track index.
		Podcast30270_PlaylistManager.setCurrentPlaylist(playlist);
		
		//	The launcher starts the episode activity once the ad is done
		ActivityLauncher launcher = new ActivityLauncher(Podcast30270.this, intent);
		AdLoader.showInterstitial(Podcast30270.this, launcher);
	}
	
	/**
	 * Builds the row's context menu; each entry's group id names the action and its item id is the
	 * playlist index, which onContextItemSelected decodes. Groups used: 11 download and play, 12
	 * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 6
	 * track info, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null)
			return;
		
		// An out-of-range index yields an empty menu rather than a menu for the wrong item.
		if (!playlist.isValidIndex(index))
			return;
		
		AudioItem item = playlist.getItem(index);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service, only the track info and share entries are added.
		if (audioCacheService != null)
		{
			boolean isMatch;
			
			// This branch covers remote downloadable items not yet cached; everything else
			// (cached, local or not downloadable) goes to the else branch below.
			if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
			{
				//	Downloadable items which aren't in the cache get to see the download and stream actions
				if (downloadEnabled)
				{
					final String downloadUri = item.uri;
					final CacheItem.CacheState state = audioCacheService == null ? CacheItem.CacheState.NONE : audioCacheService.getStatus(downloadUri);
					// Download is offered only when the item is not queued, downloading,
					// downloaded or playing; for example state NONE or STOPPED allows it, while
					// QUEUED does not.
					final boolean notDownloading = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					final boolean canDownload = audioCacheService != null && notDownloading;

					if (canDownload)
					{
						final String cacheUri = item.uri;
						// Download and play is hidden while the item is streaming, though plain
						// download stays available.
						if (audioCacheService.getStatus(cacheUri) != CacheItem.CacheState.STREAMING)
						{
							menu.add(
								11,		//	Download and play
								index, 
								0, 
								R.string.audio_context_menu_download_and_play);
						}
						
						menu.add(
							12,		//	Download
							index,
							0,
							R.string.audio_context_menu_download);
					}
				}
				
				//	Cancelling is only available if the item is being downloaded
				final String cancelDownloadUri = item.uri;
				// Only an active DOWNLOADING state allows cancelling; a QUEUED item does not get
				// this entry.
				final boolean downloading = audioCacheService != null && audioCacheService.getStatus(cancelDownloadUri) == CacheItem.CacheState.DOWNLOADING;
				if (downloading)
				{
					menu.add(
						13,		//	Cancel download
						index,
						0,
						R.string.audio_context_menu_cancel_download);
				}
				
				//	Streaming is available as long as the item isn't being streamed, downloaded or played
				final String streamUri = item.uri;
				final CacheItem.CacheState streamState = audioCacheService == null ? CacheItem.CacheState.NONE : audioCacheService.getStatus(streamUri);
				// Stream is offered unless the item is already streaming, downloading, downloaded
				// or playing.
				final boolean canStream = audioCacheService != null && streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
				
				if (canStream)
				{
					menu.add(
						14,		//	Stream only
						index,
						0,
						R.string.audio_context_menu_stream);
				}
				
				// True only when the service is playing this same playlist and the row is its
				// current index, so pause and stop act on the track actually loaded in the player.
				isMatch = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				
				if (isMatch && audioService.isPlaying())
				{
					menu.add(
						16,		//	Pause
						index,
						0,
						R.string.audio_context_menu_pause);
				}
				
				// Stop appears for the current item while playing or paused; rewind additionally
				// needs a position above zero.
				if (isMatch && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(
						17,		//	Stop
						index,
						0,
						R.string.audio_context_menu_stop);
					
					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(
							18,		//	Rewind
							index,
							0,
							R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getDownloadProgress(item.uri) > 0)
				{
					menu.add(
						18,		//	Rewind
						index,
						0,
						R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				// Items here are cached, local or not downloadable, so they get plain play
				// controls instead of download choices.
				isMatch = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				
				// Here the playback state is read from playlist.playbackState rather than from the
				// service's own flags, as the branch above does.
				AudioService.PlaybackState state = playlist.playbackState;
				
				//	Show Play unless this item is the one currently playing
				if (!isMatch || state != AudioService.PlaybackState.Playing)
				{
					menu.add(
						15,		//	Play
						index,
						0,
						R.string.audio_context_menu_play);
				}
				
				if (isMatch)
				{
					// Pause also covers Preparing, so a track that is still buffering can be
					// paused.
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
					{
						menu.add(
							16,		//	Pause
							index, 
							0, 
							R.string.audio_context_menu_pause);
					}
					
					// Stop is offered for any state other than Stopped, including paused and
					// preparing.
					if (state != AudioService.PlaybackState.Stopped)
					{
						menu.add(
							17,		//	Stop
							index,
							0,
							R.string.audio_context_menu_stop);
					}
					
					if (audioService != null && audioService.getCurrentPosition() > 0)
					{
						menu.add(
							18,		//	Rewind
							index,
							0,
							R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getDownloadProgress(item.uri) > 0)
				{
					menu.add(
						18,		//	Rewind
						index,
						0,
						R.string.audio_context_menu_rewind);
				}

				// Delete is offered only when the cache holds a file for the item.
				if (item != null && audioCacheService.isCached(item.uri))
				{
					menu.add(
						19,		//	Delete from cache
						index,
						0,
						R.string.audio_context_menu_delete);
				}
			}
		}

		// Track info is always added, and share only when shareEnabled is set.
		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		if (shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}
	
	/**
	 * Second step of setting a sound: stores the request and, when WRITE_EXTERNAL_STORAGE is
	 * missing, asks for it (via a rationale dialog if the platform suggests one);
	 * onRequestPermissionsResult finishes the job with the same request code. When already
	 * granted, it dispatches at once, for example code 2 with index 5 sets item 5 as the
	 * notification sound.
	 */
	private void requestStoragePermissionThenSave(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemIndex;
		int permissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionGranted != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// The dialog's OK button re-requests with pendingRequestCode, which still holds
				// requestCode because it was stored above.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast30270.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining clears the pending request so a later permission
									// result cannot act on a stale index.
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					});
				return;
			}
			
			// Without a rationale the system request runs directly; the pending values stay set
			// until onRequestPermissionsResult clears them.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		
		switch (requestCode)
		{
			case 1:		//	Ringtone
				setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:		//	Notification
				setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:		//	Alarm
				setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		
		// After a direct dispatch nothing is pending any more.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file, passing the maximum
	 * acceptable age in milliseconds; PlaylistManagerReceiver handles the outcome, and a
	 * PLAYLIST_NOT_LOADED broadcast falls back to expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.action.LOAD", null, this, Podcast30270_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30270_playlist.json");
		loadIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}
	
	/**
	 * Installs the manager's current playlist after a load or expansion: repeat is forced to OFF,
	 * shuffle mode is carried over, the service is synced, the list refreshed, and optionally the
	 * playlist saved and handed to the service.
	 */
	private void onPlaylistReady(final boolean isCurrentPlaylist, final boolean save)
	{
		final Playlist.RepeatMode savedMode = Playlist.RepeatMode.OFF;
		// Read before the playlist field is replaced below, so the shuffle mode comes from the
		// previous playlist, or from the service or SEQUENTIAL when there was none.
		final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
		
		//	Set current playlist
		final Playlist currentPlaylist = Podcast30270_PlaylistManager.getCurrentPlaylist();
		if (currentPlaylist != null)
		{
			playlist = currentPlaylist;
			playlist.repeatMode = savedMode;
			playlist.shuffleMode = savedShuffleMode;
			syncServicePlaylist(playlist);
			
			refreshList();
			if (save)
				savePlaylist();
			if (isCurrentPlaylist)
			{
				// Both callers compute isCurrentPlaylist as false whenever audioService is null,
				// so this dereference only happens with a bound service.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
			}
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Hands newPlaylist to the service, first carrying over the service's current track and
	 * playback state when the service holds another instance of the same playlist. When the
	 * service holds a different playlist, it returns without replacing it.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			// When the service instance is not sameAs our current field, the current index must be
			// found again in newPlaylist.
			if (!servicePlaylist.sameAs(playlist))
			{
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				
				//	Carry the service's current track over to the new playlist
				int index = servicePlaylist.getCurrentIndex();
				// The service's index is trusted only if the item at that index is still the item
				// playing; otherwise the playing item is searched in newPlaylist by identity, then
				// by URI. For example, index 4 playing an item that now sits at 6 gives
				// setCurrentIndex(6).
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						if (index == -1)
							index = newPlaylist.indexOfUri(current.uri);
					}
					else
					{
						index = -1;
					}
				}
				
				// An index of -1 or past the end leaves newPlaylist's current index as it was.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The playlist's playbackState field is what the context menu reads, so it is copied
			// from the service here.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}
	
	/** The stream result of its track info piece. */
	void startPlayer(final AudioItem item, final StreamInfo streamInfo)
	{
		// Delegates to showTrackInfo, which shows the stream details in dialog 2.
		showTrackInfo(item, streamInfo);
	}

	/** Forgets the finished lookup, before a track info piece fills the fields. */
	void updateNotification()
	{
		// Only clears the lookup reference; the dialog is shown by showTrackInfo.
		metadataTask = null;
	}

	void sendTrackInfoListBroadcast()
	{
		// Resets the saved scroll offset so the next track info dialog opens at the top.
		trackInfoScrollY = 0;
	}

	/** Forgets the item whose info is shown, so a later onSaveInstanceState records no lookup. */
	void sendTrackInfoBroadcast()
	{
		// After this, onSaveInstanceState no longer writes "GettingTrackInfo".
		pendingTrackItem = null;
	}

	/**
	 * Ends a metadata lookup and shows dialog 2 for item; the field updates and dialog calls are
	 * posted to the handler, so this can be called from a listener and the UI work still runs on
	 * the handler's thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
					@Override
					public final void run()
					{
						// Removes the "Getting track info" progress dialog (id 3) before showing
						// the result.
						removeDialog(3);
						
						// Stream details are shown only for real stream info; an empty result or
						// null falls back to the item's own title.
						if (streamInfo != null && streamInfo != StreamInfo.empty())
						{
							String separator = System.getProperty("line.separator");
							// A non-empty song title is appended after a blank line; for example
							// title "Live" with song "Tune" gives "Live", an empty line, then
							// "Tune".
							trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
							
							String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
							status += separator;
							
							String listeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
							listeners += separator;
							
							String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
							peakListeners += separator;
							
							String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
							maxListeners += separator;
							
							String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
							
							// Five lines: online or offline status, current and unique listeners,
							// peak, maximum and bitrate, with the last line having no trailing
							// separator.
							trackInfoShoutcast = status + listeners + peakListeners + maxListeners + bitrate;
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						
						// Artist, album and year are cleared so onPrepareDialog hides those
						// sections for this item.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// showDialog(2) leads to onCreateDialog on first use and onPrepareDialog
						// every time, which copies these fields into the view.
						showDialog(2);
						isNewHtml(item.uri);
					}
				});
		}
	}
	
	/**
	 * False without a cache service or with a null or empty name; otherwise checks whether the
	 * file at the cache service's path exists on disk.
	 */
	private boolean isCachedFilePresent(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0
			&& new File(audioCacheService.getFilePath(filename)).exists();
	}
	
	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item and a non-live item,
	 * showing a toast and stopping at the first failure; then passes the item, folder and type to
	 * SetRingtoneService.
	 */
	private void setAsRingtoneOrSound(int index, int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null)
		{
			Toast.makeText(
				this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		if (playlist.isValidIndex(index))
			item = playlist.getItem(index);
		
		if (item == null)
		{
			Toast.makeText(
				this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item.type.isLiveStream())
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		
		boolean onWifi = false;
		// A phone type of NONE is treated as a device without telephony, which blocks only the
		// ringtone type; notification and alarm sounds still proceed.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			switch (telephonyManager.getPhoneType())
			{
				case TelephonyManager.PHONE_TYPE_NONE:
					onWifi = true;
					break;
				default:
					break;
			}
		}
		
		if (onWifi && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(
				this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}
		
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", type);
		// SetRingtoneReceiver is registered for this service's RINGTONE_SET and ERROR broadcasts.
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to display names for error toasts; any other value
	 * throws IllegalArgumentException, so callers must pass only those three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int id = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	
	/**
	 * Applies a repeat mode to the service and the playlist, stores its enum name under
	 * REPEAT_MODE, and shows toastMessage when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit() writes synchronously on the calling thread.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toastMessage != null && toastMessage.length() > 0)
			{
				// The toast is built once with empty text and then updated, so a second tap
				// replaces the first message.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				
				if (toast != null)
				{
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String buildAnalyticsEvent()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * True only when both the service and a playlist exist and the service holds the same
	 * playlist; the transport buttons and AudioServiceReceiver use it to decide whether the
	 * service's state concerns this screen.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean matching = false;

		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			matching = playlist.isSamePlaylist(servicePlaylist);
		}

		return matching;
	}
	
	/**
	 * Plays the row at index: makes it current, hands the playlist to the service and starts it
	 * with a PLAY intent. The item is read through the adapter, so nothing is played before
	 * refreshList has set one.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
			
			// A stored progress of 0 or more is sent as SEEK_TO; for example 90000 resumes at that
			// position, while -1 starts from the beginning.
			if (audioCacheService != null)
			{
				int position = audioCacheService.getDownloadProgress(item.uri);
				if (position >= 0)
					intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
			}
			
			startService(intent);

			// Forces setStatusText to look the title view up again.
			trackTitleView = null;
			
			// startService already ran above; the bind only connects this activity so
			// playerConnection can deliver the service reference.
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Stores the text so onSaveInstanceState can keep it, and shows it on the track title view
	 * once that view can be found.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * False for null or for the URI recorded in lastBadHtml, which makes onPrepareDialog skip the
	 * stream lookup for that URI.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Checks every playlist item's cache entry off the main thread, then redraws the list if
	 * anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object... ignored)
		{
			boolean resetAdapter = false;
			// The field is read once so the whole scan uses one reference even if onStop clears
			// the field mid-run.
			final AudioCacheService audioCacheService = Podcast30270.this.audioCacheService;
			if (playlist != null && audioCacheService != null)
			{
				// Storage and network availability are read once per scan rather than per item.
				final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				final boolean networkAvailable = StorageUtils.isDownloadAllowed();
				
				if (audioService != null)
				{
					final boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used so no row
					// matches the current item.
					final AudioItem currentItem = servicePlaylistMatches ? audioService.getCurrentItem() : AudioItem.empty();
					final int playlistCount = playlist.size();
					
					// The loop checks isCancelled on every step, so cancelling in onStop or before
					// a new scan stops it early.
					for (int index = 0; index < playlistCount && !isCancelled(); ++index)
					{
						final AudioItem item = playlist.getItem(index);
						if (item == null)
							continue;
						
						final String uri = item.uri;
						final boolean matchesCurrent = item.isSameAs(currentItem);
						
						if (audioCacheService.isInMap(uri))
						{
							final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							
							//	Clear the downloaded flag if the cached file is gone
							if (cacheItem.cached)
							{
								final boolean deleted = !(storageAvailable && isCachedFilePresent(cacheItem.fileName));
								if (deleted)
								{
									audioCacheService.setCached(uri, false);
									resetAdapter = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								//	Mark finished downloads as downloaded if their file exists, otherwise reset them
								final boolean exists = storageAvailable && isCachedFilePresent(cacheItem.fileName);
								
								if (exists)
								{
									audioCacheService.setCached(uri, true);
								}
								else
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								resetAdapter = true;
							}
							
							//	Resume download if networking is available while still QUEUED
							final CacheItem.CacheState state = cacheItem.state;
							// A queued item resumes downloading when downloads are allowed, unless
							// it is a live stream or not downloadable.
							if (networkAvailable && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									audioCacheService.download(item.uri, false);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								if (!servicePlaylistMatches || !matchesCurrent)
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									resetAdapter = true;
								}
							}
						}
						
						//	Mirror the service's state on the current item
						if (servicePlaylistMatches && matchesCurrent)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
									audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								else
									audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
							else if (audioService.isPaused())
							{
								audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							}
							else
							{
								continue;
							}
							resetAdapter = true;
						}
					}
				}
				else
				{
					final int playlistCount = playlist.size();
					for (int index = 0; index < playlistCount && !isCancelled(); ++index)
					{
						final AudioItem item = playlist.getItem(index);
						if (item == null)
							continue;
						
						final String uri = item.uri;
						if (audioCacheService.isInMap(uri))
						{
							final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							
							//	Clear the downloaded flag if the cached file is gone
							if (cacheItem.cached)
							{
								final boolean deleted = !(storageAvailable && isCachedFilePresent(cacheItem.fileName));
								if (deleted)
								{
									audioCacheService.setCached(uri, false);
									resetAdapter = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								final boolean exists = storageAvailable && isCachedFilePresent(cacheItem.fileName);
								
								if (exists)
								{
									audioCacheService.setCached(uri, true);
								}
								else
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								resetAdapter = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				final AudioCacheService svc = audioCacheService;
			}
			
			// Boxed because the task is a raw AsyncTask whose result is Object; onPostExecute
			// casts it back.
			return new Boolean(resetAdapter);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			//	Reset the adapter, but only if requested
			Boolean resetAdapter = (Boolean)result;
			// A cancelled task skips the redraw, so only the newest scan updates the list.
			if (!isCancelled() && resetAdapter && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles the player buttons by view id: transport buttons send actions to AudioService, while
	 * the shuffle and repeat indicators change the modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		final int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
				startService(intent);
				
				buildAnalyticsEvent();
				String activityTitle = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays our playlist, previous goes to the service; otherwise only
			// the local current index moves and the list is redrawn, without starting playback.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE on the playlist only; unlike repeat, the
			// service and preferences are not updated here.
			Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
			
			int toastId = 0;
			if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				currentShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastId = R.string.audio_shuffle_is_on;
			}
			else
			{
				currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastId = R.string.audio_shuffle_is_off;
			}
			
			String toastMessage = getString(toastId);
			if (playlist != null)
				playlist.shuffleMode = currentShuffleMode;
			Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing playlist
			// counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			String toastMessage = "";
			switch (repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					toastMessage = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, toastMessage);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					toastMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, toastMessage);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					toastMessage = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, toastMessage);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Decodes the entries built by onCreateItemContextMenu: the group id picks the action and the
	 * item id is the playlist index; an id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId())
		{
			// Play and Stream only both go through playTrack.
			case 15:		//	Play
			case 14:		//	Stream only
			{
				playTrack(id);
				buildAnalyticsEvent();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}

			case 11:		//	Download and play
			{
				if (playlist == null)
					break;
				
				AudioItem current = playlist.getItem(id);
				if (current == null || !current.isDownloadable() || current.type.isLiveStream())
					break;
				
				// A fresh request code for each download keeps its PendingIntent separate from
				// those of earlier downloads.
				int requestCode = IdGenerator.nextId();
				PendingIntent pendingIntent = buildPlayIntent(this, playlist, id, current.title, requestCode);
				if (pendingIntent != null)
				{
					// With the cache service bound it is called directly; otherwise the same
					// request is sent as a DOWNLOAD intent with AUTOPLAY set and the play intent
					// attached.
					if (audioCacheService != null)
						audioCacheService.startDownload(current.uri, false, true, pendingIntent);
					else
					{
						final String uri = current.uri;
						Intent cacheIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", uri);
						cacheIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(cacheIntent);
					}
				}
				else
				{
					Toast.makeText(
						this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
					break;
				}
				
				buildAnalyticsEvent();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}
			
			case 12:		//	Download
			{
				if (playlist == null)
					break;
				
				AudioItem current = playlist.getItem(id);
				if (current == null || !current.isDownloadable() || current.type.isLiveStream())
					break;
				
				// A direct call is used when the cache service is bound; otherwise a DOWNLOAD
				// intent with AUTOPLAY false is sent.
				if (audioCacheService != null)
				{
					audioCacheService.download(current.uri, false);
					break;
				}
				
				final String uri = current.uri;
				final Intent cacheIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", uri);
				cacheIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
				startService(cacheIntent);
				break;
			}
			
			case 13:		//	Cancel download
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem current = playlist.getItem(id);
					if (current != null)
						audioCacheService.cancelDownload(current.uri);
				}
				break;
			}
			
			// For the playing item the player seeks to 0 and the stored progress is cleared; for
			// any other item only the stored progress is cleared. Either way the rows are redrawn.
			case 18:		//	Rewind
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							String uri = playlist.getUri(id);
							audioCacheService.setProgress2(uri, 0);
						}
						
						changed = true;
					}
					else if (audioCacheService != null)
					{
						String uri = playlist.getUri(id);
						audioCacheService.setProgress2(uri, 0);
						changed = true;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			
			case 16:		//	Pause
			{
				// Pause and stop act only when the row is the current item of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			
			case 17:		//	Stop
			{
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			
			case 19:		//	Delete from cache
			{
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(id);
					if (current == null)
						break;
					
					// Deleting goes through the bound service when possible, else through a DELETE
					// intent.
					if (audioCacheService != null)
					{
						audioCacheService.deleteFile(current.uri);
						break;
					}
					
					Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", current.uri);
					startService(intent);
				}
				break;
			}
			
			case 6:		//	Track info
			{
				if (playlist == null) break;
				
				AudioItem current = playlist.getItem(id);
				if (current == null) break;
				
				boolean needLookup = current.type.isLiveStream();
				// Stores the item before showing dialog 3, because onPrepareDialog(3) reads
				// pendingTrackItem to start the lookup.
				pendingTrackItem = current;
				showDialog(3);
				break;
			}
			
			// Setting a sound needs two permissions: write settings first (checked by
			// canWriteSettings), then storage via requestStoragePermissionThenSave. Without write
			// settings, requestWriteSettingsPermission returns here through onActivityResult.
			case 1:		//	Set as ringtone
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSave(1, id);
						return true;
					}
					requestWriteSettingsPermission(1, id);
					return true;
				}
				break;
			}
			
			case 2:		//	Set as notification sound
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSave(2, id);
						return true;
					}
					requestWriteSettingsPermission(2, id);
					return true;
				}
				break;
			}
			
			case 3:		//	Set as alarm sound
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSave(3, id);
						return true;
					}
					requestWriteSettingsPermission(3, id);
					return true;
				}
				break;
			}
			
			case 4:		//	Share
			{
				if (shareEnabled)
				{
					Intent sendIntent = null;
					
					if (playlist == null)
					{
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
						break;
					}
					
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem == null)
					{
						Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
						break;
					}
					
					// Falls back to the activity's name when the built text is empty.
					String text = buildNowPlayingText(audioItem);
					if (text.length() == 0)
						text = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					
					if (sendIntent != null)
					{
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Builds "Title (artist, album, date) uri" inside the listening_to string. For example, title
	 * "Ep 1", artist "Ann", album "Talks" and no year give "Ep 1 (Ann, Talks) " followed by the
	 * URI. The year goes through DateParser and is shown as an abbreviated date (as written when
	 * DateParser can't read it). With no title only the URI is used, if it is non-empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				Date date;
				
				// Year alone gets no leading comma; for example title "Ep 1" with only a year
				// gives "Ep 1 (" then the formatted year then ")".
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
							title += ", " + album;
						if (haveYear)
						{
							date = DateParser.parse(year);
							title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
						}
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
						{
							date = DateParser.parse(year);
							title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
						}
					}
					else if (haveYear)
					{
						date = DateParser.parse(year);
						title += (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
					}
					title += ")";
				}
				
				if (title.length() > 0)
					text += title + " ";
				text += item.uri;
			}
			else
			{
				final String safeUri = item.uri;
				if (safeUri != null && safeUri.length() > 0)
					text += item.uri;
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Restores saved state, then either asks the playlist manager for the playlist or builds it
	 * directly from resource arrays, and finally sets up volume keys, the banner and the display
	 * rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30270_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// activityId is -1 on construction, so it is always resolved here on creation.
		if (activityId == -1)
			activityId = ActivityIdResolver.resolve(this);
		boolean startProgress = false;
		
		// These keys match those written in onSaveInstanceState; a non-null "GettingTrackInfo"
		// item means a lookup was running, which shortens the load age below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				startProgress = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			
			progressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreating the activity does not replay the
		// track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingAutoPlay = false;
		// While the manager is already loading, no second request is made; its broadcasts will
		// deliver the playlist.
		if (!Podcast30270_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30270_track_types, R.array.Podcast30270_track_files);
			if (this.playlistExpandable)
			{
				needRefreshAction = true;
				// 0 when track info was showing or being fetched, otherwise 86400000 ms (one day).
				long maxAgeMillisecs = showingTrackInfo || startProgress ? 0 : 86400000;
				requestPlaylistLoad(maxAgeMillisecs);
			}
			else
			{
				// A playlist that needs no expanding is built directly from the four track
				// resource arrays with repeat OFF and the current shuffle mode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast30270/podcast_playlist_648057_381207_30270";

				// Fill Playlist with Data
				Playlist.PlaylistBuilder plBuilder = builder.addTracks(this,
					R.array.Podcast30270_track_files,
					R.array.Podcast30270_track_titles,
					R.array.Podcast30270_track_descriptions,
					R.array.Podcast30270_track_types);

				plBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
				plBuilder.shuffleMode = getShuffleMode();
				plBuilder.repeatMode = Playlist.RepeatMode.OFF;
				plBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30270_Episode";

				//	Save new playlist object
				playlist = plBuilder.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start the expandable flag and refresh action are still computed, so the
			// menu is right when the load finishes.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30270_track_types, R.array.Podcast30270_track_files);
				needRefreshAction = this.playlistExpandable;
			}

			//	Keep showing the refresh progress while the playlist is still being expanded
			if (Podcast30270_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}
	
	/**
	 * -1 leaves the previous toolbar colour in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int startingColor, int endingColor)
	{
		if (startingColor != -1)
			toolbarColor = startingColor;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		//	Set to return false if you don't want a toolbar
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
        setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30270_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Request 50 comes back from the write settings screen opened by
	 * requestWriteSettingsPermission; if permission is now granted, the stored request continues
	 * to the storage step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int request, int result, Intent data)
	{
		if (request == 50)		//	Write settings permission screen
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemId != -1)
					requestStoragePermissionThenSave(pendingRequestCode, pendingItemId);
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		
		super.onActivityResult(request, result, data);
	}
	
	/**
	 * Creates dialog 2 (track info) and dialog 3 (indeterminate "getting track info" progress);
	 * the content of both is set in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog progressDialog = null;
		
		switch (id)
		{
			case 2:		//	Track info
			{
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			}
			case 3:		//	Getting track info
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup only when one is running; otherwise the dialog just
				// closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (metadataTask != null)
							{
								metadataTask.cancel(true);
								metadataTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					});
				
				return progressDialog;
				
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * For dialog 2, copies the trackInfo fields into the view, showing each section's heading,
	 * line and text only when its field is non-empty. For dialog 3, starts the lookup for
	 * pendingTrackItem, or shows an error when it is null.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)		//	Track info
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// An empty title shows the track_has_no_title text instead.
					boolean hasTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
					tv.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				boolean show = false;
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				show = trackInfoArtist != null && trackInfoArtist.length() > 0;
				if (show)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				show = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
				if (show)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				show = trackInfoYear != null && trackInfoYear.length() > 0;
				if (show)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				show = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
				if (show)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				show = trackInfoDescription != null && trackInfoDescription.length() > 0;
				if (show)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						//	Restore the scroll position once the dialog has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting delays scrollTo until after layout; calling it before layout has
                        // no content to scroll.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
		else if (id == 3)		//	Getting track info
		{
			final AudioItem item = pendingTrackItem;
			
			if (item != null)
			{
				// Live streams use the stream metadata task unless isNewHtml rejects the URI, in
				// which case empty stream info is shown directly.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						StreamInfoDownloader.DownloadListener listener = new Podcast30270TrackInfoResultListener(this, item);
						
						MetadataTask streamTask = new MetadataTask(listener);
						metadataTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				
				pendingTrackItem = item;
				TrackInfoListener listener = new Podcast30270TrackInfoListener(this, item);
				
				// Asset items are opened from the app's assets, under the playlist folder when it
				// is non-empty; for example folder "audio" and URI "a.mp3" open "audio/a.mp3".
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					metadataTask = assetTask;
					try
					{
						String assetUri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();

						metadataTask = null;
						pendingTrackItem = null;
						
						if (handler != null)
							handler.post(new Runnable() {
									@Override
									public final void run()
									{
										showTrackInfo(item, null);
									}
								});
						return;
					}
				}
				
				// Any other item is looked up remotely by URI.
				RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
				metadataTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			
			// Without an item, the progress dialog is removed and an error toast shown, posted to
			// run after this call returns.
			if (handler != null)
			{
				handler.post(new Runnable() {
						@Override
						public final void run()
						{
							removeDialog(3);
							Toast.makeText(Podcast30270.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
			}
        }
	}
	
	/**
	 * Inflates the list menu, keeps or removes the share and refresh items, and replays any
	 * refresh progress requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is captured only when a refresh action is needed; otherwise it is set to
		// null so the progress helpers do nothing.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressShown)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running lookup and drops the service reference so nothing is called on it after
	 * destruction.
	 */
	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean done = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Jumping needs the service to play this playlist and a current index other than
				// -1; otherwise a toast says there is no current track.
				boolean isPlayingCurrentPlaylist = playlist != null && audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
				int current = playlist != null ? playlist.getCurrentIndex() : -1;
				if (isPlayingCurrentPlaylist && current != -1)
				{
					Intent intent = new Intent(this, Podcast30270_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", current);

					Podcast30270_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				}
				done = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				done = true;
				break;
			}
			
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;
				
			// The shuffle cases leave done false, so the superclass also receives these items.
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				break;
			}
				
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				break;
			}
				
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				done = true;
				break;
			}
			
			case R.id.refresh:
			{
				// The list position is saved first so refreshList can scroll back to it after the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				done = true;
				buildAnalyticsEvent();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}
			
			case R.id.share:
			{
				String text = "";
				// With a current track in the service, its now-playing text is used unless it
				// equals the no_track string, followed by the item's URI; otherwise the playlist's
				// current item is described instead.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, title);
						text += title;
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (text.length() > 0)
							text += " ";
						
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
				
				if (text.length() == 0)
					text = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				done = true;
				break;
			}
		}
		
		if (!done)
		{
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Saves the list position and current track state to the activity's preferences whenever the
	 * screen is left.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		//	Save the position in the playlist so we can scroll back to it
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * Shows the jump-to-current-track item only when the service plays this playlist and it has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean showJump = false;
		
		MenuItem jumpItem = menu.findItem(R.id.goto_current_track);
		if (jumpItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				if (isPlayingCurrentPlaylist && current != -1)
					showJump = true;
			}
			
			jumpItem.setVisible(showJump);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Completes the storage request started in requestStoragePermissionThenSave using the stored
	 * item index; the pending values are cleared whether or not permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults)
	{
		//	Note: If request is cancelled, the results arrays are empty.
		switch (requestCode)
		{
			case 1:		//	Ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:		//	Notification
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:		//	Alarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;

	}
	
	/**
	 * For expandable playlists, an EXPANDED status triggers a new expansion and a SAVED status
	 * reloads the saved file if it is at most a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Podcast30270_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else
			{
				//	Reload a saved playlist that is at most a day old
				if (status == PlaylistStatus.SAVED)
				{
					long maxAgeMillisecs = 86400000; //	24 * 60 * 60 * 1000;
					requestPlaylistLoad(maxAgeMillisecs);
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the keys that onCreate reads back; the scroll offset is taken from the live dialog
	 * only while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player (bind only, with auto-create) and both starts and binds the cache service,
	 * then registers the cache, player, ringtone and playlist manager receivers. Each step is
	 * guarded so calling onStart again without onStop does not bind or register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		//	Bind to the audio service so it can be controlled from the other lifecycle methods
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// The cache service is also started, so it keeps running after onStop unbinds it.
		if (!audioCacheBound && !audioCacheStarted)
		{
			audioCacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
		}
		else if (audioCacheBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast30270_cache.dat");
			}
		}
		
		if (audioCacheReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}
		
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			// Register to receive messages on the ringtone being set.
			final IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			// Register to receive messages from playlist manager subclass
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}
	
	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, stops the
	 * scan, unbinds the player, saves the cache, unbinds the cache service and unregisters every
	 * receiver.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && !Podcast30270_PlaylistManager.isSaving(this))
			savePlaylist();
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound || serviceStartRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		
		// The adapter drops its cache snapshot before the cache service reference is cleared
		// below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheSnapshot(null);
		
		// Called before unbinding so it still receives the live cache service reference.
		AudioCacheService.saveCache(this, audioCacheService);
		if (audioCacheBound || audioCacheStarted)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cleared so the views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Receives the SetRingtoneService result broadcasts; both actions are received but not acted
	 * on here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Reacts to cache broadcasts: status changes redraw the list, deletions of an item in this
	 * playlist show a toast, loading either cache file restarts the scan, and errors show their
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(uri);
					}
				}
			}
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					if (playlist != null)
					{
						if (playlist.indexOfUri(uri) != -1)
						{
							Toast.makeText(Podcast30270.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				// Only the two files selected in onStart and onServiceConnected trigger a new
				// scan.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30270_cache.dat")))
				{
                    if (cacheTask != null)
                        cacheTask.cancel(true);
                    cacheTask = new CacheRefreshTask();
					if (cacheTask != null)
                        cacheTask.execute();
					
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast30270.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
        }
        
    }
    
    /**
     * Updates the screen from player broadcasts, but only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null)
                {
                    int seekTo = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    // The seek bar's maximum is reset to the current duration before the position
                    // is applied, so a track change does not leave the old range.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekTo);
                    
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatMillis(seekTo));
                }
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action))
            {
                // Error messages replace the status text on the track title view.
                String message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
        
    }
    
    /**
     * Reacts to the playlist manager: a loaded playlist is installed and saved, a failed load
     * triggers expansion, and an expanded playlist is installed without saving and the refresh
     * progress ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True when the service has no playlist or already holds this one, so
                // onPlaylistReady only hands over the playlist in those cases.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                onPlaylistReady(isCurrentPlaylist, true);
            }
            else if ("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                onPlaylistReady(isCurrentPlaylist, false);
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                            
                        case ERROR_LOADING:
                            break;
                            
                        case ERROR_SAVING:
                            break;
                            
                        default:
                            break;
                    }
                }
            }
        }
    }

	/**
	 * Takes the shuffle mode from the playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

    /**
     * Publishes a fresh empty playlist with the fixed id, then asks the manager to fill it from
     * the four track resource arrays and save it to the playlist file; the result comes back as
     * PLAYLIST_EXPANDED and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30270_PlaylistManager.class);
        
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast30270/podcast_playlist_648057_381207_30270";
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30270_Episode";

		Podcast30270_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30270_track_files);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30270_track_titles);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30270_track_descriptions);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30270_track_types);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30270_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    
    /**
     * Creates the adapter on first use, otherwise repoints it at the current playlist and cache,
     * restores the saved scroll position and then handles any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30270));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheSnapshot(audioCacheService);
            }
        }

        SharedPreferences listState = getPreferences(MODE_PRIVATE);
        if (listState != null)
        {
            //	Restore the saved list position
            int index = listState.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the player is stopped, or paused on a different
                // playlist; for example a player paused on this same playlist is left alone and
                // the request is cleared anyway.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
                    playTrack(autoPlayTrack);
                
                autoPlayTrack = -1;
            }
            else if (!pendingAutoPlay)
                return;
            else
            {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches))
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }
    
    /**
     * Before Android M writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        
        return result;
    }
    
    /**
     * Shows a two-button dialog whose buttons share one click listener that switches on the button
     * id, plus a cancel listener for dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * First step of setting a sound: stores the request, then on OK opens the system write
     * settings screen for this package with request code 50, which returns in onActivityResult;
     * declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemIndex;
        showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
				{
                    switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
							
						case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
                            startActivityForResult(intent, 50);
                            break;
							
						default:
							pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
					}
                }
            },
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            });
    }
    
    /**
     * Stores the first fully visible row under "listIndex" (0 when none is fully visible), plus
     * the playlist's playback state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION)
            first = 0;
        
        SharedPreferences listState = getPreferences(MODE_PRIVATE);
        if (listState != null)
        {
            SharedPreferences.Editor editor = listState.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", first);
                
                //	Store the playlist's current state
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }
    
    /**
     * The playlist is published to the manager before the SAVE request, which names only the file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30270.PlaylistManager.action.SAVE", null, this, Podcast30270_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30270_playlist.json");
		Podcast30270_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu item exists, its action view is expanded and progressShown becomes false; if
     * not, progressShown becomes true so onCreateOptionsMenu starts the progress later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

        //	Without a refresh item yet, show the progress once the menu is created
        progressShown = refreshMenuItem == null;
    }
    
    /**
     * Collapses the refresh action view when present and cancels any deferred progress request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressShown = false;
    }
}
