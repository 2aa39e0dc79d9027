/*
 * Shows one podcast episode from the current playlist, with play and pause buttons, a seek bar, a
 * status line and menus to stream, download, cancel or delete its cached audio. onStart fetches
 * the playlist from Podcast30501_PlaylistManager, binds to AudioService, starts and binds
 * AudioCacheService, and registers three local broadcast receivers; onStop undoes each of these.
 * Playback commands reach AudioService as intents through startService. Cache commands call the
 * bound cache service directly, or send it an intent while it is not bound. Broadcasts from the
 * services drive the seek bar, the blinking time text, the status text and the menu visibility;
 * most are ignored unless they concern the URL of the displayed track.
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

public class Podcast30501_Episode extends MivorioActivity {
	/**
	 * Static, so every instance of this page shares it. When false, onCreateContextMenu offers no
	 * download entries, and onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean downloadEnabled = true;
    /**
     * Static helper whose only use here is the reachability check in isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * addMenuItem skips an id that is already in the menu, so each of these ids appears at most
	 * once per context menu.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Captured in onCreateOptionsMenu and null until then, so updateCacheMenus, updateGotoMenu and
	 * onPrepareOptionsMenu check each one before toggling it.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily through seekBar() or updateSeekBar and reset to null in onStop. Its max is
	 * the track length in milliseconds, taken from duration * 1000 in showTrack or from
	 * getDuration in updateSeekBar.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Both service references are set only by the ServiceConnection callbacks and cleared in
	 * onStop and onServiceDisconnected, so every use has to allow for null while a service is
	 * unbound.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * serviceBinding is set before bindService is called and serviceBound once the connection
	 * arrives. Together they keep onStart and startAndBind from binding twice, and they tell
	 * onStop whether unbindService is needed. audioCacheStarted and audioCacheBound do the same
	 * for the cache service, and onStop resets all four.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private Playlist playlist;
    /**
     * Flipped on each tick of blinkTimer to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible;
	private int toolbarColor;
	/**
	 * applyTint replaces this value. The initial value is used only if applyTint(-1) cannot
	 * resolve the toolbar theme attribute.
	 */
	private int tintColor = -536870913;
    /**
     * -1 means not yet resolved; onCreate resolves it once through ActivityIdResolver.
     */
    int activityId = -1;
    /**
     * Position of the displayed episode in playlist, or -1 when none is shown. showTrack sets it
     * only after the item exists, and onCreate may restore it from saved state.
     */
    private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Replaced in onStart by the preferred mode from PodcastPreferences. In playFromCurrent it
	 * decides whether a remote episode that is not cached is streamed, or downloaded instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Main-thread handler, used to delay the status refresh that follows a deletion.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Caches the lookup in the field, which is why callers use seekBar directly after a non-null
	 * check of this method.
	 */
	private SeekBar seekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Adds the item only when its id is not already in the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleStringId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE,
					itemId,
					Menu.NONE,
					titleStringId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30501_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces the stored intent, so later getIntent calls in onStart see the new
        // TRACK_INDEX. The current playlist replaces the held one only when it is non-null, and an
        // index of -1 leaves the displayed track unchanged.
        if (intent != null) {
            setIntent(intent);
            Playlist pl = Podcast30501_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                this.playlist = pl;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu,
									View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		// True only for a remote item with no cached copy. For example, a remote URL with status
		// DOWNLOADED gives false, so the local-playback branch below is used.
		boolean internetAvailable = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentUrl());
		if (internetAvailable) {
			if (downloadEnabled) {
				if (isDownloadable(getCurrentUrl())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
			}
			if (isDownloading(getCurrentUrl())) {
				addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			String url = getCurrentUrl();
			boolean reqStatus = false;
			if (audioCacheService != null) {
				CacheState state = audioCacheService.getStatus(url);
				// Stream is offered unless the cache already reports the file as streaming,
				// downloading, downloaded, playing or paused. A QUEUED file, for example, still
				// offers stream.
				reqStatus = state != CacheState.STREAMING &&
							state != CacheState.DOWNLOADING &&
							state != CacheState.DOWNLOADED &&
							state != CacheState.PLAYING &&
							state != CacheState.PAUSED ;
			}

			if (reqStatus) {
				addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		} else {
			// With no bound AudioService, isCurrentTrackActive is false, so the short-circuit adds
			// Play without touching audioService.
			if (audioService == null) {
				// Play before cancel/stop
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		// Rewind if position not at beginning
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
		}

		// Delete entry
		if (audioCacheService.isCached(getCurrentUrl())) {
			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case MENU_STREAM:
				// Streams even when the preferred mode in playerType is download.
				playFromCurrent(PlayerType.STREAM);
				break;

			case MENU_PLAY:
				playFromCurrent(playerType);
				break;

			case MENU_PAUSE:
				if (isCurrentTrackActive()) {
					pause();
				}
				return true;

			case MENU_STOP:
				if (isPlaylistActive()) {
					// Stop is sent only when AudioService holds this page's playlist, so a page
					// for another playlist cannot stop playback.
					intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case MENU_REWIND:
				// The service seeks only when it has this very track loaded. The saved position
				// for this episode is reset to 0 in every case, so the next play starts from the
				// beginning, while the seek bar is reset only for the active track.
				if (isPlaylistActive()) {
					if (isCurrentTrackActive()) {
						audioService.seekTo(0);
					}
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.setProgress2(audioItem.uri, 0);
						}
					}
					if (seekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist == null) {
					return true;
				}
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) {
					return true;
				}
				// A fresh request code keeps this PendingIntent from matching, and so reusing, an
				// equal one created earlier with the same code.
				int requestCode = IdGenerator.nextId();
				PendingIntent autoplayIntent =
						Podcast30501.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
				if (audioCacheService != null) {
					// The bound path passes the URL, the two flags and the autoplay intent
					// straight to the cache service. The unbound path sends a DOWNLOAD intent
					// carrying the same URL, autoplay flag and pending intent.
					audioCacheService.startDownload(getCurrentUrl(), false, true, autoplayIntent);
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(intent);
				}
				break;

			case MENU_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false);
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;

			case MENU_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUrl());
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The control layout is inflated from the ViewStub before the play, pause and buttons
		// views are looked up, because those views live inside it. setInflatedId(View.NO_ID) lets
		// the inflated view keep the id from its own layout.
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30501_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long press on each control opens the menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30501");
		}

		// Only trackIndex survives recreation; the playlist is fetched again in onStart, which
		// then shows this index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(EXTRA_TRACK);
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					Playlist pl = Podcast30501_PlaylistManager.getCurrentPlaylist();
					playlist = pl;
					showTrack(index);
				}
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this page is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTint to derive the tint from the toolbar theme, until onToolbarSwatchReady
		// supplies one.
		applyTint(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast30501_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates AudioService if it is not running. serviceBinding is set first,
		// so a second onStart or startAndBind before the connection arrives does not bind again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Starting the cache service as well as binding it keeps it running after onStop unbinds.
		// When it is already bound, only the cache file selection from the connection callback is
		// repeated.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast30501_cache.dat");
		}

		// Each receiver is registered with LocalBroadcastManager, so only broadcasts from this
		// process arrive. A receiver is created only while its field is null, and onStop clears
		// the field, so there is one registration per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver !=  null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Usually runs before AudioService has connected, when it only looks up the seek bar; the
		// connection callback runs it again once the service is available.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		AudioCacheService.saveCache(this, audioCacheService);

		// If service bound then unbind from service
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		// If service bound then unbind from service
		if (audioCacheBound || audioCacheStarted) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Views are looked up again when needed
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink timer so its runnable no longer changes views after the page is gone.
		blinkTimer.stop();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Receives playback broadcasts from AudioService. It updates the play and pause buttons, the
	 * seek bar, the blinking and the status text for the displayed episode, and follows track
	 * changes made elsewhere.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
				// Make sure state is updated for the current track
				if (playerType != 2 ||
					playlist == null ||
					currentItem == null ||
					playlist.getCurrentIndex() != trackIndex ||
					!currentItem.isSameAs(playlist.getCurrentItem())) {
					// Not current track
					resetSeekBar();
					restoreProgress(getCurrentUrl());
					setPlayPauseVisible(false);
					startBlink();
					return;
				}

				// state must be the exact name of a PlaybackState constant, otherwise valueOf
				// throws.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				setPlayPauseVisible(playbackState == PlaybackState.Playing);

				if (playbackState == PlaybackState.Playing) {
					updateSeekBar();
					startBlink();
					String url = getCurrentUrl();
					// The cache status takes precedence, so a downloaded file that is playing
					// shows DOWNLOADED; PLAYING is shown only when the cache has no status for it.
					CacheState cacheState = resolveStatus(url, CacheState.PLAYING);
					updateStatusText(cacheState);
				} else if (playbackState == PlaybackState.Paused) {
					stopBlink();
					updateStatusText(CacheState.PAUSED);
				} else if (playbackState == PlaybackState.Stopped) {
					resetSeekBar();
					startBlink();
					String url = getCurrentUrl();
					CacheState cacheState = resolveStatus(url, CacheState.STOPPED);
					updateStatusText(cacheState);
				} else if (playbackState == PlaybackState.Preparing) {
					startBlink();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
					updateGotoMenu();
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for other files are ignored. The value is in milliseconds, is
				// shown on the seek bar and is saved as this episode's position in the cache
				// service.
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (!isCurrentFile(file)) {
					return;
				}

				int pos = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
				if (seekBar() != null) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				}
				if (audioCacheService != null) {
					audioCacheService.setProgress2(file, pos);
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
				// If track changed by something other than our activity
				// then make sure we see the current item
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				// Errors are ignored while the page is not bound to AudioService.
				if (audioService == null) {
					return;
				}
				updateStatusText(CacheState.ERROR);
			}
		}
	}

    /**
     * Plays the displayed episode from the seek bar position, using the preferred player type.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
			playFromCurrent(playerType);
			getActivityTitleForAnalytics();
		}
    }
	private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Pauses only if AudioService is on this exact track; see pause().
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
			pause();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Receives FileDownloader progress, cancel and error broadcasts. Each branch first drops
	 * broadcasts whose FROM_URI is missing, empty or different from the displayed episode's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url == null || url.length() == 0 || !url.equals(Podcast30501_Episode.this.getCurrentUrl())) {
					return;
				}
				long progress = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
				// With a known total, the text shows "x of y" and the progress bar tracks the
				// converted units. The bar stays visible while progressUnits is below totalUnits
				// and hides once they are equal, for example when the last progress broadcast
				// reports the full size.
				if (total > 0) {
					String sizeText = TimeFormatter.formatByteProgress(context,
							progress,
							total,
							context.getString(R.string.downloading_x_of_y_bytesize));
					setStatusMessage(sizeText);
					int progressUnits = TimeFormatter.toProgressUnits(progress);
					int totalUnits = TimeFormatter.toProgressUnits(total);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setMax(totalUnits);
						downloadProgress.setProgress(progressUnits);
						downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
					}
				} else {
					// Total size of the download is unknown
					String sizeText = TimeFormatter.formatBytes(context,
							progress,
							context.getString(R.string.downloading_x_bytesize));
					setStatusMessage(sizeText);
				}
				updateCacheMenus();
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url == null || url.length() == 0 || !url.equals(Podcast30501_Episode.this.getCurrentUrl())) {
					return;
				}
				updateStatusText(CacheState.CANCELLED);
				hideDownloadProgress();
				updateCacheMenus();
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url == null || url.length() == 0 || !url.equals(Podcast30501_Episode.this.getCurrentUrl())) {
					return;
				}
				String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				// A message from the downloader is shown in full; without one, the generic ERROR
				// label is used.
				if (errorMessage != null && errorMessage.length() > 0) {
					setStatusMessage(context.getString(R.string.error_message, errorMessage));
				} else {
					updateStatusText(CacheState.ERROR);
				}
				hideDownloadProgress();
				updateCacheMenus();
			}
		}
	}

	/**
	 * Receives AudioCache broadcasts and updates the status text, progress bar and cache menu
	 * items when they concern the displayed episode's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if (filename == null) {
					return;
				}
				if (filename.equals("audio_cache.dat") ||
					filename.equals("Podcast30501_cache.dat")) {
					updateCacheMenus();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						updateCacheMenus();
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						hideDownloadProgress();
						updateCacheMenus();
						updateStatusText(CacheState.DOWNLOADED);
						// Store the current playback position along with the new status
						if (url != null && audioCacheService != null && playlist != null) {
							int progress;
							if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
								progress = audioService.getCurrentPosition();
							} else {
								progress = -1;
							}
							if (progress != -1) {
								audioCacheService.setProgressAndStatus(url, progress, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(url, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (uiHandler != null) {
							// The "deleted" message stays for 1500 * 3 = 4500 ms. The status is
							// then rebuilt: PLAYING or PAUSED from AudioService when bound,
							// otherwise the cache service's status for the current URL.
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusText(CacheState.PLAYING);
										} else {
											if (audioService.isPaused()) {
												updateStatusText(CacheState.PAUSED);
											} else {
												if (audioCacheService != null) {
													CacheState status = audioCacheService.getStatus(getCurrentUrl());
													updateStatusText(status);
												}
											}
										}
									} else if (audioCacheService != null) {
										CacheState status = audioCacheService.getStatus(getCurrentUrl());
										updateStatusText(status);
									}
									updateCacheMenus();
								}
							}, 1500 * 3);
						}
						Toast.makeText(Podcast30501_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						updateStatusText(CacheState.CANCELLED);
						updateCacheMenus();
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							updateStatusText(CacheState.ERROR);
						}
						updateCacheMenus();
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentUrl())) {
						String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
						if (state != null) {
							// STATUS must be the exact name of a CacheState constant, otherwise
							// valueOf throws.
							CacheState cacheState = CacheState.valueOf(state);
							updateStatusText(cacheState);
							updateCacheMenus();
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the displayed episode through one of four paths. Local and asset files are played at
	 * once. Cached remote files are played from the cache. Uncached remote files are streamed when
	 * the player type is STREAM, or downloaded with autoplay when they can be downloaded. Live
	 * streams fall through every branch and nothing happens. Each play path saves the seek bar
	 * position as the start point and sends it as SEEK_TO.
	 */
	private void playFromCurrent(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type 2 marks playback started by this page; AudioServiceReceiver and the
            // connection callback compare against it to decide which broadcasts and playlists are
            // theirs.
            audioService.playerType = 2;
			audioService.setActive(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }
        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.setProgress2(audioItem.uri, position);
			}
			updateStatusText(CacheState.PLAYING);
            startAndBind(intent);
        } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
            if (audioCacheService == null) {
                Toast.makeText(Podcast30501_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioCacheService.isCached(audioItem.uri)) {
                Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
				audioCacheService.setProgress2(audioItem.uri, position);
				// STREAMING is shown only when the service's current item is this URL and is still
				// streaming; otherwise a cached file shows PLAYING.
				CacheState state =
						audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
						audioService.isStreaming()
								? CacheState.STREAMING
								: CacheState.PLAYING;
				updateStatusText(state);
                startAndBind(intent);
            } else {
                if (playerType == PlayerType.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
					audioCacheService.setProgress2(audioItem.uri, position);
					CacheState state =
							audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isPlayingLocalFile()
									? CacheState.PLAYING
									: CacheState.STREAMING;
					updateStatusText(state);
                    startAndBind(intent);
                } else if (isDownloadable(audioItem.uri)) {
                    // Start a download
                    String url = audioItem.uri;
                    // The download is started with autoplay true after saving the seek position,
                    // so playback later resumes from it. A false return from download is reported
                    // to the user.
                    if (url != null && url.length() > 0) {
                        if (StorageUtils.isDownloadAllowed()) {
							int currentPosition = getSeekPosition();
							audioCacheService.setProgress2(audioItem.uri, currentPosition);
                            if (!audioCacheService.download(url, true)) {
                                Toast.makeText(Podcast30501_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast30501_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
	}

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex.
	 */
	private static final String EXTRA_TRACK = "Track";

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(EXTRA_TRACK, trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes free text to the status line, while updateStatusText maps a CacheState to its label;
	 * both share the lazily looked-up statusTextView.
	 */
	private void setStatusMessage(String msg) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(msg);
		}
	}

	private void updateStatusText(CacheState state) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			// STOPPED and READY leave the status line blank; every other state shows its label.
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Example: the cache reports NONE for the URL and the fallback is PLAYING, so PLAYING is
	 * returned; if the cache reports DOWNLOADED, that is returned instead. An unbound cache
	 * service counts as NONE.
	 */
	private CacheState resolveStatus(String url, CacheState fallbackState) {
		CacheState cacheState;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(url);
		} else {
			cacheState = CacheState.NONE;
		}
		// Use the fallback state when the cache has no state for the item
		if (cacheState == CacheState.NONE) {
			cacheState = fallbackState;
		}
		return cacheState;
	}
	
	/**
	 * Returns the seek bar progress in milliseconds, or 0 when the seek bar is missing.
	 */
	private int getSeekPosition() {
		if (seekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Returns an empty string when no playlist or item is available, so comparisons with broadcast
	 * URLs fail rather than throw.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	private boolean isCurrentFile(String url) {
		if (url == null || url.length() == 0) {
			return false;
		} else {
			return url.equals(getCurrentUrl());
		}
	}

	/**
	 * startService runs first, so playback continues apart from the binding. When already bound,
	 * the seek bar is refreshed here; otherwise the connection callback refreshes it.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * True when AudioService holds this page's playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the displayed trackIndex.
	 */
	private boolean isCurrentTrackActive() {
		return 
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * The value from getDownloadProgress goes onto the seek bar and is shown as a time through
	 * formatMillis. The max is raised if it is smaller; for example, a max of 0 and a value of
	 * 30000 both become 30000. A value of zero or less leaves the seek bar unchanged.
	 */
	private void restoreProgress(String url) {
		if (audioCacheService != null) {
			int percentComplete = audioCacheService.getDownloadProgress(url);
			if (percentComplete > 0) {
				if (seekBar() != null) {
					if (seekBar.getMax() < percentComplete) seekBar.setMax(percentComplete);
					seekBar.setProgress(percentComplete);
					setCurrentTime(TimeFormatter.formatMillis(percentComplete));
				}
			}
		}
	}

	/**
	 * False while the cache service is unbound. Otherwise true unless the file is queued,
	 * downloading, downloaded or playing; for example, CANCELLED or NONE allow a new download.
	 */
	private boolean isDownloadable(String url) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getStatus(url);
		return state != CacheState.QUEUED &&
			   state != CacheState.DOWNLOADING &&
			   state != CacheState.DOWNLOADED &&
			   state != CacheState.PLAYING;
	}

	/**
	 * QUEUED and DOWNLOADING both count, so a queued download can be cancelled before it starts.
	 */
	private boolean isDownloading(String url) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState state = audioCacheService.getStatus(url);
		return state == CacheState.QUEUED ||
			   state == CacheState.DOWNLOADING;
	}

	/**
	 * The binder is cast to ServiceBinder and its serviceReference gives the service; if that
	 * yields null the connection is treated as not bound.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;

			updateSeekBar();

			// With a playlist of its own, the page shares it with the service. An empty service
			// gets this playlist. An equal playlist is replaced by the service's instance, so
			// index changes made by the service show here. A different playlist is replaced only
			// when the service is not preparing, playing or paused.
			if (playlist != null) {
				// Activity has playlist so see if service is already playing it
				Playlist pl = audioService.getPlaylist();
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(pl)) {
						// Use the same playlist as AudioService
						playlist = pl;
					} else {
						PlaybackState state = pl.playbackState;
						if (state != PlaybackState.Preparing &&
							state != PlaybackState.Playing &&
							state != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				supportInvalidateOptionsMenu();
				// If the service is paused on this exact track, the time text stops blinking.
				if (audioService != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioService.playbackState == PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
				return;
			}

			// No playlist yet, take the service's one if it belongs to this activity
			Playlist pl = audioService.getPlaylist();
			// Without a playlist, the page takes the service's one only when it was started with
			// player type 2 and its activityClassName equals, or its activityTag is contained in,
			// this class name. The service's current index is then shown.
			if (pl != null && pl.size() > 0) {
				if (audioService.getPlayerType() == 2) {
					String activityClassName = Podcast30501_Episode.this.getClass().getName();
					if (activityClassName.equals(pl.activityClassName) ||
						activityClassName.contains(pl.activityTag)) {
						// Restore the playlist
						playlist = pl;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

	/**
	 * On connection, the cache file is selected and merged, the status of the displayed episode is
	 * shown, its saved position is restored unless the service has this track prepared, and the
	 * cache menu items are updated.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast30501_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						refreshCacheStatus(audioItem.uri);
						// A track that is not the one prepared in the service shows its stored
						// position. The prepared track gets its position from the service instead.
						boolean isCurrentTrack = audioService != null && audioService.isPrepared() &&
									playlist.isSamePlaylist(audioService.getPlaylist()) &&
									audioService.currentTrackIndex == trackIndex;
						if (!isCurrentTrack) {
							restoreProgress(audioItem.uri);
						}
					}
					updateCacheMenus();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	// Toggles the visibility of the current time text
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick alternates the current-time text between visible and invisible; it does
		// nothing until timeCurrentView has been looked up by setCurrentTime.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Starts blinking only once timeCurrentView exists, and makes the text visible right away so
	 * it does not start hidden.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			if (timeCurrentView != null) {
				blinkTimer.start();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Only the track loaded in AudioService is paused. Its cache status is set to PAUSED before
	 * the PAUSE intent is sent, so the stored status matches what the service will report.
	 */
	private void pause() {
		if (audioService == null || playlist == null) {
			return;
		}
		boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.currentTrackIndex == trackIndex;
		if (isCurrentTrack) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Polls the position once per second. It draws only for the current track, shows "0:00" for
	 * zero or negative positions, and reschedules itself only while playing, so a pause ends the
	 * loop until updateSeekBar starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null ||
				audioService == null ||
				!audioService.isPlaying() && !audioService.isPaused()) {
				return;
			}

			boolean isCurrentTrack = playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;
			if (isCurrentTrack) {
				int pos = audioService.getCurrentPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			// Reschedule only while playing
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean makeVisible = isSamePlaylist &&
									  currentIndex != -1 &&
									  currentIndex != trackIndex;
				gotoTrackItem.setVisible(makeVisible);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (!downloadEnabled || audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			String url = getCurrentUrl();
			boolean internetAvailable = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				if (audioItem.isRemote()) {
					// Download and cancel apply only to remote episodes without a cached copy;
					// delete depends only on whether a cached copy exists.
					internetAvailable = !audioCacheService.isCached(url);
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible(internetAvailable && isDownloadable(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(internetAvailable && isDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUrl()));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUrl(), false);
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUrl());
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					if (isCurrentTrackActive()) {
						audioService.seekTo(0);
					}
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.setProgress2(audioItem.uri, 0);
						}
					}
					if (seekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.share:
				// Builds "title (artist, album, date) url" from whichever parts are present. For
				// example, title "Ep 4" with only album "Show" and no date gives "Ep 4 (Show)
				// url". A date that DateParser cannot parse is left out but keeps the parentheses.
				// Without a playlist, the activity title is shared instead.
				String msg = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String episodeName = currentItem.title;
						String artistName = currentItem.artist;
						String album = currentItem.album;
						String pubDate = currentItem.date;
						boolean artistSet = artistName != null && artistName.length() > 0;
						boolean albumSet = album != null && album.length() > 0;
						boolean pubDateSet = pubDate != null && pubDate.length() > 0;
						
						if (artistSet || albumSet || pubDateSet) {
							String text = episodeName + " (";
							if (artistSet) {
								text += artistName;
								if (albumSet) {
									text += ", " + album;
								}
								if (pubDateSet) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (albumSet) {
								text += album;
								if (pubDateSet) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (pubDateSet) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							episodeName = text + ")";
						}
						msg = episodeName + " " + currentItem.uri;
					}
					title = msg;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				intent = sendIntent;
				break;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track; a current index of -1 or a missing
                // playlist only shows a toast.
                if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
						return true;
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    /**
     * Always looks the seek bar up again. If the service has this track prepared, the bar uses the
     * service's duration and position and starts the one-second progress loop while playing.
     * Otherwise it shows the saved progress for the episode, or zero.
     */
    private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrackActive =
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            boolean canUseAudioService =
                audioService.isPrepared() &&
                isCurrentTrackActive;
            if (canUseAudioService) {
                // Duration and position from the service are in milliseconds, the same unit the
                // seek bar and formatMillis use.
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int pos = audioService.getCurrentPosition();
                String msg;
				if (pos > 0) {
					seekBar.setProgress(pos);
                    msg = TimeFormatter.formatMillis(pos);
				} else {
					seekBar.setProgress(0);
                    msg = "0:00";
				}
                setCurrentTime(msg);
                duration = audioService.getDuration();
                if (duration > 0) {
                    String formatted = TimeFormatter.formatMillis(duration);
                    setTotalTime(formatted);
                } else {
                    setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				// Without a usable service track, the saved value from the cache service is shown,
				// and the bar's max is raised to it if needed.
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					int percentComplete = audioCacheService.getDownloadProgress(audioItem.uri);
                    String msg;
					if (percentComplete > 0) {
						if (seekBar.getMax() < percentComplete) seekBar.setMax(percentComplete);
						seekBar.setProgress(percentComplete);
                        msg = TimeFormatter.formatMillis(percentComplete);
					} else {
						seekBar.setProgress(0);
                        msg = "0:00";
					}
                    setCurrentTime(msg);
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// fromUser is false for calls to setProgress made in code, so only drags by
					// the user seek or save a position, and the polling updates do not feed back
					// into the service.
					if (fromUser && audioService != null) {
						boolean isCurrentTrackActive =
								playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
						if (isCurrentTrackActive) {
							// Only seek when this track is the one loaded in the service
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress2(getCurrentUrl(), progress);
						}
					}
				}
			});

			// The pause button is shown only while the service is playing this exact track.
			setPlayPauseVisible(audioService.isPlaying() && isCurrentTrackActive);
        }
    }

    /**
     * Clears the progress and time text without touching the max, so showTrack's duration-based
     * max is kept.
     */
    private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
    }

	private void refreshCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getStatus(url);
			updateStatusText(state);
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

	/**
	 * Fills the title, track count, date, description and artist views for the item at index,
	 * shows its cache status, sets the bar max from its duration, restores the saved position and
	 * then matches the controls to the service's playback state. A missing playlist or item leaves
	 * everything unchanged, including trackIndex.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) {
			return;
		}
		trackIndex = index;
		String title = audioItem.title;
		String episodeDescription = audioItem.description;
		String pubDate = "";
		if (audioItem.date != null && audioItem.date.length() > 0) {
			Date date = DateParser.parse(audioItem.date);
			Date now = new Date();
			if (date != null) {
				// Relative dates are rounded to whole minutes (60000 ms). A date that DateParser
				// cannot parse is shown as the raw string.
				pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
						now.getTime(),
						60000,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				pubDate = audioItem.date;
			}
		}

		TextView currentTrackText = (TextView)findViewById(R.id.title_text);
		if (currentTrackText != null) {			
			currentTrackText.setText(title);
		}
		String trackOfTotalText = null;
		final TextView trackIndexText = (TextView)findViewById(R.id.track_text);

		if (trackIndex != -1 && playlist != null) {
			// The count is 1-based: trackIndex 0 in a 12-item playlist is passed as 1 and 12.
			trackOfTotalText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackIndexText != null) {
				trackIndexText.setText(trackOfTotalText);
				trackIndexText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackIndexText != null) {
				trackIndexText.setVisibility(View.GONE);
			}
		}

		final TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(pubDate);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}

		final String artistName = audioItem.artist != null ? audioItem.artist : "";
        
		final TextView episodeDescriptionView = (TextView) findViewById(R.id.description_text);
		if (episodeDescriptionView != null) {
			episodeDescriptionView.setText(episodeDescription != null ? episodeDescription : getString(R.string.no_description));
		}

		final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (artistName.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artistName);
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

		refreshCacheStatus(audioItem.uri);
		CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(audioItem.uri) : CacheState.NONE;
		// The download progress bar is kept only while this episode is downloading; switching
		// tracks hides a bar left by another episode.
		if (cacheState != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// duration is in seconds, while the seek bar works in milliseconds, so 1800 s gives a max
		// of 1,800,000.
		if (audioItem.duration > 0) {
			String totalTime = TimeFormatter.formatSeconds(audioItem.duration);
			setTotalTime(totalTime);

			if (seekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);
			}
		}
		restoreProgress(audioItem.uri);
		updateGotoMenu();
		updateCacheMenus();

		if (audioService != null) {
			setPlayPauseVisible(audioService.isPlaying());

            PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                String url = getCurrentUrl();
				CacheState state = resolveStatus(url, CacheState.PLAYING);
				updateStatusText(state);
            } else if (playbackState == PlaybackState.Paused) {
				stopBlink();
				updateStatusText(CacheState.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                resetSeekBar();
                restoreProgress(audioItem.uri);
                startBlink();
				String url = getCurrentUrl();
				CacheState state = resolveStatus(url, CacheState.STOPPED);
				updateStatusText(state);
            } else if (playbackState == PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
							if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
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
	 * Recomputes the download, cancel and delete visibility and invalidates the options menu only
	 * when at least one item changes, avoiding a menu rebuild on every progress broadcast. An
	 * unbound cache service or missing playlist hides all three.
	 */
	private void updateCacheMenus() {
		boolean refreshMenu = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshMenu = true;
			}
		} else {
			String url = getCurrentUrl();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean internetAvailable = false;
			if (audioItem != null) {
				if (audioItem.isRemote()) {
					internetAvailable = !audioCacheService.isCached(url);
				}
			}
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean nowVisible = internetAvailable && isDownloadable(url);
				if (wasVisible != nowVisible) {
					downloadItem.setVisible(nowVisible);
					refreshMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean nowVisible = internetAvailable && audioCacheService != null &&
										audioCacheService.getStatus(url) == CacheState.DOWNLOADING;
				if (wasVisible != nowVisible) {
					cancelDownloadItem.setVisible(nowVisible);
					refreshMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean nowVisible = audioCacheService.isCached(getCurrentUrl());
				if (wasVisible != nowVisible) {
					deleteItem.setVisible(nowVisible);
					refreshMenu = true;
				}
			}
		}
		if (refreshMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows goto only while AudioService plays this playlist on a track other than the one
	 * displayed, and invalidates the menu only when visibility changes.
	 */
	private void updateGotoMenu() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean nowVisible = audioService != null &&
								  trackIndex != -1 &&
								  isPlaylistActive() &&
								  !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (wasVisible != nowVisible) {
				gotoTrackItem.setVisible(nowVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * true means playing: the pause button is shown, the play button hidden, and a tap on the
	 * buttons area pauses; false does the reverse.
	 */
	private void setPlayPauseVisible(boolean visible) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * -1 derives the tint from the text color of the toolbar theme; any other value is used as
	 * given. SRC_IN makes the play and pause icons take the tint fully, and the time, status,
	 * track and date texts get the same color.
	 */
	private void applyTint(int tintColor) {
		if (tintColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				int resId = ThemeUtils.getThemeTextColor(this, toolbarThemeId);
				int color = ThemeUtils.getTintColor(resId);
				this.tintColor = color;
			}
		} else {
			this.tintColor = tintColor;
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.tintColor);
		}
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(this.tintColor);
		}
		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.tintColor);
		}
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackView != null) {
			trackView.setTextColor(this.tintColor);
		}
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateView != null) {
			dateView.setTextColor(this.tintColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTint) {
		if (color != -1) {
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerView = (LinearLayout)findViewById(R.id.episode_header);
			if (headerView != null) {
				headerView.setBackgroundColor(toolbarColor);
			}
		}

		applyTint(bodyTint);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

}
