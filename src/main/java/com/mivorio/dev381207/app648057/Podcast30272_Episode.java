/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, rewind,
 * download, delete or share it. On start the activity binds to the audio playback service and the
 * audio cache service and registers three local broadcast receivers; onStop undoes all of these,
 * so the service and receiver fields are null while the activity is stopped. trackIndex picks the
 * episode within playlist, and showTrack is where it changes and where the title, date, artist,
 * status, seek bar and buttons are repainted. Playback commands go to the audio service as
 * intents, while saved listening positions and download states are kept in the cache service,
 * keyed by the item's uri. Broadcasts from the services then update the status text, the progress
 * bar and which menu entries are visible.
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

import com.mivorio.dev381207.app648057.AudioService.PlaybackState;
import com.mivorio.dev381207.app648057.CacheItem.CacheState;

import java.util.Date;

public class Podcast30272_Episode extends MivorioActivity
{
	/**
	 * Static, so one instance is shared by every instance of this activity; here it is only used
	 * to answer isParentReachable.
	 */
	private static ActivityHelper helper = new ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate resolves it once, and showTrack reads it to look up the
	 * activity name.
	 */
	int activityId = -1;

	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private View buttonsView;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentItem;
	/**
	 * serviceBinding is set as soon as bindService is requested and serviceBound once the
	 * connection arrives; onStop unbinds when either is set, so a bind that is still pending is
	 * also released.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Same pair of flags as for the audio service, but for the cache service connection; onStart
	 * binds only when both are false.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown; it is saved under
	 * "Track" in onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	/**
	 * Static and initialised to true; it gates the download entries in both the context menu and
	 * the options menu.
	 */
	private static boolean downloadsEnabled = true;
	private boolean showShareOption = true;
	/**
	 * Flipped by the blink runnable on each tick; it starts false, so the first tick hides the
	 * current time and the second shows it again.
	 */
	private boolean statusBlinkVisible;
	private int toolbarColor;
	/**
	 * Starts as STREAM but is replaced from the podcast preferences on every onStart; the Play
	 * button and context entry 15 pass it to playTrack.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on the thread that builds the activity; it runs the delayed status reset after a
	 * cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int accentColor = 0xDfffffff;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Once bound, reconciles the activity's playlist with the one held by the audio service, in
	 * one of three ways: push ours into an empty service, adopt the service's instance when both
	 * are the same playlist, or replace the service's playlist when it is idle.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
		{
        	// The binder only holds a reference to the service; if that reference yields null the
        	// method returns with serviceBound still false.
        	audioService = (AudioService)((ServiceBinder)paramIBinder).serviceReference.get();
        	if (audioService == null)
        	{
				return;
        	}
        	serviceBound = true;

        	// Runs before the playlist is reconciled, so the seek bar reflects the service's
        	// current track as soon as it is bound.
        	refreshSeekBar();

        	if (playlist != null)
        	{
        		Playlist servicePlaylist = audioService.getPlaylist();

        		// An empty service gets this activity's playlist; playerType 2 is the same value
        		// the STATE_CHANGED handler and the adoption check below test for.
        		if (servicePlaylist == null || servicePlaylist.size() == 0)
        		{
        			// no playlist loaded in service --> set our playlist
        			audioService.setPlaylist(playlist);
        			audioService.playerType = 2;
        		}
        		else
        		{
        			// see if our playlist is the same as the playlist loaded in the service
        			boolean playlistChanged = playlist.isSamePlaylist(servicePlaylist);

        			if (playlistChanged)
        			{
        				playlist = servicePlaylist;
        			}
        			else if (!(servicePlaylist.playbackState == PlaybackState.Preparing ||
        					servicePlaylist.playbackState == PlaybackState.Playing ||
        					servicePlaylist.playbackState == PlaybackState.Paused))
        			{
        				// Playlists differ:
        				//   Request to load UI playlist into service
        				audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
        			}
        		}
        		
        		// The goto-current entry depends on the service being bound, so the menu is
        		// rebuilt now that it is.
        		supportInvalidateOptionsMenu();

            	// When the shown episode is the paused current item of the service, stopBlinking
            	// starts the blink timer so the current time flashes.
            	if (audioService != null && playlist.getCurrentIndex() == trackIndex
            			&& audioService.playbackState == PlaybackState.Paused)
    			{
    				AudioItem nowPlaying = playlist.getCurrentItem();
    				if (nowPlaying != null)
    				{
    					if (nowPlaying.isSameAs(audioService.getCurrentItem()))
    					{
    						stopBlinking();
    					}
    				}
    			}
        	}
        	else
        	{
        		// Adopt the service's playlist if it belongs to this activity.
        		Playlist servicePlaylist = audioService.getPlaylist();
        		if (servicePlaylist != null && servicePlaylist.size() > 0)
        		{
        			if (audioService.getPlayerType() == 2)
        			{
                		String classname = getClass().getName();
                		if (classname.equals(servicePlaylist.activityClassName) || classname.contains(servicePlaylist.activityTag))
                		{
                			playlist = servicePlaylist;
                			showTrack(playlist.getCurrentIndex());
                		}
        			}
        		}
        	}
		}

		public final void onServiceDisconnected(ComponentName paramComponentName)
		{
			serviceBound = false;
			audioService = null;
		}
	};
	/**
	 * On connection, points the cache service at the shared cache file plus this podcast's own
	 * file, then shows the episode's cache status, its saved position and its menu entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// cacheBound becomes true even when the reference yields null; the later calls then
			// stay inside the null check.
			cacheBound = true;
			
			if (cacheService != null)
			{
				// The shared file is selected first and this podcast's file merged into it;
				// onStart repeats the same pair when the service is already bound.
				cacheService.selectFile("audio_cache.dat");
				cacheService.mergeFile("Podcast30272_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						
						boolean trackIsInAudioService = false;
						if (audioService != null)
						{
							boolean audioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							int trackIndexInAudioService = audioService.currentTrackIndex;
							// The live position wins only when the service has prepared this same
							// playlist at this same index; otherwise the saved position is
							// restored.
							trackIsInAudioService = (audioService.isPrepared() && audioServicePlaylist && trackIndexInAudioService == trackIndex);
						}
						// If the service has this same track prepared, refreshSeekBar shows the live
						// position. Only otherwise is the position saved in the cache restored.
						if (!trackIsInAudioService)
						{
							restoreProgress(item.uri);
						}
					}
					// Reached only with a playlist, after the status text is set, so the download,
					// cancel and delete entries match the cache state just read.
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};
	/**
	 * Each tick shows or hides the current time depending on the flag and then flips it, giving a
	 * flash; started by stopBlinking and stopped by startBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility((statusBlinkVisible ? View.VISIBLE : View.INVISIBLE));
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
	/**
	 * Reschedules itself every 1000 ms only while the service is playing; a pause ends the loop,
	 * and refreshSeekBar starts it again when playback is seen.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// Update the seek bar's progress and current time
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean trackIsInAudioService = false;
					// The service's track index only means something when it is playing this same
					// playlist, so the index is compared only in that case.
					if (isPlaylistActive())
					{
						int trackIndexInAudioService = audioService.currentTrackIndex;
						trackIsInAudioService = (trackIndexInAudioService == trackIndex);
					}
					if (trackIsInAudioService)
					{
						int progress = audioService.getCurrentPosition();
						// A position of zero or less is shown as 0:00 rather than formatted.
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.formatMillis(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						// Posted on the seek bar itself; after onStop clears seekBar the next run
						// fails the null check and the loop ends.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Names of the activities that may act as this screen's parent, read from a string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isParentReachable()
    {
	    // Delegates to the shared helper, passing this activity and the "material" key.
	    return helper.isReachable(this, "material");
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30272_activity_title);
		
		// The playback controls are inflated into the view stub only when the layout has one; a
		// null result hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID keeps the id from the inflated layout instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause buttons get click handlers and are registered for context menus, so a
		// long press opens onCreateContextMenu.
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// The surrounding buttons area also gets a context menu; its click handler is set later by
		// updatePlaybackButtons.
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// Resolved only once per instance, since the field starts at -1.
		if (activityId == -1)
		{
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30272");
		}
		
		// The track saved by onSaveInstanceState is restored here; onStart then displays it once a
		// playlist is available.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		
		// Falls back to the TRACK_INDEX extra only when no saved track was restored, taking the
		// playlist from the playlist manager.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30272_PlaylistManager.getCurrentPlaylist();

				showTrack(newTrack);
			}
		}
		
        // The banner is loaded here and again in onDelayedAdLoad into the same layout.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -0x1 equals -1, which applyToolbarColor takes as "no colour given" and uses the toolbar
        // theme's tint instead.
        int floatingColor = -0x1;
        applyToolbarColor(floatingColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30272_activity_title);
	}

	/**
	 * Entries are added by numeric id (11 to 19), which onContextItemSelected maps to actions; the
	 * header is set even when the services are missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
		{
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service or a playlist only the header is shown, because every
		// entry below depends on cache state.
		if (cacheService == null || playlist == null)
		{
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		
		// Remote episodes not yet in the cache get download, cancel and stream entries; anything
		// else gets plain play controls.
		if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile()))
		{
			if (downloadsEnabled)
			{
				if (isDownloadable(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
			}
			if (isQueued(getCurrentFile()))
			{
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			CacheState cacheStatus = getCacheStatus(getCurrentFile(), CacheState.NONE);
			// Streaming is offered only when the cache state is none of these five; a QUEUED or
			// NONE state, for example, still allows it.
			boolean canStream = (cacheStatus != CacheState.STREAMING &&
					cacheStatus != CacheState.DOWNLOADING &&
					cacheStatus != CacheState.DOWNLOADED &&
					cacheStatus != CacheState.PLAYING &&
					cacheStatus != CacheState.PAUSED);
			if (canStream)
			{
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			// isCurrentTrack is false when audioService is null, so the && keeps isPlaying from
			// being called on a null service.
			if (isCurrentTrack() && audioService.isPlaying())
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			if (audioService == null)
			{
				if (!isCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!isCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind makes sense only when the seek bar is past the start.
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// cacheService is non-null here because of the early return above.
		if (cacheService.isCached(getCurrentFile()))
		{
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Adds an item only if its id is not already in the menu, so repeated calls for one id leave a
	 * single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, titleId);
		}
	}


  	/**
  	 * Most cases return true directly; Stream, Play and the Download-and-Play case with an item
  	 * break out to the shared end of the method.
  	 */
  	@Override
  	public boolean onContextItemSelected(MenuItem item)
  	{
		Intent intent;

  		switch (item.getItemId())
  		{
  			case 11: // Download and Play
  				{
  					if (playlist != null)
  					{
  						AudioItem audioItem = playlist.getItem(trackIndex);
  						if (audioItem != null)
  						{
  							// The notification id and the play intent built from playlist, track
  							// and title are handed to the download so the track can be played once
  							// it finishes.
  							int notificationId = IdGenerator.nextId();
  							PendingIntent autoPlayIntent = Podcast30272.createPlayIntent(this, playlist, trackIndex, audioItem.title, notificationId);
  	  						if (cacheService != null)
  							{
  								cacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
  							}
  	  						else
  	  						{
  								// Without a bound cache service the same request goes as a
  								// DOWNLOAD intent carrying the uri, the autoplay flag and the play
  								// intent, which also starts the service.
  								intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
  								intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
  								intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
  								intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoPlayIntent);
  								startService(intent);
  	  						}
  	  						// Leaves the switch and reaches the common return true at the end of
  	  						// the method.
  	  						break;
  						}
  					}
  					return true;
  				}
  			case 12: // Download Only
  				{
  					if (cacheService != null)
  					{
  						cacheService.download(getCurrentFile(), false);
  					}
					else
					{
						// Intent path for a download without autoplay, used when the cache service
						// is not bound.
						intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
						startService(intent);
					}
					return true;
  				}
  			case 13: // Cancel download
  				{
  					if (cacheService != null)
  					{
  						// Without a bound cache service nothing is cancelled, but the item is
  						// still reported as handled.
  						cacheService.cancelDownload(getCurrentFile());
  					}
  					return true;
  				}
  			case 14: // Listen to Stream
  				// Forces streaming whatever the default play mode preference says.
  				playTrack(PlayerType.STREAM);
  				break;
  			case 15: // Play
  				// Uses the play mode read from the preferences in onStart.
  				playTrack(playerType);
  				break;
  			case 16: // Pause
  				if (isCurrentTrack())
  				{
  					pausePlayback();
  					return true;
  				}
  				return true;
  			case 17: // Stop
  				// Stops only when the service is playing this playlist; the STOP intent stops
  				// whatever track of it is loaded.
  				if (isPlaylistActive())
  				{
		  			// Stop playback
  					intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
  					startService(intent);
  				}
	  			return true;
  			case 18: // Rewind to beginning
  				{
		  			// The service seeks to 0 only for the shown track, the saved position in the
		  			// cache is reset in every case, and the seek bar is reset only for the shown
		  			// track.
		  			if (isPlaylistActive())
		  			{
		  				// Rewind to beginning
		  				if (isCurrentTrack())
		  				{
		  					audioService.seekTo(0);
		  				}

		  				if (cacheService != null && playlist != null)
		  				{
			  				AudioItem playlistItem = playlist.getItem(trackIndex);
			  				if (playlistItem != null)
			  				{
			  					cacheService.setProgress2(playlistItem.uri, 0);
			  				}
		  				}
		  				
  						if (getSeekBar() != null)
  						{
  	  						if (isCurrentTrack())
  	  						{
	  	  						seekBar.setProgress(0);
		  	  	  			    setCurrentTime("0:00");
  	  						}
  						}
		  			}
				}
				return true;
  			case 19: // Delete
  				{
  					if (cacheService != null)
  					{
  						cacheService.deleteFile(getCurrentFile());
  					}
  					else
  					{
  						intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
  						intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
						startService(intent);
  					}
  				}
  				return true;
  			default:
  				return super.onContextItemSelected(item);
  		}
  		// Reached only by the cases that break out of the switch; its return value is discarded.
  		getActivityTitleForAnalytics();
  		return true;
  	}

  	@Override
  	public boolean onCreateOptionsMenu(Menu menu)
  	{
  		// References to the four dynamic items are kept so onPrepareOptionsMenu and
  		// updateMenuItems can toggle them without another lookup.
  		MenuInflater inflater = getMenuInflater();
  		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
  				
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share item is always shown in the toolbar with its icon;
		// otherwise it is removed from the menu.
		if (showShareOption)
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
  		// Calls the base class overload that takes the inflater and a flag, after this menu has
  		// been inflated.
  		return super.onCreateOptionsMenu(inflater, menu, true);
  	}

  	@Override
  	public boolean onPrepareOptionsMenu(Menu menu)
  	{
  		// Goto-current is visible only when the service plays this playlist and its current index
  		// is set and differs from the shown track; shown 2 with current 5 makes it visible,
  		// current 2 hides it.
  		if (gotoCurrentItem != null)
  		{
  			if (playlist != null && audioService != null)
  			{
  				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
  				gotoCurrentItem.setVisible(
  						(playlistActive && currentIndex != -1 && currentIndex != trackIndex));
  			}
  			else
  			{
  				gotoCurrentItem.setVisible(false);
  			}
  		}

  		// All three download-related items are hidden when downloads are off, the cache service is
  		// unbound or there is no playlist.
  		if (downloadsEnabled && cacheService != null && playlist != null)
  		{
  	  		String currentFile = getCurrentFile();
  	  		AudioItem item = playlist.getItem(trackIndex);
  	  		// isRemote here means a remote item that is not yet in the cache; delete uses the
  	  		// opposite test, a remote item that is cached.
  	  		boolean isRemote = (item != null && item.isRemote() && !cacheService.isCached(currentFile)); 
  	  		if (downloadItem != null)
  	  		{
  	  			downloadItem.setVisible(isRemote && isDownloadable(currentFile));
  	  		}
  	  		if (cancelDownloadItem != null)
  	  		{
  	  			// Cancel is shown while the file is QUEUED or DOWNLOADING.
  	  			cancelDownloadItem.setVisible(isRemote && isQueued(currentFile));
  	  		}
  	  		if (deleteItem != null)
  	  		{
  	  			deleteItem.setVisible((item != null && item.isRemote() && cacheService.isCached(currentFile)));
  	  		}
  		}
  		else
  		{
  			if (downloadItem != null)
  			{
  				downloadItem.setVisible(false);
  			}
  	  		if (cancelDownloadItem != null)
  	  		{
  	  			cancelDownloadItem.setVisible(false);
  	  		}
  	  		if (deleteItem != null)
  	  		{
  	  			deleteItem.setVisible(false);
  	  		}
  		}
  		return super.onPrepareOptionsMenu(menu);
  	}

  	@Override
  	public boolean onOptionsItemSelected(MenuItem item)
  	{
  		switch (item.getItemId())
  		{
  			// These handlers mirror the context-menu actions but are keyed by menu resource ids
  			// instead of the numeric ids.
  			case R.id.cancel_download:
  				{
  					if (cacheService != null)
  					{
  						cacheService.cancelDownload(getCurrentFile());
  					}
  				}
  				return true;
  			case R.id.delete:
  				{
  					if (cacheService != null)
  					{
  						cacheService.deleteFile(getCurrentFile());
  					}
  					else
  					{
  						Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
  						intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
  						startService(intent);
  					}
  				}
  				return true;
  			case R.id.download:
  				{
  					if (cacheService != null)
  					{
  						cacheService.download(getCurrentFile(), false);
  					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
						startService(intent);
					}
  				}
  				return true;
  			// Jumps to the playlist's current index; a toast explains when there is no playlist or
  			// no current track (index -1).
  			case R.id.goto_current_track:
  				{
  					String toastMessage = null;
  					
  					if (playlist != null)
  					{
  						int playlistIndex = playlist.getCurrentIndex();
  						if (playlistIndex != -1)
  						{
  							showTrack(playlistIndex);
  							return true;
  						}
						toastMessage = getString(R.string.no_current_track);
  					}
  					else
  					{
						toastMessage = getString(R.string.error_no_playlist);
  					}
  					Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
  				}
  				return true;
  			case R.id.preferences:
  				{
  					Intent intent = new Intent(this, PodcastPreferences.class);
  					startActivity(intent);
  				}
  				return true;
  			// Same rewind sequence as context entry 18: service seek only for the shown track,
  			// cache position always reset, UI reset only for the shown track.
  			case R.id.rewind:
  				if (isPlaylistActive())
	  			{
	  				// Rewind to beginning
	  				if (isCurrentTrack())
	  				{
	  					audioService.seekTo(0);
	  				}
	  				
	  				if (cacheService != null && playlist != null)
	  				{
		  				AudioItem playlistItem = playlist.getItem(trackIndex);
		  				if (playlistItem != null)
		  				{
		  					cacheService.setProgress2(playlistItem.uri, 0);
		  				}
	  				}

  					if (getSeekBar() != null)
  					{
	  					if (isCurrentTrack())
	  					{
	  						seekBar.setProgress(0);
	  	  	  			    setCurrentTime("0:00");
	  					}
  					}
	  			}
				return true;
  			// Builds "title (artist, album, date) uri"; for example artist A, album B and a
  			// parseable date give "Title (A, B, date) uri", and with no artist, album or date just
  			// "Title uri".
  			case R.id.share:
  				{
  					String currentItem = "";
  					String topic = getTitle().toString();

  					if (playlist != null)
  					{
						AudioItem audioItem = playlist.getItem(trackIndex);
  						if (audioItem != null)
  						{
  							currentItem = audioItem.title;

  							boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
  							boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
  							boolean hasDate = (audioItem.date != null && audioItem.date.length() > 0);
  							if (hasArtist || hasAlbum || hasDate)
  							{
  								currentItem += " (";

  								if (hasArtist)
  								{
  									currentItem += audioItem.artist;
  									if (hasAlbum)
  									{
  	  	  								currentItem += ", ";
  	  	  								currentItem += audioItem.album;
  									}
  									if (hasDate)
  									{
  	  	  								// A date that DateParser cannot parse is left out of the
  	  	  								// text rather than copied raw.
  	  	  								Date date = DateParser.parse(audioItem.date);
  	  	  								if (date != null)
  	  	  								{
  	  	  									currentItem += ", ";
  	  	  									currentItem += DateUtils.formatDateTime(this, date.getTime(),
  	  	  											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
  	  	  									}
  									}
  								}
  								else if (hasAlbum)
  								{
  									currentItem += audioItem.album;
  									if (hasDate)
  									{
  	  	  								Date date = DateParser.parse(audioItem.date);
  	  	  								if (date != null)
  	  	  								{
  	  	  									currentItem += ", ";
  	  	  									currentItem += DateUtils.formatDateTime(this, date.getTime(),
  	  	  											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
  	  	  									}
  									}
  								}
  								else if (hasDate)
  								{
  	  								Date date = DateParser.parse(audioItem.date);
  	  								if (date != null)
  	  								{
  	  									currentItem += DateUtils.formatDateTime(this, date.getTime(),
  	  											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
  	  								}
  								}

  								currentItem += ")";
  							}
  							currentItem += " ";
  							currentItem += audioItem.uri;
  						}
  						// When the playlist is set but has no item at trackIndex, topic becomes
  						// the empty string instead of the activity title.
  						topic = currentItem;
  					}
  					Intent intent = new Intent(Intent.ACTION_SEND);
  					intent.setType("text/plain");
  					// The assembled text is put into the listening_to string resource and sent as
  					// a plain-text share.
  					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, topic));
	  				startActivity(intent);
  				}
				return true;
  			case R.id.stop:
	  			if (isPlaylistActive())
	  			{
		  			// Stop playback
					Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
	  			}
	  			return true;
  		}
  		return super.onOptionsItemSelected(item);
  	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
	}

	/**
	 * Loads the playlist, shows the episode, reads the play mode, binds both services and
	 * registers the receivers; onStop reverses the bindings and registrations.
	 */
	@Override
  	protected void onStart()
  	{
  		super.onStart();
  		
  		// The playlist manager supplies the playlist only when the activity does not already hold
  		// one.
  		if (playlist == null)
  		{
  			playlist = Podcast30272_PlaylistManager.getCurrentPlaylist();
  		}
  		
  		if (playlist != null)
  		{
  			// Update episode from intent
  			if (trackIndex != -1)
  			{
  				showTrack(trackIndex);
  			}
  			else
  			{
  				Intent intent = getIntent();
  				if (intent != null)
  				{
  					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
  					if (newTrackIndex != -1)
  					{
  	  					showTrack(newTrackIndex);
  					}
  				}
  			}
  		}
		
		// Read on every start, so a preference change takes effect when returning to this screen.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to services
  		if (!serviceBound && !serviceBinding)
		{
			// Connect to audio service (which will start it if it isn't running)
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
  		if (!cacheBound && !cacheBinding)
		{
			// Connect to cache service (which will start it if it isn't running)
			cacheBinding = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises the binding's priority.
			Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// Reselect this podcast's cache files.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Podcast30272_cache.dat");
		}
		
		// Receivers go to the local broadcast manager; the null checks keep a receiver from being
		// registered twice, and onStop nulls them after unregistering.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		// Register for file download events
		if (downloadReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// On a fresh start the audio service is usually not connected yet, so this only paints
		// when audioService is set; the connection callback refreshes again.
		refreshSeekBar();
	}
  	
  	@Override
  	protected void onStop()
  	{
  		super.onStop();

  		// Saved before cacheService is set to null below, so the cache is written while the
  		// reference still exists.
  		AudioCacheService.saveCache(this, cacheService);
  		
		// Unbinds even when only a bind request is pending, then clears both flags and the
		// reference.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Clearing the cached views makes later code look them up again, and a clear seekBar ends
		// the progressUpdater loop at its next tick.
		statusText = null;
		seekBar = null;
  	}

  	@Override
  	protected void onPause()
  	{
  		super.onPause();
  	}
  	
  	@Override
  	protected void onResume()
  	{
  		super.onResume();
  	}
  	
  	@Override
  	protected void onDestroy()
  	{
  		super.onDestroy();
  		// Stops the blink runnable so it does not keep running after the activity is destroyed.
  		blinkTimer.stop();
  	}
  	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	  	super.onRestoreInstanceState(savedInstanceState);
	}
  	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	  	super.onSaveInstanceState(savedInstanceState);
  		// Read back under the same key in onCreate.
  		savedInstanceState.putInt("Track", trackIndex);
	}
  	
	/**
	 * Replaces the intent so later getIntent calls see it; the playlist is swapped only when the
	 * manager has one, and the track changes only when the extra is present.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
	  	if (intent != null)
	  	{
	  		setIntent(intent);
	  		
	  		Playlist newPlaylist = Podcast30272_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
	  			playlist = newPlaylist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
			{
				showTrack(track);
			}
	  	}
	}
	
	@Override
	public void onBackPressed()
	{
		// finish is called before the base class handles the back press.
		finish();
		
		super.onBackPressed();
	}
  	
	/**
	 * Pushes the playlist into the service, then picks a path: play local files and assets, play
	 * cached remote files, stream, or else queue a download. Live streams that are neither local
	 * files nor assets match none of these paths.
	 */
	private void playTrack(PlayerType playerType)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

    	if (audioService != null)
    	{
	  		// The service is made active with this playlist and player type 2 before any PLAY
	  		// intent, so it plays from this playlist.
	  		audioService.setPlaylist(playlist);
	  		audioService.playerType = 2;
	  		audioService.setActive(true);
    	}
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
		{
			return;
		}
		
		// Local files and assets are played directly from the seek bar position, which is also
		// saved in the cache so it survives a restart.
		boolean isFile = audioItem.isLocalFile() || audioItem.isAsset();

		if (isFile)
		{
			// Play the media item:
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			int resumePosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", resumePosition);
			if (cacheService != null)
			{
				cacheService.setProgress2(audioItem.uri, resumePosition);
			}
			setStatusText(CacheState.PLAYING);
			startAudioService(intent);
	  	}
	  	else if (!audioItem.isLiveStream() && audioItem.isRemote())
	  	{
	  		// Every remote path below needs the cache service, so without it the user gets a toast
	  		// and nothing is played.
	  		if (cacheService == null)
	  		{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
	  		}

	  		// Play the remote file:
	  		
	  		if (cacheService.isCached(audioItem.uri))
	  		{
				// Play the media item:
				Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
				int resumePosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", resumePosition);
				cacheService.setProgress2(audioItem.uri, resumePosition);
				setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
				startAudioService(intent);
	  			return;
	  		}

			// In stream mode the remote file plays at once; the status reads PLAYING only if the
			// service is already playing this uri from a local file.
			if (playerType == PlayerType.STREAM)
			{
				// Play the media item:
				Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
				int resumePosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", resumePosition);
				cacheService.setProgress2(audioItem.uri, resumePosition);

				setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
				startAudioService(intent);

				return;
			}
			
	  		// Otherwise (download play mode) the position is saved and a download is requested; a
	  		// false result from download shows an error toast.
	  		if (isDownloadable(audioItem.uri))
	  		{
	  			// Download for later use
	  			String uriString = audioItem.uri;
	  			// A null or empty uri is skipped without any message.
	  			if (uriString != null && uriString.length() > 0)
	  			{
					if (StorageUtils.isExternalStorageAvailable())
					{
  						cacheService.setProgress2(audioItem.uri, getSeekPosition());
						if (!cacheService.download(uriString, true))
						{
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}

					}
					else
					{
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
	  			}
	  			return;
	  		}
	  	}
  	}
   
  	/**
  	 * True only when the service holds this same playlist and its current index equals the shown
  	 * track.
  	 */
  	private boolean isCurrentTrack()
  	{
  		return (audioService != null && playlist != null &&
  				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
  	}

   	/**
   	 * Null or empty names never match, so the empty string that getCurrentFile returns when no
   	 * item is shown matches nothing.
   	 */
   	private boolean isCurrentFile(String filename)
   	{
   		String currentFile = getCurrentFile();
   		return (filename != null && filename.length() > 0 && filename.equals(currentFile));
  	}

  	/**
  	 * Looks the views up again if they were not found before; while playing the pause button shows
  	 * and a tap on the buttons area pauses, otherwise the reverse.
  	 */
  	private void updatePlaybackButtons(boolean isPlaying)
  	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
	
		if (buttonsView != null)
		{
			if (isPlaying)
			{
				buttonsView.setOnClickListener(pauseClickListener);
			}
			else
			{
				buttonsView.setOnClickListener(playClickListener);
			}
		}
		
  		if (playButton != null)
  		{
  			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
  		}
  		if (pauseButton != null)
  		{
  			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
  		}
  	}

	/**
	 * False without a bound cache service; true for any state except QUEUED, DOWNLOADING,
	 * DOWNLOADED or PLAYING, so NONE or CANCELLED can be downloaded.
	 */
	private boolean isDownloadable(String filename)
	{
		if (cacheService == null)
		{
			return false;
		}
		
	    CacheState cacheStatus = cacheService.getStatus(filename);

	    return (
	    		cacheStatus != CacheState.QUEUED &&
	    		cacheStatus != CacheState.DOWNLOADING &&
	    		cacheStatus != CacheState.DOWNLOADED &&
	    		cacheStatus != CacheState.PLAYING);
	}

	/**
	 * False without a bound cache service; a file counts as queued while waiting or downloading.
	 */
	private boolean isQueued(String filename)
	{
		if (cacheService == null)
		{
			return false;
		}
		
	    CacheState cacheStatus = cacheService.getStatus(filename);
	    return (cacheStatus == CacheState.QUEUED || cacheStatus == CacheState.DOWNLOADING);
	}

  	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

  	/**
  	 * Changes each dynamic item only when its visibility differs from the wanted one and
  	 * invalidates the menu only if something changed, so frequent calls from progress broadcasts
  	 * do not rebuild it.
  	 */
  	private void updateMenuItems()
  	{
  		boolean menuChanged = false;

  		if (cacheService != null && playlist != null)
  		{
  			String currentFile = getCurrentFile();
  	  		AudioItem item = playlist.getItem(trackIndex);
  	  		boolean isRemote = (item != null && item.isRemote() && !cacheService.isCached(currentFile));
  	  		
  	  		if (downloadItem != null)
  	  		{
  	  			boolean menuItemIsVisible = downloadItem.isVisible();
  	  			boolean showDownload = (isRemote && isDownloadable(currentFile));
  	  			if (menuItemIsVisible != showDownload)
  	  			{
  	  				downloadItem.setVisible(showDownload);
  	  				menuChanged = true;
  	  			}
  	  		}
	  		if (cancelDownloadItem != null)
	  		{
	  			boolean menuItemIsVisible = cancelDownloadItem.isVisible();
	  			// This path shows Cancel only while DOWNLOADING, whereas onPrepareOptionsMenu also
	  			// counts QUEUED.
	  			boolean showCancel = (isRemote && cacheService != null &&
	  					cacheService.getStatus(currentFile) == CacheState.DOWNLOADING);
	  			if (menuItemIsVisible != showCancel)
	  			{
	  				cancelDownloadItem.setVisible(showCancel);
	  				menuChanged = true;
	  			}
	  		}
	  		if (deleteItem != null)
	  		{
	  			boolean menuItemIsVisible = deleteItem.isVisible();
	  			boolean showDelete = (item != null && item.isRemote() && cacheService.isCached(currentFile));
	  			if (menuItemIsVisible != showDelete)
	  			{
	  				deleteItem.setVisible(showDelete);
	  				menuChanged = true;
	  			}
	  		}
  		}
  		else
  		{
  			if (downloadItem != null && downloadItem.isVisible())
  			{
  				downloadItem.setVisible(false);
  				menuChanged = true;
  			}
  			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
  			{
  				cancelDownloadItem.setVisible(false);
  				menuChanged = true;
  			}
  			if (deleteItem != null && deleteItem.isVisible())
  			{
  				deleteItem.setVisible(false);
  				menuChanged = true;
  			}
  		}

  		if (menuChanged)
  		{
  			supportInvalidateOptionsMenu();
  		}
	}

  	/**
  	 * Stops the blink timer and leaves the current time steadily visible; used for playing,
  	 * stopped and preparing states.
  	 */
  	private void startBlinking()
  	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
  	}

  	/**
  	 * Starts the blink timer, so the current time flashes; used when playback is paused.
  	 */
  	private void stopBlinking()
  	{
  		if (blinkTimer != null)
  		{
  			blinkTimer.start();
  		}
  	}

	/**
	 * Finds the seek bar lazily and caches it in the field; returns null if the layout has none.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Sends the intent, then either refreshes the bound service's seek bar or binds using the same
	 * intent; the connection callback refreshes once bound.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);

		if (serviceBound)
		{
			refreshSeekBar();
		}
		else
		{
			// Service isn't bound yet...connect to it
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * -1 selects the tint of the toolbar theme's text colour; if that attribute is missing,
	 * accentColor keeps its previous value. The colour then tints the play and pause icons and
	 * five text views.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			// If color is unspecified or white, apply theme color:
	        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
	        if (toolbarTheme != 0)
	        {
	        	accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, toolbarTheme));
	        }
		}
		else
		{
			accentColor = color;
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(accentColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(accentColor);
		}

		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(accentColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(accentColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(accentColor);
		}
	}
	
	/**
	 * -1 means the swatch has no background colour, leaving the controls and header backgrounds
	 * unchanged; the text colour is passed on either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
	        // Use the swatch color as the background color
			toolbarColor = backgroundColor;

	        LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
	        if (musicControls != null)
	        {
	        	musicControls.setBackgroundColor(toolbarColor);
	        }
	        
	        LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
	        if (episodeHeader != null)
	        {
	        	episodeHeader.setBackgroundColor(toolbarColor);
	        }
		}

  		applyToolbarColor(textColor);
	}

	/**
	 * The seek bar's progress, in milliseconds since its maximum is the duration in seconds times
	 * 1000; 0 when there is no seek bar.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		else
		{
			return 0;
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}

	/**
	 * Finds the seek bar if needed and sets it and the current time to the start.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Updates the controls from audio service broadcasts; state changes are applied only when they
	 * concern the episode on screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action))
			{
				String newState = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");

				// Only do UI updates if this activity is the one the audio player is playing
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem()))
				{
			    	// newState must be the name of a PlaybackState constant for valueOf to map it.
			    	PlaybackState state = PlaybackState.valueOf(newState);

					updatePlaybackButtons(state == PlaybackState.Playing);

					if (state == PlaybackState.Playing)
					{
						refreshSeekBar();
						
		        		startBlinking();
						// Shows the cache state of the file if known, else PLAYING.
						setStatusText(getCacheStatus(getCurrentFile(), CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused)
					{
						stopBlinking();
						setStatusText(CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						resetProgress();
			        	startBlinking();

			        	setStatusText(getCacheStatus(getCurrentFile(), CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing)
					{
			        	startBlinking();
			        	
						if (playlist != null)
						{
	  						AudioItem playlistItem = playlist.getItem(trackIndex);
	  	  					if (playlistItem != null)
	  	  					{
	  	  						if (playlistItem.isRemote())
	  	  						{
	  	  							if (cacheService == null || !cacheService.isCached(playlistItem.uri))
	  	  							{
	  	  								// Buffering is shown only for remote files that are not
	  	  								// cached, or when the cache service is not bound.
	  	  								setStatusMessage(getString(R.string.buffering));
	  	  							}
	  	  						}
	  	  					}
						}
			        }

			        if (state == PlaybackState.Playing)
		        	{
		        		updateGotoCurrentItem();
		        	}
				}
				else
				{
					// The broadcast is about another track, so the seek bar returns to this
					// episode's saved position and the play button is shown.
					resetProgress();
					restoreProgress(getCurrentFile());
		        	updatePlaybackButtons(false);
		        	startBlinking();
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action))
			{
				// Matched by file uri, not index; the position updates the seek bar and is saved
				// in the cache as the resume position.
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (isCurrentFile(filename))
				{
					int seekPosition =  intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
			  		if (cacheService != null)
			  		{
			  			cacheService.setProgress2(filename, seekPosition);
			  		}
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track, but only when it plays this playlist and
				// the index differs from the shown one.
				int index = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlaylistActive())
				{
					showTrack(index);
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action))
			{
			    // An error is shown only while the audio service is bound.
			    if (audioService != null)
			    {
					setStatusText(CacheState.ERROR);
			    }
			}
		}
	}
	
	/**
	 * Shows download progress, cancellation and errors from the file downloader for the file on
	 * screen only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						long progressBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
			  			
						// With a known total the status shows "x of y" and the bar is sized in
						// progress units; once progress reaches the total the bar is hidden.
						if (totalBytes > 0)
						{
							setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							int progressKb = TimeFormatter.toProgressUnits(progressBytes);
							int totalKb = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}

							if (downloadProgress != null)
							{
								downloadProgress.setMax(totalKb);
								downloadProgress.setProgress(progressKb);
								if (progressKb < totalKb)
								{
									downloadProgress.setVisibility(View.VISIBLE);
								}
								else
								{
									downloadProgress.setVisibility(View.GONE);
								}
							}
						}
						else
						{
							// Without a total only the bytes received so far are shown and the bar
							// is not touched.
							setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						setStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// A non-empty error message from the broadcast is shown; otherwise the
						// generic ERROR label of the cache state.
						String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
    					else
    					{
    						setStatusText(CacheState.ERROR);
    					}
  			  			
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts about the file on screen by updating the status text,
	 * progress bar and menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Load events count only for the shared cache file or this podcast's own file.
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast30272_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uriString = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentFile()))
				{
	  				updateMenuItems();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uriString = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentFile()))
				{
					hideDownloadProgress();
	  				updateMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					if (uriString != null && cacheService != null && playlist != null)
					{
						// Keep the current playback position along with the new status
						int position = (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getCurrentPosition() : -1);
						if (position != -1)
						{
							cacheService.setProgressAndStatus(uriString, position, CacheState.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(uriString, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action))
			{
				String uriString = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentFile()))
				{
					// The deleted message stays for 4.5 seconds, after which the runnable puts
					// back the playback state or, failing that, the cache state.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null)
					{
				        // After a delay, remove the "deleted" message from the status text:
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatusText(CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatusText(CacheState.PAUSED);
									}
									else
									{
										if (cacheService != null)
										{
											setStatusText(cacheService.getStatus(getCurrentFile()));
										}
									}
								}
								else
								{
									if (cacheService != null)
									{
										setStatusText(cacheService.getStatus(getCurrentFile()));
									}
								}
								updateMenuItems();
							}
						}, 4500L);
					}

					// Uses the activity as context so the toast appears for this screen.
					Toast.makeText(Podcast30272_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uriString = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
	  			if (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentFile()))
	  			{
		        	setStatusText(CacheState.CANCELLED);
					updateMenuItems();
	  			}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action))
			{
				String uriString = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
	  			if (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentFile()))
	  			{
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
	  				if (errorMessage != null && errorMessage.length() > 0)
	  				{
		        		setStatusMessage(context.getString(R.string.error_message, errorMessage));
	  				}
	  				else
	  				{
		        		setStatusText(CacheState.ERROR);
	  				}
					updateMenuItems();
	  			}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String uriString = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentFile()))
				{
					String statusString = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
					if (statusString != null)
					{
						// statusString must be the name of a CacheState constant for valueOf to
						// map it.
						CacheState cacheState = CacheState.valueOf(statusString);
						setStatusText(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Finds the status view lazily; STOPPED and READY clear the text, any other state shows its
	 * label.
	 */
	private void setStatusText(CacheState cacheStatus)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

  		if (statusText != null)
  		{
  			if (cacheStatus == CacheState.STOPPED || cacheStatus == CacheState.READY)
  			{
  				statusText.setText("");
  			}
  			else
  			{
   				statusText.setText(cacheStatus.getLabel(this));
  			}
  		}
	}

	/**
	 * Shows free text such as byte progress or error messages instead of a state label.
	 */
	private void setStatusMessage(String statusMessage)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

  		if (statusText != null)
  		{
  			statusText.setText(statusMessage);
  		}
	}

	/**
	 * Finds the download progress bar lazily and hides it.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
	  		downloadProgress.setVisibility(View.GONE);
		}
	}

  	/**
  	 * NONE counts as unknown: without a cache service, or when it reports NONE, the given default
  	 * is returned; DOWNLOADED comes back unchanged.
  	 */
  	private CacheState getCacheStatus(String currentFile, CacheState defaultState)
  	{
  		CacheState status = CacheState.NONE;

  		if (cacheService != null)
  		{
  			status = cacheService.getStatus(currentFile);
  		}
  		if (status != CacheState.NONE)
  		{
  			return status;
  		}
  		return defaultState;
  	}

	/**
	 * A saved position larger than the seek bar's maximum first raises the maximum; for example a
	 * max of 0 and a saved 90000 ms give a max of 90000.
	 */
	private void restoreProgress(String filename)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getDownloadProgress(filename);
			if (progress > 0 && getSeekBar() != null)
			{
				if (seekBar.getMax() < progress) seekBar.setMax(progress);
				seekBar.setProgress(progress);
		        setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Returns the uri of the shown item, or an empty string when there is no playlist or no item
	 * at trackIndex.
	 */
	private String getCurrentFile()
	{
		String uriString = "";
		
  		if (playlist != null)
  		{
  			AudioItem item = playlist.getItem(trackIndex);
  			if (item != null)
  			{
  				uriString = item.uri;
  			}
  		}
  		return uriString;
	}

  	private void updateCacheStatus(String filename)
  	{
  		if (cacheService != null)
  		{
  			CacheState cacheStatus = cacheService.getStatus(filename);
  			setStatusText(cacheStatus);
  		}
  	}

  	/**
  	 * Always looks the seek bar up again; shows the live position and duration when the service
  	 * has this track prepared, otherwise the position saved in the cache.
  	 */
  	private void refreshSeekBar()
  	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
  		if (seekBar != null && audioService != null)
  		{
  	  		boolean trackIsInAudioService = false;
  			if (playlist != null)
  			{
  	  	  		boolean audioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
  				int trackIndexInAudioService = audioService.currentTrackIndex;
  	  			trackIsInAudioService = (audioServicePlaylist && trackIndexInAudioService == trackIndex);
  			}

  			// Check if track is already in the audio service
  			if (audioService.isPrepared() && trackIsInAudioService)
  			{
  				seekBar.setMax(audioService.getDuration());
  	  			int progress = audioService.getCurrentPosition();
  	  			if (progress > 0)
  	  			{
  	  				seekBar.setProgress(progress);
  	  		        setCurrentTime(TimeFormatter.formatMillis(progress));
  	  			}
  	  			else
  	  			{
  	  				seekBar.setProgress(0);
  	  		        setCurrentTime("0:00");
  	  			}

  				int duration = audioService.getDuration();
  	  			if (duration > 0)
  	  			{
  	  				setTotalTime(TimeFormatter.formatMillis(duration));
  	  			}
  	  			else
  	  			{
  	  				setTotalTime("0:00");
  	  			}

  	  			// Starts the one-second update loop only while the service is playing.
  	  			if (audioService.isPlaying())
  	  			{
  	  				seekBar.postDelayed(progressUpdater, 1000);
  	  			}
  			}
  	  		else
  	  		{
  	  			AudioItem item = null;
  	  			if (playlist != null)
  	  			{
  	  	  			item = playlist.getItem(trackIndex);
  	  			}

  	  			// Restore the saved position from the cache:
  	  			if (cacheService != null && item != null)
  	  			{
  	  		  		int progress = cacheService.getDownloadProgress(item.uri);
  		  			if (progress > 0)
  		  			{
  		  	  			if (seekBar.getMax() < progress) seekBar.setMax(progress);
  		  	  			seekBar.setProgress(progress);
  		  	  			setCurrentTime(TimeFormatter.formatMillis(progress));
  		  			}
  		  			else
  		  			{
  	  	  				seekBar.setProgress(0);
  	  			        setCurrentTime("0:00");
  		  			}
  	  			}
  	  			else
  	  			{
	  				seekBar.setProgress(0);
  	  			}
  	  		}

  			// Update progress when user moves seek bar
  			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
  			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Ensure user initiated the change before moving the song position
					if (fromUser && audioService != null)
					{
						boolean trackIsInAudioService = false;
						if (playlist != null)
						{
							boolean audioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							int trackIndexInAudioService = audioService.currentTrackIndex;
							trackIsInAudioService = (audioServicePlaylist && trackIndexInAudioService == trackIndex);
						}

						if (trackIsInAudioService)
						{
	  	  				    audioService.seekTo(progress);
						}

  	  				    // Update number of seconds played
  			  		    setCurrentTime(TimeFormatter.formatMillis(progress));

  			  		    // The dragged position is saved in the cache even when the service is not
  			  		    // playing this track, so playback later resumes from it.
  			  		    if (cacheService != null)
  			  		    {
  	  	  			    	cacheService.setProgress2(getCurrentFile(), progress);
  			  		    }
				    }
			    }

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
  			});
  			
			// The pause button shows only when the service is playing and the shown episode is its
			// current track.
			updatePlaybackButtons(!audioService.isPlaying() || !isCurrentTrack() ? false : true);
  		}
  	}

  	/**
  	 * Acts only when the service holds the shown track: it marks the file PAUSED in the cache and
  	 * then sends the PAUSE intent.
  	 */
  	private void pausePlayback()
  	{
  		if (audioService != null)
  		{
  	  		boolean trackIsInAudioService = false;
  			
  			if (playlist != null)
  			{
  	  	  		boolean audioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
  				int trackIndexInAudioService = audioService.currentTrackIndex;
  	  			trackIsInAudioService = (audioServicePlaylist && trackIndexInAudioService == trackIndex);
  			}
  			
  			if (trackIsInAudioService)
  			{
  				if (cacheService != null)
  				{
  					cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
  				}
  				// Pause playback
  				Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
  				startService(intent);
  			}
  		}
  	}

	/**
	 * Ignores an index with no item (trackIndex then stays as it was); otherwise stores it and
	 * repaints every field, then aligns the controls with the service's playback state.
	 */
	private void showTrack(int newTrackIndex)
	{
		if (playlist == null)
		{
			return;
		}
		
		AudioItem audioItem = playlist.getItem(newTrackIndex);
		if (audioItem == null)
		{
			return;
		}
		
		trackIndex = newTrackIndex;

		String title = audioItem.title;
		String description = audioItem.description;

		String dateString = "";

		// Format the date for display. Handle invalid dates without crashing.
		if (audioItem.date != null && audioItem.date.length() > 0)
		{
			Date itemDate = DateParser.parse(audioItem.date);
			Date now = new Date();
			if (itemDate != null)
			{
				// A relative span with minute resolution; a date the parser cannot read is shown
				// as the raw string.
				dateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				dateString = audioItem.date;
			}
		}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
		{
			titleText.setText(title);
		}
		
		TextView trackText = (TextView)this.findViewById(R.id.track_text);

		if (trackIndex != -1 && playlist != null)
		{
			// The count is 1-based: index 0 in a 12-item playlist gives x = 1 and y = 12.
			String trackString = getString(R.string.x_of_y, trackIndex+1, playlist.size());
			if (trackText != null)
			{
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
			{
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView)this.findViewById(R.id.date_text);
		
		if (dateString != null && dateString.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(dateString);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
			{
				dateText.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		
		if (descriptionText != null)
		{
			descriptionText.setText((description == null ? getString(R.string.no_description) : description));
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);

		if (audioItem.artist != null && audioItem.artist.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null)
			{
				artistText.setText(audioItem.artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(audioItem.uri);

		// The download bar stays only while this file is downloading.
		if (!entryIsDownloading(audioItem.uri))
		{
        	hideDownloadProgress();
		}

    	// Duration is in seconds while the seek bar works in milliseconds, so 1800 seconds becomes
    	// a maximum of 1,800,000.
    	if (audioItem.duration > 0)
    	{
        	setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
        	if (getSeekBar() != null)
        	{
        	    seekBar.setMax(audioItem.duration * 1000);
        	}
    	}
  		// Restored after the maximum is set, so a saved position within the episode fits the bar.
  		restoreProgress(audioItem.uri);
    	
		updateGotoCurrentItem();
		updateMenuItems();

        // Same state handling as the STATE_CHANGED receiver, here applied from the service's
        // current state.
        if (audioService != null)
        {
        	updatePlaybackButtons(audioService.isPlaying());

        	PlaybackState state = audioService.getPlaybackState();
        	if (state == PlaybackState.Playing)
        	{
        		refreshSeekBar();

	        	startBlinking();
				setStatusText(getCacheStatus(getCurrentFile(), CacheState.PLAYING));
        	}
        	else if (state == PlaybackState.Paused)
        	{
				stopBlinking();
				setStatusText(CacheState.PAUSED);
        	}
        	else if (state == PlaybackState.Stopped)
        	{
    			resetProgress();
    			restoreProgress(audioItem.uri);
	        	startBlinking();
	        	setStatusText(getCacheStatus(getCurrentFile(), CacheState.STOPPED));
        	}
        	else if (state == PlaybackState.Preparing)
        	{
	        	startBlinking();
	        	
				if (playlist != null)
				{
  					AudioItem playlistItem = playlist.getItem(trackIndex);
  					if (playlistItem != null)
  					{
  						if (playlistItem.isRemote())
  						{
  							if (cacheService == null || !cacheService.isCached(playlistItem.uri))
  							{
  								setStatusMessage(getString(R.string.buffering));
  							}
  						}
  					}
				}
	        }
        }

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
	}

	/**
	 * False when the cache service is unbound; true only in the DOWNLOADING state, not while
	 * QUEUED.
	 */
	private boolean entryIsDownloading(String filepath)
    {
		if (cacheService != null)
		{
			return cacheService.getStatus(filepath) == CacheState.DOWNLOADING;
		}
		return false;
	}

	/**
	 * Visible when the service is playing this playlist and its current index differs from the
	 * shown track; the menu is rebuilt only when visibility changes.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentItem != null)
    	{
    		boolean menuItemIsVisible = gotoCurrentItem.isVisible();
    		boolean canShowMenuItem = (audioService != null &&
    				trackIndex != -1 &&
    				isPlaylistActive() &&
    				!(playlist != null && playlist.getCurrentIndex() == trackIndex));
    		if (menuItemIsVisible != canShowMenuItem)
    		{
    			gotoCurrentItem.setVisible(canShowMenuItem);
        		supportInvalidateOptionsMenu();
    		}
    	}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Pauses only if the service holds the shown track, through pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener
  	{
  		public final void onClick(View v)
  		{
  			pausePlayback();
  		}
  	}

	/**
	 * Plays the shown track with the play mode read from the preferences.
	 */
	private final class PlayClickListener implements View.OnClickListener
  	{
  		public final void onClick(View v)
  		{
  			playTrack(playerType);
  			getActivityTitleForAnalytics();
  		}
  	}
}
