/*
 * Displays one episode of the current podcast playlist and drives its playback, streaming and
 * download through two bound services, an audio player and an audio cache. onStart takes the
 * playlist, loads the chosen track, binds both services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds the services and unregisters the receivers. The
 * service connections and receivers write into shared fields (mAudioService, mCacheService,
 * mPlaylist, mCurrentTrack), and the UI helpers read those fields to update the seek bar, time
 * texts, status line, play and pause buttons, and menu items. Seek positions are in milliseconds
 * and are written to the cache service per file URI with setProgress2.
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

import com.mivorio.dev381207.app648057.CacheItem.CacheState;

import java.util.Date;

/**
 * Shows a single podcast episode with playback, streaming and download controls.
 */
public class Podcast30275_Episode extends MivorioActivity {

	/**
	 * Mirrors the audio service's local broadcasts on screen. It is registered in onStart and
	 * unregistered in onStop, so it runs only while the activity is started. It acts on state,
	 * position, track and error actions, and any other action matches none of its branches.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must hold the exact name of a PlaybackState constant, because
				// valueOf below accepts no other string.
				String stateName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
				// Only player type 2 counts, which is the type this screen sets on the service.
				// The state applies only when the service's current index is the shown track and
				// the broadcast item is the playlist's current item. Anything else shows this
				// track as not playing, at its saved position.
				if (playerType == 2 && mPlaylist != null && currentItem != null &&
						mPlaylist.getCurrentIndex() == mCurrentTrack && currentItem.isSameAs(mPlaylist.getCurrentItem())) {
					// When this branch is taken, the service's current index equals the shown
					// track, so updateGotoCurrentItem hides the go-to-current item if it was
					// visible.
					updatePlaybackState(AudioService.PlaybackState.valueOf(stateName));
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					// resetSeekBar zeroes the bar and the time text first. restoreSavedProgress
					// then moves the bar only if the cache holds a position above zero, so a track
					// with no saved position shows 0:00.
					resetSeekBar();
					restoreSavedProgress(getCurrentFileUri());
					updateControlButtons(false);
					// Blinking restarts here. Among the playback states, only Paused stops it.
					startTextBlink();
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				// Position broadcasts for any other file are ignored, including every broadcast
				// when no item is loaded, because the current URI is then empty.
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					// update seekbar
					if (getSeekBar() != null) {
						// Positions are in milliseconds, matching the seek bar max set from
						// duration * 1000, from getDuration or from a saved position past it.
						mSeekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}
					// The position is also recorded through setProgress2, the same call the seek
					// bar listener, rewind and playTrack use to store a position for the file.
					if (mCacheService != null)
						mCacheService.setProgress2(file, seekPosition);
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows a track change only while its playlist is the one the service
				// is playing. Otherwise a track change made elsewhere leaves the shown episode
				// unchanged.
				int currentTrackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
				if (currentTrackIndex != mCurrentTrack && isPlaylistActive())
					loadTrack(currentTrackIndex);
			} else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (mAudioService != null)
					showCacheStatus(CacheState.ERROR);
			}
		}
	}

	/**
	 * Attached to the pause button, and also to the whole button row while playing (see
	 * updateControlButtons).
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Plays in the default play mode, which onStart reads from the podcast preferences into
	 * mPlayerType.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(mPlayerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Reacts to cache-service broadcasts. Every branch except LOADED acts only when the
	 * broadcast's URI equals the shown episode's URI. LOADED is matched by cache file name
	 * instead.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				// Only the two cache file names that onStart and the cache connection select and
				// merge count. Loads of any other cache file are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30275_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileFrom = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				// getCurrentFileUri returns an empty string when no item is loaded, and the length
				// check rejects an empty extra, so an unloaded screen never matches.
				if (fileFrom != null && fileFrom.length() > 0 && fileFrom.equals(getCurrentFileUri())) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileFrom = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0 && fileFrom.equals(getCurrentFileUri())) {
					// The steps run in order: hide the progress bar, refresh the menu, show the
					// downloaded status, then store the position together with the downloaded
					// status.
					hideDownloadProgress();
					updateCacheMenuItems();
					showCacheStatus(CacheState.DOWNLOADED);
					// store the playback position together with the downloaded status
					saveDownloadedProgress(fileFrom);
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
				String fileFrom = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0 && fileFrom.equals(getCurrentFileUri())) {
					// The deleted message stays visible for 4.5 seconds, after which the delayed
					// runnable below replaces it.
					setStatusText(context.getString(R.string.status_deleted));
					// after delay revert to status based on current audio status
					if (mUiHandler != null) {
						// The runnable runs 4500 ms later, when services may already be unbound.
						// It therefore reads the fields again. If neither service is bound, it
						// only refreshes the menu items, and updateCacheMenuItems then hides all
						// three.
						mUiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mAudioService != null) {
									// The shown status is chosen in this order: playing, then
									// paused, then whatever the cache service reports for the
									// current file.
									if (mAudioService.isPlaying())
										showCacheStatus(CacheState.PLAYING);
									else if (mAudioService.isPaused())
										showCacheStatus(CacheState.PAUSED);
									else if (mCacheService != null)
										showCacheStatus(mCacheService.getStatus(getCurrentFileUri()));
								} else {
									if (mCacheService != null)
										showCacheStatus(mCacheService.getStatus(getCurrentFileUri()));
								}
								updateCacheMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast30275_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
							.show();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileFrom = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0 && fileFrom.equals(getCurrentFileUri())) {
					showCacheStatus(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
				String fileFrom = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0 && fileFrom.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					// A non-empty error text from the cache service replaces the generic error
					// label. A missing or empty text falls back to the ERROR state label.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
					// A missing status extra is skipped. Any non-null value must name a CacheState
					// constant for valueOf to accept it.
					String status = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
					if (status != null) {
						CacheState state = CacheState.valueOf(status);
						showCacheStatus(state);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Shows byte-level progress, cancellation and errors for the download of the shown episode.
	 * Completion is shown through the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts
	 * in AudioCacheServiceReceiver.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileFrom = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0 && fileFrom.equals(getCurrentFileUri())) {
					long downloadProgress = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0L);
					long downloadTotal = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0L);
					// A total of zero or less means the size is unknown. In that case only the
					// received byte count is shown, and the progress bar is not touched.
					if (downloadTotal > 0) {
						setStatusText(TimeFormatter.formatByteProgress(context, downloadProgress, downloadTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through toProgressUnits because ProgressBar takes
						// int values. showDownloadProgress hides the bar once progress reaches the
						// maximum.
						showDownloadProgress(TimeFormatter.toProgressUnits(downloadProgress), TimeFormatter.toProgressUnits(downloadTotal));
					} else
						setStatusText(TimeFormatter.formatBytes(context, downloadProgress, context.getString(R.string.downloading_x_bytesize)));
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileFrom = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0 && fileFrom.equals(getCurrentFileUri())) {
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileFrom = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fileFrom != null && fileFrom.length() > 0 && fileFrom.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Static, so it is shared by every instance. When false, the download entries are left out of
	 * the context menu and hidden in the options menu.
	 */
	private static boolean sDownloadsEnabled = true;
	/**
	 * Static helper used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	private AudioService mAudioService;
	/**
	 * Set once the connection delivers a service object. mAudioBindReq marks that bindService has
	 * been called. onStart binds only when both are false, and onStop unbinds when either one is
	 * set.
	 */
	private boolean mAudioBound;
	private boolean mAudioBindReq;
	private AudioCacheService mCacheService;
	/**
	 * Works the same way as the audio flags, for the cache service connection.
	 */
	private boolean mCacheServiceBound;
	private boolean mCacheServiceBindReq;
	private AudioServiceReceiver mAudioServiceReceiver;
	private FileDownloaderReceiver mFileDownloaderReceiver;
	private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
	/**
	 * The playlist being shown. The audio connection may replace it with the service's own
	 * instance when isSamePlaylist says the two match.
	 */
	private Playlist mPlaylist;
	/**
	 * Stays -1 until onCreate resolves it. loadTrack passes it to getActivityName.
	 */
	int mActivityId = -1;
	/**
	 * Index into mPlaylist, or -1 before any track is loaded. It is saved under "Track" in
	 * onSaveInstanceState.
	 */
	private int mCurrentTrack = -1;
	/**
	 * The four menu item fields are captured in onCreateOptionsMenu and are null until the options
	 * menu exists, so every use checks them first.
	 */
	private MenuItem mGotoCurrentItem;
	private MenuItem mDownloadItem;
	private MenuItem mCancelDownloadItem;
	private MenuItem mDeleteItem;
	private LocalBroadcastManager mLocalBroadcast;

