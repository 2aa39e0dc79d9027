/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel or delete it. onStart picks the playlist and track, binds to the
 * playback service and the cache service, and registers three local broadcast receivers; onStop
 * saves the cache, unbinds both services and unregisters the receivers. Buttons and menus act
 * either directly on a bound service or, when none is bound, send a start intent carrying the
 * episode's uri. Service broadcasts then update the screen through showTrack, refreshPlaybackUi,
 * setStatusText and updateOptionItems, all keyed on the shared playlist and trackIndex fields,
 * while the seek bar's progress in milliseconds doubles as the stored resume position.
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

import java.util.Date;

/**
 * Hooks of MivorioActivity are answered below: toolbar on, parent reachability, analytics title
 * and type, detail flag, content layout and toolbar swatch. Most view fields are looked up lazily,
 * so they may be null until first needed.
 */
public class Podcast24292_Episode extends MivorioActivity {
    /**
     * The episode shown is playlist.getItem(trackIndex); this reference may be swapped for the
     * service's own playlist object when the audio connection finds the same list there.
     */
    private Playlist		playlist;

	/**
	 * Stays -1 until onCreate resolves it from the class name.
	 */
	int						activityId = -1;
	
	/**
	 * -1 means no episode shown yet; only showTrack changes it, and only to an index that has an
	 * item; it survives recreation under the "Track" key.
	 */
	private int				trackIndex = -1;

    /**
     * Static, so one flag covers every instance; when false the download, cancel and delete
     * options stay hidden and the context menu offers no download entries.
     */
    private static boolean	downloadEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean			showShareItem = true;
	
	/**
	 * Starts as STREAM and is replaced from PodcastPreferences on every onStart; the play button
	 * and the context "play" entry pass it to playTrack.
	 */
	private PlayerType		playerMode = PlayerType.STREAM;

	/**
	 * Non-null only between onServiceConnected and onStop or a disconnect, so every use checks for
	 * null first.
	 */
	private AudioService	audioService;
	private boolean			serviceBound;
	/**
	 * Set before bindService so a second onStart does not bind again while the first connection is
	 * pending; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean			serviceBindRequested;

	/**
	 * Used only to delay restoring the status text after a file is deleted.
	 */
	private final Handler	handler = new Handler();

	private AudioServiceReceiver 	audioReceiver;
	private FileDownloaderReceiver	downloaderReceiver;
	/**
	 * Obtained in onCreate, which always runs before onStart registers the receivers on it.
	 */
	private	LocalBroadcastManager	broadcastManager;

	/**
	 * Static and shared by all instances; only isParentReachable uses it.
	 */
	private static ActivityHelper
							activityHelper = new ActivityHelper();
	
	/**
	 * Tint for the play and pause icons and the header texts; replaced by applyToolbarColor
	 * whenever the theme or a swatch supplies a colour.
	 */
	private int				tintColor = 0xDFFFFFFF;
	/**
	 * Last background colour taken from a toolbar swatch, applied to the controls and the episode
	 * header.
	 */
	private int				toolbarColor;
	
	// Cache service
	private AudioCacheService 	cacheService;
	/**
	 * Same pattern as serviceBound and serviceBindRequested, but for the cache service.
	 */
	private boolean				cacheBound;
	private boolean				cacheBindRequested;
	private AudioCacheServiceReceiver	cacheReceiver;

	// Controls
	private	View					buttonsLayout;
    /**
     * The play and pause buttons are shown one at a time; updateControlButtons swaps their
     * visibility.
     */
    private	ImageButton				playButton;
    private	ImageButton				pauseButton;

    /**
     * One listener instance each, shared by the button itself and by buttonsLayout, which is
     * switched between them.
     */
    private PlayClickListener		playClickListener = new PlayClickListener();
    private PauseClickListener		pauseClickListener = new PauseClickListener();

	private	TextView				currentTimeText;
	private	TextView				totalTimeText;
	private TextView				statusText;

	private ProgressBar				downloadProgress;

	/**
	 * Progress and max are in milliseconds; onStop clears the reference and getSeekBar or
	 * refreshPlaybackUi looks it up again.
	 */
	private SeekBar					seekBar;
    
    // Options menu items
    private MenuItem gotoTrackItem;
    /**
     * These menu items are null until onCreateOptionsMenu runs, which is why each use checks for
     * null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private	MenuItem	deleteItem;
    
    // Blink
    private	boolean					blinkVisible;
    /**
     * Each tick flips the current-time text: blinkVisible starts false, so the first tick hides
     * it, the second shows it, and so on.
     */
    private	BlinkTimer				blinkTimer = new BlinkTimer(new Runnable() {
    	@Override
    	public void run() {
			// The text view may not have been looked up yet, in which case the tick does nothing
			// and the flag does not change.
			if (currentTimeText != null) {
	    		if (blinkVisible) {
	    			currentTimeText.setVisibility(View.VISIBLE);
	    		} else {
	    			currentTimeText.setVisibility(View.INVISIBLE);
	    		}
	    		blinkVisible = !blinkVisible;
			}
    	}
    });

