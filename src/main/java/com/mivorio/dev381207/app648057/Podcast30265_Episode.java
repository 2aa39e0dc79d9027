/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind or delete it, while mirroring the state of a bound audio service and a bound
 * cache service. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves the cache, unbinds and unregisters them, so either service reference can be null at
 * any point. currentIndex names the displayed track, and most helpers compare it and the playlist
 * with the audio service's playlist and currentTrackIndex to decide whether the service is on this
 * very track. Position flows from the service into the seek bar through a repeating one-second
 * runnable and position broadcasts, and is written back to the cache service as saved progress so
 * it can be restored later. Menu visibility is recomputed from the cache status of the displayed
 * file.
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

public class Podcast30265_Episode extends MivorioActivity {
	/**
	 * Gates the download entries in both the options menu and the context menu; when false,
	 * download, cancel and delete items are hidden.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared across instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * The cache service is told to select this file; a second, class-specific cache file is then
	 * merged into it each time the connection is set up or refreshed.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Set only in the connection callback, while the matching "requested" flag is set as soon as
	 * bindService is called, so onStart never binds twice before the callback arrives.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Flipped on each blink tick to alternate the current-time text between visible and invisible.
	 */
	private boolean blinkOn;
	private int toolbarSwatchColor;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View scrubberView;
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * -1 until onCreate resolves it once through ActivityIdResolver.
	 */
	int activityId = -1;
	/**
	 * Index of the displayed track in playlist, or -1 when none has been shown; it is saved under
	 * "Track" in the instance state.
	 */
	private int currentIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Overwritten from preferences on every onStart; the play button and context item 15 play in
	 * this mode.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Main-thread handler used to restore the status text a few seconds after a deletion.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the play and pause icons and the text views until applyToolbarColor replaces it.
	 */
	private int controlColor = -536870913;

