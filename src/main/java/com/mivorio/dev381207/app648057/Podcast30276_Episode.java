/*
 * Shows one episode of the current podcast playlist and controls its playback and offline copy
 * from a detail screen. onStart picks the playlist and the shown track, binds to the audio service
 * and the cache service, and registers three local broadcast receivers. onStop saves the cache,
 * unbinds and unregisters, so every method that uses a service must allow it to be null. User
 * actions go either as direct calls on a bound service or, when the cache service is not bound, as
 * start-service intents with extras. Results come back through the receivers, which filter on the
 * shown track's URI and repaint the status text, seek bar, play and pause buttons and menu items.
 * The shown track is held in trackIndex, and getCurrentFile derives the cache key from it, so
 * cache actions only act on a track after showTrack has set that index.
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

public class Podcast30276_Episode extends MivorioActivity
{
	/**
	 * Static, so it is shared by every instance of this screen; it is only used by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Static switch read by the context menu and onPrepareOptionsMenu; while it is false, those
	 * two never offer download entries.
	 */
	private static boolean canDownload = true;

	/**
	 * -1 means not yet resolved; onCreate resolves it once from the screen's class name, and
	 * showTrack passes it to ActivityIdResolver.getActivityName.
	 */
	int activityId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. It is written only
	 * by showTrack and by the "Track" entry restored in onCreate. Every per-track check compares
	 * it with the service's currentTrackIndex.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
	 */
	private boolean showShare = true;

	/**
	 * May end up as the same object the audio service holds, because onServiceConnected adopts the
	 * service's playlist when both describe the same list. Current index and playback state are
	 * then shared with the service.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * audioBound is set only in onServiceConnected, once a live service reference is obtained.
	 * audioBindPending is set before each bindService call, so onStart and startAudio do not bind
	 * twice while a connection is in flight. onStop unbinds when either flag is set and clears
	 * both.
	 */
	private boolean audioBound;
	private boolean audioBindPending;
	/**
	 * cacheBindRequested plays the same role for the cache service that audioBindPending plays for
	 * the audio service.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * Play mode used by the play button and the context-menu play entry; onStart reloads it from
	 * PodcastPreferences each time the screen starts.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Next visibility the blink runnable will apply to the current-time text; it flips on every
	 * tick.
	 */
	private boolean blinkVisible;
	private final Handler handler = new Handler();
	private BlinkTimer blinkTimer;
	/**
	 * Tint for the control icons and texts. It keeps this starting value when applyColor(-1) finds
	 * no toolbar theme.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	/**
	 * Last swatch color given to onToolbarSwatchReady, applied as the background of the controls
	 * and the episode header.
	 */
	private int swatchColor;
	private LocalBroadcastManager broadcastManager;

	public Podcast30276_Episode()
	{
		// The blink runnable is created with the instance, before onCreate has run, so it can be
		// handed to the timer at once.
		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				// currentTimeText is filled lazily by setCurrentTime, so a tick can arrive before
				// the view has been looked up.
				if (currentTimeText == null)
				{
					return;
				}
				
				// Applies the stored flag and then inverts it, so successive ticks alternate
				// visible, invisible, visible.
				currentTimeText.setVisibility(
					blinkVisible
						? View.VISIBLE
						: View.INVISIBLE);					

				blinkVisible = !blinkVisible;
			}
		});
	}

	/**
	 * Lazy lookup. onStop clears seekBar, so the first call after a restart finds the view again.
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
	 * Maps the cache service's status for a file, falling back when nothing is known. An unbound
	 * service counts as NONE, so the fallback is used. Example: status DOWNLOADED is returned as
	 * is; NONE with fallback PLAYING returns PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback)
	{
		CacheItem.CacheState state =
			cacheService != null
				? cacheService.getStatus(file)
				: CacheItem.CacheState.NONE;
				
		return (state == CacheItem.CacheState.NONE)
			? fallback
			: state;
	}	

	/**
	 * -1 means "derive the color from the toolbar theme". If the theme attribute resolves to 0,
	 * toolbarColor keeps its previous value. Any other value is used as given. The icons are
	 * tinted with SRC_IN, which keeps their shape and replaces their color. The five texts take
	 * the same color. Each view is looked up fresh, and a missing view is skipped.
	 */
	private void applyColor(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, toolbarTheme));
				toolbarColor = color;
			}
		}
		else
		{
			toolbarColor = color;
		}
		
		// Looked up here rather than taken from the fields, so tinting also works when
		// onToolbarSwatchReady runs before those fields are filled.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(toolbarColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(toolbarColor);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(toolbarColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(toolbarColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(toolbarColor);
		}
	}
	
	/**
	 * The service is started before binding so that it keeps running after this screen unbinds in
	 * onStop. When the service is already bound, no connection callback will follow, so the seek
	 * bar is refreshed here instead.
	 */
	private void startAudio(Intent intent)
	{
		startService(intent);
		if (!audioBound)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * On connect, reconciles this screen's playlist with the one the service holds, then refreshes
	 * the seek bar, menu and blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service that can come back null; then the
			// connection is left unmarked and nothing else is done.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			if (audioService == null)
			{
				return;
			}

			audioBound = true;
			
			updateSeekBar();
			if (playlist != null)
			{
				Playlist activePlaylist = audioService.getPlaylist();
				
				// An empty or missing service playlist is simply replaced by ours, in the else
				// branch below.
				if (activePlaylist != null && activePlaylist.size() != 0)
				{
					// Same list: adopt the service's instance so its current index and playback
					// state are visible here.
					if (playlist.isSamePlaylist(activePlaylist))
					{
						playlist = activePlaylist;					
					}
					else
					{
						// A different list replaces the service's only while that list is not
						// preparing, playing or paused, so this screen does not cut into playback
						// started elsewhere.
						if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
							activePlaylist.playbackState != AudioService.PlaybackState.Playing &&
							activePlaylist.playbackState != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Whether the download and go-to-track items apply depends on the service state
				// just obtained.
				supportInvalidateOptionsMenu();
				
				// When the service is paused on the playlist's current item and that item is the
				// shown track, the time display stops blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
					audioService.playbackState == AudioService.PlaybackState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
					{
						stopBlink();
					}
				}
			}
			else
			{
				// With no playlist of our own, the service's playlist is adopted only when its
				// player type is 2 and it was recorded by this screen's class: an exact class-name
				// match, or the class name containing the stored tag. Its current track is then
				// shown.
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null &&
					activePlaylist.size() > 0 &&
					audioService.getPlayerType() == 2)
				{
					String className = getClass().getName();
					if (className.equals(activePlaylist.activityClassName) ||
						className.contains(activePlaylist.activityTag))
					{
						playlist = activePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing the reference makes every later null check skip service calls until the
			// next bind.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect, points the cache service at its files and, if a track is shown, applies that
	 * track's cache state and saved progress. showTrack may have run while cacheService was still
	 * null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

			// Marked bound even when the reference is null, so onStop still unbinds.
			cacheBound = true;
			if (cacheService != null)
			{
				// The same two calls onStart makes when the service is already bound, so both
				// paths leave the service on the same files.
				cacheService.selectFile("audio_cache.dat");
				cacheService.mergeFile("Podcast30276_cache.dat");
				
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshCacheState(item.uri);
						
						// When the service already has this track prepared, updateSeekBar shows its
						// live position. The stored cache progress is applied only otherwise, so it
						// cannot overwrite the live value.
						boolean isRestored =
							audioService != null && audioService.isPrepared() &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
						if (!isRestored)
						{
							restoreCachedProgress(item.uri);
						}
					}
					
					// Download, cancel and delete visibility depend on cache state that only now
					// became readable.
					updateCacheMenuItems();
				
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

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30276_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

   @Override
   protected boolean isDetailActivity()
   {
	   return true;
   }
   
   @Override
   protected boolean isParentReachable()
   {
		// Delegates to the shared static helper with the key "material".
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are the numbers onCreateContextMenu passes to addMenuItem; any other id goes to
		// the superclass.
		switch (item.getItemId()) 
		{
			case 15: // play
				// Play uses the preferred mode from onStart, while the stream entry below forces
				// STREAM whatever the preference.
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			case 14: // stream
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 16: // pause
				// Pause is honoured only when the service holds this playlist and is on the shown
				// track.
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				return true;
			case 17: // stop
				// Stop applies to the whole playlist, so it only needs the service to hold this
				// playlist, not to be on the shown track.
				if (isPlaylistActive())
				{
					startService(new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			case 18: // rewind
				if (isPlaylistActive())
				{
					// Rewinding resets the shown track's stored progress, so a later start begins
					// from the top. The service and the seek bar are reset only when the shown track
					// is the one the service is on.
					if (isCurrentTrackActive())
					{
						audioService.seekTo(0);
					}
					
					if (cacheService != null && playlist != null)
					{
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null)
						{
							cacheService.setProgress2(item1.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}					
				}
				return true;
			case 11: // download and play
			{
				// Download and play: the cache service receives a PendingIntent built with a fresh
				// notification id, which carries this playlist and track. Without a bound service,
				// the same data goes as extras on a DOWNLOAD intent with AUTOPLAY true.
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null)
					{
						int notificationId = IdGenerator.nextId();
						
						PendingIntent autoplayIntent =
							Podcast30276.buildPlayIntent(
								this,
								playlist,
								trackIndex,
								item1.title,
								notificationId);
						
						if (cacheService != null)
						{
							cacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
						}
						else
						{
							Intent download = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
							download.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
							download.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoplayIntent);
							
							startService(download);
						}
						getActivityTitleForAnalytics();
						return true;
					}
				}
				
				// With no playlist or no item at the index, the selection is consumed without
				// doing anything.
				return true;
			}
			case 12: // download
			{
				// Plain download: a direct call with false when bound, otherwise a DOWNLOAD intent
				// with AUTOPLAY false.
				if (cacheService != null)
				{
					cacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent download = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					download.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					
					startService(download);
				}
				return true;
			}
			case 13: // cancel download
			{
				// Cancel has no intent fallback; with the cache service unbound, the selection is
				// consumed without effect.
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}

				return true;
			}
			case 19: // delete
			{
				// Delete goes straight to the bound service or, otherwise, as a DELETE intent
				// carrying the track URI.
				if (cacheService != null)
				{
					cacheService.deleteFile(getCurrentFile());
				}
				else
				{
					Intent deleteFile = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteFile.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					
					startService(deleteFile);
				}
				return true;
			}				
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept for the whole life of the screen; onStart registers the receivers with it and
		// onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast30276_activity_title);

		ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
		if (playerControls != null)
		{
			// With NO_ID the inflated view keeps the id from its own layout rather than taking one
			// from the stub.
			playerControls.setLayoutResource(R.layout.episode_controls);
			playerControls.setInflatedId(View.NO_ID);
			
			View result = playerControls.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (result == null)
			{
				playerControls.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			// Each control is registered for a context menu, so a long press opens the episode
			// menu built in onCreateContextMenu.
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}
		
		if (controlsView != null)
		{
			registerForContextMenu(controlsView);
		}
		
		if (activityId == -1)
		{
			// Resolved once; later calls of onCreate on the same instance keep the first value.
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30276");
		}
		
		if (savedInstanceState != null)
		{
			// The restored index is kept in trackIndex, so onStart shows that track once it has
			// loaded the playlist, in preference to the intent's TRACK_INDEX.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30276_PlaylistManager.getCurrentPlaylist();
				
				showTrack(index);
			}
		}
		
		// onDelayedAdLoad loads the same banner again into the same container.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Hint that media volume should be used in the activity
		// regardless of what might be playing in the background.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		applyColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Built anew each time the menu opens, from the cache state and service state at that
		// moment.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
		{
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service or a playlist, only the header title is set.
		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// This branch is for a downloadable item that is not cached yet; cached or
			// non-downloadable items go to the else branch.
			if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentFile()))
			{
				// Download entries appear only while isDownloadable finds the file outside QUEUED,
				// DOWNLOADING, DOWNLOADED and PLAYING.
				if (canDownload && isDownloadable(getCurrentFile()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				String file = getCurrentFile();
					
				// Stream is offered only when the status is none of the five listed. For example,
				// QUEUED or NONE allows it, while DOWNLOADING does not.
				boolean canStream = false;
				if (cacheService != null)
				{
					CacheItem.CacheState status = cacheService.getStatus(file);						
					canStream =
						status != CacheItem.CacheState.STREAMING &&
						status != CacheItem.CacheState.DOWNLOADING &&
						status != CacheItem.CacheState.DOWNLOADED &&
						status != CacheItem.CacheState.PLAYING &&
						status != CacheItem.CacheState.PAUSED;
				}
				if (canStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);					
				}
			}
			else
			{
				// For a cached or non-downloadable item, play is offered whenever the service is
				// not playing the shown track. With no service, isPlaying is false, so play is
				// always offered.
				boolean isPlaying = isCurrentTrackActive() && audioService.isPlaying();

				if (audioService == null)
				{
					if (!isPlaying)
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
				    if (!isPlaying)
				    {
				    	addMenuItem(menu, 15, R.string.audio_context_menu_play);
				    }

				    if (isCurrentTrackActive() && audioService.isPlaying())
				    {
				    	addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				    }

				    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				    {
				    	addMenuItem(menu, 17, R.string.audio_context_menu_stop);					
				    }
			    }
			}

			// Rewind appears when the bar is past zero. seekBar is null after onStop until it is
			// looked up again, and then no rewind is offered.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			// Delete appears whenever the file is cached, in either branch above.
			if (cacheService.isCached(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);				
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The found items are kept, so onPrepareOptionsMenu and the update methods can toggle them
		// without inflating again.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare)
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
			// With sharing disabled the item is removed, so later lookups of R.id.share find
			// nothing.
			menu.removeItem(R.id.share);
		}
		
		// Hands the already-used inflater to the superclass overload together with the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the blink timer when the activity is destroyed.
		blinkTimer.stop();
    }

	@Override
	protected void onNewIntent(Intent intent)
	{
		// A reused instance adopts the manager's current playlist when there is one, and switches
		// track only when TRACK_INDEX is given; -1 leaves the shown track in place.
		if (intent != null)
		{
			setIntent(intent);
			
			Playlist activePlaylist = Podcast30276_PlaylistManager.getCurrentPlaylist();
			if (activePlaylist != null)
			{
				playlist = activePlaylist;
			}
			
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
			{
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		
		switch (item.getItemId())
		{
			// Jumps to the playlist's current index. An index of -1 means nothing is current and
			// shows a toast, and a missing playlist shows an error toast.
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return true;
			}
			case R.id.rewind:
			{
				// Same steps as the context-menu rewind: reset the service only when it is on this
				// track, always store zero progress for the shown track, and reset the bar only
				// for the active track.
				if (isPlaylistActive())
				{
					if (isCurrentTrackActive())
					{
						audioService.seekTo(0);
					}
					
					if (cacheService != null && playlist != null)
					{
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null)
						{
							cacheService.setProgress2(item1.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}					
				}
				
				return true;
			}
			case R.id.stop:
			{
				if (isPlaylistActive())
				{
					startService(new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				
				return true;
			}
			// Builds "title (artist, album, date) uri" from whichever parts are present. Example:
			// title "Ep 1", artist "A", no album, a parsable date → "Ep 1 (A, <short date>)
			// <uri>". With no artist, album or date the share text is just "title uri".
			case R.id.share:
			{
				// The activity title is used only when there is no playlist; with a playlist but
				// no item at trackIndex, the text becomes empty.
				String text = getTitle().toString();
				if (playlist != null)
				{
					String shareText = "";
					
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null)
					{
						String title = item1.title;
						String artist = item1.artist;
						String album = item1.album;
						String pubDate = item1.date;
						
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						if (hasArtist || hasAlbum || hasDate)
						{
							String details = title + " (";
							if (hasArtist)
							{
								details += artist;
								if (hasAlbum)
								{
									details += ", " + album;
								}
								if (hasDate)
								{
									// An unparsable date is left out of the parentheses instead of
									// being shown raw.
									Date d = DateParser.parse(pubDate);
									if (d != null)
									{
										details +=
											", " +
											DateUtils.formatDateTime(
												this,
												d.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								details += album;
								if (hasDate)
								{
									Date d = DateParser.parse(pubDate);
									if (d != null)
									{
										details +=
											", " +
											DateUtils.formatDateTime(
												this,
												d.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
									}
								}									
							}
							else if (hasDate)
							{
								Date d = DateParser.parse(pubDate);
								if (d != null)
								{
									details +=
										DateUtils.formatDateTime(
											this,
											d.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							title = details + ")";
						}
						
						shareText = title + " " + item1.uri;
					}
					
					text = shareText;
				}				
				
				// Plain-text send intent; the composed text is wrapped by the listening_to format
				// string.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));

				startActivity(intent);
				return true;
			}
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			case R.id.delete:
			{
				// Identical to the context-menu delete: a direct call when bound, otherwise a
				// DELETE intent.
				if (cacheService != null)
				{
					cacheService.deleteFile(getCurrentFile());
				}
				else
				{
					Intent deleteFile = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteFile.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					
					startService(deleteFile);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				// Like the context-menu cancel, this has no intent fallback when the cache service
				// is unbound.
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				
				return true;
			}
			case R.id.download:
			{
				// Identical to the context-menu plain download, with AUTOPLAY false on the intent
				// path.
				if (cacheService != null)
				{
					cacheService.download(getCurrentFile(), false);
				}
				else
				{
					Intent download = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					download.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					
					startService(download);
				}
				
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
		
	@Override
	protected void onPause()
	{
	    super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is prepared, recomputing visibility from the current service and
		// cache state.
		if (gotoTrackItem != null)
		{
			if (playlist == null || audioService == null)
			{
				gotoTrackItem.setVisible(false);				
			}
			else
			{
				// Go to current track is visible only when the service holds this playlist, the
				// playlist has a current index, and that index is not the shown one. Example:
				// current 3, shown 5 → visible; current 5, shown 5 → hidden.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean isSameTrack = currentIndex == trackIndex;
				gotoTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && !isSameTrack);
			}
		}
				
		// Download shows for a downloadable, uncached file outside the busy states. Cancel shows
		// while the file is queued or downloading. Delete shows when the file is cached. All three
		// are hidden when the switch is off, the cache service is unbound or there is no playlist.
		if (canDownload && cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = item != null && item.isDownloadable() && !cacheService.isCached(file);
			if (downloadItem != null)
			{
				downloadItem.setVisible(isRemote && isDownloadable(file));					
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(file));				
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(cacheService.isCached(getCurrentFile()));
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);

	    // Read back in onCreate as the restored trackIndex; -1 is stored when no track is shown.
	    outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart()
	{
		// Order matters: the track is shown before the services bind, and onServiceConnected then
		// fills in service-dependent state. Receivers are registered after binding is requested,
		// and the seek bar is synced last.
		super.onStart();
		
		if (playlist == null)
		{
			// The manager's current playlist is taken only when the screen has none, so a playlist
			// adopted from the service is kept across restarts.
			playlist = Podcast30276_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			// A restored or previously shown index takes precedence over the intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, with a START action and player type 2; it is
		// started with startService only when playback begins in startAudio.
		if (!audioBound && !audioBindPending)
		{
			audioBindPending = true;
			Intent audio = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
			audio.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(audio, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);			
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT is added to the bind flags.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheBound && cacheService != null)
		{
			// Already bound: selectFile and mergeFile are repeated with the same names as in
			// cacheConnection.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Podcast30276_cache.dat");
		}

		if (audioReceiver == null)
		{
			// Registered through LocalBroadcastManager, so only broadcasts sent within this app's
			// process through that manager reach these receivers. Each is created once and dropped
			// again in onStop.
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}		

		if (downloadReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
			}
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		
		// Does work only if audioService is already set; otherwise onServiceConnected makes the
		// same call once the bind completes.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Runs before the unbinding below, while cacheService still holds the bound reference; it
		// may be null if the service never connected.
		AudioCacheService.saveCache(this, cacheService);
		
		// Unbinding while a bind is only pending also cancels that request, and clearing both
		// flags lets the next onStart bind again.
		if (audioBound || audioBindPending)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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
		
		// These two views are looked up again after a restart; the other cached views are kept.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 leaves the backgrounds as they are; the text color is still applied,
		// where -1 makes applyColor use the toolbar theme instead.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			
			LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null)
			{
				playerControls.setBackgroundColor(this.swatchColor);
			}
			
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(this.swatchColor);
			}		
		}
		
		applyColor(textColor);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	private static void addMenuItem(ContextMenu menu, int id, int stringResId)
	{
		// Skips ids already present, so entries shared by several branches or several registered
		// views are not added twice.
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, stringResId);
		}		
	}

	private void showCacheState(CacheItem.CacheState state)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			// STOPPED and READY clear the status text; every other state shows its own label.
			if (state == CacheItem.CacheState.STOPPED ||
				state == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Chooses how to play the shown track. Local files and assets play directly. Downloadable,
	 * non-live items play from cache when cached, stream in STREAM mode, and otherwise start a
	 * download. Any other item, such as a live stream, matches none of these branches and is not
	 * started here.
	 */
	private void startPlayback(PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The playlist is handed to the service and marked active before the PLAY intent
				// is sent, so the intent's TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isLocalFile() || item.isAsset())
				{
					Intent intent = new Intent(
						"com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					
					// The seek bar's position in milliseconds is sent as SEEK_TO and also stored
					// as the track's progress. Example: bar at 90000 → playback starts at 1:30,
					// and 90000 is saved for later restores.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
						
					if (cacheService != null)
					{
						cacheService.setProgress2(item.uri, seekPosition);
					}
					showCacheState(CacheItem.CacheState.PLAYING);
						
					startAudio(intent);
				}
				else if (!item.isLiveStream() && item.isDownloadable())
				{
					if (cacheService == null)
					{
						// Without the cache service the cached state cannot be checked, so nothing
						// is played and a toast explains why.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}
					
					if (cacheService.isCached(item.uri))
					{
						Intent intent = new Intent(
							"com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
						
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);

						cacheService.setProgress2(item.uri, seekPosition);
						
						CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
						// Labelled STREAMING instead of PLAYING when the service is already
						// streaming this same file.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isStreaming())
						{
							cacheState = CacheItem.CacheState.STREAMING;
						}
						showCacheState(cacheState);
						
						startAudio(intent);
						
						return;
					}
					
					if (playerType == PlayerType.STREAM)
					{
						Intent intent = new Intent(
							"com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
						
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
							
						cacheService.setProgress2(item.uri, seekPosition);
						
						CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
						// Labelled PLAYING instead of STREAMING when the service is already
						// playing this same file from local storage.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isPlayingLocalFile())
						{
							cacheState = CacheItem.CacheState.PLAYING;
						}
						showCacheState(cacheState);								
						
						startAudio(intent);
					}
					else if (isDownloadable(item.uri))
					{
						String file = item.uri;
						if (file != null && file.length() > 0)
						{
							// This storage check is separate from the static canDownload switch.
							boolean canDownload = StorageUtils.isDownloadAllowed();
							if (canDownload)
							{
								// The seek position is saved before the download starts, so
								// playback can resume there once the file is available.
								cacheService.setProgress2(item.uri, getSeekPosition());
								
								boolean success = cacheService.download(file, true);
								if (!success)
								{
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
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
	
	private boolean isDownloadable(String file)
	{
		if (cacheService == null)
		{
			return false;
		}
		
		CacheItem.CacheState status = cacheService.getStatus(file);
		return status != CacheItem.CacheState.QUEUED &&
			status != CacheItem.CacheState.DOWNLOADING &&
			status != CacheItem.CacheState.DOWNLOADED &&
			status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * True when the bound service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isQueuedOrDownloading(String file)
	{
		if (cacheService == null)
		{
			return false;
		}
		
		CacheItem.CacheState status = cacheService.getStatus(file);
		return status == CacheItem.CacheState.QUEUED ||
			status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown track.
	 */
	private boolean isCurrentTrackActive()
	{
		return
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentFile(String file)
	{
		// Null or empty never counts as current, so a screen with no track matches no broadcast.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	private void pausePlayback()
	{
		// The cache entry is marked PAUSED before the PAUSE intent goes out, and only when the
		// service is on the shown track.
		if (audioService != null && playlist != null)
		{
			boolean isCurrentTrack =
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
				
			if (isCurrentTrack)
			{
				if (cacheService != null)
				{
					cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
				}						
				
				startService(new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}	

	/**
	 * Shows a zero position on the bar and the text without changing any stored progress.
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
	 * Applies the progress the cache service stored for a file, in milliseconds. The bar's maximum
	 * is raised if needed, so the value is not clamped. Example: max 0 and stored 120000 → max
	 * becomes 120000 and the text shows formatMillis(120000). Zero or less leaves the bar as it
	 * is.
	 */
	private void restoreCachedProgress(String file)
	{
		if (cacheService != null)
		{
			int progress = cacheService.getDownloadProgress(file);
			if (progress > 0 && getSeekBar() != null)
			{
				if (seekBar.getMax() < progress) seekBar.setMax(progress);
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}	

	private int getSeekPosition()
	{
		// 0 when the bar cannot be found, so playback then starts from the beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	private void setStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	private void refreshCacheState(String file)
	{
		if (cacheService != null)
		{
			CacheItem.CacheState state = cacheService.getStatus(file);
			
			showCacheState(state);
		}
	}
	
	/**
	 * Cache key for the shown track: its URI, or an empty string when there is no playlist or no
	 * item at trackIndex.
	 */
	private String getCurrentFile()
	{
		String result = "";
		
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				result = item.uri;
			}
		}
		
		return result;
	}
	
	/**
	 * Renders the track at index and makes it the shown one; an index with no item leaves the
	 * screen and trackIndex unchanged. It then syncs the cache state, progress, menu items and
	 * play controls with the services.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				
				String title = item.title;
				String description = item.description;
				String artist = item.artist != null ? item.artist : "";
				String date = "";
				
				if (item.date != null && item.date.length() > 0)
				{
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null)
					{
						// A parsable date is shown relative to now at minute resolution with
						// abbreviated units; an unparsable one is shown as the raw string.
						CharSequence dateString =
							DateUtils.getRelativeTimeSpanString(
								d.getTime(),
								now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE |
									DateUtils.FORMAT_ABBREV_TIME);
						date = dateString.toString();						
					}
					else
					{
						date = item.date;
					}
				}
				
				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(title);
				}
				
				TextView trackView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The position is shown 1-based. Example: index 0 of 12 tracks → x_of_y with 1
					// and 12.
					String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null)
					{
						trackView.setText(s);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackView != null)
					{
						trackView.setVisibility(View.GONE);
					}
				}
	
				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (date == null || date.length() == 0)
				{
					if (dateView != null)
					{
						dateView.setVisibility(View.GONE);						
					}
				}
				else
				{
					if (dateView != null)
					{
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				
				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				{
					if (descriptionView != null)
					{
						descriptionView.setText(description != null ?
							description :
							getString(R.string.no_description));
					}
				}
				
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
	
				if (artist.length() > 0)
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
						artistText.setText(artist);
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
				
				refreshCacheState(item.uri);
				
				CacheItem.CacheState cacheState =
					cacheService != null ? cacheService.getStatus(item.uri) : CacheItem.CacheState.NONE;
				// The download bar stays visible only while this track is downloading.
				if (cacheState != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				
				// The item's duration is in seconds and the bar works in milliseconds. Example:
				// 300 → total 5:00, bar max 300000.
				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Applied after the maximum is set, so a saved position within the duration does
				// not change the maximum.
				restoreCachedProgress(item.uri);
	
				updateGotoTrackItem();
				updateCacheMenuItems();
				
				if (audioService != null)
				{
					// The service state decides the buttons, the blinking and the status label.
					updatePlayPauseButtons(audioService.isPlaying());
					
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlink();

						showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						
						CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
						showCacheState(status);				
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						// For a stopped service the bar is zeroed and the saved progress for this
						// track is applied again.
						resetProgress();
						restoreCachedProgress(item.uri);
						startBlink();
						
						showCacheState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						startBlink();
	
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable())
							{
								if (cacheService == null || !cacheService.isCached(currentItem.uri))
								{
									// Buffering is shown only for downloadable items that are not
									// cached, since only those are fetched while preparing.
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}				
				
				String activityTitle = getActivityTitleForAnalytics();
				StringBuilder analyticsTitle = new StringBuilder("Podcast (");
				analyticsTitle.append(ActivityIdResolver.getActivityName(this, activityId));
				analyticsTitle.append(")");
			}
		}
	}
	
	private void updateCacheMenuItems()
	{
		// Menu items are changed, and the menu invalidated, only when a visibility actually
		// changes.
		boolean refreshMenu = false;
		
		if (cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = item != null && item.isDownloadable() && !cacheService.isCached(file);
			
			if (downloadItem != null)
			{
				boolean visible = isRemote && isDownloadable(file);
				if (downloadItem.isVisible() != visible)
				{
					downloadItem.setVisible(visible);
					refreshMenu = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				// Here cancel shows only while the status is DOWNLOADING; onPrepareOptionsMenu
				// also shows it while QUEUED.
				boolean visible =
					isRemote &&
					cacheService != null &&
					cacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING;
					
				if (cancelDownloadItem.isVisible() != visible)
				{
					cancelDownloadItem.setVisible(visible);
					refreshMenu = true;
				}
			}
			
			if (deleteItem != null)
			{	
				boolean visible = cacheService.isCached(getCurrentFile());
				if (deleteItem.isVisible() != visible)
				{
					deleteItem.setVisible(visible);
					refreshMenu = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refreshMenu = true;
			}
		}
		
		if (refreshMenu)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	private void updateGotoTrackItem()
	{
		// Visible when the service is on this playlist, a track is shown, and the playlist's
		// current index differs from it. The menu is invalidated only when the visibility flips.
		if (gotoTrackItem != null)
		{
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible =
				audioService != null &&
				trackIndex != -1 &&
				isPlaylistActive() &&
				(playlist == null || playlist.getCurrentIndex() != trackIndex);

			if (isVisible != shouldBeVisible)
			{
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void updateSeekBar()
	{
		// Always looked up again here rather than through getSeekBar, so a stale reference is
		// replaced.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isCurrentFile =
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
			
			// The live position is shown only when the service is prepared on the shown track;
			// otherwise the bar shows the progress stored in the cache.
			if (audioService.isPrepared() && isCurrentFile)
			{
				// Service duration and position are in milliseconds, matching formatMillis.
				seekBar.setMax(audioService.getDuration());

				String position = "0:00";
				
				int seekPos = audioService.getCurrentPosition();
				if (seekPos > 0)
				{
					seekBar.setProgress(seekPos);						
					position = TimeFormatter.formatMillis(seekPos);
				}
				else
				{
					seekBar.setProgress(0);							
				}				
				
				setCurrentTime(position);
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
					
				if (audioService.isPlaying())
				{
					// While playing, progressUpdater refreshes the bar once a second and keeps
					// rescheduling itself.
					seekBar.postDelayed(progressUpdater, 1000);
				}				
			}
			else
			{
				int progress = 0;

				AudioItem item = null;
				
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}
				
				// Stored progress is used as in restoreCachedProgress. With no cache service or no
				// item, the bar is set to zero and the time text is left unchanged.
				if (cacheService != null && item != null)
				{
					progress = cacheService.getDownloadProgress(item.uri);
					
					String progressText = "0:00";
					if (progress > 0)
					{
						if (seekBar.getMax() < progress) seekBar.setMax(progress);
						seekBar.setProgress(progress);							
						progressText = TimeFormatter.formatMillis(progress);							
					}
					else
					{
						seekBar.setProgress(0);							
					}
					
					setCurrentTime(progressText);
				}
				else
				{
					seekBar.setProgress(0);					
				}				
			}
					
			// A new listener is installed on every call. A user drag seeks the service only when
			// it is on the shown track, but the position is always shown and stored as progress,
			// so a later play starts from there.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							boolean isCurrentFile =
								playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
							
							if (isCurrentFile)
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.formatMillis(progress));
							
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
					
			// The pause button shows only when the service is playing and is on the shown track.
			boolean isPlaying = audioService.isPlaying() && isCurrentFile;
			updatePlayPauseButtons(isPlaying);
		}		
	}

	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	private void startBlink()
	{
		// Blinking needs the time text to have been looked up already; the text is made visible as
		// the timer starts.
		if (blinkTimer == null || currentTimeText == null)
		{
			return;
		}
		
		blinkTimer.start();
		currentTimeText.setVisibility(View.VISIBLE);
	}	
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Buttons are looked up lazily, so this also works when called before onCreate has found
		// them.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (controlsView == null)
		{
			controlsView = findViewById(R.id.buttons);
		}
		
		if (controlsView != null)
		{
			// A tap anywhere on the controls does what the visible button does: pause while
			// playing, play otherwise.
			controlsView.setOnClickListener(isPlaying ? pauseListener : playListener);			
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
	 * Applies service broadcasts to this screen. STATE_CHANGED is acted on only when the player
	 * type is 2, the value this activity sets on the service, and the playlist's current item is
	 * the shown track. Any other state change resets the controls to their stopped look, at the
	 * shown track's saved position.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
				
				// The broadcast counts only when its player type is 2, it carries an item, the
				// playlist's current index is the shown track, and that index's item is the same
				// as the broadcast item.
				boolean isCurrent =
					playerType == 2 &&
					playlist != null &&
					currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem());
				
				if (isCurrent)
				{
					// The STATE extra must name a PlaybackState constant, as valueOf requires.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state); 
					boolean isPlaying = playbackState == AudioService.PlaybackState.Playing;
					
					updatePlayPauseButtons(isPlaying);
									
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlink();

						CacheItem.CacheState cacheState =
							resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
						showCacheState(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						
						showCacheState(CacheItem.CacheState.PAUSED);								
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlink();
						CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
						showCacheState(cacheState);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startBlink();
	
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isDownloadable())
							{
								if (cacheService == null || !cacheService.isCached(item.uri))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					
					// The go-to-track item is refreshed only when playback starts.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();					
					}
				}
				else
				{
					// Not about the shown track: the controls return to the stopped look with this
					// track's saved position.
					resetProgress();
					restoreCachedProgress(getCurrentFile());
					updatePlayPauseButtons(false);
					startBlink();
				}				
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are applied only for the shown track's URI; the value is also
				// stored as progress, so it survives a restart.
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (isCurrentFile(file))
				{
					int seekPosition =
						intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}

					if (cacheService != null)
					{
						cacheService.setProgress2(file, seekPosition);
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now playing text is not shown in this activity.
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when it plays this playlist and the
				// index differs from the shown one.
				if (newTrackIndex != trackIndex && isPlaylistActive())
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action))
			{
				// An error is shown only while the service is bound.
				if (audioService != null)
				{
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}	

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Each branch first checks that the URI or file name in the broadcast belongs to the shown
		 * track or to this screen's cache files.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				
				if (cacheFile != null &&
					(cacheFile.equals("audio_cache.dat") ||
						cacheFile.equals("Podcast30276_cache.dat")))
				{
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						updateCacheMenuItems();						
					}
				}				
			}
			else if
				("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				 "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						// Once the file is complete, the download bar goes away, the menu switches
						// to delete, and DOWNLOADED is shown.
						hideDownloadProgress();
						updateCacheMenuItems();
						showCacheState(CacheItem.CacheState.DOWNLOADED);
							
						if (cacheService != null && playlist != null)
						{
							int position = -1;
							if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
							{
								position = audioService.getCurrentPosition();
							}
								
							// position is -1 unless the service is on this track. In that case only
							// the status is stored, and any saved progress is kept.
							if (position != -1)
							{
								cacheService.setProgressAndStatus(
									file,
									position,
									CacheItem.CacheState.DOWNLOADED);
							}
							else
							{
								cacheService.setStatus(
									file,
									CacheItem.CacheState.DOWNLOADED);
							}								
						}							
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action))
			{
				// A deletion shows a notice at once. After 4.5 seconds the status line is rebuilt
				// from the service's playback state, or from the cache state when not playing or
				// paused, and the menu is refreshed.
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											showCacheState(CacheItem.CacheState.PLAYING);
										}
										else if (audioService.isPaused())
										{
											showCacheState(CacheItem.CacheState.PAUSED);
										}
										else if (cacheService != null)
										{
											showCacheState(cacheService.getStatus(getCurrentFile()));											
										}
									}
									else if (cacheService != null)
									{
										showCacheState(cacheService.getStatus(getCurrentFile()));
									}
									
									updateCacheMenuItems();
								}
							},
							4500L);
						}

						Toast.makeText(
							Podcast30276_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						showCacheState(CacheItem.CacheState.CANCELLED);
						updateCacheMenuItems();							
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheState(CacheItem.CacheState.ERROR);
						}
						updateCacheMenuItems();							
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This broadcast names the file in FILE rather than FROM_URI. Its STATUS must name
				// a CacheState constant, as valueOf requires.
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						String statusText =
							intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
						
						if (statusText != null)
						{
							CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
							showCacheState(status);							
							updateCacheMenuItems();
						}
					}
				}
			}
		}
	}	
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Download events for the shown track's URI update the status text, the download bar and
		 * the menu.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String source = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (source != null && source.length() > 0)
				{
					String file = getCurrentFile();
					if (source.equals(file))
					{
						long progress = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
						
						// With a known total, both text and bar show progress. With a total of 0,
						// only the byte count is shown and the bar is left untouched.
						if (total > 0)
						{
							String text =
								TimeFormatter.formatByteProgress(
									context,
									progress,
									total,
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(text);
														
							// Both values go through the same conversion before reaching the bar,
							// which hides once progress units reach the total.
							int progressUnits = TimeFormatter.toProgressUnits(progress);
							int totalUnits = TimeFormatter.toProgressUnits(total);
							
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
								downloadProgress.setMax(totalUnits);
								downloadProgress.setProgress(progressUnits);
								downloadProgress.setVisibility(
									progressUnits < totalUnits
										? View.VISIBLE
										: View.GONE);
							}
						}
						else
						{
							String text =
								TimeFormatter.formatBytes(
									context,
									progress,
									context.getString(R.string.downloading_x_bytesize));
							setStatusText(text);
						}

						updateCacheMenuItems();						
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String source = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (source != null && source.length() > 0)
				{
					String file = getCurrentFile();
					if (source.equals(file))
					{
						// A cancelled or failed download hides the bar and updates the menu the
						// same way in both branches.
						showCacheState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateCacheMenuItems();						
					}
				}				
			}
			else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action))
			{
				String source = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (source != null && source.length() > 0)
				{
					String file = getCurrentFile();
					if (source.equals(file))
					{
						String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							// A message from the downloader is shown inside the error format;
							// without one, the generic ERROR label is used.
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							showCacheState(CacheItem.CacheState.ERROR);
						}
												
						hideDownloadProgress();
						updateCacheMenuItems();						
					}
				}
			}
		}
	}
	
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The same action as the context-menu play entry, using the preferred mode.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}			
	}	
	
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Pauses only when the service is on the shown track; see pausePlayback.
			pausePlayback();
		}
	}

	/**
	 * Set when the instance is created, so onCreate can attach them.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Refreshes the bar from the service once a second. It reschedules itself only while the
	 * service is playing, so it stops after a pause, after a stop, or once onStop clears seekBar
	 * or audioService. Position is applied only when the service is on the shown track.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean sameAudioService =
						playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					
					boolean isCurrentFile =
						sameAudioService && audioService.currentTrackIndex == trackIndex;
					
					if (isCurrentFile)
					{
						String position;
						
						int seekPos = audioService.getCurrentPosition();
						if (seekPos > 0)
						{
							seekBar.setProgress(seekPos);							
							position = TimeFormatter.formatMillis(seekPos);
						}
						else
						{
							seekBar.setProgress(0);							
							position = "0:00";
						}
						
						setCurrentTime(position);
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}		
	};

	private void hideDownloadProgress()
	{
		// Looked up lazily, the same way as in the progress handler.
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}		
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
}