	private boolean mShareEnabled = true;
	/**
	 * Starts as STREAM and is overwritten in each onStart from the stored default play mode.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	private TextView mCurrentTimeText;

	private TextView mTotalTimeText;

	private SeekBar mSeekBar;

	private TextView mStatusText;

	private ProgressBar mDownloadProgress;

	private ImageButton mPlayButton;

	private ImageButton mPauseButton;

	private View mButtons;
	// default foreground color, replaced once the toolbar theme is known
	private int mForegroundColor = -536870913;

	/**
	 * Alternates on every blink tick and decides the visibility set on the next tick.
	 */
	private boolean mBlinkVisible;
	/**
	 * Created with the activity and used for the delayed status revert after a file is deleted.
	 */
	private final Handler mUiHandler = new Handler();
	private int mToolbarColor;
	private PlayClickListener mPlayClickListener = new PlayClickListener();
	private PauseClickListener mPauseClickListener = new PauseClickListener();

	/**
	 * Each tick flips the current-time text between visible and invisible. startTextBlink and
	 * stopTextBlink start and stop the timer, and onDestroy stops it.
	 */
	private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (mCurrentTimeText != null) {
				// toggle the current time text so that it blinks
				mCurrentTimeText.setVisibility(mBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag starts false, so the first tick hides the text and the second tick
				// shows it again.
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	/**
	 * Polls the audio service once a second and copies its position to the seek bar while the
	 * service is on the shown track. It reschedules itself through the seek bar only while the
	 * service is playing, so a pause or stop ends the loop. syncPlaybackUi starts it.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			// onStop sets mSeekBar to null, so any tick still pending after that does nothing and
			// does not reschedule.
			if (mSeekBar != null && mAudioService != null && (mAudioService.isPlaying() || mAudioService.isPaused())) {
				if (isCurrentTrackActive()) {
					int position = mAudioService.getCurrentPosition();
					// A position of zero or less is shown as 0:00 with the bar at its start.
					if (position > 0) {
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						mSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (mAudioService.isPlaying())
					mSeekBar.postDelayed(mProgressUpdater, 1000L);
			}
		}
	};

	/**
	 * True when both services' playlists match according to isSamePlaylist, whichever track each
	 * one points at. It is false while the audio service is unbound.
	 */
	private boolean isPlaylistActive() {
		return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
	}

	/**
	 * Compares a file with the shown episode's URI. Null and empty values never match.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
	}

	/**
	 * Inflates the control stub and wires the play button, pause button and button row to click
	 * listeners and context menus. The playlist-dependent loads below run only if mPlaylist is
	 * already set; otherwise onStart loads the track.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocalBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30275_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id declared in the inflated layout instead of replacing it with a
			// stub-assigned id.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(mPlayClickListener);
			registerForContextMenu(mPlayButton);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(mPauseClickListener);
			registerForContextMenu(mPauseButton);
		}

		if (mButtons == null) {
			mButtons = findViewById(R.id.buttons);
		}
		if (mButtons != null) {
			registerForContextMenu(mButtons);
		}

		// Resolved once per instance; later calls keep the existing value.
		if (mActivityId == -1) {
			mActivityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30275");
		}

		// Restore the previous state
		if (savedInstanceState != null) {
			// getInt returns 0 when "Track" is absent from the bundle.
			mCurrentTrack = savedInstanceState.getInt("Track");

			if (mPlaylist != null && mCurrentTrack != -1) {
				loadTrack(mCurrentTrack);
			}
		}

		// If the track hasn't been set then it will be set in onStart()
		if (mPlaylist != null && mCurrentTrack == -1) {
			Intent startIntent = getIntent();
			if (startIntent != null) {
				int track = startIntent.getIntExtra("TRACK_INDEX", -1);
				// Takes the playlist manager's current playlist before loading the launching
				// intent's TRACK_INDEX.
				mPlaylist = Podcast30275_PlaylistManager.getCurrentPlaylist();
				loadTrack(track);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// set volume control stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyForegroundColor to derive the color from the toolbar theme instead of using
		// a given color.
		applyForegroundColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// save current track
		super.onSaveInstanceState(outState);
		// onCreate reads this value back and reloads the track once a playlist is available.
		outState.putInt("Track", mCurrentTrack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the banner into the same container that onCreate fills.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
		return getString(R.string.Podcast30275_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Builds the context menu for the play button, pause button and button row from the current
	 * cache and playback state. With no bound cache service or no playlist, only the header is
	 * set. A missing, non-remote or cached item gets play, pause and stop entries. An uncached
	 * remote item gets download, cancel and stream entries plus pause and stop. Rewind and delete
	 * are checked after either branch.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (mCacheService == null || mPlaylist == null) {
			return;
		}

		AudioItem item = mPlaylist.getItem(mCurrentTrack);
		// The first branch covers three cases: no item at the index, an item that is not remote,
		// or a file the cache already holds.
		if (item == null || !item.isRemote() || mCacheService.isCached(getCurrentFileUri())) {
			// cached
			if (mAudioService == null) {
				// no service
				if (!(isCurrentTrackActive() && mAudioService.isPlaying())) {
					// Without a service, isCurrentTrackActive returns false. The condition
					// therefore always holds, so Play is the only entry here, and the isPlaying
					// call after && is never reached.
					addMenuItem(menu, IDM_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				// service available
				if (!(isCurrentTrackActive() && mAudioService.isPlaying()))
					addMenuItem(menu, IDM_PLAY, R.string.audio_context_menu_play);
				// Pause appears only while this track plays. Stop also appears while it is paused.
				if (isCurrentTrackActive() && mAudioService.isPlaying())
					addMenuItem(menu, IDM_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentTrackActive() && (mAudioService.isPlaying() || mAudioService.isPaused()))
					addMenuItem(menu, IDM_STOP, R.string.audio_context_menu_stop);
			}
		} else {
			// not cached
			if (sDownloadsEnabled && isDownloadable(getCurrentFileUri())) {
				// These entries need downloads enabled and a status other than queued,
				// downloading, downloaded or playing. States such as CANCELLED or ERROR still
				// allow a download.
				addMenuItem(menu, IDM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, IDM_DOWNLOAD, R.string.audio_context_menu_download);
			}
			// Cancel appears only while the file is QUEUED or DOWNLOADING.
			if (isQueuedOrDownloading(getCurrentFileUri()))
				addMenuItem(menu, IDM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

			// can stream?
			boolean canStream = false;
			String fileUri = getCurrentFileUri();
			if (mCacheService != null) {
				CacheState status = mCacheService.getStatus(fileUri);
				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused. For example, a file in the QUEUED state may be streamed while
				// it waits to download.
				canStream =
						status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED
								&& status != CacheState.PLAYING && status != CacheState.PAUSED;
			}
			if (canStream)
				addMenuItem(menu, IDM_STREAM, R.string.audio_context_menu_stream);

			if (isCurrentTrackActive() && mAudioService.isPlaying())
				addMenuItem(menu, IDM_PAUSE, R.string.audio_context_menu_pause);
			if (isCurrentTrackActive() && (mAudioService.isPlaying() || mAudioService.isPaused()))
				addMenuItem(menu, IDM_STOP, R.string.audio_context_menu_stop);
		}

		// Rewind needs a seek position above zero, whether live or restored from the cache.
		if (mSeekBar != null && mSeekBar.getProgress() > 0)
			addMenuItem(menu, IDM_RESET, R.string.audio_context_menu_rewind);

		// mCacheService cannot be null at this point, because the method returned earlier when it
		// was.
		if (mCacheService.isCached(getCurrentFileUri()))
			addMenuItem(menu, IDM_DELETE, R.string.audio_context_menu_delete);
	}

	/**
	 * Skips an id already present, so each entry appears at most once per build.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, 0, titleId);
	}

	/**
	 * Returns false without a cache service. Otherwise it is true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if (mCacheService == null)
			return false;
		CacheState status = mCacheService.getStatus(fileUri);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	/**
	 * Returns false without a cache service. Otherwise any state other than the four listed counts
	 * as downloadable.
	 */
	private boolean isDownloadable(String fileUri) {
		if (mCacheService == null)
			return false;
		CacheState status = mCacheService.getStatus(fileUri);
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED
				&& status != CacheState.PLAYING;
	}

	/**
	 * Context-menu ids 11 to 19. They are matched in onContextItemSelected and only need to be
	 * distinct from each other.
	 */
	private static final int IDM_DOWNLOAD_AND_PLAY = 11;
	private static final int IDM_DOWNLOAD = 12;
	private static final int IDM_CANCEL_DOWNLOAD = 13;
	private static final int IDM_STREAM = 14;
	private static final int IDM_PLAY = 15;
	private static final int IDM_PAUSE = 16;
	private static final int IDM_STOP = 17;
	private static final int IDM_RESET = 18;
	private static final int IDM_DELETE = 19;

	/**
	 * Most cases return true directly. Stream, play, and a download-and-play that finds an item
	 * use break instead, which leads to the analytics title lookup after the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case IDM_DOWNLOAD:
			if (mCacheService != null) {
				// With the cache service bound, the download goes through the service object.
				// Otherwise an intent starts AudioCacheService with the URI and autoplay set to
				// false.
				mCacheService.download(getCurrentFileUri(), false);
			} else {
				Intent intent =
						new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case IDM_DOWNLOAD_AND_PLAY:
			if (mPlaylist != null) {
				AudioItem audioItem = mPlaylist.getItem(mCurrentTrack);
				if (audioItem != null) {
					// A new request code from IdGenerator goes into the PendingIntent built for
					// this playlist, track and title. That PendingIntent is passed with the
					// download as its autoplay intent.
					int requestCode = IdGenerator.nextId();
					PendingIntent autoplayIntent = Podcast30275.buildPlayPendingIntent(this, mPlaylist, mCurrentTrack, audioItem.title, requestCode);
					if (mCacheService != null) {
						mCacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
					} else {
						Intent intent =
								new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
					// break leads to the shared analytics lookup. When the playlist or the item is
					// missing, the case returns true without it.
					break;
				}
			}
			return true;
		case IDM_CANCEL_DOWNLOAD:
			if (mCacheService != null) {
				mCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case IDM_STREAM:
			// Stream ignores the default play mode and always uses the streaming path in
			// playTrack.
			playTrack(PlayerType.STREAM);
			break;
		case IDM_PLAY:
			playTrack(mPlayerType);
			break;
		case IDM_PAUSE:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case IDM_STOP:
			// The STOP intent is sent only while the service plays this playlist, whichever track
			// that is.
			if (isPlaylistActive()) {
				Intent intent =
						new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case IDM_RESET:
			if (isPlaylistActive()) {
				// Rewind resets the saved progress of the shown track, and the service position when
				// it is on that track, so a later restore does not jump back.
				if (isCurrentTrackActive())
					mAudioService.seekTo(0);
				if (mCacheService != null && mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(mCurrentTrack);
					if (audioItem != null) {
						mCacheService.setProgress2(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					mSeekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case IDM_DELETE:
			if (mCacheService != null) {
				mCacheService.deleteFile(getCurrentFileUri());
			} else {
				Intent intent =
						new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached only from the cases that use break.
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the options menu and keeps references to the go-to, download, cancel and delete
	 * items so their visibility can change later without rebuilding the menu. When sharing is
	 * enabled, the share item is pinned to the toolbar with its icon; otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		mGotoCurrentItem = menu.findItem(R.id.goto_current_track);
		mDownloadItem = menu.findItem(R.id.download);
		mCancelDownloadItem = menu.findItem(R.id.cancel_download);
		mDeleteItem = menu.findItem(R.id.delete);

		if (mShareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Replaces the stored intent so that a later onStart reads the new TRACK_INDEX. The playlist
	 * is swapped only if the manager has one, and an index of -1 keeps the current track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast30275_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				mPlaylist = playlist;
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				loadTrack(track);
			}
		}
	}

	/**
	 * Handles options-menu items. Download, cancel, delete and rewind act on the shown file the
	 * same way as the matching context-menu entries. Unmatched ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.download:
			if (mCacheService != null) {
				mCacheService.download(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (mCacheService != null) {
				mCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case R.id.delete:
			if (mCacheService != null) {
				mCacheService.deleteFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		// Same steps as IDM_RESET: seek the service to 0 when it is on this track, store position
		// 0 for the item, and reset the bar only for the active track.
		case R.id.rewind:
			if (isPlaylistActive()) {
				if (isCurrentTrackActive())
					mAudioService.seekTo(0);
				if (mCacheService != null && mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(mCurrentTrack);
					if (audioItem != null) {
						mCacheService.setProgress2(audioItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					mSeekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		// Jumps to the playlist's current index. A toast explains when there is no playlist or no
		// current track.
		case R.id.goto_current_track:
			if (mPlaylist != null) {
				int index = mPlaylist.getCurrentIndex();
				if (index != -1) {
					loadTrack(index);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				return true;
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}
		// Builds the shared text as the title, optional details in parentheses, a space, then the
		// URI. For example, artist A, album B and a parseable date give "Ep (A, B, date) uri";
		// only album B gives "Ep (B) uri"; no details give "Ep uri". With no playlist, the
		// activity title is used.
		case R.id.share: {
			String message = "";
			String title = getTitle().toString();
			if (mPlaylist != null) {
				AudioItem audioItem = mPlaylist.getItem(mCurrentTrack);
				if (audioItem != null) {
					String trackTitle = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean useArtist = artist != null && artist.length() > 0;
					boolean useAlbum = album != null && album.length() > 0;
					boolean useDate = date != null && date.length() > 0;
					if (useArtist || useAlbum || useDate) {
						message = trackTitle + " (";
						if (useArtist) {
							message += artist;
							if (useAlbum)
								message += ", " + album;
							if (useDate) {
								Date d = DateParser.parse(date);
								if (d != null)
									message += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (useAlbum) {
							message += album;
							if (useDate) {
								Date d = DateParser.parse(date);
								if (d != null)
									message += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else if (useDate) {
							Date d = DateParser.parse(date);
							if (d != null)
								message += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						trackTitle = message + ")";
					}
					message = trackTitle + " ";
					message += audioItem.uri;
				}
				// If the playlist has no item at mCurrentTrack, message is still empty here, so
				// the shared title is empty.
				title = message;
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The built title fills the listening_to string resource, sent as plain text to any
			// app that accepts ACTION_SEND.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(sendIntent);
			return true;
		}
		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets item visibility just before the menu shows. Go-to is visible when the service plays
	 * this playlist and its current index is a different, valid track. The download items depend
	 * on downloads being enabled and a bound cache service.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mGotoCurrentItem != null) {
			if (mPlaylist != null && mAudioService != null) {
				boolean playlistActive = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
				int current = mPlaylist.getCurrentIndex();
				mGotoCurrentItem.setVisible(playlistActive && current != -1 && current != mCurrentTrack);
			} else
				mGotoCurrentItem.setVisible(false);
		}

		if (sDownloadsEnabled && mCacheService != null && mPlaylist != null) {
			String fileUri = getCurrentFileUri();

			boolean showDownload = false;
			boolean streaming;
			AudioItem item = mPlaylist.getItem(mCurrentTrack);
			// Streaming here means a remote item that the cache does not hold. Only such items can
			// show download or cancel.
			streaming = item != null && item.isRemote() && !mCacheService.isCached(fileUri);
			if (streaming) {
				showDownload = true;
			}

			if (mDownloadItem != null) {
				mDownloadItem.setVisible(showDownload && isDownloadable(fileUri));
			}
			if (mCancelDownloadItem != null) {
				// Unlike updateCacheMenuItems, this also shows cancel while the file is QUEUED,
				// not only while it is DOWNLOADING.
				mCancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(fileUri));
			}
			if (mDeleteItem != null) {
				// Delete follows the cached state alone, independent of the streaming check.
				mDeleteItem.setVisible(mCacheService.isCached(getCurrentFileUri()));
			}
		} else {
			if (mDownloadItem != null) {
				mDownloadItem.setVisible(false);
			}
			if (mCancelDownloadItem != null) {
				mCancelDownloadItem.setVisible(false);
			}
			if (mDeleteItem != null) {
				mDeleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs in this order: find the playlist, load the track, read the play mode, bind the audio
	 * service, start and bind the cache service, register the receivers, then sync the UI. On a
	 * first start the services are not yet bound when loadTrack runs, so the connection callbacks
	 * fill in cache status and progress later.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (mPlaylist == null) {
			mPlaylist = Podcast30275_PlaylistManager.getCurrentPlaylist();
		}

		// if a playlist was found then check if an activity intent was the source
		if (mPlaylist != null) {
			// After a restart the saved or current index is shown again. Otherwise the launching
			// intent's TRACK_INDEX is used.
			if (mCurrentTrack != -1)
				loadTrack(mCurrentTrack);
			else {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					int track = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1)
						loadTrack(track);
				}
			}
		}

		// Read on every start, so a change made in the preferences screen applies when this screen
		// returns.
		mPlayerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with a START intent carrying player type 2 but does not start the service, so the
		// binding alone keeps it alive until onStop unbinds.
		if (!mAudioBound && !mAudioBindReq) {
			mAudioBindReq = true;
			Intent audioIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!mCacheServiceBound && !mCacheServiceBindReq) {
			mCacheServiceBindReq = true;
			Intent serviceIntent =
					new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it.
			startService(serviceIntent);
			bindService(serviceIntent, mCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (mCacheServiceBound && mCacheService != null) {
			mCacheService.selectFile("audio_cache.dat");
			mCacheService.mergeFile("Podcast30275_cache.dat");
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// them and sets the fields to null, so the next start registers them again.
		if (mAudioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null)
				mLocalBroadcast.registerReceiver(mAudioServiceReceiver, filter);
		}
		if (mFileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mFileDownloaderReceiver = new FileDownloaderReceiver();
			if (mFileDownloaderReceiver != null)
				mLocalBroadcast.registerReceiver(mFileDownloaderReceiver, filter);
		}
		if (mAudioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (mAudioCacheServiceReceiver != null)
				mLocalBroadcast.registerReceiver(mAudioCacheServiceReceiver, filter);
		}

		// If the audio service is not bound yet, this only looks up the seek bar and returns. The
		// connection callback calls it again.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs before the unbinds below, while mCacheService still refers to the bound service.
		AudioCacheService.saveCache(this, mCacheService);

		// unbind from the audio service
		if (mAudioBound || mAudioBindReq) {
			// Unbinding also happens when only a request is pending, because bindService has
			// already registered the connection. Both flags and the service field are cleared so
			// that onStart binds again.
			unbindService(mAudioConnection);
			mAudioBound = false;
			mAudioBindReq = false;
			mAudioService = null;
		}
		// unbind from the cache service
		if (mCacheServiceBound || mCacheServiceBindReq) {
			unbindService(mCacheConnection);
			mCacheServiceBound = false;
			mCacheServiceBindReq = false;
			mCacheService = null;
		}
		if (mAudioServiceReceiver != null) {
			mLocalBroadcast.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mFileDownloaderReceiver != null) {
			mLocalBroadcast.unregisterReceiver(mFileDownloaderReceiver);
			mFileDownloaderReceiver = null;
		}
		if (mAudioCacheServiceReceiver != null) {
			mLocalBroadcast.unregisterReceiver(mAudioCacheServiceReceiver);
			mAudioCacheServiceReceiver = null;
		}

		// Cleared so that the helpers look these views up again. A cleared mSeekBar also ends any
		// pending mProgressUpdater tick.
		mStatusText = null;
		mSeekBar = null;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink timer so that it makes no more changes to the time text after the
		// activity is destroyed.
		mBlinkTimer.stop();
	}

	/**
	 * Reconciles playlists when the audio service connects. If the service has no playlist, it
	 * receives this one. If the playlists match, this screen adopts the service's instance so that
	 * index and state are shared. If they differ, this one replaces the service's playlist only
	 * when the service is not preparing, playing or paused. With no playlist of its own, the
	 * screen adopts the service's playlist when it matches this activity.
	 */
	private ServiceConnection mAudioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// get service
			mAudioService = (AudioService) binder.serviceReference.get();
			// If the reference yields no service, the connection is not marked bound and nothing
			// else changes.
			if (mAudioService == null)
				return;

			mAudioBound = true;
			// update ui
			syncPlaybackUi();

			// If the service is active and one of the playlists then update the activity
			if (mPlaylist != null) {
				// set the playlist
				Playlist service_playlist = mAudioService.getPlaylist();
				if (service_playlist == null || service_playlist.size() == 0) {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 2;
				} else if (mPlaylist.isSamePlaylist(service_playlist)) {
					mPlaylist = service_playlist;
				} else if (service_playlist.playbackState != AudioService.PlaybackState.Preparing && service_playlist.playbackState != AudioService.PlaybackState.Playing && service_playlist.playbackState != AudioService.PlaybackState.Paused) {
					// replace the service playlist with this one only if it's not playing or cued
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 2;
				}
				// make sure options menu is up to date
				supportInvalidateOptionsMenu();

				// When the service is paused on this very item, the time text stops blinking and
				// stays visible as a paused position.
				if (mAudioService != null && mPlaylist.getCurrentIndex() == mCurrentTrack && mAudioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem current = mPlaylist.getCurrentItem();
					if (current != null) {
						if (current.isSameAs(mAudioService.getCurrentItem()))
							stopTextBlink();
					}
				}
			} else {
				Playlist service_playlist = mAudioService.getPlaylist();
				if (service_playlist != null && service_playlist.size() > 0) {
					if (mAudioService.getPlayerType() == 2) {
						String name = getClass().getName();
						// The service playlist is adopted when its recorded activity class name
						// equals this class name exactly, or when this class name contains its
						// activity tag.
						if (name.equals(service_playlist.activityClassName) || name.contains(service_playlist.activityTag)) {
							mPlaylist = service_playlist;
							loadTrack(mPlaylist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// mAudioBindReq stays set, so onStart does not bind again while the binding exists.
			// onStop still unbinds.
			mAudioBound = false;
			mAudioService = null;
		}
	};

	/**
	 * When the cache service connects, selects and merges the episode cache files, then shows the
	 * cache status and saved position of the current item and refreshes the menu.
	 */
	private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// get service
			mCacheService = (AudioCacheService) binder.serviceReference.get();
			// Marked bound even when the reference yields null, so onStart will not bind again and
			// onStop will unbind.
			mCacheServiceBound = true;
			if (mCacheService != null) {
				// Selects audio_cache.dat and merges Podcast30275_cache.dat, the same pair that
				// onStart uses and that the LOADED branch listens for.
				mCacheService.selectFile("audio_cache.dat");
				mCacheService.mergeFile("Podcast30275_cache.dat");
				if (mPlaylist != null) {
					AudioItem item = mPlaylist.getItem(mCurrentTrack);
					if (item != null) {
						refreshCacheStatus(item.uri);
						boolean external = false;
						if (mAudioService != null && mAudioService.isPrepared()) {
							if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()))
								if (mAudioService.currentTrackIndex == mCurrentTrack)
									external = true;
						}
						// When the service already has this track prepared, the live position
						// from syncPlaybackUi wins over the saved one.
						if (!external)
							restoreSavedProgress(item.uri);
					}
					// Runs whenever a playlist exists, even if there is no item at the index,
					// which then hides the download items.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mCacheServiceBound = false;
			mCacheService = null;
		}
	};

	/**
	 * Adds to the isPlaylistActive check that the service's track index is the shown one. It is
	 * false whenever the audio service is unbound.
	 */
	private boolean isCurrentTrackActive() {
		return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
				mAudioService.currentTrackIndex == mCurrentTrack;
	}

	/**
	 * Shows the track at index. An index with no item returns at once and leaves mCurrentTrack
	 * unchanged. Otherwise it fills title, position, date, description and artist, then cache
	 * status, download bar, duration and saved progress, refreshes the menus, and finally sets the
	 * controls from the service's playback state.
	 */
	private void loadTrack(int index) {
		if (mPlaylist != null) {
			AudioItem item = mPlaylist.getItem(index);
			if (item == null)
				return;

			mCurrentTrack = index;

			String title = item.title;
			String description = item.description;
			String date = "";
			if (item.date != null && item.date.length() > 0) {
				Date d = DateParser.parse(item.date);
				Date now = new Date();
				if (d != null) {
					// Formatted relative to now at minute resolution. A date that DateParser
					// cannot parse is shown as its raw string.
					date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else
					date = item.date;
			}

			TextView view = (TextView) findViewById(R.id.title_text);
			if (view != null) {
				view.setText(title);
			}
			view = (TextView) findViewById(R.id.track_text);
			if (mCurrentTrack != -1 && mPlaylist != null) {
				// Shown one-based. For example, index 0 in a playlist of 12 gives the values 1 and
				// 12.
				String trackText = getString(R.string.x_of_y, mCurrentTrack + 1, mPlaylist.size());
				if (view != null) {
					view.setText(trackText);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			view = (TextView) findViewById(R.id.date_text);
			if (date != null && date.length() > 0) {
				if (view != null) {
					view.setText(date);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			view = (TextView) findViewById(R.id.description_text);
			if (view != null) {
				// Only a null description gets the placeholder text; an empty string is shown as
				// it is.
				if (description == null) {
					description = getString(R.string.no_description);
				}

				view.setText(description);
			}
			TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
			View artistLineView = findViewById(R.id.artist_line);
			TextView artistView = (TextView) findViewById(R.id.artist_text);
			String artist = item.artist != null ? item.artist : "";
			if (artist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(artist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			}

			refreshCacheStatus(item.uri);
			CacheState status =
					mCacheService != null ? mCacheService.getStatus(item.uri) : CacheState.NONE;
			// The download bar stays only while the file is DOWNLOADING. Without a cache service
			// the status is NONE, so the bar is hidden.
			if (status != CacheState.DOWNLOADING) {
				hideDownloadProgress();
			}
			// The duration is in seconds and the seek bar works in milliseconds. For example, 1800
			// s gives a maximum of 1,800,000. A duration of 0 leaves the previous maximum and
			// total text in place.
			if (item.duration > 0) {
				setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
				if (getSeekBar() != null)
					mSeekBar.setMax(item.duration * 1000);
			}
			// Runs after the maximum is set, so a saved position within the duration keeps that
			// maximum. A saved position past it raises the maximum instead.
			restoreSavedProgress(item.uri);

			updateGotoCurrentItem();
			updateCacheMenuItems();

			// These branches read the service's overall playback state, whichever track it is on.
			// syncPlaybackUi, reached in the Playing branch, then limits the pause button to the
			// current track.
			if (mAudioService != null) {
				updateControlButtons(mAudioService.isPlaying());
				AudioService.PlaybackState playback = mAudioService.getPlaybackState();
				if (playback == AudioService.PlaybackState.Playing) {
					syncPlaybackUi();
					startTextBlink();
					showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
				} else if (playback == AudioService.PlaybackState.Paused) {
					stopTextBlink();
					showCacheStatus(CacheState.PAUSED);
				} else if (playback == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					restoreSavedProgress(item.uri);
					startTextBlink();
					showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
				} else if (playback == AudioService.PlaybackState.Preparing) {
					startTextBlink();
					if (mPlaylist != null) {
						item = mPlaylist.getItem(mCurrentTrack);
						if (item != null && item.isRemote() && (mCacheService == null || !mCacheService.isCached(item.uri))) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}

			// get some info for analytics
			String contentId = getActivityTitleForAnalytics();
			String contentType = "Podcast (" + ActivityIdResolver.getActivityName(this, mActivityId) + ")";
		}
	}

	/**
	 * Maps a playback state onto the buttons, blink and status line. Unlike loadTrack, Stopped
	 * here resets the bar without restoring a saved position.
	 */
	private void updatePlaybackState(AudioService.PlaybackState state) {
		// update buttons
		updateControlButtons(state == AudioService.PlaybackState.Playing);
		// show status
		if (state == AudioService.PlaybackState.Playing) {
			syncPlaybackUi();
			startTextBlink();
			showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			stopTextBlink();
			showCacheStatus(CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startTextBlink();
			showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startTextBlink();
			if (mPlaylist != null) {
				AudioItem item = mPlaylist.getItem(mCurrentTrack);
				if (item != null && item.isRemote() && (mCacheService == null || !mCacheService.isCached(item.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again on every call, because onStop clears it. When the service has
	 * this track prepared, the live duration and position in milliseconds set the bar. Otherwise
	 * the saved position from the cache is shown. It then attaches the seek listener and sets the
	 * buttons.
	 */
	private void syncPlaybackUi() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar == null || mAudioService == null)
			return;
		boolean is_current = mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
				mAudioService.currentTrackIndex == mCurrentTrack;
		boolean restore_current_pos =
				mAudioService.isPrepared() && is_current;
		if (restore_current_pos) {
			int duration = mAudioService.getDuration();
			// getDuration is in milliseconds, so it replaces the maximum of seconds times 1000
			// that loadTrack set.
			mSeekBar.setMax(duration);
			int position = mAudioService.getCurrentPosition();
			if (position > 0) {
				mSeekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			} else {
				mSeekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			duration = mAudioService.getDuration();
			String timeText;
			if (duration > 0)
				timeText = TimeFormatter.formatMillis(duration);
			else
				timeText = "0:00";
			setTotalTimeText(timeText);
			// Starts the once-a-second mProgressUpdater loop, which stops on its own once playback
			// ends.
			if (mAudioService.isPlaying())
				mSeekBar.postDelayed(mProgressUpdater, 1000);
		} else {
			AudioItem currentItem = mPlaylist != null ?
					mPlaylist.getItem(mCurrentTrack) :
					null;
			if (mCacheService != null && currentItem != null) {
				int progress = mCacheService.getDownloadProgress(currentItem.uri);
				String timeText;
				if (progress > 0) {
					// The maximum is raised when needed so the saved position fits. For example, a
					// maximum of 0 and a saved 90000 ms give a maximum of 90000.
					if (mSeekBar.getMax() < progress) mSeekBar.setMax(progress);
					mSeekBar.setProgress(progress);
					timeText = TimeFormatter.formatMillis(progress);
				} else {
					mSeekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
			} else
				mSeekBar.setProgress(0);
		}
		// The listener is replaced on every call. A user drag seeks the service only when it is on
		// this track, but the position is always stored for the file.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
				if (fromUser && mAudioService != null) {
					boolean is_current =
							mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mAudioService.currentTrackIndex == mCurrentTrack;
					if (is_current) {
						mAudioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
					if (mCacheService != null)
						mCacheService.setProgress2(getCurrentFileUri(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seek) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seek) {

			}
		});
		// Pause is shown only when the service is playing and on this exact track.
		updateControlButtons(mAudioService.isPlaying() && is_current);
	}

	/**
	 * If this track is playing or paused, its live position is stored together with the DOWNLOADED
	 * status. Otherwise only the status is set, and any stored position stays as it was.
	 */
	private void saveDownloadedProgress(String fileFrom) {
		if (fileFrom != null && mCacheService != null && mPlaylist != null) {
			int position;
			if (isCurrentTrackActive() && (mAudioService.isPlaying() || mAudioService.isPaused()))
				position = mAudioService.getCurrentPosition();
			else
				position = -1;
			if (position != -1)
				mCacheService.setProgressAndStatus(fileFrom, position, CacheState.DOWNLOADED);
			else
				mCacheService.setStatus(fileFrom, CacheState.DOWNLOADED);
		}
	}

	/**
	 * A stored position of zero or less, or an unbound cache service, leaves the bar and the time
	 * text untouched.
	 */
	private void restoreSavedProgress(String fileUri) {
		if (mCacheService != null) {
			int progress = mCacheService.getDownloadProgress(fileUri);
			if (progress > 0 && getSeekBar() != null) {
				if (mSeekBar.getMax() < progress) mSeekBar.setMax(progress);
				mSeekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Gives the service this playlist, then chooses a path by item kind. Local files and assets
	 * play directly. A remote item that is not a live stream plays from the cache when cached,
	 * streams when the player type is STREAM, and otherwise requests a download with autoplay. A
	 * remote live stream starts none of these paths here.
	 */
	private void playTrack(PlayerType playerType) {
		if (mPlaylist != null && mPlaylist.isValidIndex(mCurrentTrack)) {
			if (mAudioService != null) {
				// The playlist is set before the PLAY intent so that its TRACK_INDEX refers to
				// this playlist.
				mAudioService.setPlaylist(mPlaylist);
				mAudioService.playerType = 2;
				mAudioService.setActive(true);
			}
			AudioItem current = mPlaylist.getItem(mCurrentTrack);
			if (current != null) {
				if (current.isLocalFile() || current.isAsset()) {
					// play directly
					Intent audioIntent =
							new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", mCurrentTrack);
					audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					// The seek bar's current position becomes the start offset and is also stored
					// for the file, so a rewound or dragged bar decides where playback begins.
					int seekPosition = getSeekPosition();
					audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
					if (mCacheService != null)
						mCacheService.setProgress2(current.uri, seekPosition);
					showCacheStatus(CacheState.PLAYING);
					startAndBindAudio(audioIntent);
				} else if (!current.isLiveStream() && current.isRemote()) {
					// Remote items need the cache service to check the cached state, so without it
					// a toast is shown and nothing plays.
					if (mCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}
					if (mCacheService.isCached(current.uri)) {
						// play cached file
						Intent audioIntent =
								new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", mCurrentTrack);
						audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
						mCacheService.setProgress2(current.uri, seekPosition);
						showCacheStatus(
								mAudioService != null && isCurrentFile(mAudioService.getCurrentItem().uri) && mAudioService.isStreaming() ?
										CacheState.STREAMING :
										CacheState.PLAYING);
						startAndBindAudio(audioIntent);
					} else {
						// Streaming is chosen by the argument, either the default mode or the
						// explicit stream entry.
						if (playerType == PlayerType.STREAM) {
							// stream file
							Intent audioIntent =
									new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", mCurrentTrack);
							audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
							mCacheService.setProgress2(current.uri, seekPosition);
							showCacheStatus(mAudioService != null && isCurrentFile(mAudioService.getCurrentItem().uri) && mAudioService.isPlayingLocalFile() ?
									CacheState.PLAYING :
									CacheState.STREAMING);
							startAndBindAudio(audioIntent);
						} else {
							if (isDownloadable(current.uri)) {
								// try to download file
								String fileFrom = current.uri;
								if (fileFrom != null && fileFrom.length() > 0) {
									// Downloads need external storage. When it is unavailable, a
									// toast is shown instead.
									if (StorageUtils.isExternalStorageAvailable()) {
										// update cache status
										mCacheService.setProgress2(current.uri, getSeekPosition());
										// The download is requested with autoplay true. A false
										// return shows the unable-to-start toast.
										if (!mCacheService.download(fileFrom, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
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

	/**
	 * Returns 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null)
			position = mSeekBar.getProgress();
		return position;
	}

	private void refreshCacheStatus(String fileUri) {
		if (mCacheService != null) {
			CacheState status = mCacheService.getStatus(fileUri);
			showCacheStatus(status);
		}
	}

	/**
	 * Always starts the service with the intent. If not yet bound, it also binds, and
	 * syncPlaybackUi then runs from the connection callback. If already bound, it syncs at once.
	 */
	private void startAndBindAudio(Intent audioIntent) {
		startService(audioIntent);
		if (!mAudioBound) {
			mAudioBindReq = true;
			bindService(audioIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
		} else
			syncPlaybackUi();
	}

	/**
	 * Returns an empty string when there is no playlist or no item at the index. Callers rely on
	 * length checks to treat that as no file.
	 */
	private String getCurrentFileUri() {
		String fileUri = "";
		if (mPlaylist != null) {
			AudioItem item = mPlaylist.getItem(mCurrentTrack);
			if (item != null) {
				fileUri = item.uri;
			}
		}
		return fileUri;
	}

	/**
	 * Looks up the seek bar lazily, which is needed after onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return mSeekBar;
	}

	private void stopTextBlink() {
		if (mBlinkTimer != null)
			mBlinkTimer.stop();
	}

	/**
	 * Blinking needs mCurrentTimeText, which only setCurrentTimeText looks up. Before any time
	 * text has been set, this call does nothing.
	 */
	private void startTextBlink() {
		if (mBlinkTimer != null && mCurrentTimeText != null) {
			mBlinkTimer.start();
			mCurrentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The bar is visible only while progress is below the maximum. For example, 50 of 100 shows it
	 * and 100 of 100 hides it.
	 */
	private void showDownloadProgress(int progress, int maxProgress) {
		if (mDownloadProgress == null)
			mDownloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (mDownloadProgress != null) {
			mDownloadProgress.setMax(maxProgress);
			mDownloadProgress.setProgress(progress);
			mDownloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Shows either the play or the pause button, and points the button row's click at the matching
	 * listener, so tapping the row toggles playback.
	 */
	private void updateControlButtons(boolean playing) {
		if (mPlayButton == null)
			mPlayButton = (ImageButton) findViewById(R.id.play);
		if (mPauseButton == null)
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		if (mButtons == null)
			mButtons = findViewById(R.id.buttons);
		if (mButtons != null)
			mButtons.setOnClickListener(playing ? mPauseClickListener : mPlayClickListener);
		if (mPlayButton != null)
			mPlayButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (mPauseButton != null)
			mPauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
	}

	/**
	 * Acts only when the service is on this track. The cache status is set to PAUSED before the
	 * PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (isCurrentTrackActive()) {
			if (mCacheService != null)
				mCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
			Intent audioIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(audioIntent);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (mCurrentTimeText == null)
			mCurrentTimeText = (TextView) findViewById(R.id.time_current);
		if (mCurrentTimeText != null)
			mCurrentTimeText.setText(timeText);
	}

	private void setTotalTimeText(String timeText) {
		if (mTotalTimeText == null)
			mTotalTimeText = (TextView) findViewById(R.id.time_total);
		if (mTotalTimeText != null)
			mTotalTimeText.setText(timeText);
	}

	private void setStatusText(String s) {
		if (mStatusText == null) {
			mStatusText = (TextView) findViewById(R.id.status_text);
		}
		if (mStatusText != null) {
			mStatusText.setText(s);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its label.
	 */
	private void showCacheStatus(CacheState status) {
		if (mStatusText == null)
			mStatusText = (TextView) findViewById(R.id.status_text);
		if (mStatusText != null) {
			if (status != CacheState.STOPPED && status != CacheState.READY) {
				mStatusText.setText(status.getLabel(this));
				return;
			}
			mStatusText.setText("");
		}
	}

	/**
	 * NONE, or an unbound cache service, yields the fallback. For example, with no cache service
	 * and a fallback of PLAYING, the result is PLAYING.
	 */
	private CacheState resolveCacheState(String fileUri, CacheState fallback) {
		CacheState status = mCacheService != null ? mCacheService.getStatus(fileUri) : CacheState.NONE;
		if (status == CacheState.NONE)
			status = fallback;
		return status;
	}

	/**
	 * Zeroes the bar and the current time text without changing the maximum.
	 */
	private void resetSeekBar() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null)
			mSeekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Recomputes the download, cancel and delete items and invalidates the menu only when one of
	 * them changes visibility. Cancel here requires DOWNLOADING. Without a cache service or a
	 * playlist, all three are hidden.
	 */
	private void updateCacheMenuItems() {
		boolean update = false;
		if (mCacheService != null && mPlaylist != null) {
			String fileUri = getCurrentFileUri();
			boolean streaming;
			boolean canDownload;
			boolean canCancel;
			boolean canDelete;
			AudioItem item = mPlaylist.getItem(mCurrentTrack);
			streaming = item != null && item.isRemote() && !mCacheService.isCached(fileUri);
			canDownload = streaming && isDownloadable(fileUri);
			canCancel = streaming && mCacheService.getStatus(fileUri) == CacheState.DOWNLOADING;
			canDelete = mCacheService.isCached(getCurrentFileUri());

			if (mDownloadItem != null) {
				if (mDownloadItem.isVisible() != canDownload) {
					mDownloadItem.setVisible(canDownload);
					update = true;
				}
			}
			if (mCancelDownloadItem != null) {
				if (mCancelDownloadItem.isVisible() != canCancel) {
					mCancelDownloadItem.setVisible(canCancel);
					update = true;
				}
			}
			if (mDeleteItem != null) {
				if (mDeleteItem.isVisible() != canDelete) {
					mDeleteItem.setVisible(canDelete);
					update = true;
				}
			}
		} else {
			if (mDownloadItem != null && mDownloadItem.isVisible()) {
				mDownloadItem.setVisible(false);
				update = true;
			}
			if (mCancelDownloadItem != null && mCancelDownloadItem.isVisible()) {
				mCancelDownloadItem.setVisible(false);
				update = true;
			}
			if (mDeleteItem != null && mDeleteItem.isVisible()) {
				mDeleteItem.setVisible(false);
				update = true;
			}
		}
		if (update)
			supportInvalidateOptionsMenu();
	}

	private void hideDownloadProgress() {
		if (mDownloadProgress == null)
			mDownloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (mDownloadProgress != null)
			mDownloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The go-to item is visible when the service plays this playlist but on a different track. The
	 * menu is invalidated only when visibility changes.
	 */
	private void updateGotoCurrentItem() {
		if (mGotoCurrentItem != null) {
			boolean oldVisibleState = mGotoCurrentItem.isVisible();
			boolean newVisibleState = mAudioService != null && mCurrentTrack != -1 && isPlaylistActive() &&
					!(mPlaylist != null &&
							mPlaylist.getCurrentIndex() == mCurrentTrack);
			if (oldVisibleState != newVisibleState) {
				mGotoCurrentItem.setVisible(newVisibleState);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * A swatch of -1 leaves the control and header backgrounds unchanged. The foreground color is
	 * applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
		if (swatch != -1) {
			mToolbarColor = swatch;

			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonsLayout != null)
				buttonsLayout.setBackgroundColor(mToolbarColor);
			buttonsLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (buttonsLayout != null)
				buttonsLayout.setBackgroundColor(mToolbarColor);
		}
		applyForegroundColor(foregroundColor);
	}

	/**
	 * -1 derives the color from the toolbar theme's text color. If the theme attribute resolves to
	 * 0, the previous mForegroundColor is kept. The result tints the play and pause icons and five
	 * text views.
	 */
	private void applyForegroundColor(int foreColor) {
		if (foreColor == -1) {
			// derive the foreground color from the toolbar theme
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				foreColor = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, themeId));
				mForegroundColor = foreColor;
			}
		} else
			mForegroundColor = foreColor;

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(mForegroundColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(mForegroundColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view = (TextView) findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(mForegroundColor);
		}
		view = (TextView) findViewById(R.id.status_text);
		if (view != null) {
			view.setTextColor(mForegroundColor);
		}
		view = (TextView) findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(mForegroundColor);
		}
		view = (TextView) findViewById(R.id.track_text);
		if (view != null) {
			view.setTextColor(mForegroundColor);
		}
		view = (TextView) findViewById(R.id.date_text);
		if (view != null) {
			view.setTextColor(mForegroundColor);
		}
	}

}
