/*
 * Shows one podcast episode from a shared playlist and controls its playback and download from
 * this screen. onStart binds AudioService for playback and AudioCacheService for cached files and
 * saved positions, and registers three local broadcast receivers. onStop saves the cache, unbinds
 * both services and unregisters all three receivers. The shown episode is trackIndex into
 * playlist. getCurrentFilename turns it into the uri that keys every cache call and matches
 * incoming broadcasts. Service callbacks and broadcasts feed loadTrack, refreshSeekBar,
 * updateStatusText and updateMenuItems, which redraw the seek bar, buttons, status text and menu
 * items from service and cache state.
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
 * Screen state lives in instance fields, except downloadsEnabled and navHelper, which are static
 * and so shared by every instance of this screen.
 */
public class Podcast24289_Episode extends MivorioActivity {

	// Context menu item ids
	private static final int DOWNLOAD_AND_PLAY = 11;
	/**
	 * The ids 11 to 19 only need to be distinct within the context menu built by
	 * onCreateContextMenu; onContextItemSelected switches on them and hands any other id to the
	 * superclass.
	 */
	private static final int DOWNLOAD = 12;
	private static final int CANCEL_DOWNLOAD = 13;
	private static final int STREAM = 14;
	private static final int PLAY = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int REWIND = 18;
	private static final int DELETE = 19;

	/**
	 * -1 means not resolved yet; onCreate resolves it once through ActivityIdResolver, and
	 * loadTrack reads it only to build an analytics label.
	 */
	int activityId=-1;

	/**
	 * Index into playlist of the episode on screen, -1 until loadTrack accepts an index. It is
	 * saved under the key Track and compared with the service's currentTrackIndex to decide
	 * whether this screen shows the track the service is on.
	 */
	private int trackIndex = -1;
	/**
	 * When true, onCreateOptionsMenu forces the share item to show as an action; when false it
	 * removes the item. Nothing in this class changes the value.
	 */
	private boolean showShareOption = true;

	
	/**
	 * Mode used by the play button and the PLAY context item; onStart overwrites it from
	 * PodcastPreferences on every start, so the STREAM value here only holds before the first
	 * onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Bound to the thread that constructs the activity; used only to post the delayed status
	 * refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read and then flipped on every blink tick, so the current time alternates between shown and
	 * hidden while the blink timer runs.
	 */
	private boolean statusVisible;
	
	/**
	 * Holds the last swatch colour other than -1 passed to onToolbarSwatchReady.
	 */
	private int swatchColor;
	/**
	 * Tint for the play and pause icons and the header texts. applyToolbarColor replaces this
	 * starting value with the colour it is given, or with one resolved from the theme when it gets
	 * -1 and the attribute resolves; otherwise the starting value stays.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	
	// Helper shared by all instances for parent navigation
	private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();

	// True if download options are enabled. Default is ON
	private static boolean downloadsEnabled = true;
	
	// Cache service and receiver data
	private static final String MERGED_CACHE_FILE = "Podcast24289_cache.dat";
	/**
	 * cacheBound turns true in onServiceConnected, while cacheBindRequested is set before
	 * bindService. Together they stop onStart from binding twice while a connection is still
	 * pending. onStop unbinds if either is set and then clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Non-null only while registered. onStart registers it only when null, and onStop unregisters
	 * it and sets it back to null, so each start and stop pair registers exactly once.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Null while unbound. Cache-dependent code checks it and then does nothing, or sends an intent
	 * to the service instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	
	// FileDownloader intent service receiver
	private FileDownloaderReceiver downloaderReceiver;

	// LocalBroadcastManager - manages broadcast receivers
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set from the binder's serviceReference on connect; stays null if that reference yields
	 * nothing, and is cleared on disconnect and in onStop.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Same bound and pending pair as for the cache service. startAudioService also binds, when
	 * audioBound is false, and sets audioBindRequested before doing so.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;

	/**
	 * Looked up lazily by getSeekBar, refreshSeekBar and resetSeekBar; onStop nulls it so the next
	 * lookup fetches the view again. Its max and progress are milliseconds.
	 */
	private SeekBar seekBar;
	/**
	 * Max and progress are in the units returned by TimeFormatter.toProgressUnits, not raw bytes.
	 */
	private ProgressBar downloadProgressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached on first use by setStatusText or updateStatusText and nulled in onStop.
	 */
	private TextView statusTextView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The container gets its own click listener, which updateControlButtons switches between play
	 * and pause together with the visible button.
	 */
	private View buttonsView;
	
	/**
	 * Captured in onCreateOptionsMenu and null until the options menu is built, so every use
	 * checks them first.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Either the current playlist from Podcast24289_PlaylistManager or the copy held by
	 * AudioService when the service already runs the same playlist. It is null until onStart,
	 * onNewIntent or the audio connection supplies one.
	 */
	private Playlist playlist;

	/**
	 * Single listener instances, so updateControlButtons can swap them on the container without
	 * allocating new ones.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	// Service connection for audio playback and background streaming
	private ServiceConnection audioConnection = new ServiceConnection() {

		// Reconciles this screen's playlist with the service's. With a local playlist, it adopts
		// the service's copy when both are the same playlist. It installs its own when the service
		// has none, or when the service is neither preparing, playing nor paused; a busy different
		// playlist is left running. Without a local playlist, it adopts the service's playlist
		// only when the player type is 2 and the class name or tag matches, then loads the
		// service's current track.
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// When this returns null, audioBound stays false, but onStop still unbinds because
			// audioBindRequested was set before binding.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			if (audioService == null) {
				// for unknown reason we didn't get the audio service reference
				return;
			}
			audioBound = true;

			/*
			 * Check for resuming an existing playlist
			 */
			refreshSeekBar();