	/**
	 * On connect it either adopts the service's playlist when it is the same one, hands this
	 * playlist to an idle service, or, when this activity has no playlist yet, takes over the
	 * service's playlist if this activity class started it.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// If the binder's reference yields no service, serviceBound stays false and nothing
			// else happens here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			// Called here because the seek bar needs a live audioService, which was null until
			// now.
			updateSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Using the service's own instance keeps the playlist's current index in step
					// with what the service is actually playing.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						// Service is idle, hand it this playlist (player type 2 = episode)
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The go-to-current-track item depends on the service's playlist, which is only
				// known now.
				supportInvalidateOptionsMenu();
				// Paused on the displayed track: start the blinking time text to signal the pause.
				if (audioService != null
						&& playlist.getCurrentIndex() == currentIndex
						&& audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
				return;
			}
			// No playlist yet, take over the service's playlist if it belongs to this activity
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
				String className = getClass().getName();
				// Either an exact match of the stored class name or a class name containing the
				// stored tag counts as this activity's playlist.
				if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityTag)) {
					playlist = servicePlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Unlike the audio connection, cacheServiceBound is set even when the reference yields
			// no service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				// The file is selected before the merge, so merged entries land in the selected
				// cache file.
				audioCacheService.selectFile(CACHE_FILENAME);
				audioCacheService.mergeFile("Podcast30265_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentIndex);
					if (item != null) {
						showCacheStatus(item.uri);
						// Saved progress is only loaded when this track is not the one the
						// service has prepared. Otherwise the live position from updateSeekBar
						// would be overwritten by an older saved value.
						if (!isPlayingThisTrack() || !audioService.isPrepared()) {
							// isPlayingThisTrack is false whenever audioService is null, so
							// isPrepared is reached only with a live service.
							restoreProgress(item.uri);
						}
					}
					// Download, cancel and delete visibility depend on the cache status, which was
					// unavailable before the service connected.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	// Toggles the current time text to make it blink
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The text view is looked up lazily, so ticks before the first lookup do nothing.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// The runnable stops rescheduling itself once the service is neither playing nor
			// paused, or once onStop has cleared seekBar.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				// Only the displayed track moves the bar; if the service plays another track the
				// runnable still reposts while playing.
				if (isPlayingThisTrack()) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				// A paused service gets one final update and no repost, so updateSeekBar must be
				// called again to restart the loop when playback resumes.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast30265_Episode.this.seekBarUpdater, 1000);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate is expected to set the content view, since the view lookups below depend
		// on the layout from setContentView.
		super.onCreate(savedInstanceState);

		// Access local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30265_activity_title);

		ViewStub vsMediaControls = (ViewStub)findViewById(R.id.music_controls);
		if (vsMediaControls != null) {
			// The stub is filled with the episode controls; with NO_ID as inflated id, the
			// inflated view keeps the id from its own layout.
			vsMediaControls.setLayoutResource(R.layout.episode_controls);
			vsMediaControls.setInflatedId(View.NO_ID);
			View v = vsMediaControls.inflate();
			if (v == null) {
				vsMediaControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up after the stub is inflated, because they come from the episode
		// controls layout.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// The play button, pause button and scrubber all open the same context menu built in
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
		if (scrubberView == null) {
			scrubberView = findViewById(R.id.buttons);
		}
		if (scrubberView != null) {
			registerForContextMenu(scrubberView);
		}
		// Resolve activity id
		if (activityId == -1) {
			// Resolved once per instance, as activityId starts at -1.
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30265");
		}

		if (savedInstanceState != null) {
			// The restored index stays in currentIndex; onStart shows it once the playlist has
			// been loaded from the playlist manager.
			currentIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentIndex != -1) {
				showTrack(currentIndex);
			}
		}
		if (playlist != null && currentIndex == -1) {
			// Show the track requested by the intent
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				Playlist pl = Podcast30265_PlaylistManager.getCurrentPlaylist();
				playlist = pl;
				showTrack(index);
			}
		}

		// The same banner load is repeated in onDelayedAdLoad.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Direct volume hardware keys (rocker, volume-up/down) to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor derive the tint from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later onStart calls read TRACK_INDEX from this new intent; a missing
		// index (-1) keeps the current track on screen.
		if (intent != null) {
			// Set intent
			setIntent(intent);
			Playlist pl = Podcast30265_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				// The playlist is replaced only when the manager has one, so a null result keeps
				// the current playlist.
				playlist = pl;
			}
			// Get track index from intent
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The playlist comes from the playlist manager on the first start after creation and is
		// kept afterwards.
		if (playlist == null) {
			playlist = Podcast30265_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index = currentIndex;
			// A track already shown (or restored from the instance state) wins over the intent's
			// TRACK_INDEX, so stopping and restarting keeps the same episode.
			if (index != -1) {
				showTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		// Read on every start so preference changes apply when the user returns from the
		// preferences screen.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBindRequested) {
			// Bind to audio service
			serviceBindRequested = true;
			Intent audioServiceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			// BIND_AUTO_CREATE creates the service if needed; the PLAYER_TYPE extra tells it the
			// binding comes from the episode player.
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			Intent cacheServiceIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so per Android's service rules it
			// keeps running after this activity unbinds in onStop.
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectFile(CACHE_FILENAME);
			audioCacheService.mergeFile("Podcast30265_cache.dat");
		}
		// Receivers are created only while null and onStop nulls them, so each start and stop pair
		// registers and unregisters each receiver exactly once.
		if (audioServiceReceiver == null) {
			// Create an IntentFilter to listen to broadcast
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");	// item
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");			// item
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");				// playlist
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");						// item
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create instance of broadcast receiver
			audioServiceReceiver = new AudioServiceReceiver();
			// Register the receiver with the local broadcast manager
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create instance of broadcast receiver
			fileDownloaderReceiver = new FileDownloaderReceiver();
			// Register the receiver with the local broadcast manager
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Create instance of broadcast receiver
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Update progress in case episode is playing
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save the download cache
		AudioCacheService.saveCache(this, audioCacheService);
		// Unbinding also happens when a bind was only requested, because bindService has already
		// been called with this connection.
		if (serviceBound || serviceBindRequested) {
			// If the service is bound to this activity, unbind it
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			// Unregister broadcast receiver
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Cleared so they are looked up again after the next start; updateSeekBar always re-finds
		// the seek bar anyway.
		statusText = null;
		seekBar = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The item references are kept so updateGotoTrackItem and updateDownloadMenuItems can
		// toggle them without a menu rebuild.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				// Example: the service plays this playlist at index 2 while index 0 is displayed,
				// so the go-to item is shown; at index 0, or with no current track (-1), it is
				// hidden.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int curIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist && curIndex != -1 && curIndex != currentIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			// Download is offered only for a downloadable, uncached item whose status allows a new
			// download; cancel appears while it is queued or downloading; delete appears once it
			// is cached.
			String uri = getCurrentFile();
			boolean downloadable = false;
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isCached(uri)) {
				downloadable = true;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canStartDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFile()));
			}
		} else
		{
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
		Intent intent;
		// The share and preferences cases break out to the startActivity call at the end; every
		// other case returns directly.
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					int curIndex = playlist.getCurrentIndex();
					if (curIndex != -1) {
						showTrack(curIndex);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					return true;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;

			case R.id.share:
				// Example: title T, artist A, album B and a date that DateParser cannot parse give
				// "T (A, B) " followed by the item uri; with only an unparsable date the result is
				// "T () " plus the uri.
				String msg = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(currentIndex);
					if (item2 != null) {
						title = item2.title;
						String artist = item2.artist;
						String album = item2.album;
						String pubDate = item2.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
						if (hasArtist || hasAlbum || hasPubDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}

								}
							} else if (hasAlbum) {
								title += album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						title += item2.uri;
						msg = title;
					}
					// When the playlist has no item at currentIndex, msg is still empty and
					// replaces the activity title.
					title = msg;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed title is wrapped in the listening_to string resource before sharing
				// as plain text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;

			case R.id.download: {
				if (audioCacheService != null) {
					// With a bound cache service the download starts directly; otherwise an intent
					// starts the service with the file uri and no autoplay.
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;

			case R.id.cancel_download: {
				if (audioCacheService != null) {
					// Cancelling needs the bound service; there is no intent fallback as for
					// download and delete.
					audioCacheService.cancelDownload(getCurrentFile());
				}
			}
			return true;

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
			}
			return true;

			case R.id.rewind:
				if (isPlayingThisPlaylist()) {
					// Rewind
					if (isPlayingThisTrack()) {
						audioService.seekTo(0);
					}
					if (audioCacheService != null && playlist != null) {
						AudioItem item2 = playlist.getItem(currentIndex);
						if (item2 != null) {
							audioCacheService.setProgress2(item2.uri, 0);
						}
					}
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.stop:
				if (isPlayingThisPlaylist()) {
					// Stop playing this playlist
					Intent intent2 = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent2);
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

		default:
			return super.onOptionsItemSelected(item);
		}
		// Reached only from the share and preferences cases.
		startActivity(intent);
		return true;
	}

	/**
	 * Retrieves the activity title as a string
	 *
	 * @return String - Activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		// Returns the same title resource that onCreate sets on the toolbar.
		return getString(R.string.Podcast30265_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without both the cache service and a playlist, the menu gets only its header.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(currentIndex);
			// A downloadable item that is not cached gets download and stream choices; a cached or
			// non-downloadable item gets play instead.
			if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentFile())) {
				if (downloadsEnabled && canStartDownload(getCurrentFile())) {
					// Ids 11 to 19 are handled by onContextItemSelected.
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean streamable = canStreamCurrentFile();
				if (streamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingThisTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else
				{
					if (!isPlayingThisTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds the item only when that id is missing, so the same id never appears twice in the menu.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			// The PendingIntent replays this track once the download finishes; a fresh id from
			// IdGenerator goes with each request. Both the bound and the intent path pass autoplay
			// as true.
			case 11: {
				// Download and start playing after download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(currentIndex);
					if (audioItem != null) {
						int intentId = IdGenerator.nextId();
						PendingIntent intent2 = Podcast30265.createPlayIntent(this, playlist, currentIndex, audioItem.title, intentId);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, intent2);
						} else {
							intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", intent2);
							startService(intent);
						}
						// Breaking here leaves the switch and reaches the final return true, the
						// same result as the return below.
						break;
					}
				}
			}
			return true;

			case 12: {
				// Download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;

			case 13: {
				// Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
			}
			return true;

			case 14: {
				// Stream
				playEpisode(PlayerType.STREAM);
			}
			break;

			case 15: {
				// Plays in the mode read from preferences in onStart.
				playEpisode(playerMode);
			}
			break;

			case 16: {
				// Pause (only if current track is this track in this playlist)
				if (isPlayingThisTrack()) {
					pausePlayback();
				}
			}
			return true;

			case 17: {
				// Stop (only if this playlist is now playing)
				if (isPlayingThisPlaylist()) {
					Intent intent2 = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent2);
				}
			}
			return true;

			case 18: {
				// Rewind (only if this playlist is now playing)
				if (isPlayingThisPlaylist()) {
					// Rewind
					if (isPlayingThisTrack()) {
						audioService.seekTo(0);
					}
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getItem(currentIndex);
						if (audioItem != null) {
							audioCacheService.setProgress2(audioItem.uri, 0);
						}
					}
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;

			case 19: {
				// Delete
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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

	private void pausePlayback() {
		// Acts only when the service holds this playlist and is on the displayed track, the same
		// test as isPlayingThisTrack.
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex) {
			if (audioCacheService != null) {
				// The cache status is marked PAUSED before the pause command goes out, so status
				// broadcasts for this file already read PAUSED.
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent intent2 = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent2);
		}
	}

	/**
	 * Allows a download for any status other than these four, for example NONE, CANCELLED or
	 * ERROR; with no cache service it is false.
	 */
	private boolean canStartDownload(String uri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isPlayingThisPlaylist() {
		// True whenever the bound service holds the same playlist, whatever its playback state.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isPlayingThisTrack() {
		// Adds a match of the service's current track index with the displayed index to
		// isPlayingThisPlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex;
	}

	private boolean isCurrentFile(String uri) {
		// Null or empty uris never match, so broadcasts without a file are ignored.
		if (uri == null || uri.length() == 0) return false;
		return uri.equals(getCurrentFile());
	}

	private boolean canStreamCurrentFile() {
		// Streaming is not offered while the file is already streaming, downloading, downloaded,
		// playing or paused.
		String uri = getCurrentFile();
		if (audioCacheService == null) return false;
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return status != CacheItem.CacheState.STREAMING
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED
				&& status != CacheItem.CacheState.PLAYING
				&& status != CacheItem.CacheState.PAUSED;
	}

	/**
	 * Returns an empty string when no item is displayed, which isCurrentFile and the receivers'
	 * non-empty checks never match.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void startAudioService(Intent intent) {
		// Starting the service as well as binding lets playback continue after this activity
		// unbinds in onStop.
		startService(intent);
		if (!serviceBound) {
			// Bind to audio service
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
		{
			// Already bound: the connection callback will not run again, so the seek bar is
			// refreshed directly.
			updateSeekBar();
		}
	}

	private void playEpisode(PlayerType playerType) {
		// Nothing happens unless currentIndex is a valid index in the playlist.
		if (playlist != null && playlist.isValidIndex(currentIndex)) {
			if (audioService != null) {
				// The service receives this playlist before the play intent, so the TRACK_INDEX
				// extra refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null) {
				Intent intent;
				int position;
				// Local files and assets play directly; downloadable non-live items go through the
				// cache; a non-local item that is live or not downloadable starts nothing here.
				if (item.isLocalFile() || item.isAsset()) {
					intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", currentIndex);
					// Set player type to episode
					intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					// The bar's current position becomes both the start point and the saved
					// progress; for example a bar at 90000 starts playback 90 seconds in, since
					// the bar is kept in milliseconds.
					position = getSeekPosition();
					intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(item.uri, position);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				} else if (!item.isLiveStream() && item.isDownloadable()) {
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}
					// A file already in the cache plays at once, whatever the requested player
					// type.
					if (audioCacheService.isCached(item.uri)) {
						intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", currentIndex);
						// Set player type to episode
						intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
						position = getSeekPosition();
						intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
						audioCacheService.setProgress2(item.uri, position);
						// The label reads STREAMING only when the service is streaming the
						// displayed file already; otherwise PLAYING.
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						startAudioService(intent);
						return;
					}
					if (playerType == PlayerType.STREAM) {
						// Play in streaming mode
						intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", currentIndex);
						// Set player type to episode
						intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
						position = getSeekPosition();
						intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
						audioCacheService.setProgress2(item.uri, position);
						setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
						startAudioService(intent);
					} else if (canStartDownload(item.uri)) {
						String uri = item.uri;
						if (uri != null && uri.length() > 0) {
							// Downloads need external storage; without it only a toast appears.
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setProgress2(item.uri, getSeekPosition());
								if (!audioCacheService.download(uri, true)) {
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

	private SeekBar getSeekBar() {
		// Looked up lazily and cached; onStop clears the field so it is found again after the next
		// start.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private int getSeekPosition() {
		// Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void applyToolbarColor(int color) {
		// -1 asks for the theme-derived tint; if the theme attribute resolves to 0, controlColor
		// keeps its previous value.
		if (color == -1) {
			// Derive the color from the toolbar theme
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, themeId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN recolors the icons' opaque pixels to the tint while keeping their shape.
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(controlColor);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(controlColor);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(controlColor);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(controlColor);
		}
	}

	private void setStatusText(CacheItem.CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status text; every other state shows its label.
			if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
				statusText.setText(state.getLabel(this));
				return;
			}
			statusText.setText("");
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void showCacheStatus(String uri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(uri));
		}
	}

	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			// The saved playback position is read with getDownloadProgress and used only when
			// positive.
			int position = audioCacheService.getDownloadProgress(uri);
			if (position > 0 && getSeekBar() != null) {
				// The max is raised first so a saved position beyond the current max is not
				// clamped; for example a max of 0 before the duration is known and a saved 30000
				// give a max of 30000.
				if (seekBar.getMax() < position) seekBar.setMax(position);
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			}
		}
	}

	private void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar hides once progress reaches max; for example 100 of 100 hides it, and so
			// does 0 of 0.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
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

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (scrubberView == null) {
			scrubberView = findViewById(R.id.buttons);
		}
		if (scrubberView != null) {
			// A click on the scrubber area performs the opposite of the current state: pause while
			// playing, play otherwise.
			scrubberView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			// Exactly one of the play and pause buttons is visible at a time.
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void showTrack(int index) {
		// An index with no item leaves currentIndex and every view unchanged.
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				currentIndex = index;
				String title = item.title;
				String description = item.description;
				String dateString = "";
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						// A parsed date is shown relative to now, rounded to minutes with
						// abbreviations; an unparsable one is shown as stored.
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = item.date;
					}
				}
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (currentIndex != -1 && playlist != null) {
					// The track position is 1-based: index 0 of a 12-item playlist is shown with 1
					// and 12 in the x_of_y string.
					String trackString = getString(R.string.x_of_y, Integer.valueOf(currentIndex + 1), Integer.valueOf(playlist.size()));
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
				TextView dateText = (TextView)findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);
				}
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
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
				showCacheStatus(item.uri);
				String uri = item.uri;
				// The download progress bar stays visible only while this file is downloading.
				if ((audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				if (item.duration > 0) {
					// The item's duration is in seconds and the bar runs in milliseconds; for
					// example 1800 seconds set a max of 1,800,000.
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Saved progress is restored after the max is set, so it fits the new range.
				restoreProgress(item.uri);
				updateGotoTrackItem();
				updateDownloadMenuItems();
				// The branches below follow the service's overall playback state, whichever track
				// it holds.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (state != AudioService.PlaybackState.Stopped) {
						if (state == AudioService.PlaybackState.Preparing) {
							stopBlink();
							if (playlist != null) {
								AudioItem current = playlist.getItem(currentIndex);
								if (current != null && current.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(current.uri))) {
									// Buffering is shown only for a downloadable item that is not
									// cached, meaning it is being streamed.
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					} else {
						// Stopped: the bar is cleared and then set back to the saved position of
						// the shown item.
						resetSeekBar();
						restoreProgress(item.uri);
						stopBlink();
						setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
					}
				}
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
			}
		}
	}

	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			// The menu is invalidated only when visibility actually changes, which avoids needless
			// menu rebuilds.
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean visible = false;
			if (audioService != null && currentIndex != -1 && isPlayingThisPlaylist() && !(playlist != null && playlist.getCurrentIndex() == currentIndex)) {
				visible = true;
			}
			if (wasVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateDownloadMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();
			AudioItem item = playlist.getItem(currentIndex);
			boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(uri);
			if (downloadItem != null) {
				boolean visible = downloadable && canStartDownload(uri);
				if (downloadItem.isVisible() != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				// Here cancel shows only while DOWNLOADING, whereas onPrepareOptionsMenu also
				// shows it while QUEUED.
				boolean visible = downloadable && (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
				if (cancelDownloadItem.isVisible() != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFile());
				if (deleteItem.isVisible() != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three download items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		// Invalidation makes onPrepareOptionsMenu run again, and it recomputes the same items.
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateSeekBar() {
		// Always looked up afresh instead of lazily, since onStop may have nulled the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean thisTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentIndex;
			// Live values come from the service only when it is prepared and on the displayed
			// track; otherwise the saved cache position is shown.
			if (audioService.isPrepared() && thisTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the one-second loop of seekBarUpdater; it reposts itself while the
					// service keeps playing.
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
				if (audioCacheService != null && item != null) {
					// Show the position saved in the cache
					int position = audioCacheService.getDownloadProgress(item.uri);
					if (position > 0) {
						if (seekBar.getMax() < position) seekBar.setMax(position);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without a cache service or item the bar goes to zero but the time text is
					// left as it was.
					seekBar.setProgress(0);
				}
			}
			// The listener is replaced on each call; it reacts only to user drags, always stores
			// the new progress in the cache, and seeks the service only when it is on the
			// displayed track.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisTrack()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress2(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {}
			});
			// The pause button appears only when the service is playing the displayed track.
			updatePlayPauseButtons(audioService.isPlaying() && thisTrack);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Stopping also forces the text visible, since a blink tick could have left it hidden; it
		// does nothing before the text view is first looked up.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		// Read back into currentIndex in onCreate and shown in onStart.
		savedInstanceState.putInt("Track", currentIndex);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink ticks so none runs after the activity is destroyed.
		blinkTimer.stop();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the control and header backgrounds unchanged; the text color
		// is applied in every case, and -1 there means derive from the theme.
		if (backgroundColor != -1) {
			toolbarSwatchColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Plays in the preferred mode read from preferences in onStart.
			playEpisode(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				// A missing PLAYER_TYPE reads as 0, so it takes the reset branch below.
				int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
				// A state change is applied only for player type 2, and only when the service's
				// current item is the displayed one. Any other broadcast means something else is
				// playing, so these controls are reset to idle, at the displayed track's saved
				// position.
				if (playerType == 2
						&& playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == currentIndex
						&& item.isSameAs(playlist.getCurrentItem())
				) {
					// Update UI to show current state of playback
					updatePlayerState(AudioService.PlaybackState.valueOf(stateName));
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						// Once playing, the go-to-current-track item may need to change
						// visibility.
						updateGotoTrackItem();
					}
				} else {
					// Reset seek bar to zero, then to the saved position
					resetSeekBar();
					restoreProgress(getCurrentFile());
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				// Only positions for the displayed file move the bar, and each one is also stored
				// as saved progress.
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						// Show current position
						seekBar.setProgress(position);
						// Update current time display
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress2(uri, position);
					}
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
				// Check to see if updated track is the one currently displayed
				if (newTrackIndex != currentIndex && isPlayingThisPlaylist()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// Errors are shown only while the audio service is bound.
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
					// An unknown total (0) shows only the byte count and leaves the progress bar
					// as it was.
					if (total > 0) {
						// Show progress in bytes
						setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Update download progress bar
						setDownloadProgress(
								TimeFormatter.toProgressUnits(progress),
								TimeFormatter.toProgressUnits(total));
					}
					else {
						// Show progress in bytes
						setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String msg = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						// A non-empty error message from the broadcast wins over the generic ERROR
						// label.
						setStatusMessage(context.getString(R.string.error_message, msg));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals("Podcast30265_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				// Both a finished download and a file already in the cache end with the file
				// marked DOWNLOADED.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					// Records the player's current position along with the DOWNLOADED state. Only
					// the state is recorded unless the service plays or pauses this track.
					updateCacheProgress(uri, CacheItem.CacheState.DOWNLOADED);
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deletion notice stays for 4.5 seconds; the runnable reads both services
					// when it runs, since either may have been unbound by then.
					if (handler != null) {
						// Restore the regular status text after a while
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					// The toast appears at once, independent of the delayed status restore.
					Toast.makeText(Podcast30265_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String msg = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, msg));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String str = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
					// State changed
					if (str != null) {
						// CacheState.valueOf throws IllegalArgumentException for a status name
						// that is not a CacheState.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(str);
						setStatusText(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	private void updatePlayerState(AudioService.PlaybackState state) {
		// The pause button is shown only for the Playing state.
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();
			setStatusText(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			// Unlike the stopped branch in showTrack, the saved position is not restored here, so
			// the bar stays at zero.
			resetSeekBar();
			stopBlink();
			setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlink();
			// Show buffering while a streamed episode is being prepared
			if (playlist != null) {
				AudioItem item = playlist.getItem(currentIndex);
				if (item != null && item.isDownloadable()) {
					if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
						// Buffering is shown only while a downloadable, uncached episode is being
						// prepared, which means it is streamed.
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
		// The cache status wins unless it is NONE; without a cache service the default is used.
		// For example, a stopped track whose file is DOWNLOADED shows DOWNLOADED rather than
		// clearing the text.
		CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		if (status != CacheItem.CacheState.NONE) {
			return status;
		}
		return defaultState;
	}

	private void updateCacheProgress(String uri, CacheItem.CacheState state) {
		// Does nothing without a uri, a cache service or a playlist.
		if (uri == null || audioCacheService == null || playlist == null) return;
		// -1 stands for "the service is not playing or pausing this track", not for a position.
		int progress = isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getCurrentPosition() : -1;
		if (progress != -1) {
			audioCacheService.setProgressAndStatus(uri, progress, state);
		} else {
			audioCacheService.setStatus(uri, state);
		}
	}
}
