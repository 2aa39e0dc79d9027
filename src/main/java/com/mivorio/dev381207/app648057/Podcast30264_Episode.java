/*
 * Shows a single podcast episode from a playlist, with play/pause, a seek bar, download controls
 * and a status line that follow two bound services. onStart picks the playlist (from
 * Podcast30264_PlaylistManager or the audio service), shows the track at trackIndex, binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them. Both services arrive asynchronously, so nearly every
 * method checks audioService, cacheService and playlist for null before use. The receivers, menus
 * and click listeners all work on the same shared fields (playlist, trackIndex, the two services
 * and the cached views) and feed their results back through showTrack, updateSeekBar and the
 * status and menu helpers.
 */
package com.mivorio.dev381207.app648057;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class Podcast30264_Episode extends MivorioActivity
{
	/***********************************************************************/
	/*
	/* analytics
	/*
	/***********************************************************************/

	int activityId = -1;
	
	/*******************************************************************/
	/*
	/* static members
	/*
	/*******************************************************************/
	
	private static boolean downloadsEnabled = true;
	/**
	 * Static helper shared by all instances; isParentReachable delegates to it with the "material"
	 * key.
	 */
	private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();
	
	/***********************************************************************/
	/*
	/* members
	/*
	/***********************************************************************/

	// share menu item
	private boolean showShare = true;

	// preferences
	private PlayerType playerMode = PlayerType.STREAM;

	// media player service
	private AudioService audioService;
	/**
	 * audioBinding is set when bindService is requested and audioBound once onServiceConnected has
	 * a service; onStart binds only when both are false, and onStop unbinds when either is set.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioServiceReceiver audioReceiver;
	private Playlist playlist;
	/**
	 * Index into playlist of the track shown here; -1 means none. It is set by showTrack (only for
	 * an index whose item exists) and by the saved instance state, and saved again in
	 * onSaveInstanceState.
	 */
	private int trackIndex = -1;
	
	// cache service
	private AudioCacheService cacheService;
	/**
	 * Same pair of flags as for the audio service, guarding the cache service binding in onStart
	 * and onStop.
	 */
	private boolean cacheBound = false;
	private boolean cacheBinding = false;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	
	/**
	 * Obtained in onCreate, before onStart registers the receivers with it and onStop unregisters
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * View references below start null and are looked up on first use; onStop clears statusText
	 * and seekBar so they are looked up again after a restart.
	 */
	private TextView statusText;
	
	/**
	 * Toggled by blinkTimer on every tick to alternate the current time between visible and
	 * invisible.
	 */
	private boolean blinkOn;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	
	/**
	 * Created on the main thread with the activity, so the delayed status refresh after a delete
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Filled in by onCreateOptionsMenu; until then they are null and the update helpers skip them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Tint used for the play and pause icons and the time, status, track and date text; applyTint
	 * overwrites it.
	 */
	private int tintColor = -536870913;
	/**
	 * Last toolbar colour received in onToolbarSwatchReady, applied to the controls and the
	 * episode header.
	 */
	private int toolbarColor;

	/**
	 * Kept as fields so updatePlayPauseButtons can swap buttonsView between the play and pause
	 * handlers without creating new listeners.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/***********************************************************************/
	/*
	/* private classes
	/*
	/***********************************************************************/

    //-------------------------------------------------------------------------
    private final class PlayClickListener implements View.OnClickListener
    {
        /**
         * Plays the shown track with the preferred mode from the settings, then asks for the
         * analytics title.
         */
        public void onClick(View v)
        {
        	playItem(playerMode);
        	getActivityTitleForAnalytics();
        }
    }
    
    //-------------------------------------------------------------------------
    private final class PauseClickListener implements View.OnClickListener
    {
        /**
         * pausePlayback does nothing unless the service is on the track shown here.
         */
        public void onClick(View v)
        {
        	pausePlayback();
        }
    }

	/***********************************************************************/
	/*
	/* inner classes
	/*
	/***********************************************************************/

	//--------------------------------------------------------------------------
	//
	// AudioServiceReceiver
	//
	//--------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver
	{
        //----------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches on the action of each audio service broadcast; all five actions
            // registered in onStart arrive here.
            String action = intent.getAction();

            // A state change is applied only when it comes from player type 2 (the value this
            // screen sends in its intents), this screen has a playlist, the playlist's current
            // index equals trackIndex and the broadcast item is that same item. Example: service
            // on track 3 while this screen shows track 5 goes to the else branch.
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
            	String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
            	// Defaults to 0 when the extra is absent, which never equals 2, so such broadcasts
            	// take the else branch.
            	int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
            	AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
            	if (playerType == 2 &&
            		playlist != null &&
            		currentItem != null &&
            		playlist.getCurrentIndex() == trackIndex &&
            		currentItem.isSameAs(playlist.getCurrentItem()))
            	{
            		// Enum valueOf throws for a null or unknown name, so the STATE extra must
            		// carry an exact PlaybackState name.
            		AudioService.PlaybackState pstate = AudioService.PlaybackState.valueOf(state);
            		updatePlayPauseButtons(pstate == AudioService.PlaybackState.Playing);

            		// Playing re-syncs the seek bar from the service, which also restarts the
            		// once-per-second progress updates, and prefers the cache status over a plain
            		// PLAYING label.
            		if (pstate == AudioService.PlaybackState.Playing) {
            			// make sure we're showing the right state in case we missed the update
                    	updateSeekBar();
                    	startBlinking();
                    	setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
            		}
            		else if (pstate == AudioService.PlaybackState.Paused) {
                    	stopBlinking();
                    	setStatusText(CacheItem.CacheState.PAUSED);
            		}
            		else if (pstate == AudioService.PlaybackState.Stopped) {
                    	// Stopped puts the bar back to zero; the stored position is not restored
                    	// in this branch.
                    	resetSeekBar();
                    	startBlinking();
                    	setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
            		}
            		else if (pstate == AudioService.PlaybackState.Preparing) {
            			startBlinking();
            			if (playlist != null) {
	            			AudioItem item = playlist.getItem(trackIndex);
	            			if (item != null &&
	            				item.isRemote() &&
	            				(cacheService == null || !cacheService.isCached(item.uri)))
	            			{
	            				setStatusMessage(getString(R.string.buffering));
	            			}
            			}
            		}

            		// The go-to-current-track item is refreshed only when playback has started.
            		if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                		updateGotoTrackItem();
            		}
            	}
            	else {
            		// a state change for another player type, another playlist or another track
            		// leaves this screen with the seek bar at this track's saved position, or zero
            		// without one, the play button showing and the time blinking.
            		resetSeekBar();
            		// Reads the stored position for the shown file, so after the reset the bar
            		// shows that position if one is stored.
            		restoreProgress(getCurrentFile());
            		updatePlayPauseButtons(false);
            		startBlinking();
            	}
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
            	// Position updates are matched by file uri rather than index, so a broadcast for
            	// any other file is ignored.
            	String trackUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
            	if (isCurrentFile(trackUri)) {
                	// The position is in milliseconds; it moves the bar, updates the time text and
                	// is written to the cache so it survives leaving the screen.
                	int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                	SeekBar seekBar = getSeekBar();
                	if (seekBar != null) {
                		seekBar.setProgress(position);
                    	setCurrentTime(TimeFormatter.formatMillis(position));
                	}
                
                	if (cacheService != null) {
                		cacheService.setProgress2(trackUri, position);
                	}
            	}
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// the now playing text is not shown on this screen
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
            	// Follows the service to its new track only while it plays this playlist; an index
            	// equal to the shown one needs no redraw.
            	int index = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
            	// update track number
            	if (index != trackIndex && isPlaylistActive()) {
            		showTrack(index);
            	}
            }
            else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
            	// The error label is shown only while the audio service is bound.
            	if (audioService != null) {
            		setStatusText(CacheItem.CacheState.ERROR);
            	}
            }
        }
    }
    
	//--------------------------------------------------------------------------
	//
	// AudioCacheServiceReceiver
	//
	//--------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        //----------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles cache broadcasts; every branch except LOADED acts only when the uri extra
            // equals the shown file, and getCurrentFile returns an empty string when nothing is
            // shown, which the length check rejects.
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
            	// if this was the cache we're using, 
            	// refresh the download menu items
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				// Only the two cache files this screen selects and merges can change what the
				// download items should show.
				if (filename != null &&
					(filename.equals("audio_cache.dat") ||
					filename.equals("Podcast30264_cache.dat")))
				{
					updateDownloadMenuItems();
				}
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	// A download starting for the shown file changes which of download and cancel
            	// should be visible.
            	final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
            	if (fromUri != null &&
            		fromUri.length() > 0 &&
            		fromUri.equals(getCurrentFile()))
            	{
                	updateDownloadMenuItems();
            	}
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		 "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
            	// Both a finished download and a file already in the cache end in the DOWNLOADED
            	// state for the shown file.
            	final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
            	if (fromUri != null &&
            		fromUri.length() > 0 &&
            		fromUri.equals(getCurrentFile()))
            	{
            		hideDownloadProgress();
                	updateDownloadMenuItems();
	            	setStatusText(CacheItem.CacheState.DOWNLOADED);
                	
                	// isCurrentTrackActive returns false when audioService is null, and the &&
                	// stops before audioService is used in that case.
                	if (cacheService != null && playlist != null) {
                		// a position of -1 means no position is known, so only the status is
                		// stored and the saved position is left as it was. A position is known only
                		// while the service plays or pauses this track.
                		int position = isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getCurrentPosition() : -1;
                		if (position != -1) {
                			cacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                		}
                		else {
                			cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                		}
                	}
            	}
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
            	// Deletion shows a message at once and a toast, then recomputes the real status
            	// after a delay.
            	final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
            	if (fromUri != null &&
            		fromUri.length() > 0 &&
            		fromUri.equals(getCurrentFile()))
            	{
            		// if we're displaying this file, then check our status
	            	setStatusMessage(context.getString(R.string.status_deleted));

            		// time-delayed status update
	            	if (handler != null) {
            			// The 4.5 second delay keeps the deleted message visible before it is
            			// replaced; a playing or paused service wins over the stored cache status.
            			handler.postDelayed(new Runnable()
            				{
								@Override
								public void run()
								{
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										}
										else if (cacheService != null) {
											setStatusText(cacheService.getStatus(getCurrentFile()));
										}
									}
									else {
										if (cacheService != null) {
											setStatusText(cacheService.getStatus(getCurrentFile()));
										}
									}
	                            	// Runs after the status change so the delete item can
	                            	// disappear and the download item reappear.
	                            	updateDownloadMenuItems();
								}
            				},
            				4500L);
	            	}

	            	// Uses the activity as context, since the toast is shown from this screen.
	            	Toast.makeText(Podcast30264_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            	}
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
            	final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
            	if (fromUri != null &&
            		fromUri.length() > 0 &&
            		fromUri.equals(getCurrentFile()))
            	{
            		// if we're displaying this file, then change our status
	            	setStatusText(CacheItem.CacheState.CANCELLED);
                	updateDownloadMenuItems();
            	}
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
            	// A download error reported by the cache service; a non-empty message is shown in
            	// the error string, otherwise the generic error label.
            	final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
            	if (fromUri != null &&
            		fromUri.length() > 0 &&
            		fromUri.equals(getCurrentFile()))
            	{
            		// if we're displaying this file, then check our status
            		String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
            		if (errorMessage != null && errorMessage.length() > 0) {
            			// show the error to the user
                    	setStatusMessage(context.getString(R.string.error_message, errorMessage));
            		}
            		else {
            			setStatusText(CacheItem.CacheState.ERROR);
            		}
                	updateDownloadMenuItems();
            	}
            }
            else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	// STATUS_CHANGE carries the new state name in the STATUS extra; a null extra
            	// leaves the screen unchanged.
            	final String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
            	if (file != null &&
            		file.length() > 0 &&
            		file.equals(getCurrentFile()))
            	{
            		// if we're displaying this file, then check our status
            		String startStatus = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
            		if (startStatus != null) {
                		// valueOf throws if the extra is not an exact CacheState name.
                		CacheItem.CacheState status = CacheItem.CacheState.valueOf(startStatus);
                    	setStatusText(status);
                    	updateDownloadMenuItems();
            		}
            	}
            }
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // FileDownloaderReceiver
    //
    //--------------------------------------------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        //----------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles progress, cancel and error broadcasts from the file downloader for the shown
            // file.
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
            	if (fromUri != null &&
            		fromUri.length() > 0 &&
            		fromUri.equals(getCurrentFile()))
            	{
	                // Both extras default to 0; a total of 0 or less means the size is unknown.
	                long progressBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
	                long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
	                // With a known size the text shows progress against total and the bar is sized
	                // to match, for example 5 MB of 20 MB.
	                if (totalBytes > 0) {
	                	// update status with progress
	                    setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
	                    // Both values go through the same conversion before reaching the
	                    // ProgressBar, so the ratio between them is preserved.
	                    int progress = TimeFormatter.toProgressUnits(progressBytes);
	                    int total = TimeFormatter.toProgressUnits(totalBytes);
	                    
	                    if (downloadProgress == null) {
	                    	// The progress bar may not have been looked up yet when the first
	                    	// progress broadcast arrives.
	                    	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
	                    }
	                    
	                    if (downloadProgress != null) {
		                    downloadProgress.setMax(total);
		                    downloadProgress.setProgress(progress);
		                    // The bar hides itself once progress reaches or passes the total.
		                    downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
	                    }
	                }
	                else {
	                    // Unknown size: only the byte count so far is shown and the progress bar
	                    // is left as it is.
	                    setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
	                }
                	// Called for every progress broadcast; updateDownloadMenuItems redraws the
                	// menu only when a visibility actually changes.
                	updateDownloadMenuItems();
            	}
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
            	if (fromUri != null &&
            		fromUri.length() > 0 &&
            		fromUri.equals(getCurrentFile()))
            	{
            		// if we're displaying this file, then check our status
	            	setStatusText(CacheItem.CacheState.CANCELLED);
	            	// Cancel and error both hide the bar, since no more progress broadcasts are
	            	// expected.
	            	hideDownloadProgress();
                	updateDownloadMenuItems();
            	}
            }
            else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
            	final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
            	if (fromUri != null &&
            		fromUri.length() > 0 &&
            		fromUri.equals(getCurrentFile()))
            	{
            		// if we're displaying this file, then check our status
            		String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
            		if (errorMessage != null && errorMessage.length() > 0) {
            			// show the error to the user
                    	setStatusMessage(context.getString(R.string.error_message, errorMessage));
            		}
            		else {
            			setStatusText(CacheItem.CacheState.ERROR);
            		}
            		hideDownloadProgress();
                	updateDownloadMenuItems();
            	}
            }
        }
    };

	/*******************************************************************/
    /*
	/* public methods
	/*
	/*******************************************************************/

    //-------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first; the views looked up below must already exist when this
        // returns.
        super.onCreate(savedInstanceState);
        
		// Needed before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// set the activity title
        setToolbarTitle(R.string.Podcast30264_activity_title);

        // inflate the controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the episode controls layout; NO_ID lets the inflated root keep
        // its own id from that layout instead of taking the stub's.
        if (stub != null) {
        	stub.setLayoutResource(R.layout.episode_controls);
        	stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
        }

        // The play, pause and buttons views get context menus, so a long press opens
        // onCreateContextMenu.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(playListener);
        	registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseListener);
        	registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
        	registerForContextMenu(buttonsView);
        }
 
        // get the activity ID for analytics
 		if (activityId == -1) {
 			// Resolved only once, while activityId is still -1.
 			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30264");
 		}
 		
        // The restored index is kept in trackIndex; onStart shows it with showTrack when it is not
        // -1.
        if (savedInstanceState != null) {
	        // restore the track index from the saved state
	        trackIndex = savedInstanceState.getInt(STATE_TRACK_INDEX); 
 			if (playlist != null && trackIndex != -1) {
 				showTrack(trackIndex);
 			}
        }

        // if for some reason we have no track index yet, check the intent
 		if (playlist != null && trackIndex == -1) {
	        // TRACK_INDEX from the launching intent selects the track; -1 when the extra is
	        // absent.
	        Intent intent = getIntent();
	        if (intent != null) {
	        	int index = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast30264_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
	        }
 		}

        // load the remote ad for the content area
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // volume keys control the music stream on this screen
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // -1 asks applyTint to derive the tint from the toolbar theme.
        applyTint(-1);
    }

    //-------------------------------------------------------------------------
    @Override
	public void onDelayedAdLoad()
	{
		// Reloads the content-area banner into the same layout used in onCreate.
		super.onDelayedAdLoad();

		// load the remote ad for the content area
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    //-------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
    
    //-------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30264_activity_title);
    }
    
    //-------------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity()
	{
		return true;
	}

    //-------------------------------------------------------------------------
	@Override
    protected void setContentView()
    {
    	setContentView(R.layout.audio_episode_main);
    }
    
    //-------------------------------------------------------------------------
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
    //-------------------------------------------------------------------------
    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be navigated to is decided by the shared static helper.
        return parentHelper.isReachable(this, "material");
    }

    //-------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names of the parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //-------------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }

    //-------------------------------------------------------------------------
	@Override
	public void onBackPressed() 
	{
		// Ends the activity before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
    //-------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the blink runnable so it no longer toggles the time view after the activity is
        // gone.
        blinkTimer.stop();
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onNewIntent(Intent intent)
    {
        // A new launch replaces the stored intent so later getIntent calls see it; the current
        // playlist from the manager replaces the field only when it is not null.
        if (intent != null) {
        	setIntent(intent);
        	Playlist list = Podcast30264_PlaylistManager.getCurrentPlaylist();
        	if (list != null) {
        		playlist = list;
        	}
        	// Without a TRACK_INDEX extra the shown track stays as it was.
        	int index = intent.getIntExtra("TRACK_INDEX", -1);
        	if (index != -1) {
        		showTrack(index);
        	}
	    }
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //-------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // put anything else to be preserved here
        super.onSaveInstanceState(outState);
        // Written under STATE_TRACK_INDEX and read back in onCreate.
        outState.putInt(STATE_TRACK_INDEX, trackIndex);
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        // Runs on every start, so the playlist, bindings and receivers are set up again after each
        // onStop.
        super.onStart();

        // get the playlist
    	if (playlist == null) {
			playlist = Podcast30264_PlaylistManager.getCurrentPlaylist();
    	}
    	
    	// make sure we show the current track
    	if (playlist != null) {
	        // A known trackIndex wins over the intent, so returning to the screen keeps the track
	        // shown before.
	        if (trackIndex != -1) {
	        	showTrack(trackIndex);
	        }
	        else {
	            Intent intent = getIntent();
	            if (intent != null) {
		        	int index = intent.getIntExtra("TRACK_INDEX", -1);
		        	if (index != -1) {
		        		showTrack(index);
		        	}
	            }
	        }
    	}
        
        // remember preference for play mode
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind or refresh the audio service
        if (!audioBound && !audioBinding)
        {
    		// PLAYER_TYPE 2 marks this screen's player; the receiver and onServiceConnected check
    		// for the same value.
    		audioBinding = true;
    		Intent startIntent = new Intent(
    			"com.mivorio.dev381207.app648057.audio.action.START",
    			null,
    			getApplicationContext(), AudioService.class);
    		startIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
    		bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bind or refresh the cache service
        if (!cacheBound && !cacheBinding)
        {
        	cacheBinding = true;
    		Intent startIntent = new Intent(
    			"com.mivorio.dev381207.app648057.AudioCache.action.START",
    			null,
    			getApplicationContext(), AudioCacheService.class);
    		// Starting the cache service as well as binding keeps it running when this screen
    		// unbinds in onStop.
    		startService(startIntent);
        	bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Podcast30264_cache.dat");
        }
        
        // Each receiver is created and registered only if onStop has cleared it, so a start never
        // registers a second copy.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
            	broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (downloadReceiver == null) {
            // The downloader filter lists DOWNLOADED, PROGRESS, CANCELLED and ERROR;
            // FileDownloaderReceiver acts on the last three.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
            	broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
            	broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        
        // Syncs the seek bar with the service; before the audio service connects this only looks
        // up the bar, and onServiceConnected calls it again.
        updateSeekBar();
    }
    
    //-------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // flush the cache
		AudioCacheService.saveCache(this, cacheService);

        // A pending bind is unbound as well, so a connection still in progress is released.
        if (audioBound || audioBinding)
        {
        	unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding)
        {
        	unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        
        if (audioReceiver != null) {
        	broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
        	broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        
        if (cacheReceiver != null) {
        	broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
    	// Cleared so the next start looks these views up again.
    	statusText = null;
    	seekBar = null;
    }
    
    //-------------------------------------------------------------------------
    /**
     * respond to color or tint changes initiated by theme settings or ad
     * 
     * @param color toolbar color, or -1 if not set
     * @param tint tint color, or -1 to use the toolbar theme
     */
	@Override
	protected void onToolbarSwatchReady(int color, int tint)
	{
		// -1 means no toolbar colour was given; the tint is applied in either case.
		if (color != -1) {
			toolbarColor = color;
	        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
	        if (musicControls != null) {
	        	musicControls.setBackgroundColor(toolbarColor);
	        }
	        LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
	        if (episodeHeader != null) {
	        	episodeHeader.setBackgroundColor(toolbarColor);
	        }
		}

		applyTint(tint);
	}

    //-------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// The menu items are kept in fields so broadcast handlers can change their visibility
    	// without rebuilding the menu.
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
    	gotoTrackItem = menu.findItem(R.id.goto_current_track);
    	
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);
    	
    	if (showShare) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		    if (shareItem != null) {
    		    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		    	shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		    }
    		}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}

		// The base class gets the inflater as well as the menu to finish building it.
		return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    //-------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Go to current track shows only when the service plays this playlist, its current index
    	// is known and differs from the shown track. Example: service on index 4, screen showing 2
    	// makes it visible.
    	if (gotoTrackItem != null) {
	    	if (playlist != null && audioService != null) {
	    		boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int playingIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(active &&
										 playingIndex != -1 &&
										 playingIndex != trackIndex);
	    	}
	    	else {
	    		gotoTrackItem.setVisible(false);
	    	}
    	}
    	
		// Download shows for a remote, uncached track whose status allows a new download; cancel
		// for a remote, uncached track that is queued or downloading; delete for a remote track
		// held in the cache.
		if (downloadsEnabled && cacheService != null && playlist != null) {
	    	String uri = getCurrentFile();
	    	AudioItem item = playlist.getItem(trackIndex);
	    	boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isCached(uri));
	    	if (downloadItem != null) {
	    		downloadItem.setVisible(isDownloadable && canStartDownload(uri));
	    	}
	    	if (cancelDownloadItem != null) {
	    		cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
	    	}
	    	if (deleteItem != null) {
		      	deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFile()));
	    	}
		}
		else {
	    	if (downloadItem != null) {
	    		downloadItem.setVisible(false);
	    	}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
	    	if (deleteItem != null) {
		      	deleteItem.setVisible(false);
	    	}
		}
		
    	return super.onPrepareOptionsMenu(menu);
    }

    //-------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
		case R.id.share: {
	    	// The shared text is the shown item's title with album, artist and a short date in
	    	// parentheses, followed by its uri. Example: title "Ep 5", album "Show", no artist, no
	    	// date gives "Ep 5 (Show) " plus the uri; without a playlist the activity title is
	    	// shared instead.
	    	String title = "";
	    	String message = getTitle().toString();
	    	if (playlist != null) {
	    		AudioItem mp3Item = playlist.getItem(trackIndex);
	    		if (mp3Item != null) {
	    			title = mp3Item.title;
	    			String source = mp3Item.album;
	    			String author = mp3Item.artist;
	    			String date = mp3Item.date;
	    			boolean hasSource = source != null && source.length() > 0;
	    			boolean hasAuthor = author != null && author.length() > 0;
	    			boolean hasDate = date != null && date.length() > 0;
		    		if (hasSource || hasAuthor || hasDate) {
		    			title += " (";
		    			if (hasSource) {
		    				title += source;
			    			if (hasAuthor) {
			    				title += ", " + author;
			    			}
			    			if (hasDate) {
			    				// An unparseable date adds nothing to the text.
			    				java.util.Date d = DateParser.parse(date);
					    		if (d != null) {
					    			title += ", " + DateUtils.formatDateTime(this, d.getTime(),
					    					DateUtils.FORMAT_SHOW_DATE |
					    					DateUtils.FORMAT_ABBREV_ALL);
					    		}
			    			}
		    			}
		    			else if (hasAuthor) {
		    				title += author;
			    			if (hasDate) {
			    				java.util.Date d = DateParser.parse(date);
					    		if (d != null) {
					    			title += ", " + DateUtils.formatDateTime(this, d.getTime(),
					    					DateUtils.FORMAT_SHOW_DATE |
					    					DateUtils.FORMAT_ABBREV_ALL);
					    		}
			    			}
		    			}
		    			else if (hasDate) {
		    				java.util.Date d = DateParser.parse(date);
				    		if (d != null) {
				    			title += DateUtils.formatDateTime(this, d.getTime(),
				    					DateUtils.FORMAT_SHOW_DATE |
				    					DateUtils.FORMAT_ABBREV_ALL);
				    		}
		    			}
		    			title += ")";
		    		}
		    		title += " ";
	    			title += mp3Item.uri;
	    		}
	    		
	    		message = title;
	    	}
	    	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    	sharingIntent.setType("text/plain");
	    	sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
	    	startActivity(sharingIntent);
	    }
		return true;

        // Jumps the screen to the playlist's current index; -1 means nothing is current and only a
        // toast is shown.
        case R.id.goto_current_track: {
        	if (playlist != null) {
	        	int index = playlist.getCurrentIndex();
	        	if (index != -1) {
		    		showTrack(index);
	        	}
	        	else {
	            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	}
        	}
        	else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
		return true;

        // With the cache service bound the download is requested directly; otherwise the same
        // request goes to the service as a DOWNLOAD intent with autoplay off.
        case R.id.download:
        	if (cacheService != null) {
        		cacheService.download(getCurrentFile(), false);
        	}
        	else {
	            Intent intent = new Intent(
        			"com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
        			null,
        			getApplicationContext(), AudioCacheService.class);
	            intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
	            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
				startService(intent);
        	}
        	return true;
        	
        // Cancelling needs the bound cache service; with none the item does nothing.
        case R.id.cancel_download:
        	if (cacheService != null) {
        		cacheService.cancelDownload(getCurrentFile());
        	}
        	return true;
        	
        // Deletion follows the same bound or intent path as download, using the DELETE action.
        case R.id.delete:
        	if (cacheService != null) {
        		cacheService.deleteCachedFile(getCurrentFile());
        	}
        	else {
                Intent intent = new Intent(
					"com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
					null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
				startService(intent);
        	}
        	return true;
        	
        case R.id.rewind:
        	// the service only seeks when it is on the track shown here. The stored position is
        	// reset for the track shown here.
        	if (isPlaylistActive()) {
        		if (isCurrentTrackActive()) {
        			// isCurrentTrackActive returned true, so audioService is not null here.
        			audioService.seekTo(0);
        		}
        		// update the stored value for this file without changing the status
        		if (cacheService != null && playlist != null) {
        			AudioItem audioItem = playlist.getItem(trackIndex);
        			if (audioItem != null) {
        				cacheService.setProgress2(audioItem.uri, 0);
        			}
        		}
        		SeekBar seekBar = getSeekBar();
        		if (seekBar != null && isCurrentTrackActive()) {
        			seekBar.setProgress(0);
                	setCurrentTime("0:00");
                }
        	}
        	return true;
        	
        case R.id.preferences:
        	Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
        	startActivity(preferencesIntent);
        	return true;
        	    	
		// STOP is sent only while the service is playing this screen's playlist.
		case R.id.stop:
			if (isPlaylistActive()) {
	            Intent intent = new Intent(
	    			"com.mivorio.dev381207.app648057.audio.action.STOP",
	    			null,
	    			getApplicationContext(), AudioService.class);
				startService(intent);
            }
			return true;
		}

        return super.onOptionsItemSelected(item);
    }
    
	/***********************************************************************/
	/*
	/* menu events
	/*
	/***********************************************************************/
    
    //-------------------------------------------------------------------------
    /**
     * builds the context menu with the actions available for the current track
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// Builds a context menu whose ids 11 to 19 are handled by onContextItemSelected; nothing
    	// is added until both the cache service and the playlist are available.
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	if (menu == null) {
    		return;
    	}
    	
        menu.setHeaderTitle(R.string.audio_context_menu_title);

    	if (cacheService != null && playlist != null) {
	    	AudioItem item = playlist.getItem(trackIndex);
	    	
	    	// A remote track the cache lacks can be downloaded, cancelled, streamed, paused or
	    	// stopped; otherwise the play, pause and stop choices apply.
	    	if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
	    		// if downloads are allowed, show an appropriate download option
	    		if (downloadsEnabled) {
		    		if (canStartDownload(getCurrentFile())) {
		    			addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		    			addMenuItem(menu, 12, R.string.audio_context_menu_download);
		    		}
	    		}
	    		// allow the user to cancel a download if we're in one of the
	    		// download states
	    		if (isQueuedOrDownloading(getCurrentFile())) {
	    			addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	    		}
	    		// kicks in if we're not already streaming, downloading, downloaded, or in the player
	    		if (cacheService != null) {
	     			CacheItem.CacheState status = cacheService.getStatus(getCurrentFile());
	     			// Stream is offered only when the status shows no streaming, downloading,
	     			// download, playback or pause already under way.
	     			if (status != CacheItem.CacheState.STREAMING &&
	     				status != CacheItem.CacheState.DOWNLOADING &&
	     				status != CacheItem.CacheState.DOWNLOADED &&
	     				status != CacheItem.CacheState.PLAYING &&
	     				status != CacheItem.CacheState.PAUSED)
	     			{
	     				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
	     			}
	    		}
			
	    		if (isCurrentTrackActive() && audioService.isPlaying()) {
	    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    		}
	    		if (isCurrentTrackActive() && (audioService.isPlaying() ||
	    			audioService.isPaused()))
	    		{
	    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    		}
	    	}
	    	else {
	    		// Play is offered unless the service is playing this exact track.
	    		if (audioService == null || !isCurrentTrackActive() || !audioService.isPlaying()) {
	    			addMenuItem(menu, 15, R.string.audio_context_menu_play);
	    		}
	     		if (isCurrentTrackActive() && audioService.isPlaying()) {
	    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    		}
	     		if (isCurrentTrackActive() && (audioService.isPlaying() ||
		    			audioService.isPaused()))
	    		{
	    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    		}
	    	}
	    	
	     	// Rewind appears only when the bar is past zero; the field is used as is, so before
	     	// the bar has been looked up no rewind item is added.
	     	if (seekBar != null && seekBar.getProgress() > 0) {
    			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
	    	}
	     	
	    	// Delete is offered for any cached file.
	    	if (cacheService.isCached(getCurrentFile())) {
	     		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	    	}
    	}
    }

	/*
	/* context menu events
	 */
    
    //-------------------------------------------------------------------------
    /**
     * adds an item to the context menu unless it is already there
     * 
     * @param menu the context menu
     * @param id the item id
     * @param stringId the item title
     */
	private static void addMenuItem(ContextMenu menu, int id, int stringId)
	{
    	// An id already in the menu is not added a second time.
    	if (menu.findItem(id) == null) {
		    menu.add(0, id, 0, stringId);
    	}
	}

    /**
     * Cases 11, 14 and 15 can leave the switch through break and reach the analytics call at the
     * end; the rest return directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
	        	if (audioItem != null) {
	        		// A fresh notification id is used for the play intent that runs once the
	        		// download finishes.
	        		int notificationId = IdGenerator.nextId();
	        		PendingIntent startIntent = Podcast30264.createPlayIntent(
	    				Podcast30264_Episode.this,
	    				playlist,
	    				trackIndex,
	    				audioItem.title,
	    				notificationId);
	        		if (cacheService != null) {
	    				// Starts the download with the play intent attached; without a bound
	    				// service the intent carries AUTOPLAY true and the pending intent.
	    				cacheService.startDownload(getCurrentFile(), false, true, startIntent);
	        		}
	        		else {
			            Intent intent = new Intent(
		        			"com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
		        			null,
		        			getApplicationContext(), AudioCacheService.class);
			            intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
			            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
			            intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", startIntent);
	    				startService(intent);
	        		}
	        		break;
	        	}
			}
		}
    	// Reached when there is no playlist or no item at trackIndex, so nothing is started.
    	return true;
		
		case 12: {
        	if (cacheService != null) {
        		cacheService.download(getCurrentFile(), false);
        	}
        	else {
                Intent intent = new Intent(
					"com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
					null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
				startService(intent);
        	}
        }
    	return true;
	
		case 13: {
        	if (cacheService != null) {
        		cacheService.cancelDownload(getCurrentFile());
        	}
        }
    	return true;
	
		case 14: {
        	// Streams whatever the preferred mode is.
        	playItem(PlayerType.STREAM);
        }
		break;
		
		case 15: {
        	// Uses the preferred mode, as the play button does.
        	playItem(playerMode);
        }
		break;
		
		case 16: {
    		// Pauses only when the service is on this track.
    		if (isCurrentTrackActive()) {
	    		pausePlayback();
    		}
        }
    	return true;
		
		case 17: {
    		// Same stop request as the options menu item.
    		if (isPlaylistActive()) {
	            Intent intent = new Intent(
	    			"com.mivorio.dev381207.app648057.audio.action.STOP",
	    			null,
	    			getApplicationContext(), AudioService.class);
				startService(intent);
    		}
        }
    	return true;
		
		case 18: {
        	// Same rewind steps as the options menu item.
        	if (isPlaylistActive()) {
        		if (isCurrentTrackActive()) {
        			audioService.seekTo(0);
        		}
        		// update the stored value for this file without changing the status
        		if (cacheService != null && playlist != null) {
        			AudioItem audioItem = playlist.getItem(trackIndex);
        			if (audioItem != null) {
        				cacheService.setProgress2(audioItem.uri, 0);
        			}
        		}
        		SeekBar seekBar = getSeekBar();
        		if (seekBar != null && isCurrentTrackActive()) {
        			seekBar.setProgress(0);
                	setCurrentTime("0:00");
                }
        	}
        }
		return true;
	
		case 19: {
        	if (cacheService != null) {
        		cacheService.deleteCachedFile(getCurrentFile());
        	}
        	else {
                Intent intent = new Intent(
					"com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
					null,
					getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
				startService(intent);
        	}
        }
    	return true;

		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
    }

	/*******************************************************************/
    /*
	/* private methods
	/*
	/*******************************************************************/

    //-------------------------------------------------------------------------
    /**
     * starts and binds the audio service
     * 
     * @param intent the intent for the audio service
     */
    private void startAndBind(Intent intent)
    {
    	// Starting the service keeps playback running after this screen unbinds; binding is
    	// requested only when not already bound, otherwise the seek bar is refreshed from the live
    	// service.
    	startService(intent);
        if (!audioBound) {
    		audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
        	updateSeekBar();
        }
    }
    
    //-------------------------------------------------------------------------
    /**
     * plays the selected track
     */
    private void playItem(PlayerType mode)
    {
    	// Nothing happens unless trackIndex is valid for the playlist.
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		// The bound service is switched to this playlist and player type 2 before the PLAY
    		// intent arrives.
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 2;
    			audioService.setActive(true);
    		}
    		
			AudioItem item = playlist.getItem(trackIndex);
		    if (item != null) {
			    // Local files and assets are sent straight to the service with the seek bar
			    // position as the start point.
			    if (item.isLocalFile() ||
					item.isAsset())
				{
					Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				    intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
				    intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					// Resuming starts where the bar is; the same position is stored in the cache
					// so it is kept if playback never starts.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setProgress2(item.uri, seekPosition);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAndBind(intent);
			    }
			    else if (!item.isLiveStream() && item.isRemote()) {
				    // is it in the cache?
			        if (cacheService == null) {
			            // we need to know if there's a file, so the cache service has to be available
			        	Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			            return;
			        }
				    // Cached remote tracks play from the cache; the label is STREAMING only if the
				    // service is already streaming this same file.
				    if (cacheService.isCached(item.uri)) {
						Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
						cacheService.setProgress2(item.uri, seekPosition);
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						startAndBind(intent);
				    }
				    // if it's not downloading, should we download it or stream it?
				    else if (mode == PlayerType.STREAM) {
				    	Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
						cacheService.setProgress2(item.uri, seekPosition);
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
						startAndBind(intent);
			        }
				    else {
				    	// Other modes start a download instead, provided the status allows one and
				    	// external storage is available; a false result from download shows an
				    	// error toast.
				    	if (canStartDownload(item.uri)) {
				    		String uri = item.uri;
					    	if (uri != null && uri.length() > 0) {
					    		// start the download
					    		if (StorageUtils.isExternalStorageAvailable()) {
						    		int seekPosition = getSeekPosition();
									cacheService.setProgress2(item.uri, seekPosition);
									if (!cacheService.download(uri, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
					    		}
					    		else {
					        		Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					    		}
					    	}
				    	}
				    }
			    }
			}
	    }
    }

    //-------------------------------------------------------------------------
    /**
     * pauses playback if the current track is the one being played
     */
    private void pausePlayback()
    {
    	// The cache status is set to PAUSED before the PAUSE intent is sent, so the stored state
    	// changes even before the service reports back.
    	if (isCurrentTrackActive()) {
    		if (cacheService != null) {
    			cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
    		}
    		startService(new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    	}
    }

    //-------------------------------------------------------------------------
    /**
     * updates the buttons based on the current playback state
     * 
     * @param playing true if the current track is playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
    	// Views are looked up lazily; exactly one of play and pause is visible, and tapping the
    	// buttons area does the action of the visible one.
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	
    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
    	if (buttonsView != null) {
    		buttonsView.setOnClickListener(playing ? pauseListener : playListener);
    	}
    	
    	if (playButton != null) {
        	playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	}
    	if (pauseButton != null) {
    		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    	}
    }
    
    //-------------------------------------------------------------------------
    /**
     * shows the details of the given track
     */
    private void showTrack(int index)
    {
    	// An index with no item leaves the screen and trackIndex unchanged.
    	if (playlist != null) {
	    	AudioItem audioItem = playlist.getItem(index);
	    	if (audioItem != null) {
		    	trackIndex = index;
	    		String title = audioItem.title;
	    		String description = audioItem.description;
	    		
	    		String date = "";
	    		// A parseable date becomes a relative span at minute resolution; an unparseable
	    		// one is shown as given, and an empty one hides the date view.
	    		if (audioItem.date != null && audioItem.date.length() > 0) {
		    		java.util.Date d = DateParser.parse(audioItem.date);
		    		java.util.Date now = new java.util.Date();
		    		if (d != null) {
		    			date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			    	}
		    		else {
		    			date = audioItem.date;
		    		}
	    		}

	    		// title
				TextView t = (TextView) findViewById(R.id.title_text);
				if (t != null) {
					t.setText(title);
				}
				
	        	// track number
		    	String track = "";
		    	TextView trackText = (TextView) findViewById(R.id.track_text);
		        if (trackIndex != -1 && playlist != null) {
		        	// The shown number is 1-based: index 0 in a playlist of 12 passes 1 and 12 to
		        	// the x_of_y string.
		        	track = getString(R.string.x_of_y, trackIndex+1, playlist.size());
		    		if (trackText != null) {
		    			trackText.setText(track);
				        trackText.setVisibility(View.VISIBLE);
		    		}
		        }
		        else {
		        	if (trackText != null) {
			    		trackText.setVisibility(View.GONE);
		        	}
		        }
	        	
		    	// date
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (date == null || date.length() <= 0) {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}
				else {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}

	    		// description
				TextView descText = (TextView) findViewById(R.id.description_text);
	    		if (descText != null) {
		    		// A null description falls back to the no_description string.
		    		if (description == null) {
		    			description = getString(R.string.no_description);
		    		}
	    			descText.setText(description);
	    		}

				// artist
				String artist = audioItem.artist != null ? audioItem.artist : "";
				TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() <= 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
					    		
	    		// The cache status is shown first; the service state below can replace it.
	    		refreshStatus(audioItem.uri);

	    		String uri = audioItem.uri;
	    		CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(uri)
	    														   : CacheItem.CacheState.NONE;
	    		// The download bar stays only while this file is downloading.
	    		if (status != CacheItem.CacheState.DOWNLOADING) {
	    			hideDownloadProgress();
	    		}
	    		// Duration is in seconds while the bar works in milliseconds: 1800 s gives a max
	    		// of 1,800,000.
	    		if (audioItem.duration > 0) {
		    		setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
				    if (getSeekBar() != null) {
				    	seekBar.setMax(audioItem.duration * 1000);
				    }
	    		}
    			// Moves the bar to the stored position, growing the max if that position is
    			// larger.
    			restoreProgress(audioItem.uri);
	    		
                // update the menu item(s)
				updateGotoTrackItem();
				updateDownloadMenuItems();
				
				// Without a bound service the buttons, blinking and status stay as they were.
				if (audioService != null) {
            		updatePlayPauseButtons(audioService.isPlaying());

            		AudioService.PlaybackState state = audioService.getPlaybackState();
            		if (state == AudioService.PlaybackState.Playing) {
                    	updateSeekBar();
                    	startBlinking();
                    	setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
            		}
            		else if (state == AudioService.PlaybackState.Paused) {
                    	stopBlinking();
                    	setStatusText(CacheItem.CacheState.PAUSED);
            		}
            		else if (state == AudioService.PlaybackState.Stopped) {
                    	// Stopped: the bar is reset and then moved to the stored position, so a
                    	// saved resume point still shows.
                    	resetSeekBar();
                    	restoreProgress(audioItem.uri);

                    	startBlinking();
                    	setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
            		}
            		else if (state == AudioService.PlaybackState.Preparing) {
            			startBlinking();
            			if (playlist != null) {
	            			AudioItem item = playlist.getItem(trackIndex);
	            			if (item != null &&
	            				item.isRemote() &&
	            				(cacheService == null || !cacheService.isCached(item.uri)))
	            			{
	            				setStatusMessage(getString(R.string.buffering));
	            			}
            			}
            		}
            	}

				getActivityTitleForAnalytics();
				String activityType = "Podcast (" + ActivityIdResolver.getActivityName(this, activityId) + ")";
	    	}
    	}
    }

    //-------------------------------------------------------------------------
    /**
     * @return true if the audio service is playing this screen's playlist
     */
    private boolean isPlaylistActive()
    {
    	// True when the service's playlist is this screen's, whatever track it is on.
    	return audioService != null &&
    		   playlist != null &&
    		   playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //-------------------------------------------------------------------------
    /**
     * @return true if the audio service is on the track shown here
     */
    private boolean isCurrentTrackActive()
    {
    	return audioService != null &&
    		   playlist != null &&
    		   playlist.isSamePlaylist(audioService.getPlaylist()) &&
    		   audioService.currentTrackIndex == trackIndex;
    }

    //-------------------------------------------------------------------------
    private boolean isCurrentFile(String f)
    {
    	// Empty or null uris never match, so with nothing shown no broadcast is treated as being
    	// for this screen.
    	return f != null &&
    		   f.length() > 0 &&
    		   f.equals(getCurrentFile());
    }

    //-------------------------------------------------------------------------
    private boolean isQueuedOrDownloading(String uri)
    {
    	// False when the cache service is not bound; true for QUEUED or DOWNLOADING.
    	boolean canCancel = false;
    	if (cacheService != null) {
	    	// check to see if the file is already being downloaded or cached
	    	CacheItem.CacheState status = cacheService.getStatus(uri);
	    	canCancel = status == CacheItem.CacheState.QUEUED ||
	    			    status == CacheItem.CacheState.DOWNLOADING;
    	}
    	return canCancel;
    }

    //-------------------------------------------------------------------------
    private boolean canStartDownload(String uri)
    {
    	// False when the cache service is not bound; any status other than QUEUED, DOWNLOADING,
    	// DOWNLOADED or PLAYING allows a new download, including NONE, ERROR and CANCELLED.
    	boolean canDownload = false;
    	if (cacheService != null) {
	    	// check to see if the file is already being downloaded or cached
	    	CacheItem.CacheState status = cacheService.getStatus(uri);
	    	canDownload = status != CacheItem.CacheState.QUEUED &&
	    				  status != CacheItem.CacheState.DOWNLOADING &&
	    				  status != CacheItem.CacheState.DOWNLOADED &&
	    				  status != CacheItem.CacheState.PLAYING;
    	}
    	return canDownload;
    }

    //-------------------------------------------------------------------------
    /**
     * shows or hides the download menu items and redraws the menu if needed
     */
    private void updateDownloadMenuItems()
    {
    	// Visibility is changed only where it differs, and the menu is invalidated only then,
    	// since this runs on every download progress broadcast.
    	boolean redrawMenu = false;
    	if (cacheService != null && playlist != null) {
	    	String uri = getCurrentFile();
	    	AudioItem item = playlist.getItem(trackIndex);
	    	boolean isDownloadable = (item != null && item.isRemote() && !cacheService.isCached(uri));
	    	if (downloadItem != null) {
	    		boolean visible = downloadItem.isVisible();
	    		boolean shouldBeVisible = isDownloadable && canStartDownload(uri);
	    		if (visible != shouldBeVisible) {
	    			downloadItem.setVisible(shouldBeVisible);
	    			redrawMenu = true;
	    		}
	    	}
	    	if (cancelDownloadItem != null) {
	    		boolean visible = cancelDownloadItem.isVisible();
	    		// Here cancel stays visible only while the status is DOWNLOADING.
	    		boolean shouldBeVisible = isDownloadable && (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
	    		if (visible != shouldBeVisible) {
		    		cancelDownloadItem.setVisible(shouldBeVisible);
	    			redrawMenu = true;
	    		}
	    	}
	    	if (deleteItem != null) {
	    		boolean visible = deleteItem.isVisible();
	    		boolean shouldBeVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentFile());
	    		if (visible != shouldBeVisible) {
		    		deleteItem.setVisible(shouldBeVisible);
	    			redrawMenu = true;
	    		}
	    	}
    	}
    	else {
	    	// Without the cache service or playlist all three items are hidden.
	    	if (downloadItem != null) {
	    		if (downloadItem.isVisible()) {
		    		downloadItem.setVisible(false);
	    			redrawMenu = true;
	    		}
	    	}
	    	if (cancelDownloadItem != null) {
	    		if (cancelDownloadItem.isVisible()) {
		    		cancelDownloadItem.setVisible(false);
	    			redrawMenu = true;
	    		}
	    	}
	    	if (deleteItem != null) {
	    		if (deleteItem.isVisible()) {
		    		deleteItem.setVisible(false);
	    			redrawMenu = true;
	    		}
	    	}
    	}
    	
    	if (redrawMenu) {
    		supportInvalidateOptionsMenu();
    	}
    }

    //-------------------------------------------------------------------------
    /**
     * @return the uri of the track shown here, or an empty string
     */
    private String getCurrentFile()
    {
    	// Returns an empty string rather than null when there is no playlist or no item at
    	// trackIndex.
    	String uri = "";
    	if (playlist != null) {
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if (item != null) {
	    		uri = item.uri;
	    	}
    	}
    	return uri;
    }

    //-------------------------------------------------------------------------
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState bestGuessStatus)
    {
    	// NONE, or no bound cache service, falls back to the guess. Example: status NONE with
    	// guess PLAYING returns PLAYING; status DOWNLOADED returns DOWNLOADED.
    	CacheItem.CacheState status = cacheService != null ?
    		cacheService.getStatus(uri) :
    		CacheItem.CacheState.NONE;

    	if (status == CacheItem.CacheState.NONE) {
    		status = bestGuessStatus;
    	}

    	return status;
    }

    //-------------------------------------------------------------------------
    /**
     * shows the cache status of the given file
     */
    private void refreshStatus(String uri)
    {
    	// Without the cache service the status text is left as it is.
    	if (cacheService != null) {
    		setStatusText(cacheService.getStatus(uri));
    	}
    }
    
    //-------------------------------------------------------------------------
    /**
     * restores the stored playback position of the given file
     */
    private void restoreProgress(String uri)
    {
		// The stored value is used as a position in milliseconds; a value of 0 or less changes
		// nothing. Example: 90,000 stored on a bar with max 60,000 raises the max to 90,000 and
		// shows 1:30.
		if (cacheService != null) {
			int progress = cacheService.getDownloadProgress(uri);
	    	if (progress > 0 && getSeekBar() != null) {
	    		if (seekBar.getMax() < progress) seekBar.setMax(progress);
	    		seekBar.setProgress(progress);
	        	setCurrentTime(TimeFormatter.formatMillis(progress));
	    	}
		}
    }
    
    //-------------------------------------------------------------------------
    private void resetSeekBar()
    {
    	// Only the bar and the current time go back to zero; the total time and max stay.
    	if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
    	setCurrentTime("0:00");
    }
    
    //-------------------------------------------------------------------------
    /**
     * syncs the seek bar and times with the audio service
     */
    private void updateSeekBar()
    {
        // Looks the bar up again on every call, unlike getSeekBar; nothing else happens until the
        // audio service is bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

    	if (seekBar != null && audioService != null) {
        	boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        	boolean mediaCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;

    		// When the service has this exact track prepared, its duration and position drive the
    		// bar; otherwise the position stored in the cache is shown.
    		if (audioService.isPrepared() && mediaCurrentTrack) { 
            	// set the maximum value of the SeekBar as duration of the audio
            	int duration = audioService.getDuration();
            	seekBar.setMax(duration);
	            int position = audioService.getCurrentPosition();
	            if (position > 0) {
	            	seekBar.setProgress(position);
	                setCurrentTime(TimeFormatter.formatMillis(position));
	            }
	            else {
	            	seekBar.setProgress(0);
	                setCurrentTime("0:00");
	            }
	            	
	            // show the total time
	            duration = audioService.getDuration();
	            if (duration > 0) {
		        	setTotalTime(TimeFormatter.formatMillis(duration));
	            }
	            else {
		        	setTotalTime("0:00");
	            }

				// Starts the one-second progress loop only while playing.
				if (audioService.isPlaying()) {
		            // update progress bar
		            seekBar.postDelayed(progressUpdater, 1000); 
				}
    		}
            else {
            	AudioItem item = null;
            	if (playlist != null) {
                	item = playlist.getItem(trackIndex);
            	}
            	if (cacheService != null && item != null) {
            		int progress = cacheService.getDownloadProgress(item.uri);
            		if (progress > 0) {
		        		if (seekBar.getMax() < progress) seekBar.setMax(progress);
		        		seekBar.setProgress(progress);
		            	setCurrentTime(TimeFormatter.formatMillis(progress));
            		}
            		else {
		        		seekBar.setProgress(0);
		            	setCurrentTime("0:00");
            		}
            	}
            	else {
	        		// No cache service or no item: the bar goes to zero but the time text is left
	        		// as it is.
	        		seekBar.setProgress(0);
            	}
            }
            
            // seekBar click listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only drags by the user count; they seek the service only when it is on this
                // track, but the position is always stored in the cache for the shown file.
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                	if (fromUser && audioService != null) {
                    	boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    	boolean mediaCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                    	if (mediaCurrentTrack) {
	            			// user is dragging the mediacontroller seekBar, 
	            			// we are going to seek to the correct position
                    		audioService.seekTo(progress);
                    	}
                     	setCurrentTime(TimeFormatter.formatMillis(progress));
                     	if (cacheService != null) {
                     		cacheService.setProgress2(getCurrentFile(), progress);
                     	}
                    }
                }
     
                public void onStartTrackingTouch(SeekBar bar) {
                }
     
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });        
                
            // The pause button shows only when the service is playing this track.
            boolean mediaPlaying = audioService.isPlaying() && mediaCurrentTrack;
            updatePlayPauseButtons(mediaPlaying);
    	}
    }

    //-------------------------------------------------------------------------
    private void setCurrentTime(String time)
    {
        // Looked up lazily and kept; onStop does not clear this one.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
        	currentTimeText.setText(time);
        }
    }

    //-------------------------------------------------------------------------
    private void setTotalTime(String time)
    {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeText != null) {
        	totalTimeText.setText(time);
        }
    }

    //-------------------------------------------------------------------------
    private void hideDownloadProgress()
    {
    	// Looked up lazily, then hidden.
    	if (downloadProgress == null) {
    		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    	}
    	if (downloadProgress != null) {
    		downloadProgress.setVisibility(View.GONE);
    	}
    }
     
	//-------------------------------------------------------------------------
    private void updateGotoTrackItem()
    {
    	// Visible when the service plays this playlist but on a different track from the one
    	// shown; the menu is invalidated only on a change.
    	if (gotoTrackItem != null) {
	    	boolean visible = gotoTrackItem.isVisible();
	    	boolean shouldBeVisible = audioService != null && 
	    							  trackIndex != -1 && 
	    							  isPlaylistActive() &&
	    							  (playlist == null || playlist.getCurrentIndex() != trackIndex);
	    	if (visible != shouldBeVisible) {
	    		gotoTrackItem.setVisible(shouldBeVisible);
	    		supportInvalidateOptionsMenu();
	    	}
    	}
    }
    
    //-------------------------------------------------------------------------
    private void setStatusMessage(String message)
    {
    	// Shows free text, such as buffering, progress or error messages, in the status view.
    	if (statusText == null) {
    		statusText = (TextView) findViewById(R.id.status_text);
    	}

    	if (statusText != null) {
    		statusText.setText(message);
    	}
    }
    
    //-------------------------------------------------------------------------
    private void setStatusText(CacheItem.CacheState status)
    {
    	if (statusText == null) {
    		statusText = (TextView) findViewById(R.id.status_text);
    	}

    	if (statusText != null) {
    		// STOPPED and READY blank the status line; every other state shows its own label.
    		if (status == CacheItem.CacheState.STOPPED || 
    			status == CacheItem.CacheState.READY)
    		{
    			statusText.setText("");
    		}
    		else {
    			statusText.setText(status.getLabel(this));
    		}
    	}
    }
    
    //-------------------------------------------------------------------------
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
			// Runs while the service is playing or paused; the bar moves only when the service is
			// on this track, and the loop reschedules itself every second only while playing, so a
			// pause ends it until updateSeekBar starts it again.
			if (seekBar != null && audioService != null && (audioService.isPlaying() ||
    																		   audioService.isPaused()))
    		{
            	boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            	boolean mediaCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
            	if (mediaCurrentTrack) {
        			int position = audioService.getCurrentPosition();
	            	
	            	// update seekbar and current time with new position
	            	if (position > 0) {
	            		seekBar.setProgress(position);
	                	setCurrentTime(TimeFormatter.formatMillis(position));
	            	}
	            	else {
	            		seekBar.setProgress(0);
	                	setCurrentTime("0:00");
	            	}
            	}
            	
            	if (audioService.isPlaying()) {
            		// schedule next runnable execution in one second
			    	seekBar.postDelayed(this, 1000);
    			}
    		}
        }
    };
     
	//-------------------------------------------------------------------------
    private int getSeekPosition()
    {
    	// 0 when the bar cannot be found, so playback then starts from the beginning.
    	int position = 0;
        
    	if (getSeekBar() != null) {
    		position = seekBar.getProgress();
    	}

    	return position;
    }
     
	//-------------------------------------------------------------------------
    private SeekBar getSeekBar()
    {
    	if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
     
    //-------------------------------------------------------------------------
    private void stopBlinking()
    {
		// Stops the toggling; the time view keeps whatever visibility the last tick gave it.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
    }
    
    //-------------------------------------------------------------------------
    private void startBlinking()
    {
    	// Does nothing until setCurrentTime has looked up the time view; the view is made visible
    	// as blinking starts.
    	if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
    	}
    }
     
    //-------------------------------------------------------------------------
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time view between visible and invisible.
        public void run()
        {
        	if (currentTimeText != null) {
        		currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        		blinkOn = !blinkOn;
        	}
        }
    });
    
    //-------------------------------------------------------------------------
    private void applyTint(int tint)
    {
		// -1 takes the tint from the toolbar theme's text colour; if the theme attribute is
		// missing, the previous tintColor stays in use.
		if (tint == -1) {
			int appTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (appTheme != 0) {
				int backgroundColor = ThemeUtils.getThemeTextColor(this, appTheme);
				tint = ThemeUtils.getTintColor(backgroundColor);
				tintColor = tint;
			}
		}
		else {
			tintColor = tint;
		}

		// update the theme
        ImageView play = (ImageView)findViewById(R.id.play);
        // Icons are tinted with SRC_IN, so their shape keeps its alpha and takes the tint colour.
        if (play != null) {
        	play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
        	pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
        	currentTime.setTextColor(tintColor);
        }

        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) {
        	status.setTextColor(tintColor);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
        	totalTime.setTextColor(tintColor);
        }

        TextView track = (TextView)findViewById(R.id.track_text);
        if (track != null) {
        	track.setTextColor(tintColor);
        }

        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null) {
        	date.setTextColor(tintColor);
        }
    }

	/***********************************************************************/
	/*
	/* service connections
	/*
	/***********************************************************************/

    /*
     * connect to the music player service
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
        	// The binder holds a reference to the service; if that reference is empty the
        	// connection is ignored and audioBound stays false.
        	ServiceBinder binder = (ServiceBinder)service;
        	
        	audioService = (AudioService) binder.serviceReference.get();
        	if (audioService == null) {
        		return;
        	}
            
            audioBound = true;

            // Runs as soon as the service is known so the bar shows its live position.
            updateSeekBar();

            // if we have a playlist, hand it to the service unless
            // the service is busy with another one
            if (playlist != null) {
            	// The service playlist is kept when it matches this one, replaced when it is idle,
            	// and left alone while it is preparing, playing or paused another playlist; an
            	// empty service playlist is always replaced.
            	Playlist list = audioService.getPlaylist();
            	if (list != null && list.size() != 0) {
            		if (playlist.isSamePlaylist(list)) {
                    	// the current service playlist matches the selected one
            			playlist = list;
            		}
            		else if (list.playbackState != AudioService.PlaybackState.Preparing &&
            				 list.playbackState != AudioService.PlaybackState.Playing &&
            				 list.playbackState != AudioService.PlaybackState.Paused)
            		{
                    	// the service playlist is inactive, so replace it with ours
                    	audioService.setPlaylist(playlist);
                    	audioService.playerType = 2;
            		}
            	}
            	else {
                	audioService.setPlaylist(playlist);
                	audioService.playerType = 2;
            	}

	            // show or hide the goto current track item as appropriate
	    		supportInvalidateOptionsMenu();
            	
	            // if the service is paused on the track shown here, update the time display
            	if (audioService != null &&
            		playlist.getCurrentIndex() == trackIndex &&
            		audioService.playbackState == AudioService.PlaybackState.Paused)
            	{
                	AudioItem item1 = playlist.getCurrentItem();
                	if (item1 != null && item1.isSameAs(audioService.getCurrentItem())) {
                		stopBlinking();
                	}
            	}
            }
            else {
            	// see if the service has a playlist that matches this activity
            	Playlist list = audioService.getPlaylist();
            	// Without its own playlist, the screen adopts the service's playlist when it
            	// belongs to player type 2 and names this activity class or contains its tag, then
            	// shows the service's current track.
            	if (list != null && list.size() > 0 && audioService.getPlayerType() == 2) {
            		String targetActivity = getClass().getName();
            		if (targetActivity.equals(list.activityClassName) ||
            			targetActivity.contains(list.activityTag))
            		{
                		playlist = list;
                		
                		// update the view to show the current track
                		showTrack(playlist.getCurrentIndex());
            		}
            	}
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
            // Clearing the fields makes the null checks elsewhere skip the service until it
            // reconnects.
            audioBound = false;
            audioService = null;
        }
    };

    /*
     * connect to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
        	ServiceBinder binder = (ServiceBinder)service;
        	
        	// cacheBound is set even if the reference is empty; the work below runs only with a
        	// service.
        	cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
            	// load the cache from the last time we were running
    			cacheService.selectFile("audio_cache.dat");
				cacheService.mergeFile("Podcast30264_cache.dat");
				
				// assign status to current track
            	if (playlist != null) {
                	AudioItem item1 = playlist.getItem(trackIndex);
                	if (item1 != null) {
                		refreshStatus(item1.uri);
                    	// the stored position is restored only when the service does not have this
                    	// exact track prepared. Otherwise it would overwrite the live position that
                    	// updateSeekBar already set.
                    	boolean setProgress = true;
                    	if (audioService != null) {
                    		// if it's already playing the current track, don't override the seek postion
                        	boolean isPlaylistActive = playlist != null &&
                                    				   playlist.isSamePlaylist(audioService.getPlaylist());
                			boolean currentTrack = audioService.isPrepared() && audioService.currentTrackIndex == trackIndex;
                    		if (isPlaylistActive && currentTrack) {
                              	setProgress = false;
                    		}
                    	}
                    	if (setProgress) {
	                		restoreProgress(item1.uri);
	                	}
                	}
                	
                	// Runs after the status is known so the download items match the loaded cache.
                	updateDownloadMenuItems();
            	}
           }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
            // The service becomes unavailable; callers fall back to sending intents or doing
            // nothing.
            cacheBound = false;
            cacheService = null;
        }
    };
    
	/**
	 * Bundle key for trackIndex, written in onSaveInstanceState and read in onCreate.
	 */
	private static final String STATE_TRACK_INDEX = "Track";
}