			// The seek bar was refreshed before the playlist is reconciled below, so that refresh
			// compares against what the service held at bind time.
			if (playlist != null) {

				// check if audio service has an existing playlist

				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0) {

					// If the audio service is already running the same playlist
					// then just assume track index is correct. Otherwise start
					// this playlist
					if (playlist.isSamePlaylist(audioPlaylist)) {

						// save playlist returned by the service
						playlist = audioPlaylist;
					}
					else {

						// If the audio service is playing a different playlist,
						// we won't replace it
						// unless it is not playing
	
						if (audioPlaylist.playbackState != AudioService.PlaybackState.Preparing && audioPlaylist.playbackState != AudioService.PlaybackState.Playing && audioPlaylist.playbackState != AudioService.PlaybackState.Paused) {
							
							// Player type 2 marks the service's playlist as belonging to this kind
							// of screen; the branch without a local playlist below only adopts a
							// service playlist carrying type 2.
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else {

					// no existing playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// If we are loading a different playlist then update menu items
				supportInvalidateOptionsMenu();

				// Restarts the blinking time only when the service is paused on exactly this track
				// and item, so a paused episode still looks paused after rebinding.
				if (audioService != null) {
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.playbackState == AudioService.PlaybackState.Paused) {
							AudioItem playlistItem = playlist.getCurrentItem();
							if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				}

			}
			else {

				// get the playlist from the audio service
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() > 0) {

					// check if the service playlist matches the player type of
					// this activity
					int playerType = audioService.getPlayerType();
					if (playerType == 2) {

						// if the playlist comes from the same activity class
						// then load the UI with the current track
						String clazz = getClass().getName();
						// Either an exact class-name match or a class name containing the
						// playlist's activity tag counts as coming from this screen.
						if (clazz.equals(audioPlaylist.activityClassName) || clazz.contains(audioPlaylist.activityTag)) {
							playlist = audioPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Sets both fields back for a lost connection; the binding itself remains, and onStop
		// still unbinds it because audioBindRequested stays set.
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
			audioService = null;
		}

	};

	// Service connection for AudioCacheService
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Selects the shared cache file and merges this screen's cache file into it. If an episode
		// is shown, it then refreshes that episode's status and menu items. The saved position is
		// restored only when the audio service is not prepared on this very track, so the seek bar
		// never jumps away from live playback.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// Set even when the reference is null, so onStop still unbinds the connection.
			cacheBound = true;
			if (audioCacheService != null) {

				// Select the default cache file and the file to merge other cache data with
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeFile(MERGED_CACHE_FILE);
				
				if (playlist != null) {
					AudioItem podcastItem = playlist.getItem(trackIndex);
					if (podcastItem != null) {
						refreshCacheStatus(podcastItem.uri);
						
						// If this track isn't the one being played,
						// then restore the play position from the cache
						boolean isPlaying = false;
						if (audioService != null) {
							isPlaying = audioService.isPrepared() && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						}
						if (!isPlaying) {
							restoreSavedProgress(podcastItem.uri);
						}
					}

					updateMenuItems();
				}

			}

		}

		// Clears the service reference on a lost connection; the binding stays and is released in
		// onStop because cacheBindRequested is still set.
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}

	};

	// Blink timer
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		// Each tick applies the visibility chosen last time and flips the flag: starting from
		// false it hides the time, then shows it, and so on. It does nothing until
		// setCurrentTimeText has looked up currentTimeView.
		public void run() {
			if (currentTimeView != null) {
				int visibility = View.INVISIBLE;
				if (statusVisible) {
					visibility = View.VISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				statusVisible = !statusVisible;
			}
		}
	});