	/**
	 * Keeps the seek bar in step with playback once a second while the service plays; a pause ends
	 * the loop because nothing reposts, and refreshPlaybackUi starts it again.
	 */
	private Runnable		seekUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs only when the service is playing or paused, so a stopped service ends the loop
			// here.
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSamePlaylist = (playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
				// A track counts as the same only when the playlists match and the service's
				// current index equals the shown index; otherwise the bar is left alone.
				boolean isSameTrack = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);
				if (isSameTrack) {
					int seekPos = audioService.getCurrentPosition();
					// A position of 0 or less is shown as 0:00 instead of being formatted.
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				// Reposts only while playing; if another track is playing the loop keeps running
				// but touches nothing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	// Deferred setup
	@Override
	public void onDelayedAdLoad() {
		// Runs after the base class's deferred work and places the banner in contentAdLayout.
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
    }

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is delegated to the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		// Window colour is left to the base class defaults.
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24292_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onBackPressed() {
		// The activity is finished before the base handling runs.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here because onStart registers all three receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast24292_activity_title);
		
		// The controls layout is inflated into the stub once; if inflation yields no view the stub
		// is hidden.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID keeps the id set in the inflated layout, so R.id.play and the other
			// controls are still found by their own ids.
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();
			if (view == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Looked up only if not already set, so a repeated call keeps the existing instance.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, pause button or button row opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}

		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		if (activityId == -1) {
			// Resolved once per instance; later calls skip it while activityId holds a value other
			// than -1.
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast24292");
		}

		// Retrieve the current track index
		if (savedInstanceState != null) {
			// Restores the index saved by onSaveInstanceState.
			trackIndex = savedInstanceState.getInt("Track");
			
			// playlist is only non-null here if set earlier; otherwise onStart shows the restored
			// track once the playlist is loaded.
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}
		
		// Takes the TRACK_INDEX extra only when no track was restored; a missing extra yields -1.
		if ((playlist != null) && (trackIndex == -1)) {
			Intent it = getIntent();
			if (it != null) {
				int index = it.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24292_PlaylistManager.getCurrentPlaylist();
				// showTrack leaves the screen unchanged when the playlist has no item at that
				// index.
				showTrack(index);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyToolbarColor to derive the tint from the theme.
		applyToolbarColor(-1);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// trackIndex is always written, so a restore finds the key even when it is -1.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore UI state from the savedInstanceState
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The current playlist is fetched only if none is held, which keeps one adopted from the
		// audio service.
		if (playlist == null) {
			playlist = Podcast24292_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			// A track already known from a restore or an earlier start takes precedence over the
			// launching intent's extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				// Display the specified track
				Intent it = getIntent();
				if (it != null) {
					// This local shadows the field; showTrack is what sets the field.
					int trackIndex = it.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		
		// Read on every start so a change made in the preferences screen applies on return.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Bound with BIND_AUTO_CREATE, which creates the service if needed; playback itself is
			// started later through startAndBindService.
			Intent it = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the value this screen uses in every intent and playlist handoff to
            // the audio service.
            it.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(it, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the download service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// Started as well as bound, so the cache service keeps running when onStop unbinds;
			// BIND_IMPORTANT raises its priority while bound.
			Intent it = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(it);
			bindService(it, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && (cacheService != null)) {
			// When already bound the cache files are reloaded in the same order as on connect:
			// select audio_cache.dat, then merge Podcast24292_cache.dat.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Podcast24292_cache.dat");
		}

		// Receive audio service messages
		if (audioReceiver == null) {
			// A fresh receiver is created on each start because onStop unregisters and nulls it.
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to every filter in onStart.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Receive download messages
		if (downloaderReceiver == null) {
			// Download progress, completion, cancel and error broadcasts for any uri reach here;
			// the receiver filters by the shown episode's uri.
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Receive cache messages
		if (cacheReceiver == null) {
			// Cache events are matched against the shown episode's uri in
			// AudioCacheServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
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

		// Update UI components
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saved before the unbind below, while cacheService is still set.
		AudioCacheService.saveCache(this, cacheService);
		
		// Unbind from the audio service
		if (serviceBound || serviceBindRequested) {
			// Unbinds even if the bind is only pending, then clears both flags so the next onStart
			// binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			// From here the UI code treats playback as unknown until the next connection.
			audioService = null;
		}

		// Unbind from the cache service
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Audio receiver
		if (audioReceiver != null) {
			// Receivers are unregistered here so no broadcast updates views while the screen is
			// stopped.
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// Download receiver
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Cache receiver
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so later lookups fetch the views again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
    	// Items are captured right after inflation so onPrepareOptionsMenu and updateOptionItems
    	// can toggle them later.
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
    	gotoTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			// The share item is pinned to the toolbar with a share icon.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
            // Removed rather than hidden, so it is not in the menu at all.
            menu.removeItem(R.id.share);
		}

		// The base class is given the inflater and menu and true as a third argument.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			// The goto item shows only when the service holds this playlist, the playlist has a
			// current index, and that index differs from the shown one; e.g. showing 3 while 5 is
			// current makes it visible.
			if ((playlist != null) && (audioService != null)) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isSamePlaylist && (playlistIndex != -1) && (playlistIndex != trackIndex));
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
        // Download, cancel and delete need the static flag, a bound cache service and a playlist;
        // otherwise all three are hidden.
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
			String url = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel apply only to a downloadable episode that is not yet cached.
			boolean showDownloadAndCancel = (item != null) && item.isDownloadable() && !cacheService.isCached(url); 
			
            if (downloadItem != null) {
            	// Download shows when no download is queued, running, done or playing; cancel
            	// shows when one is queued or running, so at most one of the two is visible.
            	downloadItem.setVisible(showDownloadAndCancel && canStartDownload(url));
            }

            if (cancelDownloadItem != null) {
            	cancelDownloadItem.setVisible(showDownloadAndCancel && isDownloadQueued(url));
			}
            
            if (deleteItem != null) {
            	// Delete follows the cache alone, regardless of whether the episode is
            	// downloadable.
            	deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
            }
        } else {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track:
			{
		    	int messageId;
		    	// Shows the playlist's current track on this screen, or toasts why it cannot.
		    	if (playlist != null) {
		    		int playlistIndex = playlist.getCurrentIndex();
		    		if (playlistIndex != -1) {
		    			showTrack(playlistIndex);
			    		return true;
			    	} else {
			    		messageId = R.string.no_current_track;
			    	}
		    	} else {
		    		messageId = R.string.error_no_playlist;
		    	}
		    	Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.rewind:
			{
				// Rewind acts only when the service holds this playlist.
				if (isPlaylistActive()) {
					if (isCurrentTrackActive()) {
						// The player is moved only if it is on this very track; the stored
						// position below is reset either way.
						audioService.seekTo(0);
					}
					
					if (cacheService != null) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// Stored progress goes to 0 so the next play starts from the
								// beginning.
								cacheService.setProgress2(audioItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null) {
						// The bar is reset only for the live track; otherwise it keeps showing the
						// saved position.
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;			
			}

			case R.id.stop:
			{
				if (isPlaylistActive()) {
					if (audioService != null) {
						// Stop is sent as a STOP action through startService rather than as a
						// direct call.
						startService(new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class));  			
					}
				}
				return true;			
			}
				
			case R.id.download:
			{
				if (cacheService != null) {
					// With a bound cache service the download starts directly; otherwise a
					// DOWNLOAD intent with FROM_URI and AUTOPLAY false asks the service to start
					// it.
					cacheService.download(getCurrentFile(), false);
					return true;
				} else {
					Intent it = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					it.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					it.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(it);
				}
				return true;			
			}
			
			case R.id.cancel_download:
			{
				if (cacheService != null) {
					// Cancel needs the bound service; without it nothing happens.
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;			
			}

			case R.id.delete:
			{
				if (cacheService != null) {
					// Same split as download: direct call when bound, otherwise a DELETE intent
					// with the episode's uri.
					cacheService.deleteFile(getCurrentFile());
					return true;
				} else {
					Intent it = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					it.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					startService(it);
				}
				return true;			
			}

			case R.id.share:
			{
				String shareMessage = "";
				// The screen title is the fallback share text when no playlist is held.
				String activityTitle = getTitle().toString();
				
				if (playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						String title = episode.title;
						String author = episode.artist;
						String subtitle = episode.album;
						String pubDate = episode.date;
						
						// Each part counts only when non-null and non-empty; absent parts are
						// skipped along with their separators.
						boolean hasAuthor = (author != null) && (author.length() > 0);
						boolean hasSubtitle = (subtitle != null) && (subtitle.length() > 0);
						boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);
						
						// Present parts go in parentheses after the title, e.g. title T, author A,
						// subtitle S and a parseable date D give "T (A, S, D)"; only a date gives
						// "T (D)".
						if (hasAuthor || hasSubtitle || hasPubDate) {
							title += " (";

							if (hasAuthor) {
								title += author;
								if (hasSubtitle) {
									title += ", " + subtitle;
								}
								if (hasPubDate) {
									// A date that DateParser cannot parse is left out instead of
									// shown raw.
									Date dt = DateParser.parse(pubDate);
									if (dt != null) {
										// The date shows as an abbreviated calendar date without
										// the time.
										title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasSubtitle) {
								title += subtitle;
								if (hasPubDate) {
									Date dt = DateParser.parse(pubDate);
									if (dt != null) {
										title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date dt = DateParser.parse(pubDate);
								if (dt != null) {
									title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							title += ")";
						}
						// The episode's uri follows the title after a space.
						shareMessage = title + " " + episode.uri;
					}
					// With a playlist held, the share text is shareMessage, which stays empty when
					// no episode is at trackIndex.
					activityTitle = shareMessage;
				}
	        	Intent intent = new Intent(Intent.ACTION_SEND);
	        	intent.setType("text/plain");
	        	// The text is wrapped by the listening_to string and offered to any app accepting
	        	// plain text.
	        	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
	        	startActivity(intent);
				return true;
			}

			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The base menu is built first; episode entries are added only when both a cache service
		// and a playlist are present.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if ((cacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(trackIndex);
			// Not downloadable or already cached gives the playback entries; downloadable and not
			// cached gives the download, cancel and stream entries.
			boolean showItems = (item != null) && item.isDownloadable() && !cacheService.isCached(getCurrentFile());

			if (!showItems) {		
				if (audioService == null) {
			    	if (!isCurrentTrackActive() || !audioService.isPlaying()) {
			    		addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			    	}
				} else {
					// Play shows unless this track is currently playing; pause shows only while it
					// plays; stop while it plays or is paused.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
		    			addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			    	}
			    	if (isCurrentTrackActive() && audioService.isPlaying()) {
		    			addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
			    	}
			    	if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
		    			addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			    	}
				}
			} else {
			    // Download and download-and-play appear together, only when downloads are enabled
			    // and none is queued, running, done or playing.
			    if (downloadEnabled && canStartDownload(getCurrentFile())) {
					// Add download and download and play options
		    		addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
		    		addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
			    }
			    
			    // Cancel appears while the download is queued or running.
			    if (isDownloadQueued(getCurrentFile())) {
			    	// Add cancel download option
		    		addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			    }

			    CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
			    
			    String url = getCurrentFile();
			    if (cacheService != null) {
			    	cacheState = cacheService.getStatus(url);
			    }

			    // Streaming is offered unless the episode is already streaming, downloading,
			    // downloaded, playing or paused, e.g. in NONE or QUEUED.
			    boolean canStream = (cacheState != CacheItem.CacheState.STREAMING) &&
					    			(cacheState != CacheItem.CacheState.DOWNLOADING) &&
					    			(cacheState != CacheItem.CacheState.DOWNLOADED) &&
					    			(cacheState != CacheItem.CacheState.PLAYING) &&
					    			(cacheState != CacheItem.CacheState.PAUSED);

			    if (canStream) {
					// Add stream option
		    		addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
		    	}

		    	if (isCurrentTrackActive() && audioService.isPlaying()) {
	    			addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
		    	}
		    	
		    	if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
	    			addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
		    	}
			}
			
			// Rewind appears only when the bar is past 0.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			
			// Delete appears for any cached episode, in both branches.
			if (cacheService.isCached(getCurrentFile())) {
    			addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case CONTEXT_MENU_PLAY:
			{
				// Play uses the preferred mode, while the stream entry below forces STREAM.
				playTrack(playerMode);
				break;
			}

			case CONTEXT_MENU_STREAM:
			{
				// Forcing STREAM makes playTrack stream an uncached episode instead of downloading
				// it.
				playTrack(PlayerType.STREAM);
				break;
			}

			case CONTEXT_MENU_DOWNLOAD:
			{
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
			    	return true;
				} else {
					Intent it = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					it.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					it.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(it);
				}
				return true;
			}

			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// The play request to fire when the download ends is built as a
						// PendingIntent with an id from IdGenerator.
						int autoplayId = IdGenerator.nextId();
						PendingIntent autoplayIntent = Podcast24292.createPlayPendingIntent(this,
																							playlist,
																							trackIndex,
																							item.title,
																							autoplayId);

						if (cacheService != null) {
							// With the service bound the download starts with the autoplay
							// PendingIntent; otherwise a DOWNLOAD intent carries AUTOPLAY true and
							// the PendingIntent.
							cacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
						} else {
							Intent it = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							it.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
							it.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
							it.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(it);
						}
						// Breaking out reaches the common return after the switch; with no item
						// the case returns true directly.
						break;
					}
				}
				return true;
			}

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
			{
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			case CONTEXT_MENU_DELETE:
			{
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFile());
					return true;
				} else {
					Intent it = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					it.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					startService(it);
				}
				return true;			
			}

			case CONTEXT_MENU_PAUSE:
			{
				// Pause is sent only for the live track; pausePlayback checks this again.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			}

			case CONTEXT_MENU_STOP:
			{
				if (isPlaylistActive()) {
					if (audioService != null) {
						startService(new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class));  			
					}
				}
				return true;
			}

			case CONTEXT_MENU_REWIND:
			{
				// Unlike the options-menu rewind, this one also needs a bound service before
				// resetting the stored position.
				if (isPlaylistActive()) {
					if (audioService != null) {
						if (isCurrentTrackActive()) {
							audioService.seekTo(0);
						}

						if (cacheService != null) {
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null) {
									cacheService.setProgress2(audioItem.uri, 0);
								}
							}
						}
						
						if (getSeekBar() != null) {
							if (isCurrentTrackActive()) {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}
					}
				}
				return true;
			}

			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		// Only cases that break instead of returning reach here, and they report the menu item as
		// handled.
		getActivityTitleForAnalytics();
		return true;
	}	
	
	@Override
	protected void setContentView() {
        // The episode layout, including the controls stub and seek bar, comes from
        // audio_episode_main.
        setContentView(R.layout.audio_episode_main);
	}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    	// -1 means the swatch gave no background, so only the text tint is updated.
    	if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			// The controls and episode header take the toolbar colour so they blend with it.
			LinearLayout lay = (LinearLayout)findViewById(R.id.music_controls);
			if (lay != null) {
				lay.setBackgroundColor(toolbarColor);
			}
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
    	}
		
		// The text colour, or -1 when none was given, is passed on so the tint is always
		// refreshed.
		applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int textColor) {
    	int color = textColor;
		// -1 asks for the theme's toolbar text colour; if the toolbar_theme attribute does not
		// resolve, the previous tintColor is kept.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int spinnerStyleId = ThemeUtils.getThemeTextColor(this, toolbarTheme);
				int tc = ThemeUtils.getTintColor(spinnerStyleId);
				color = tc;
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		
		// SRC_IN repaints the icon's opaque pixels in tintColor while keeping its shape.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// The current time, status, total time, track number and date texts all share the icon
		// tint.
		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Process the new intent's parameters
		if (intent != null) {
			// setIntent makes later getIntent calls, such as in onStart, see this intent instead
			// of the original.
			setIntent(intent);

			// The playlist is replaced only if the manager has one; otherwise the current one is
			// kept.
			Playlist pl = Podcast24292_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				playlist = pl;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// Only a real index changes the shown track; -1 leaves the screen as it is.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink timer so it does not tick after the activity is gone.
		stopBlink();
	}
	
	private void playTrack(PlayerType playerType) {
    	// Nothing happens unless the playlist has an item at trackIndex.
    	if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
    		if (audioService != null) {
    			// Handing our playlist to the service first lets the PLAY intent's TRACK_INDEX
    			// refer to it.
    			audioService.setPlaylist(playlist);
	            audioService.playerType = 2;

                audioService.setActive(true);
    		}

		    AudioItem item = playlist.getItem(trackIndex);
    	    if (item != null) {
    			// Local files and assets play at once without the cache, resuming at the seek
    			// bar's position.
    			if (item.isLocalFile() || item.isAsset()) {
    				Intent it = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
       				it.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
       				it.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
    			
		    		// The resume point is the seek bar's progress in milliseconds, e.g. a bar at
		    		// 90000 resumes at 1:30; with no seek bar it is 0.
		    		int seekPos = getSeekPosition();
       				it.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPos);

     				if (cacheService != null) {
     					// The same position is stored in the cache service so it survives this
     					// screen.
     					cacheService.setProgress2(item.uri, seekPos);
     				}
     				
     				setStatusText(CacheItem.CacheState.PLAYING);
     				startAndBindService(it);
    			} else if (!item.isLiveStream() && item.isDownloadable()) {
    				if (cacheService == null) {
    					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    					return;
    				}
    				
    				// A cached episode plays from the cache.
    				if (cacheService.isCached(item.uri)) {
	   					Intent it = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	   					it.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
	   					it.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
	
			    		int seekPos = getSeekPosition();
			    		it.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPos);

		    			cacheService.setProgress2(item.uri, seekPos);

	   					CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
	    				if (audioService != null) {
	    	    			AudioItem audioItem = audioService.getCurrentItem();
	    	    			// If the service is already streaming this same uri the status reads
	    	    			// STREAMING instead of PLAYING.
	    	    			if (isCurrentFile(audioItem.uri) && audioService.isStreaming()) {
	    	    				cacheState = CacheItem.CacheState.STREAMING;
	    	    			}
	    				}
	    				
	    				setStatusText(cacheState);
	    				startAndBindService(it);
	    			} else {
			    		// Not cached: STREAM mode plays from the network; any other mode downloads
			    		// first.
			    		if (playerType == PlayerType.STREAM) {
							Intent it = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							it.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
							it.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			    		
				    		int seekPos = getSeekPosition();
							it.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPos);

			     			cacheService.setProgress2(item.uri, seekPos);

			     			CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
		    				if (audioService != null) {
		    	    			AudioItem audioItem = audioService.getCurrentItem();
		    	    			// If the service is already playing this uri from a local file,
		    	    			// the status reads PLAYING instead of STREAMING.
		    	    			if (isCurrentFile(audioItem.uri) && audioService.isPlayingLocalFile()) {
		    	    				cacheState = CacheItem.CacheState.PLAYING;
		    	    			}
		    				}
		    				
		    				setStatusText(cacheState);
		    				startAndBindService(it);
			    		} else {
			    			// A download starts only if none is queued, running, done or playing,
			    			// the uri is non-empty and external storage is available.
			    			if (canStartDownload(item.uri)) {
								String downloadUrl = item.uri;
								if (downloadUrl != null && (downloadUrl.length() > 0)) {
							        if (StorageUtils.isExternalStorageAvailable()) {
						    			// The resume position is stored before the download so
						    			// playback after it can continue there.
						    			cacheService.setProgress2(item.uri, getSeekPosition());
						    			
							    		// The second argument is true here, unlike the plain
							    		// download entries; a false result only shows a toast.
							    		if (!cacheService.download(downloadUrl, true)) {
										    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							    		}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
			    			}
			    		}
	    			}
    			}
    		}
    	}
	}

	private void pausePlayback() {
		if (audioService != null) {
    		// Pausing applies only when the service holds this playlist and is on the shown track.
    		boolean isActivePlaylist = (playlist != null) ?
	        						    playlist.isSamePlaylist(audioService.getPlaylist()) :
	        						    false;

    		if (isActivePlaylist && (audioService.currentTrackIndex == trackIndex)) {
    		    if (cacheService != null) {
    		    	// The cache status is set to PAUSED before the PAUSE action is sent.
    		    	cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
    		    }

    		    startService(new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));  			
    		}
	    }
	}	
	
	private void startAndBindService(Intent it) {
		// startService keeps the audio service running after this screen unbinds; the intent also
		// carries the play request.
		startService(it);

		// Bind to the audio service
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(it, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

    private void updateControlButtons(boolean isPlaying) {
    	if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
    	}

    	if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
    	}

    	if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
    	}

    	if (buttonsLayout != null) {
			// Tapping the button row pauses while playing and plays otherwise, matching the
			// visible button.
			buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			// Exactly one of play and pause is visible: e.g. isPlaying true hides play and shows
			// pause.
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
    }

    private SeekBar getSeekBar() {
		// Looks the bar up again if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private void updateOptionItems() {
        // The menu is invalidated only when some visibility actually changes, so repeated progress
        // broadcasts do not rebuild it each time.
        boolean invalidateOptions = false;
        if ((cacheService != null) && (playlist != null)) {
			String url = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean showDownloadAndCancel = (item != null) && item.isDownloadable() && !cacheService.isCached(url); 
			
            if (downloadItem != null) {
            	boolean isVisible = downloadItem.isVisible();
            	boolean visible = showDownloadAndCancel && canStartDownload(url);
            	if (isVisible != visible) {
            		invalidateOptions = true;
            		downloadItem.setVisible(visible);
            	}
            }

            if (cancelDownloadItem != null) {
            	boolean isVisible = cancelDownloadItem.isVisible();
            	// Unlike isDownloadQueued, only DOWNLOADING counts here, so a QUEUED state hides
            	// the cancel item.
            	boolean visible = showDownloadAndCancel && (cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
            	if (isVisible != visible) {
            		invalidateOptions = true;
            		cancelDownloadItem.setVisible(visible);
            	}
            }
            
            if (deleteItem != null) {
            	boolean showDelete = cacheService.isCached(getCurrentFile());
            	boolean isVisible = deleteItem.isVisible();
            	if (isVisible != showDelete) {
            		invalidateOptions = true;
            		deleteItem.setVisible(showDelete);
            	}
            }
        } else {
            // With no cache service or playlist every option is hidden, again invalidating only on
            // a change.
            if (downloadItem != null) {
            	boolean visible = downloadItem.isVisible();
            	if (visible) {
            		invalidateOptions = true;
            		downloadItem.setVisible(false);
            	}
            }

            if (cancelDownloadItem != null) {
            	boolean visible = cancelDownloadItem.isVisible();
            	if (visible) {
            		invalidateOptions = true;
            		cancelDownloadItem.setVisible(false);
            	}
            }
            
            if (deleteItem != null) {
            	boolean visible = deleteItem.isVisible();
            	if (visible) {
            		invalidateOptions = true;
            		deleteItem.setVisible(false);
            	}
            }
		}

        if (invalidateOptions) {
        	supportInvalidateOptionsMenu();
        }
	}
	
	private void refreshPlaybackUi() {
		// Always looked up afresh, since onStop clears the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			boolean isSamePlaylist = (playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
			boolean isSameTrack = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);

			// The service's position is shown only when it has this exact track prepared;
			// otherwise the stored position is shown.
			if (audioService.isPrepared() && isSameTrack) {
	    		int max = audioService.getDuration();
				// The bar's max is the track duration from the service, replacing the one from
				// item.duration.
				seekBar.setMax(max);
				
				int seekPos = audioService.getCurrentPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalTime = audioService.getDuration();
				setTotalTimeText((totalTime > 0) ?
								 TimeFormatter.formatMillis(totalTime) :
								 "0:00");
				
				if (audioService.isPlaying()) {
					// Starts the once-a-second seekUpdater loop; it stops on its own when playback
					// stops.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
		    	AudioItem playlistItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
		    	if ((cacheService != null) && (playlistItem != null)) {
					// The stored position comes from getDownloadProgress for this uri.
					int seekPos = cacheService.getDownloadProgress(playlistItem.uri);
					if (seekPos > 0) {
						// The max is widened if the stored position exceeds it, e.g. max 0 with
						// 45000 stored becomes max 45000 with the bar full.
						if (seekBar.getMax() < seekPos) seekBar.setMax(seekPos);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
		    	} else {
					// Without a cache service or item the bar goes to 0 but the time text is not
					// changed.
					seekBar.setProgress(0);
		    	}
			}
			
			// The listener is replaced on every refresh; it reads the fields at the moment of each
			// change.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar sb) {
				}
				
				public void onStartTrackingTouch(SeekBar sb) {
				}
				
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					// Only drags by the user count, so setProgress calls from code do not seek.
					if (fromUser && (audioService != null)) {
			    		boolean isActivePlaylist = (playlist != null) ?
			    									playlist.isSamePlaylist(audioService.getPlaylist()) :
			    									false;
			    		// The player is moved only when it is on this track; the time text and
			    		// stored position update even when another track is playing.
			    		if (isActivePlaylist && (audioService.currentTrackIndex == trackIndex)) {
			    			audioService.seekTo(progress);
			    		}
			    		
			    		setCurrentTimeText(TimeFormatter.formatMillis(progress));

						if (cacheService != null) {
							cacheService.setProgress2(getCurrentFile(), progress);
						}
					}
				}
			});
			
			// Play or pause is shown only when the service is playing this very track.
			updateControlButtons(audioService.isPlaying() && isSameTrack);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time text resets even when no seek bar is found.
		setCurrentTimeText("0:00");
	}

	private void startBlink() {
		// The timer starts only once the time view has been looked up, and the text is made
		// visible as the cycle starts.
		if ((blinkTimer != null) && (currentTimeText != null)) {
			blinkTimer.start();
    		currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}
	
	private boolean isPlaylistActive() {
		// True when the bound service holds a playlist that isSamePlaylist matches with ours.
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrackActive() {
		// Also requires the service to be on the shown index, e.g. same playlist at 4 while
		// showing 2 gives false.
		return isPlaylistActive() &&
				(audioService.currentTrackIndex == trackIndex);
	}

	private boolean isCurrentFile(String url) {
		// Null or empty never matches, so the "" from getCurrentFile with no episode never counts
		// as current.
		return (url != null) && (url.length() > 0) && url.equals(getCurrentFile());
	}
	
	private boolean canStartDownload(String url) {
		// Without a cache service no download can start, so download entries stay hidden.
		if (cacheService == null) {
			return false;
		}

    	CacheItem.CacheState cacheState = cacheService.getStatus(url);
    	// QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a new download; any other state, NONE
    	// for example, allows one.
    	return  (cacheState != CacheItem.CacheState.QUEUED) &&
		    	(cacheState != CacheItem.CacheState.DOWNLOADING) &&
		    	(cacheState != CacheItem.CacheState.DOWNLOADED) &&
		    	(cacheState != CacheItem.CacheState.PLAYING);
	}

	private boolean isDownloadQueued(String url) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.CacheState cacheState = cacheService.getStatus(url);
		// True while the download waits or runs, which is when cancel is offered.
		return  (cacheState == CacheItem.CacheState.QUEUED) ||
		    (cacheState == CacheItem.CacheState.DOWNLOADING);
	}

	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		// An id already in the menu is not added again, so both branches of onCreateContextMenu
		// can request the same entry.
		MenuItem item = menu.findItem(id);
		if (item == null) {
			// Entries keep insertion order, since every one uses order 0.
			menu.add(Menu.NONE, id, 0, titleId);
		}
	}

	private void restoreSavedPosition(String url) {
    	if (cacheService != null) {
			// Nothing changes when no position is stored, so the bar keeps what it showed.
			int seekPos = cacheService.getDownloadProgress(url);
			if (seekPos > 0) {
				if (getSeekBar() != null) {
					// The max is raised first so setProgress is not clamped, e.g. max 60000 and
					// 75000 stored becomes max 75000.
					if (seekBar.getMax() < seekPos) seekBar.setMax(seekPos);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				}
			}
    	}
	}
	
	private String getCurrentFile() {
		// Returns "" when no playlist is held or no item is at trackIndex; callers pass it to the
		// cache service as the key.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	private int getSeekPosition() {
		// Progress is in milliseconds; 0 when the seek bar is not present.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultState) {
		// NONE, or no cache service, falls back to the given state: e.g. NONE with PLAYING gives
		// PLAYING, while DOWNLOADED stays DOWNLOADED.
		CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getStatus(url) : CacheItem.CacheState.NONE; 
		return (cacheState != CacheItem.CacheState.NONE) ? cacheState : defaultState;
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setStatusText(CacheItem.CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			// STOPPED and READY clear the text; any other state shows its label.
			if ((cacheState != CacheItem.CacheState.STOPPED) && (cacheState != CacheItem.CacheState.READY)) {
				statusText.setText(cacheState.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			// Shows raw text such as byte progress or an error, bypassing the state labels.
			statusText.setText(message);
		}
	}
	
	private void updateCacheStatus(String url) {
		if (cacheService != null) {
	    	// With no cache service the status text is left as it was.
	    	CacheItem.CacheState cacheState = cacheService.getStatus(url);
			setStatusText(cacheState);
		}
	}
	
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			// Needs a bound service, a shown track and an active playlist; a null playlist counts
			// as differing.
			boolean showItem = (audioService != null) &&
						(trackIndex != -1) &&
						isPlaylistActive() &&
						((playlist == null) || (playlist.getCurrentIndex() != trackIndex));
			// Invalidates the menu only when visibility changes.
			if (isVisible != showItem) {
				gotoTrackItem.setVisible(showItem);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void showTrack(int index) {
        if (playlist != null) {
			// An index without an item changes nothing, not even trackIndex.
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				
				String title = item.title;
	        	String description = item.description;
	        	String date = "";
	        	// An empty or null date leaves the date text hidden further down.
	        	if ((item.date != null) && (item.date.length() > 0)) {
	    	        Date episodeDate = DateParser.parse(item.date);
	    	        Date now = new Date();
	                if (episodeDate != null) {
	            		// Shown relative to now at minute resolution with abbreviated month and
	            		// relative units; an unparseable date is shown as given.
	            		date = DateUtils.getRelativeTimeSpanString(episodeDate.getTime(),
	                                                               now.getTime(),
	                                                               DateUtils.MINUTE_IN_MILLIS,
	                                                               DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	                } else {
	            		date = item.date;
	                }
	        	}
	        	
				TextView tv = (TextView)findViewById(R.id.title_text);
				if (tv != null) {
			        tv.setText(title);
	        	}

				tv = (TextView)findViewById(R.id.track_text);
	            if ((trackIndex != -1) && (playlist != null)) {
		            // Counting starts at 1 for display, e.g. index 0 in a 12-item playlist passes
		            // 1 and 12 to x_of_y.
		            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				    if (tv != null) {
				    	tv.setText(trackText);
		        		tv.setVisibility(View.VISIBLE);
				    }
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView)findViewById(R.id.date_text);
	        	if ((date != null) && (date.length() > 0)) {
					if (tv != null) {
				        tv.setText(date);
		        		tv.setVisibility(View.VISIBLE);
					}
	        	} else {
					if (tv != null) {
		        		tv.setVisibility(View.GONE);
					}
	        	}

				tv = (TextView)findViewById(R.id.description_text);
				if (tv != null) {
		        	// A null description shows the no_description string instead.
		        	if (description != null) {
				        tv.setText(description);
		        	} else {
		        		tv.setText(getString(R.string.no_description));
		        	}
				}
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// The artist heading, separator line and text are shown or hidden together.
				if (item.artist != null && item.artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(item.artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Update the cache status
				updateCacheStatus(item.uri);
				
				// The download bar stays only while this uri is downloading.
				if ((cacheService == null) || (cacheService.getStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)) {
					hideDownloadProgress();
				}
				
				// item.duration is in seconds and the bar in milliseconds, e.g. 1800 s gives max
				// 1800000; a duration of 0 leaves max and total unchanged.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Restore the current progress
				restoreSavedPosition(item.uri);

				// The goto option depends on the new trackIndex, so it is recomputed after it
				// changes.
				updateGotoTrackItem();

				// Check if we can download the current file
				updateOptionItems();

				if (audioService != null) {
		            // This uses isPlaying alone and does not check the track; the Playing branch
		            // then corrects it through refreshPlaybackUi.
		            updateControlButtons(audioService.isPlaying());

		            AudioService.PlaybackState playState = audioService.getPlaybackState();
		            // Status and blink follow the service state: playing blinks and shows the
		            // cache state or PLAYING; paused stops the blink.
		            if (playState == AudioService.PlaybackState.Playing) {
		            	refreshPlaybackUi();
		    			startBlink();
		            	CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
		            	setStatusText(cacheState);
		            } else if (playState == AudioService.PlaybackState.Paused) {
		            	stopBlink();
		            	CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
		            	setStatusText(cacheState);
		            } else if (playState == AudioService.PlaybackState.Preparing) {
		            	startBlink();
		            	if (playlist != null) {
			   				AudioItem audioItem = playlist.getItem(trackIndex);
			   				if (audioItem != null) {
			   					// Buffering is shown only for downloadable episodes that are not
			   					// cached.
			   					if (audioItem.isDownloadable()) {
				   					boolean isCached = (cacheService != null) && cacheService.isCached(audioItem.uri);
				   					if (!isCached) {
				   						setStatusMessage(getString(R.string.buffering));
				   					}
			   					}
			   				}
		            	}
		            } else {
		            	if (playState == AudioService.PlaybackState.Stopped) {
		            		// Stopped first zeros the bar, then restores any stored position for
		            		// this uri.
		            		resetProgress();
		            		restoreSavedPosition(item.uri);
			    			startBlink();
			            	CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
			            	setStatusText(cacheState);
		            	}
		            }
				}

				// These locals are computed for the resolved activity name.
				String activityTitle = getActivityTitleForAnalytics();
				String categoryName = "Podcast (" + ActivityIdResolver.getActivityName(this, activityId) + ")";
			}
		}
	}

    /**
     * Handles notifications from the download service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Only broadcasts whose FROM_URI equals the shown episode's uri change this screen.
    		if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
    			String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
    			if ((url != null) && (url.length() > 0)) {
    				if (url.equals(getCurrentFile())) {
	    				long progressBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
	    				long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
	    				
	    				// A known total shows "x of y" and fills the bar; an unknown total, 0 or
	    				// less, shows only the bytes received so far.
	    				if (totalBytes > 0) {
			        		setStatusMessage(TimeFormatter.formatByteProgress(context,
			        													  progressBytes,
			        													  totalBytes,
			        													  context.getString(R.string.downloading_x_of_y_bytesize)));
			        		
			        		// Both counts go through toProgressUnits so they fit the ProgressBar's
			        		// int range.
			        		int progressKb = TimeFormatter.toProgressUnits(progressBytes);
			        		int totalKb = TimeFormatter.toProgressUnits(totalBytes);
		    	    			
			        		if (downloadProgress == null) {
			        			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
			        		}
			        		if (downloadProgress != null) {
					        	downloadProgress.setMax(totalKb);
					        	downloadProgress.setProgress(progressKb);
					        	// The bar hides itself once progress reaches the total.
					        	downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
				            }
		    	    } else {
		    	    	setStatusMessage(TimeFormatter.formatBytes(context,
					        					  					  progressBytes,
					        					  					  context.getString(R.string.downloading_x_bytesize)));
		    	    }
    				
					    // Option visibility is rechecked on every progress step, but the menu is
					    // rebuilt only on change.
					    updateOptionItems();
    				}
    			}
    		} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
    			if ((url != null) && (url.length() > 0)) {
    				if (url.equals(getCurrentFile())) {
			        	// A cancelled download shows CANCELLED, hides the bar and brings back the
			        	// download option.
			        	setStatusText(CacheItem.CacheState.CANCELLED);
    	        		hideDownloadProgress();
					    updateOptionItems();
    				}
    			}
    		} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
    			String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
    			if ((url != null) && (url.length() > 0)) {
    				if (url.equals(getCurrentFile())) {
			    		String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
			    		// The service's own message is shown when present; otherwise the generic
			    		// ERROR label.
			    		if ((errorMessage != null) && (errorMessage.length() > 0)) {
			        		setStatusMessage(context.getString(R.string.error_message, errorMessage));
			    		} else {
			    			setStatusText(CacheItem.CacheState.ERROR);
			    		}
	    	        	hideDownloadProgress();
					    updateOptionItems();
    				}
    			}
    		}
    	}
    }
    	
    /**
     * Handles notifications from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// STATE must carry a valid PlaybackState name, because Enum.valueOf throws on null or
    		// an unknown name.
    		if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
    			// Update UI state based on the audio service
    			String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
    			int currentPlayer = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
    			AudioItem item = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
    			// State changes count only when they come from player type 2, the service's
    			// current item is the shown track, and that track is the playlist's current one.
    			// Any other state resets this screen to the stopped look, at the shown track's
    			// saved position.
    			if ((currentPlayer == 2) && (playlist != null) && (item != null) &&
    				(playlist.getCurrentIndex() == trackIndex) &&
    				(item.isSameAs(playlist.getCurrentItem()))) {
	            	AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
				
	            	// Pause shows only in Playing; every other state shows play.
	            	updateControlButtons(playState == AudioService.PlaybackState.Playing);
	            	
    	            if (playState == AudioService.PlaybackState.Playing) {
    	            	// Playing re-reads the duration and position and restarts the seekUpdater
    	            	// loop.
    	            	refreshPlaybackUi();
    	    			startBlink();
    	    			CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
    	            	setStatusText(cacheState);
    	            } else if (playState == AudioService.PlaybackState.Paused) {
    	            	stopBlink();
    	            	CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
    	            	setStatusText(cacheState);
    	            } else if (playState == AudioService.PlaybackState.Preparing) {
	            		startBlink();
	    				if (playlist != null) {
			   				AudioItem audioItem = playlist.getItem(trackIndex);
			   				if (audioItem != null) {
			   					if (audioItem.isDownloadable()) {
	    		   					boolean isCached = (cacheService != null) && cacheService.isCached(audioItem.uri);
	    		   					if (!isCached) {
	    		   						setStatusMessage(getString(R.string.buffering));
	    		   					}
			   					}
			   				}
	    				}
    	            } else if (playState == AudioService.PlaybackState.Stopped) {
    	            	// Stopped resets the bar to 0 and keeps blinking; unlike showTrack it does
    	            	// not restore the stored position.
    	            	resetProgress();
    	    			startBlink();
    	    			CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
    	            	setStatusText(cacheState);
    	            }

    	            // Refresh the "go to current track" option once playback starts
    	        	if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
    	        		updateGotoTrackItem();
    	        	}
    			} else {
	            	// The bar shows the shown track's stored position and the play button, since
	            	// the broadcast is about other playback.
	            	resetProgress();
	            	restoreSavedPosition(getCurrentFile());
    	            updateControlButtons(false);
	    			startBlink();
	            }
    		} else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
    			String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
    			// Only positions for the shown file update the bar and time text.
    			if (isCurrentFile(url)) {
    				int seekPos = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
    				if (getSeekBar() != null) {
        				seekBar.setProgress(seekPos);
    					setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
    				}

    				// Store the updated play position
    				if (cacheService != null) {
    					// Each reported position is stored so it can resume later.
    					cacheService.setProgress2(url, seekPos);
    				}
    			}
    		} else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
    			// Update UI based on the audio service
            	int newTrack = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
    			// The screen follows the service to its new track only while the service holds
    			// this playlist; the same index is ignored.
    			if (newTrack != trackIndex && isPlaylistActive()) {
		    		showTrack(newTrack);
		    	}
    		} else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
    			// Show an error based on the audio service
    			if (audioService != null) {
    				// Errors are shown only while a service is bound.
    				setStatusText(CacheItem.CacheState.ERROR);
    			}
    		}
    	}
    }

    /**
     * Handles notifications from the cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();

    		if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
    			String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
    			// Only this screen's two cache file names trigger an option refresh.
    			if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast24292_cache.dat"))) {
    				updateOptionItems();
    			}
    		} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0)) {
    				if (fromUri.equals(getCurrentFile())) {
					    updateOptionItems();
    				}
    			}
    		} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0)) {
    				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: bar hidden, options
    				// refreshed, status DOWNLOADED.
    				if (fromUri.equals(getCurrentFile())) {
	    	        	hideDownloadProgress();
					    updateOptionItems();
	        			setStatusText(CacheItem.CacheState.DOWNLOADED);
	    		    	
	            		if ((fromUri != null) && (cacheService != null) && (playlist != null)) {
	            			// -1 marks that the service is not playing or pausing this episode. The
	            			// download keeps the playback position when one is known, otherwise only
	            			// its state changes to DOWNLOADED.
	            			int currentPos = (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) ? audioService.getCurrentPosition() : -1;
	            			if (currentPos != -1) {
	            				// The position from the service is stored together with
	            				// DOWNLOADED, so the cached copy resumes where streaming was.
	            				cacheService.setProgressAndStatus(fromUri, currentPos, CacheItem.CacheState.DOWNLOADED);
	            			} else {
	            				cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
	            			}
						}
    				}
    			}
    		} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0)) {
    				if (fromUri.equals(getCurrentFile())) {
    	        		// "Deleted" shows at once, and the real status replaces it after the delay
    	        		// below.
    	        		setStatusMessage(context.getString(R.string.status_deleted));
    	    			if (handler != null) {
    	    				handler.postDelayed(new Runnable() {
    	    					@Override
    	    					public void run() {
            					    // After the delay the status follows the service: PLAYING,
            					    // PAUSED, or else the cache state of the shown file.
            					    if (audioService != null) {
    	        			        	if (audioService.isPlaying()) {
    	        			        		setStatusText(CacheItem.CacheState.PLAYING);
    	        			        	} else if (audioService.isPaused()) {
    	        		    	            setStatusText(CacheItem.CacheState.PAUSED);
    	        			        	} else {
	            						    if (cacheService != null) {
	            						    	setStatusText(cacheService.getStatus(getCurrentFile()));
	            						    }
    	        			        	}
				                	} else {
				                		if (cacheService != null) {
				                			setStatusText(cacheService.getStatus(getCurrentFile()));
				                		}
				                	}
	                			    // Options are refreshed after the delay so the delete item
	                			    // hides and download returns.
	                			    updateOptionItems();
    	    					}
    	    				}, 3 * 1500);
    	    			}
    	        		// The toast appears immediately, independent of the delayed status update.
    	        		Toast.makeText(Podcast24292_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    				}
    			}
    		} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0)) {
    				if (fromUri.equals(getCurrentFile())) {
    	   	        	// A cancelled cache download shows CANCELLED and re-enables the download
    	   	        	// options.
    	   	        	setStatusText(CacheItem.CacheState.CANCELLED);
    				    updateOptionItems();
    				}
    			}
    		} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
    			if ((fromUri != null) && (fromUri.length() > 0)) {
    				if (fromUri.equals(getCurrentFile())) {
			    		String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
			    		// The service's message is shown when present, otherwise the ERROR label;
			    		// options are refreshed either way.
			    		if ((errorMessage != null) && (errorMessage.length() > 0)) {
			        		setStatusMessage(context.getString(R.string.error_message, errorMessage));
			    		} else {
			    			setStatusText(CacheItem.CacheState.ERROR);
			    		}
					    updateOptionItems();
    				}
    			}
    		} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
    			// Status changes key on the FILE extra rather than FROM_URI.
    			if ((url != null) && (url.length() > 0)) {
    				if (url.equals(getCurrentFile())) {
		    			String status = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
			    		if (status != null) {
			    			// STATUS must name a CacheState, since valueOf throws on an unknown
			    			// name.
			    			CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
			        		setStatusText(cacheState);
						    updateOptionItems();
			    		}
    				}
    			}
    		}   	
    	}
    }

    /**
     * Handle play button presses
     */
    private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Plays in the mode read from preferences in onStart.
			playTrack(playerMode);
			getActivityTitleForAnalytics();
		}
    };

    /**
     * Handle pause button presses
     */
    private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
	        // pausePlayback ignores the tap unless this track is the one playing.
	        pausePlayback();
		}
    };

    /**
     * Connection to the playback service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service; if it
            // yields null the connection is not marked bound.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService != null) {
                // Mark the service bound
                serviceBound = true;
                
            	// Refresh the UI
                refreshPlaybackUi();

                if (playlist != null) {
    	            Playlist audioPlaylist = audioService.getPlaylist();
    	            // An empty or missing playlist in the service means it is idle, so ours is
    	            // handed over with player type 2.
    	            if (audioPlaylist == null || (audioPlaylist.size() == 0)) {
    	            	// Hand our playlist to the idle service
                    	audioService.setPlaylist(playlist);
    	                audioService.playerType = 2;
    	            } else if (playlist.isSamePlaylist(audioPlaylist)) {
    	            	// For the same playlist the service's instance is adopted, so current
    	            	// index and playback state come from one object.
    	            	playlist = audioPlaylist;
    	            } else if ((audioPlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
    	            			(audioPlaylist.playbackState != AudioService.PlaybackState.Playing) &&
    	            			(audioPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
    	            	// Replace the inactive playlist with ours
    	            	audioService.setPlaylist(playlist);
    	                // A different playlist is replaced only when it is not preparing, playing
    	                // or paused; active playback elsewhere is left alone.
    	                audioService.playerType = 2;
    	            }
    	            
			        // The menu is rebuilt so the goto option reflects the reconciled playlist.
			        supportInvalidateOptionsMenu();

			        if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
						// When this track is the paused current item, the blink stops to show a
						// steady time.
						if (audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem audioItem = playlist.getCurrentItem();
							if ((audioItem != null) && audioItem.isSameAs(audioService.getCurrentItem())) {
								// Stop the blink timer
								stopBlink();
							}
						}
					}
                } else {
	                Playlist audioPlaylist = audioService.getPlaylist();
	                // With no playlist of our own, the service's non-empty playlist is adopted
	                // only if it was set with player type 2.
	                if ((audioPlaylist != null) && (audioPlaylist.size() > 0)) {
	                	// Adopt the service's playlist if it belongs to this activity
		                if (audioService.getPlayerType() == 2) {
			                String ourClassName = Podcast24292_Episode.this.getClass().getName();
			            	// The playlist belongs here if its activity class name equals ours or
			            	// its tag is part of our class name.
			            	if (ourClassName.equals(audioPlaylist.activityClassName) ||
			            		ourClassName.contains(audioPlaylist.activityTag)) {
			                	// After adopting, the screen jumps to the service's current track.
			                	playlist = audioPlaylist;

			                	// Update the display
			    		        showTrack(playlist.getCurrentIndex());
			            	}
		                }
	                }
                }
            }
        }
         
        public void onServiceDisconnected(ComponentName className) {
        	// Clears the state when the service goes away unexpectedly; serviceBindRequested stays
        	// set, so onStop still unbinds.
        	serviceBound = false;  
            audioService = null;
        }
    };

    /**
     * Connection to the download service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // Marked bound even if the reference yields null; the uses below check cacheService
            // itself.
            cacheBound = true;

        	if (cacheService != null) {
        		// Attempt to load the item cache
        		cacheService.selectFile("audio_cache.dat");
        		// The shared cache file is selected first, then this screen's file is merged into
        		// it.
        		cacheService.mergeFile("Podcast24292_cache.dat");
        		
                if (playlist != null) {
            		AudioItem item = playlist.getItem(trackIndex);
            		if (item != null) {
            			// The status text reflects the cache state of the shown episode as soon as
            			// the service is available.
            			updateCacheStatus(item.uri);
            			
            			// Check if we're displaying the current position
        	    		boolean isActivePlaylist = (audioService != null) ?
       	        									playlist.isSamePlaylist(audioService.getPlaylist()) :
       	        									false;
       	        		
       	        		// The saved position is restored only when the service does not have this
       	        		// exact track prepared; for the live track the position comes from the
       	        		// service and the seekUpdater instead.
       	        		if (!isActivePlaylist || !audioService.isPrepared() || (audioService.currentTrackIndex != trackIndex)) {
       	        			// Check if we need to seek to a previous location
       	        			restoreSavedPosition(item.uri);
       	        		}
            		}
            		
            		// Download, cancel and delete visibility can only be known now that the cache
            		// service is here.
            		updateOptionItems();
    	        }
        	}
        }
         
        public void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;  
            // cacheBindRequested stays set, so onStop still unbinds.
            cacheService = null;
        }
    };

	/**
	 * Context menu ids 11 to 19 are unique; they are added by addMenuItem and matched in
	 * onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    /**
     * Stream uses 14, between the download ids and play.
     */
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DELETE = 19;
}