	// Progress update runnable
	private Runnable progressTask = new Runnable() {

		// Polls the service about once a second while it plays. If the service is on this screen's
		// playlist and track, the seek bar and time text follow its position, with a position of 0
		// or less shown as 0:00. The task reposts itself only while the service is playing, so
		// pausing or stopping ends the loop. While another track plays it keeps reposting without
		// updating anything.
		public void run() {
			if (seekBar != null && getAudioService() != null && (getAudioService().isPlaying() || getAudioService().isPaused())) {

				boolean isSamePlaylist = false;
				if (playlist != null) {
					if (playlist.isSamePlaylist(getAudioService().getPlaylist())) {
						isSamePlaylist = true;
					}
				}
				boolean samePodcast = false;
				if (isSamePlaylist && getAudioService().currentTrackIndex == trackIndex) {
					samePodcast = true;
				}
				if (samePodcast) {
					int pos = getAudioService().getCurrentPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatMillis(pos));
					}
	
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				if (getAudioService().isPlaying()) {
					seekBar.postDelayed(progressTask, 1000);
				}
			}
		}
	};

	/**
	 * BroadcastReceiver to receive status information from AudioService.
	 * 
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Dispatches on the broadcast action. STATE_CHANGED drives the buttons, blinking and
		 * status text, and POSITION_CHANGED moves the seek bar and stores the position.
		 * TRACK_CHANGED reloads the screen for the new track, and ERROR shows the error label.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {

				String value = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
				
				// If the playlist doesn't match, reset the player state for <current> track, at its
				// saved position
				if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {

					resetSeekBar();
					restoreSavedProgress(getCurrentFilename());
					updateControlButtons(false);
					stopBlink();
					return;
				}

				// PlaybackState.valueOf needs the STATE extra to be the exact name of a constant;
				// a null or unknown value throws instead of being ignored.
				updateControlButtons(AudioService.PlaybackState.valueOf(value) == AudioService.PlaybackState.Playing);
				
				if (AudioService.PlaybackState.valueOf(value) == AudioService.PlaybackState.Playing) {
					refreshSeekBar();
					stopBlink();
					String file = getCurrentFilename();
					// getStatusOrDefault lets a specific cache state such as STREAMING or
					// DOWNLOADED win; the generic PLAYING label is used only when the cache
					// reports NONE.
					updateStatusText(getStatusOrDefault(file, CacheItem.CacheState.PLAYING));
				}
				else if (AudioService.PlaybackState.valueOf(value) == AudioService.PlaybackState.Paused) {
					startBlink();
					updateStatusText(CacheItem.CacheState.PAUSED);
				}

				else if (AudioService.PlaybackState.valueOf(value) == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlink();
					String file = getCurrentFilename();
					updateStatusText(getStatusOrDefault(file, CacheItem.CacheState.STOPPED));
				}

				else if (AudioService.PlaybackState.valueOf(value) == AudioService.PlaybackState.Preparing) {

					stopBlink();
					if (playlist != null) {
						AudioItem episodeItem = playlist.getItem(trackIndex);
						// Buffering is shown only for downloadable episodes that are not in the
						// cache and so must come over the network; otherwise the status text is
						// left as it was.
						if (episodeItem != null && episodeItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(episodeItem.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}

				if (AudioService.PlaybackState.valueOf(value) == AudioService.PlaybackState.Playing) {

					// Only a change to Playing re-evaluates the go-to-current-track item, since
					// that is when the service's current index may have moved away from the shown
					// track.
					updateGotoTrackItem();
				}

			}
			else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {

				// Position events are matched by file uri rather than by track index, so a
				// position for another episode never moves this seek bar.
				String uri2 = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (isCurrentFile(uri2)) {
					int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}

					// Update position in cache service
					if (audioCacheService != null) {
						// Storing each position as it arrives lets restoreSavedProgress return to
						// it after the track stops or the screen is rebuilt.
						audioCacheService.setProgress2(uri2, position);
					}

				}

			}

			else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not handled
			}

			else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex2 = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when the service holds this screen's
				// playlist and the index differs from the one shown.
				if (trackIndex2 != trackIndex && isPlaylistPlaying()) {

					// Update UI with new track info
					loadTrack(trackIndex2);
				}
			}

			else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				// The error label is shown only while this screen is bound to the audio service.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}

		}
	};

	private final class PlayClickListener implements View.OnClickListener {

		/**
		 * Plays using the mode read from preferences in onStart, not a fixed mode.
		 */
		public void onClick(View aButton) {

			playWithMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {

		public void onClick(View aButton) {

			pausePlayback();
		}
	}

	/**
	 * Reacts to FileDownloader progress, cancel and error broadcasts only for the shown episode.
	 * The FROM_URI extra must equal getCurrentFilename, and a missing or empty uri never matches.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFilename())) {

					long progress = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
					// With a known total it shows the x of y text and updates the bar. A total of
					// 0 means the length is unknown: only the downloaded amount is shown and the
					// bar is left untouched. The bar hides itself once the downloaded units reach
					// the total units.
					if (total > 0) {
						setStatusText(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// ProgressBar takes int values, so both long byte counts go through
						// toProgressUnits before being used as progress and max.
						int kbytesDownloaded = TimeFormatter.toProgressUnits(progress);
						int kbytesTotal = TimeFormatter.toProgressUnits(total);
						if (downloadProgressBar == null) {
							downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgressBar != null) {
							downloadProgressBar.setMax(kbytesTotal);
							downloadProgressBar.setProgress(kbytesDownloaded);
							downloadProgressBar.setVisibility(kbytesDownloaded < kbytesTotal ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					// Called on every progress event so the download and cancel menu items follow
					// the cache state as it changes.
					updateMenuItems();
				}
			}

			else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFilename())) {

					updateStatusText(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();

					updateMenuItems();
				}
			}

			else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {

				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFilename())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A non-empty ERROR_MESSAGE is shown inside the error_message format; an
						// absent or empty one falls back to the generic ERROR label.
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}

		}

	}

	/**
	 * BroadcastReceiver to receive status information from AudioCacheService.
	 * 
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles cache broadcasts for the shown episode. Most branches compare FROM_URI with
		 * getCurrentFilename, STATUS_CHANGE compares the FILE extra, and LOADED instead matches
		 * the cache file name against the shared file or this screen's merged file.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {

				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if (file != null && (file.equals("audio_cache.dat") || file.equals(MERGED_CACHE_FILE))) {
					updateMenuItems();
				}
			}

			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFilename())) {

					updateMenuItems();
				}
			}

			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFilename())) {

					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheItem.CacheState.DOWNLOADED);

					// Records DOWNLOADED in the cache. If the service is on this track and playing
					// or paused, its live position is stored together with the status; otherwise
					// only the status is set.
					if (url != null && audioCacheService != null && playlist != null) {

						// Save the downloaded state, with the play position if known
						int seekPosition = -1;
						// isCurrentTrackPlaying is false whenever the audio service is null, so
						// the calls after it run only with a bound service.
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							seekPosition = audioService.getCurrentPosition();
						}
						if (seekPosition != -1) {
							audioCacheService.setProgressAndStatus(url, seekPosition, CacheItem.CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}

			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {

				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFilename())) {

					// The deleted message stays for 4500 ms, then the status is recomputed. A live
					// playing or paused state wins; otherwise the cache's status is used for
					// whatever episode is shown at that later moment.
					setStatusText(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {

							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										updateStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentFilename()));
									}
								}
								else if (audioCacheService != null) {
									updateStatusText(audioCacheService.getStatus(getCurrentFilename()));
								}

								updateMenuItems();
							}

						}, 4500);
					}
					Toast.makeText(Podcast24289_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();

				}
			}

			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {

				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFilename())) {

					updateStatusText(CacheItem.CacheState.CANCELLED);

					updateMenuItems();
				}
			}

			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {

				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFilename())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
				}
			}

			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The new status is parsed with CacheState.valueOf, so STATUS must be a constant
				// name; a missing STATUS is skipped, but an unknown one throws.
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFilename())) {
					String s = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
					if (s != null) {
						CacheItem.CacheState statusNew = CacheItem.CacheState.valueOf(s);

						updateStatusText(statusNew);
						updateMenuItems();
					}
				}
			}

		}
	};

	/**
	 * Starts the service first so it keeps running after this screen unbinds, then binds if not
	 * yet bound. When already bound, no new onServiceConnected will come to refresh the seek bar,
	 * so it is refreshed here at once.
	 */
	private void startAudioService(Intent service) {

		startService(service);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshSeekBar();
		}

	}

	@Override
	protected void setContentView() {

		// Set content view from Android XML layout
		setContentView(R.layout.audio_episode_main);

	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor2, int toolbarColor2) {

		if (swatchColor2 != -1) {

			// Remember the swatch color
			swatchColor = swatchColor2;

			// Set the Podcast music controls strip to swatch color
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}

			// Set episode header background to swatch color
			LinearLayout story = (LinearLayout)findViewById(R.id.episode_header);
			if (story != null) {
				story.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColor(toolbarColor2);
	}

	private void applyToolbarColor(int toolbarColor2) {

		if (toolbarColor2 == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// 0 means the theme attribute did not resolve; toolbarColor then keeps its previous
			// value.
			if (resId != 0) {

				// resId is the ID of the resource specified by R.attr.toolbar_theme
				toolbarColor = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, resId));
			}
		}
		else {
			toolbarColor = toolbarColor2;
		}

		// Set the play arrow color
		ImageView playArrow = (ImageView)findViewById(R.id.play);
		if (playArrow != null) {
			playArrow.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the pause bar color
		ImageView pauseBar = (ImageView)findViewById(R.id.pause);
		if (pauseBar != null) {
			pauseBar.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Set seekbar time texts to toolbar color
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(toolbarColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(toolbarColor);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(toolbarColor);
		}

		// Set story track text color to toolbar color
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(toolbarColor);
		}

		// Set story date text color to toolbar color
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarColor);
		}

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24289_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast24289_activity_title);

		// Assign playback control event handlers
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of receiving a
			// new one.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing play, pause or the container opens the same context menu, built from
			// the shown episode's cache and playback state.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast24289");
		}
		if (savedInstanceState != null) {
			
			// Bundle.getInt yields 0 when the key is missing. The value restored here is what
			// onStart loads, since onStart prefers a trackIndex other than -1 over the intent's
			// TRACK_INDEX.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent activityIntent = getIntent();
			if (activityIntent != null) {
				int index = activityIntent.getIntExtra("TRACK_INDEX", -1);
				
				
				playlist = Podcast24289_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		
		// Bind Ad
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Stream type is music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 resolves the tint from the theme attribute; a later onToolbarSwatchReady call
		// may replace it.
		applyToolbarColor(-1);
		
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so it no longer toggles the time view after the screen is destroyed.
		blinkTimer.stop();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast24289_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A trackIndex kept from an earlier start or restored state wins over the intent's
			// TRACK_INDEX, so returning to the screen keeps the episode last shown.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}

			else {
				Intent activityIntent = getIntent();
				if (activityIntent != null) {
					int index = activityIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// Check for preference changes and load new values
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind the audio service

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// This intent is only used to bind; playback is started later with PLAY intents sent
			// through startAudioService.
			Intent service = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
			service.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind audio cache service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// Let service clean up if need be
			startService(intent);
			// BIND_IMPORTANT asks the system to give the cache service the same importance as this
			// client while the binding lasts.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {

			// Restore cache and merge files
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile(MERGED_CACHE_FILE);
		}

		// Register service receiver for Audio Player events
		if (audioReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			// With CATEGORY_DEFAULT in the filter, broadcasts with no category, or with only that
			// category, still match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register FileDownloader broadcast receiver
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		// Register service receiver for AudioCacheService
		if (cacheReceiver == null) {

			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// Update seek bar
		refreshSeekBar();

	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected void onStop() {
		// Saves the cache while audioCacheService may still be set, since it is nulled during the
		// unbind just below.
		super.onStop();

		// Save the cache state
		AudioCacheService.saveCache(this, audioCacheService);

		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these view references makes the next start look the views up again.
		statusTextView = null;
		seekBar = null;

	}

	/**
	 * Looks the view up only when the cached reference is null; returns null if the layout has no
	 * seek bar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		}
		return seekBar;
	}

	/**
	 * Seek bar progress in milliseconds, or 0 without a seek bar; playWithMode sends it as
	 * SEEK_TO, so playback starts where the bar shows.
	 */
	private int getSeekPosition() {

		int value = 0;
		if (getSeekBar() != null) {
			value = seekBar.getProgress();
		}
		return value;
	}

	/**
	 * When the service is prepared on this screen's playlist and track, it syncs max, progress and
	 * total time with the service and starts the one-second poll if playing. Otherwise it shows
	 * the position saved in the cache, or 0. It also installs the user seek listener and sets the
	 * play or pause button.
	 */
	private void refreshSeekBar() {
		// Always looks the view up again, unlike getSeekBar, so a view replaced since onStop is
		// picked up.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || getAudioService() == null) {
			return;
		}

		// <this> and service playlist may both be null
		boolean isSamePlaylist = false;
		if (playlist != null) {
			Playlist servicePlaylist = getAudioService().getPlaylist();
			isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
		}

		boolean isPlaying = false;
		if (isSamePlaylist && getAudioService().currentTrackIndex == trackIndex) {
			isPlaying = true;
		}

		// For example, prepared with duration 180000 and position 45000: max becomes 180000,
		// progress 45000, and the current and total texts come from formatMillis(45000) and
		// formatMillis(180000).
		if (getAudioService().isPrepared() && isPlaying) {

			seekBar.setMax(getAudioService().getDuration());
			int position = getAudioService().getCurrentPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			}

			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			// Set the total time text
			int duration = getAudioService().getDuration();
			String s = "0:00";
			if (duration > 0) {
				s = TimeFormatter.formatMillis(duration);
			}
			setTotalTimeText(s);

			if (getAudioService().isPlaying()) {
				seekBar.postDelayed(progressTask, 1000);
			}
		}
		else {
			AudioItem episode = null;
			if (playlist != null) {
				episode = playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && episode != null) {
				if (seekBar != null) {
					int progress = audioCacheService.getDownloadProgress(episode.uri);
					if (progress > 0) {
						// SeekBar clamps progress to its max, so the max is raised first when a
						// saved position exceeds it; with max 60000 and saved 90000, max becomes
						// 90000 before progress is set.
						if (seekBar.getMax() < progress) seekBar.setMax(progress);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			else {
				seekBar.setProgress(0);
			}

		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				// We handle position update from onProgressChanged event
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// Only user drags act here. The service seeks only when it is on this track, but the
			// time text and the cached position update regardless, so a position chosen while
			// stopped is where the next play starts.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				if (fromUser && getAudioService() != null) {
					boolean isSamePlaylist = false;
					if (playlist != null) {
						Playlist servicePlaylist = getAudioService().getPlaylist();
						isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
					}

					if (isSamePlaylist && getAudioService().currentTrackIndex == trackIndex) {
						getAudioService().seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatMillis(progress));

					if (audioCacheService != null) {
						audioCacheService.setProgress2(getCurrentFilename(), progress);
					}
				}

			}
		});

		// Pause shows only when the service is playing and is on this screen's track.
		updateControlButtons(getAudioService().isPlaying() && isPlaying);

	}

	/**
	 * Moves bar and time to zero but keeps the max; callers wanting the saved position call
	 * restoreSavedProgress right after.
	 */
	private void resetSeekBar() {

		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * true shows pause and makes the container pause on click; false shows play and makes it play.
	 * The two buttons are always set to opposite visibilities.
	 */
	private void updateControlButtons(boolean isplaying) {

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
			buttonsView.setOnClickListener(isplaying ? pauseClickListener : playClickListener);
		}

		// By default, the play button is displayed
		if (playButton != null) {
			playButton.setVisibility(isplaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isplaying ? View.VISIBLE : View.GONE);
		}

	}

	// Stops blinking the current time and leaves it shown
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Starts blinking the current time
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Caches the view on first use and does nothing if the layout lacks it.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void hideDownloadProgress() {

		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	private void setStatusText(String s) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(s);
		}
	}

	/**
	 * STOPPED and READY show an empty line, so an idle episode has no status text; every other
	 * state shows its label from getLabel.
	 */
	private void updateStatusText(CacheItem.CacheState status) {

		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusTextView.setText("");
			}
			else {
				statusTextView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Insert item into context menu if it is not there yet
	 * 
	 * @param menu
	 * @param id
	 * @param titleId
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		// Checking findItem first keeps each id in the menu at most once.
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		CacheItem.CacheState status;
		if (audioCacheService != null && playlist != null) {
			boolean isDownloadable = false;

			AudioItem episode = playlist.getItem(trackIndex);
			// This local flag means a downloadable kind of item not yet cached; the isDownloadable
			// method with the same name also checks the cache state.
			if (episode != null && episode.isDownloadable() && !audioCacheService.isCached(getCurrentFilename())) {
				isDownloadable = true;
			}
			if (isDownloadable) {

				if (downloadsEnabled && isDownloadable(getCurrentFilename())) {
					// Adds 'download and play' menu item
					addMenuItem(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);

					// Adds 'download' menu item
					addMenuItem(menu, DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isDownloadPending(getCurrentFilename())) {

					// Adds 'cancel download' menu item if download is pending
					addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// Adds 'stream' menu item
				boolean isStreamable = false;
				String file = getCurrentFilename();
				if (audioCacheService != null) {
					status = audioCacheService.getStatus(file);
					// Stream is offered unless the cache state is STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED; QUEUED or NONE therefore still allow it.
					if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED) {
						isStreamable = true;
					}
				}
				if (isStreamable) {
					addMenuItem(menu, STREAM, R.string.audio_context_menu_stream);
				}

				// Add Pause if <this> track is playing
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {

					addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
				}

				// Add Stop if <this> track is playing or paused
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null) {

				// Add Play if <this> track is NOT playing
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
				}
			}
			else {
				// Add Play if <this> track is NOT playing
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
				}

				// Add Pause if <this> track is playing
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {

					addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
				}

				// Add Stop if <this> track is playing or paused
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {

					addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
				}
			}

			// Adds 'rewind' menu item if the position is past the start
			if (seekBar != null && seekBar.getProgress() > 0) {

				addMenuItem(menu, REWIND, R.string.audio_context_menu_rewind);
			}

			// Delete is offered for any cached file, without the downloadable check that the
			// options menu applies.
			if (audioCacheService.isCached(getCurrentFilename())) {

				// Adds 'delete' menu item if episode is cached
				addMenuItem(menu, DELETE, R.string.audio_context_menu_delete);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case PLAY: {
				playWithMode(playMode);
				break;
			}

			case PAUSE: {

				// Pause <this> track if it is playing

				if (isCurrentTrackPlaying()) {
					// Ignores the request unless the service is on this screen's playlist and
					// track.
					pausePlayback();
				}
				return true;
			}

			case STOP: {

				// STOP is sent whenever the service holds this screen's playlist, even if it is on
				// a different track of it.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			case REWIND: {

				if (isPlaylistPlaying()) {

					if (isCurrentTrackPlaying()) {
						// The service seeks to 0 only when it is on this track, but the shown
						// episode's cached position is reset to 0 whenever the service holds this
						// playlist.
						getAudioService().seekTo(0);
					}

					// Update position in cache service
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null) {
								audioCacheService.setProgress2(item2.uri, 0);
							}
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}

			case STREAM: {
				playWithMode(PlayerType.STREAM);
				break;
			}

			case DOWNLOAD: {
				if (audioCacheService != null) {
					// Without a bound cache service the request goes as a DOWNLOAD intent, which
					// also starts the service; AUTOPLAY false asks for download only.
					audioCacheService.download(getCurrentFilename(), false);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilename());
					downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}

			case DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						// The generated id goes into buildPlayIntent along with playlist, track
						// and title, and the resulting PendingIntent is handed to the cache
						// service as the autoplay target.
						int notificationId = IdGenerator.nextId();
						PendingIntent notifyIntent = Podcast24289.buildPlayIntent(Podcast24289_Episode.this, playlist, trackIndex, episode.title, notificationId);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFilename(), false, true, notifyIntent);
						}
						else
						{
							// The autoplay intent plays the podcast after the download is completed
							Intent downloadIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilename());
							downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", notifyIntent);
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;
			}

			case CANCEL_DOWNLOAD: {
				// Cancel has no intent fallback; without a bound cache service it does nothing.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFilename());
				}
				return true;
			}
			case DELETE: {

				if (audioCacheService != null) {
					// Like download, delete falls back to a DELETE intent when the cache service
					// is not bound.
					audioCacheService.deleteFile(getCurrentFilename());
				}
				else {
					Intent deleteIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilename());
					startService(deleteIntent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shows the item only when the service holds this playlist and the playlist's current index
	 * differs from the shown track. For example, current index 3 with trackIndex 1 makes it
	 * visible. The menu is invalidated only when visibility really changes, so the frequent state
	 * broadcasts do not rebuild it each time.
	 */
	private void updateGotoTrackItem() {

		if (gotoCurrentTrackItem != null) {

			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean shouldBeVisible = false;

			if (getAudioService() != null && trackIndex != -1 && isPlaylistPlaying()) {

				boolean isSameTrack = false;
				if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
					isSameTrack = true;
				}

				// It is visible for <this> playlist when not on the same track
				if (!isSameTrack) {
					shouldBeVisible = true;
				}

			}

			if (isVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);

				// Items visibility has changed, call supportInvalidateOptionsMenu
				// to redraw the menu bar
				supportInvalidateOptionsMenu();
			}

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {

			if (playlist == null || audioService == null) {
				gotoCurrentTrackItem.setVisible(false);
			}
			else {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// <gotoCurrentTrackItem> is visible for the current playlist
				// if track does not match
				int currentTrack = playlist.getCurrentIndex();
				// For example, with the same playlist and shown track 2, current index 4 makes it
				// visible, while current index 2 or -1 hides it.
				gotoCurrentTrackItem.setVisible(isSamePlaylist && (currentTrack != -1) && (currentTrack != trackIndex));
			}
		}

		// Set item visibility according to state
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String file = getCurrentFilename();
			boolean isDownloadable = false;

			AudioItem episode = playlist.getItem(trackIndex);
			if (episode != null && episode.isDownloadable() && !audioCacheService.isCached(file)) {
				isDownloadable = true;
			}

			if (downloadItem != null) {
				// Download and cancel require an episode that is downloadable and not yet cached;
				// delete requires a downloadable episode that is cached.
				downloadItem.setVisible(isDownloadable && isDownloadable(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(file));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(episode != null && episode.isDownloadable() && audioCacheService.isCached(getCurrentFilename()));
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// Jumps the screen to the playlist's current track, with a toast when there is none or
			// no playlist at all.
			case R.id.goto_current_track: {

				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFilename(), false);
				}
				else {
					Intent downloadIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilename());
					downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFilename());
				}
				return true;
			}
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFilename());
				}
				else {
					Intent deleteIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilename());
					startService(deleteIntent);
				}
				return true;

			case R.id.share: {
				// Builds the text as title, then author, album and date in parentheses, then the
				// uri, skipping absent or unparsable parts. For example, title T, author A, no
				// album and a parsed date give T (A, date) U; with none of the three it is T U.
				// Without a playlist the activity title is shared; with a playlist but no item the
				// text is empty.
				String explanation = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem podcastItem = playlist.getItem(trackIndex);
					if (podcastItem != null) {
						String itemText = podcastItem.title;
						String author = podcastItem.artist;
						String album = podcastItem.album;
						String pubDate = podcastItem.date;

						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						if (hasAuthor || hasAlbum || hasPubDate) {
							itemText += " (";

							if (hasAuthor) {
								itemText += author;
								if (hasAlbum) {
									itemText += ", " + album;
								}
								if (hasPubDate) {
									Date d = DateParser.parse(pubDate);
									if (d != null) {
										itemText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								itemText += album;
								if (hasPubDate) {
									Date d = DateParser.parse(pubDate);
									if (d != null) {
										itemText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}

							else if (hasPubDate) {
								Date d = DateParser.parse(pubDate);
								if (d != null) {
									itemText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemText += ")";
						}
						itemText += " ";
						itemText += podcastItem.uri;
						explanation = itemText;
					}
					title = explanation;
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The composed text is wrapped by the listening_to format before it goes to the
				// system share chooser.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(sendIntent);
				break;

			}
			// Same rewind rules as the context menu: the service seeks only on this track, and the
			// cache position resets whenever the playlist matches.
			case R.id.rewind: {

				if (isPlaylistPlaying()) {

					if (isCurrentTrackPlaying()) {
						getAudioService().seekTo(0);
					}

					// Update position in cache service
					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(trackIndex);
							if (item2 != null) {
								audioCacheService.setProgress2(item2.uri, 0);
							}
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
				}
				return true;
			}

			// Same rule as the context menu STOP: sent whenever the service holds this screen's
			// playlist.
			case R.id.stop: {

				if (isPlaylistPlaying()) {
					Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			}

			case R.id.preferences:
				Intent prefs = new Intent(Podcast24289_Episode.this, PodcastPreferences.class);
				startActivity(prefs);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null) {
			setIntent(intent);

			Playlist playlist = Podcast24289_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	public void onBackPressed() {

		this.finish();
		super.onBackPressed();
	}

	/**
	 * Load the UI with the specified track
	 * 
	 * @param index
	 *            Index of the Episode selected, starting with 0.
	 */
	private void loadTrack(int index) {
		// An index for which the playlist has no item changes nothing, not even trackIndex.
		// Otherwise trackIndex is set first, because getCurrentFilename and the status helpers
		// called below read it.
		String title = "";
		String description = "";
		String dateString = "";
		String artist = "";
		int estimatedDurationSeconds = 0;

		if (playlist != null) {

			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				title = item.title;
				description = item.description;
				artist = item.artist;
				estimatedDurationSeconds = item.duration;

				if (item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser.parse(item.date);
					Date now = new Date();
					if (pubDate != null) {
						// Shows the date relative to now at minute resolution with abbreviated
						// units; a date that does not parse is shown as its raw text.
						dateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateString = item.date;
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shows a 1-based position; index 0 in a 12-item playlist fills the x_of_y
					// format with 1 and 12.
					String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(s);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					// Only a null description is replaced by the no_description text; an empty one
					// is shown as it is.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionTextView.setText(description);
				}

				TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				/*
				 * Update cache status text and total time text
				 */
				refreshCacheStatus(item.uri);

				// Hide download progress bar if the episode is not downloading
				String file = getCurrentFilename();
				CacheItem.CacheState status = getStatusOrDefault(file, CacheItem.CacheState.NONE);

				// The download bar stays only while the cache reports DOWNLOADING; a missing
				// status defaults to NONE and hides it.
				if (status != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Update total play time text
				if (item.duration > 0) {
					String smptedTime = TimeFormatter.formatSeconds(item.duration);
					setTotalTimeText(smptedTime);

					// Set SeekBar max to total time in milliseconds
					SeekBar seek = getSeekBar();
					if (seek != null) {
						seekBar.setMax(estimatedDurationSeconds * 1000);
					}
				}

				// Restore position from cache state
				restoreSavedProgress(item.uri);

				updateGotoTrackItem();
				updateMenuItems();

				// Applies the service's current playback state to the newly shown track, as the
				// STATE_CHANGED handler does, without first checking which track the service is
				// on; refreshSeekBar still uses the live position only for this track.
				if (audioService != null) {
					updateControlButtons(audioService.isPlaying());
					
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Playing) {

						refreshSeekBar();
						stopBlink();
						file = getCurrentFilename();
						status = getStatusOrDefault(file, CacheItem.CacheState.PLAYING);
						updateStatusText(status);
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						status = CacheItem.CacheState.PAUSED;
						updateStatusText(status);
					}

					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						restoreSavedProgress(item.uri);
						stopBlink();
						file = getCurrentFilename();
						status = getStatusOrDefault(file, CacheItem.CacheState.STOPPED);
						updateStatusText(status);
					}

					else if (playbackState == AudioService.PlaybackState.Preparing) {

						stopBlink();
						if (playlist != null) {
							AudioItem episodeItem = playlist.getItem(trackIndex);
							if (episodeItem != null && episodeItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(episodeItem.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				/*
				 * Analytics label for this Podcast (built but not sent)
				 */
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");

			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate() if the activity is
		// re-created.
		savedInstanceState.putInt("Track", trackIndex);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * NONE from the cache, or no bound cache, yields the given default. For example, cache
	 * DOWNLOADED with default PLAYING returns DOWNLOADED, and cache NONE returns PLAYING.
	 */
	private CacheItem.CacheState getStatusOrDefault(String file, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(file);
		}
		if (status == CacheItem.CacheState.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * A null or empty name never matches, so broadcasts are ignored while no episode is shown.
	 */
	private boolean isCurrentFile(String file) {
		return (file != null) && (file.length() > 0) && file.equals(getCurrentFilename());
	}

	/**
	 * True whenever a bound service holds this playlist with its current index on this track,
	 * whether playing, paused or stopped; callers check isPlaying or isPaused separately when that
	 * matters.
	 */
	private boolean isCurrentTrackPlaying() {
		return getAudioService() != null && playlist != null && playlist.isSamePlaylist(getAudioService().getPlaylist()) && getAudioService().currentTrackIndex == trackIndex;
	}

	/**
	 * True whenever a bound service holds the same playlist, in any playback state and on any
	 * track.
	 */
	private boolean isPlaylistPlaying() {
		return getAudioService() != null && playlist != null && playlist.isSamePlaylist(getAudioService().getPlaylist());
	}

	/**
	 * False without a cache service, and false while queued, downloading, downloaded or playing; a
	 * state such as CANCELLED or ERROR allows a new download.
	 */
	private boolean isDownloadable(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(file);
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * A download counts as pending while it is QUEUED or DOWNLOADING; false without a cache
	 * service.
	 */
	private boolean isDownloadPending(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(file);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Local files and assets play directly, while live streams and non-downloadable items return
	 * without playing. Other items need the cache service, then play from the cache if cached,
	 * stream when the mode is STREAM, or start a download. Each play path sends the seek bar
	 * position as SEEK_TO and stores it in the cache when that service is bound.
	 */
	private void playWithMode(PlayerType playerType) {

		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The playlist and player type 2 are pushed into a bound service before any branch, so
		// TRACK_INDEX in the PLAY intent refers to this playlist.
		if (getAudioService() != null) {
			getAudioService().setPlaylist(playlist);
			getAudioService().playerType = 2;
			getAudioService().setActive(true);
		}

		AudioItem episode = playlist.getItem(trackIndex);
		if (episode == null) {
			return;
		}

		if (episode.isLocalFile() || episode.isAsset()) {

			// Local content is played directly
			Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.setProgress2(episode.uri, position);
			}
			updateStatusText(CacheItem.CacheState.PLAYING);
			startAudioService(serviceIntent);
			return;
		}

		if (episode.isLiveStream() || !episode.isDownloadable()) {
			return;
		}

		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isCached(episode.uri)) {

			// Play the cached file
			Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
			audioCacheService.setProgress2(episode.uri, position);
			// The label is STREAMING only if the service is already on this episode's uri and
			// streaming it; otherwise PLAYING.
			updateStatusText(getAudioService() != null && isCurrentFile(getAudioService().getCurrentItem().uri) && getAudioService().isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAudioService(serviceIntent);
			return;
		}

		if (playerType == PlayerType.STREAM) {

			// Stream the episode
			Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
			audioCacheService.setProgress2(episode.uri, position);
			// Here the default is STREAMING, unless the service is already on this episode and
			// playing it from a local file.
			updateStatusText(getAudioService() != null && isCurrentFile(getAudioService().getCurrentItem().uri) && getAudioService().isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAudioService(serviceIntent);
			return;
		}

		if (isDownloadable(episode.uri)) {

			// Download the episode and play it when done
			String uri = episode.uri;
			if (uri != null && uri.length() > 0) {
				// A download needs external storage; without it a toast says so, and a download
				// call that returns false gets its own toast.
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress2(episode.uri, getSeekPosition());
					if (!audioCacheService.download(uri, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Pauses only when the service holds this playlist on this track. PAUSED is written to the
	 * cache before the PAUSE intent is sent.
	 */
	private void pausePlayback() {

		boolean isPlaying = false;
		if (getAudioService() != null && playlist != null) {
			isPlaying = playlist.isSamePlaylist(getAudioService().getPlaylist()) && getAudioService().currentTrackIndex == trackIndex;
		}
		if (isPlaying) {

			if (audioCacheService != null) {

				// Save status as PAUSED in cache service
				audioCacheService.setStatus(getCurrentFilename(), CacheItem.CacheState.PAUSED);
			}

			// Pause the audio service
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * A saved position of 0 or less leaves the bar unchanged, so callers wanting zero reset the
	 * bar first, as the STATE_CHANGED mismatch branch does.
	 */
	private void restoreSavedProgress(String file) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getDownloadProgress(file);
			if (progress > 0) {
				if (getSeekBar() != null) {
					if (seekBar.getMax() < progress) seekBar.setMax(progress);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			}
		}

	}

	/**
	 * Update status text from the AudioCacheService status of the episode.
	 * 
	 * @param uri
	 */
	private void refreshCacheStatus(String uri) {
		// Without a bound cache service the status text is left as it is.
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uri);
			updateStatusText(status);
		}
	}

	/**
	 * Flips only items whose visibility differs and invalidates the menu once if any changed, so
	 * the many broadcast handlers that call it do not force needless rebuilds. Without a cache
	 * service or playlist, all three items are hidden.
	 */
	private void updateMenuItems() {
		boolean isChanged = false;

		if (audioCacheService != null && playlist != null) {
			String file = getCurrentFilename();
			AudioItem episode = playlist.getItem(trackIndex);

			boolean isDownloadable = episode != null && episode.isDownloadable() && !audioCacheService.isCached(file);

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean isVisibleAfter = isDownloadable && isDownloadable(file);

				if (isVisible != isVisibleAfter) {
					downloadItem.setVisible(isVisibleAfter);
					isChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();

				CacheItem.CacheState status = CacheItem.CacheState.NONE;
				if (audioCacheService != null) {
					status = audioCacheService.getStatus(file);
				}
				// Unlike onPrepareOptionsMenu, cancel here shows only while DOWNLOADING, not while
				// QUEUED.
				boolean isVisibleAfter = isDownloadable && status == CacheItem.CacheState.DOWNLOADING;
				if (isVisible != isVisibleAfter) {
					cancelDownloadItem.setVisible(isVisibleAfter);
					isChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean isVisibleAfter = episode != null && episode.isDownloadable() && audioCacheService.isCached(getCurrentFilename());
				if (isVisible != isVisibleAfter) {
					deleteItem.setVisible(isVisibleAfter);
					isChanged = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				isChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				isChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				isChanged = true;
			}
		}

		if (isChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The shown episode's uri, which keys every cache call and broadcast match, or an empty string
	 * when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFilename() {
		String file = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null){
				file = item.uri;
			}
		}
		return file;
	}

	private AudioService getAudioService() {

		return audioService;
	}

}
