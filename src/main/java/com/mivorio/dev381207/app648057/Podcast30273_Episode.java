/*
 * Shows one podcast episode taken from a shared playlist, and controls its playback through a
 * bound audio service and its download cache through a bound cache service. onStart binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds,
 * unregisters and nulls them, so the service fields are set only between those calls and are
 * checked before most uses. showTrack is the central refresh: it sets trackIndex, fills the text
 * views, restores the stored position from the cache, and syncs the buttons, status text and menu
 * items with the service state. Broadcasts from the player, the downloader and the cache are
 * matched to the shown track's file before they touch the UI.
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
 * Player type 2 is the value this screen writes into the service and its PLAY intents, and the
 * value it checks to recognise its own playback. The seek bar position doubles as the stored
 * resume position per file.
 */
public class Podcast30273_Episode extends MivorioActivity {
	/**
	 * Read only by the two menu builders to gate download entries. It is not assigned anywhere in
	 * this class, so the cache state alone decides those entries.
	 */
	private static boolean allowDownload = true;
	/**
	 * Shared by all instances; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	/**
	 * -1 means not yet resolved; onCreate resolves it only while it is still -1.
	 */
	int activityId = -1;
	/**
	 * -1 means no track shown. showTrack sets it, and onCreate sets it from saved state. Every
	 * per-file lookup (getCurrentFile, cache progress, status) uses the playlist item at this
	 * index.
	 */
	private int trackIndex = -1;
	/**
	 * Not reassigned in this class, so onCreateOptionsMenu pins the share action instead of
	 * removing it.
	 */
	private boolean showShareAction = true;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop; may be null at any UI
	 * callback.
	 */
	private AudioService audioService;
	private boolean serviceConnected;
	/**
	 * True from bindService until onStop. It keeps onStart from binding a second time while a
	 * connection is still on its way, and it tells onStop that an unbind is owed.
	 */
	private boolean serviceBindPending;
	
	private FileDownloaderReceiver downloadReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Same lifetime as audioService, but for the cache connection; every download, status and
	 * progress call goes through it when it is non-null.
	 */
	private AudioCacheService audioCacheService;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Either taken from the playlist manager or adopted from the service. When the service runs
	 * the same playlist, this field is replaced by the service's instance so both share one
	 * current index.
	 */
	private Playlist playlist;
	
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	
	/**
	 * Kept from onToolbarSwatchReady; -1 swatch values leave it unchanged.
	 */
	private int headerColor;
	/**
	 * ARGB value with alpha 0xDF (223 of 255, about 87% opaque) white. applyTint may replace it
	 * with a theme-derived or swatch colour.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	/**
	 * cacheBound and cacheBindRequested follow the same pattern as serviceConnected and
	 * serviceBindPending, for the cache connection.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	/**
	 * Replaced in onStart from the preferences, so the default applies only until the first start.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	
	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread;
	 * used for the delayed status restore after a delete.
	 */
	private final Handler handler = new Handler();
	
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Uses the preferred mode from onStart, so a tap either streams or downloads an
			// uncached remote track depending on that preference.
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * One instance of each listener; updatePlayPauseButtons swaps them on the buttons container,
	 * so a tap on the container pauses while playing and plays otherwise.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * On connect, reconciles the activity's playlist with the one the service holds, so both sides
	 * agree on which playlist and track the controls drive.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service. If that reference yields null, the
			// method returns early: serviceConnected stays false while serviceBindPending stays
			// true, so onStop still unbinds.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			
			if (audioService == null)
				return;
			
			serviceConnected = true;
			
			// Runs before the playlists are reconciled, so it compares against the playlist the
			// activity already had.
			updateSeekBar();

			if (playlist != null) {
				// activity started with playlist
				Playlist executingPlaylist = audioService.getPlaylist();
				// An empty service playlist counts as idle, so the activity's playlist is pushed
				// into it below.
				if (executingPlaylist != null && executingPlaylist.size() != 0) {
					// service is executing
					if (playlist.isSamePlaylist(executingPlaylist)) {
						// activity and service are executing the same playlist;
						// update activity with the service playlist
						playlist = executingPlaylist;
					} else {
						// The playing state is read from the executing playlist, not from the
						// service field checked further down.
						final AudioService.PlaybackState playbackState = executingPlaylist.playbackState;
						// A different playlist that is preparing, playing or paused is left alone,
						// so opening this screen does not interrupt other playback. Any other
						// state lets this screen take over the service.
						if (playbackState != AudioService.PlaybackState.Preparing &&
							playbackState != AudioService.PlaybackState.Playing &&
							playbackState != AudioService.PlaybackState.Paused) {
							// service holds an idle, different playlist:
							// update service with activity playlist
							audioService.setPlaylist(playlist);
							// Player type 2 marks the playlist as belonging to this kind of
							// screen. The STATE_CHANGED receiver and the no-playlist branch below
							// test for it.
							audioService.playerType = 2;
						}
					}
				} else {
					// service not executing:
					// update service with activity playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Forces onPrepareOptionsMenu to re-evaluate the go-to-track item against the now
				// known service playlist.
				supportInvalidateOptionsMenu();
				
				// If the service is paused on exactly this track, the time text resumes blinking,
				// as it does after a Paused broadcast.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
					audioService.playbackState == AudioService.PlaybackState.Paused) {
				
					final AudioItem item = playlist.getCurrentItem();
					if (item != null &&
						item.isSameAs(audioService.getCurrentItem())) {
						startBlinker();
					}
				}
			} else {
				// activity started without playlist:
				// adopt the service playlist if it belongs to this activity
				Playlist executingPlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's playlist only if it
				// is non-empty and was started with player type 2.
				if (executingPlaylist != null && executingPlaylist.size() > 0 &&
					audioService.getPlayerType() == 2) {
					
					String myName = getClass().getName();
					
					String owner = executingPlaylist.activityClassName;
					// Ownership test: the owner class name must match this class's full name, or
					// this class's name must contain the playlist's activity tag.
					if (myName.equals(owner) || myName.contains(executingPlaylist.activityTag)) {
						playlist = executingPlaylist;
						// Shows the track the service is on, which sets trackIndex and refreshes
						// every control.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// serviceBindPending is left as it is, so onStop still calls unbindService for this
			// connection.
			serviceConnected = false;
			audioService = null;
		}
	};
	
	/**
	 * On connect, loads the cache files and then refreshes everything that depends on cache state
	 * for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			
			if (audioCacheService != null) {
				// The shared cache file is selected first and this podcast's file is merged into
				// it. onStart repeats the same pair when the connection survives, and the LOADED
				// receiver listens for these two names.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast30273_cache.dat");

				if (playlist != null) {
					// No item (for example no track shown yet) skips the status and progress
					// restore; only the menu items are refreshed.
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						
						boolean showingTrack = false;
						if (audioService != null) {
							// When the service already has this exact playlist and track prepared,
							// its live position wins over the stored progress, so restoreProgress
							// is skipped.
							if ((audioService.isPrepared() && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {
								showingTrack = true;
							}
						}
						
						if (!showingTrack) {
							restoreProgress(item.uri);
						}
					}
					
					// Menu visibility depends on cache state, which is only known once this
					// service is bound.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	private boolean timeVisible;
	/**
	 * Each tick flips the current-time text. timeVisible starts false, so the first tick hides the
	 * text, the second shows it, and so on until stopBlinker.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (timeVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * Polls the service once a second while it plays. It reposts itself only when isPlaying is
	 * true, so pausing or stopping ends the loop; updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// seekBar is nulled in onStop, so a pending post after stop returns here without
			// touching views.
			if (seekBar == null
				|| audioService == null) {
				return;
			}
			if (!audioService.isPlaying() &&
				!audioService.isPaused()) {
				return;
			}
			
			// The bar follows the service only when the service plays this track of this playlist.
			// Otherwise the bar keeps the stored position of the shown track.
			boolean sameExecutor =
				playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
			if (sameExecutor) {
				int progress = audioService.getCurrentPosition();
				// A zero or negative position is shown as 0:00 rather than formatted.
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			
			// Paused state updates the bar once but does not reschedule.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	
	/**
	 * Lazy lookup: onStop clears seekBar, so the first call after a restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
		
	/**
	 * The cache's status for the file wins unless it is NONE or the cache service is unbound; then
	 * the given fallback is used. Example: a DOWNLOADED file that starts playing shows DOWNLOADED,
	 * while an unknown file shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState alternateStatus) {
		CacheItem.CacheState cacheState;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(file);
		} else {
			cacheState = CacheItem.CacheState.NONE;
		}
		if (cacheState != CacheItem.CacheState.NONE) {
			return cacheState;
		}
		return alternateStatus;
	}
	
	/**
	 * -1 asks for a colour derived from the toolbar theme's text colour. If the theme attribute
	 * resolves to 0, tintColor keeps its previous value. The colour is then applied to the buttons
	 * and every text view of the header and controls.
	 */
	private void applyTint(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, toolbarTheme));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN replaces the icon's colour while keeping its shape.
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(tintColor);
		}
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}
	
	/**
	 * startService runs first so the service keeps running after this activity unbinds. Binding is
	 * skipped when already connected, because onServiceConnected would not fire again; the bar is
	 * refreshed directly instead.
	 */
	private void bindAudioService(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceConnected) {
			serviceBindPending = true;
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Keeps the controls in line with the player's broadcasts. Every STATE_CHANGED decides first
	 * whether it concerns the shown track, and every POSITION_CHANGED is filtered by file.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The state applies to this screen only when the service uses player type 2, this
			// screen's track is the playlist's current index, and the broadcast item matches that
			// item. Otherwise the controls are reset to idle, at this track's saved position.
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				// A missing extra reads as 0, which never equals 2, so such a broadcast resets the
				// controls.
				int executingPlayerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				
				boolean thisPlaylist = false;
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
				if (executingPlayerType == 2 &&
					playlist != null &&
					currentItem != null) {
					
					if (playlist.getCurrentIndex() == trackIndex) {
						final AudioItem currentTrack = playlist.getCurrentItem();
						if (currentItem.isSameAs(currentTrack)) {
							thisPlaylist = true;
						}
					}
				}
				
				if (!thisPlaylist) {
					// another track is playing or was playing
					resetSeekBar();
					// After the reset, the shown track's own stored position is put back on the
					// bar.
					restoreProgress(getCurrentFile());
					updatePlayPauseButtons(false);
					stopBlinker();
					return;
				}
				
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws on any other string, including null.
				updatePlayPauseButtons(AudioService.PlaybackState.Playing == AudioService.PlaybackState.valueOf(state));
				
				CacheItem.CacheState statusState;
				if (AudioService.PlaybackState.Playing == AudioService.PlaybackState.valueOf(state)) {
					updateSeekBar();
					stopBlinker();
					
					// While playing, the cache status (for example DOWNLOADED or STREAMING) takes
					// precedence over the plain PLAYING label.
					statusState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
					showStatus(statusState);
				} else if (AudioService.PlaybackState.Paused == AudioService.PlaybackState.valueOf(state)) {
					// Blinking time is the paused indicator; every other state stops it.
					startBlinker();

					statusState = CacheItem.CacheState.PAUSED;
					showStatus(statusState);
				} else if (AudioService.PlaybackState.Stopped == AudioService.PlaybackState.valueOf(state)) {
					// Stopped clears the bar to 0 but keeps the stored progress, which
					// restoreProgress can show again later.
					resetSeekBar();
					stopBlinker();
					
					statusState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
					showStatus(statusState);
				} else if (AudioService.PlaybackState.Preparing == AudioService.PlaybackState.valueOf(state)) {
					stopBlinker();
					
					if (playlist != null) {
						final AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							// The buffering text appears only for remote items that are not cached
							// yet, since local and cached files do not buffer.
							if (item.isRemote()) {
								if (audioCacheService == null ||
									!audioCacheService.isCached(item.uri)) {
									showStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}
				// Once playback actually runs, the go-to-track item can be shown or hidden for the
				// new current index.
				if (AudioService.PlaybackState.Playing == AudioService.PlaybackState.valueOf(state)) {
					updateGoToTrackItem();
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				// Positions for other files are ignored, so a different episode playing does not
				// move this bar.
				if (!isCurrentFile(file)) {
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				
				if (audioCacheService != null) {
					// Every position update is also stored for the file, so reopening the episode
					// resumes near where it left off.
					audioCacheService.setProgress2(file, position);
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update here
			} else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
				int track = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only when the service runs this playlist
				// and the index differs from the one shown.
				if (track != trackIndex && isCurrentPlaylistActive()) {
					showTrack(track);
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				// The ERROR status is shown for any track while bound; it is not filtered by file.
				if (audioService != null) {
					CacheItem.CacheState statusState = CacheItem.CacheState.ERROR;
					showStatus(statusState);
				}
			}
		}
	}
	
	private void showStatus(CacheItem.CacheState state) {
		// "ready" and "stopped" show no status text
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if ((state == CacheItem.CacheState.STOPPED) ||
				(state == CacheItem.CacheState.READY)) {
				statusText.setText("");
			} else {
				// Every other state shows its own label, resolved with this context.
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	/**
	 * Tries, in order: an invalid track does nothing; a local or asset file plays at once; a live
	 * stream or non-remote item does nothing; an unbound cache shows a toast; a cached file plays;
	 * an uncached file streams in STREAM mode; otherwise it is downloaded.
	 */
	private void playTrack(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Handing the playlist to a bound service before the PLAY intent makes TRACK_INDEX refer
		// to this playlist. If not yet bound, the service receives only the intent.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocalFile() || item.isAsset()) {
			Intent serviceIntent = new Intent(
					"com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			// The bar value in milliseconds becomes both SEEK_TO and the stored progress, so
			// playback resumes where the bar shows.
			int seekTo = getSeekPosition();
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setProgress2(item.uri, seekTo);
			}
			CacheItem.CacheState statusState = CacheItem.CacheState.PLAYING;
			// Shown at once; the following STATE_CHANGED broadcast then refines the label.
			showStatus(statusState);
			
			// The intent is delivered through startService; binding happens only if not yet
			// connected.
			bindAudioService(serviceIntent);

			return;
		}
		if (item.isLiveStream() || !item.isRemote()) {
			return;
		}

		// Remote items need the cache service to decide between cached playback, streaming and
		// download.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isCached(item.uri)) {
			Intent serviceIntent = new Intent(
					"com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
			// The stored progress is written before the service starts, in addition to SEEK_TO.
			audioCacheService.setProgress2(item.uri, seekTo);	// easier for communicating with service
			CacheItem.CacheState statusState = CacheItem.CacheState.PLAYING;
			// A cached file that the service is still streaming for the same file is labelled
			// STREAMING instead of PLAYING.
			if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
				statusState = CacheItem.CacheState.STREAMING;
			}
			showStatus(statusState);
			
			bindAudioService(serviceIntent);

			return;
		} else {
			// In STREAM mode, an uncached remote file is played straight from its URI.
			if (playerType == PlayerType.STREAM) {
				Intent serviceIntent = new Intent(
						"com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekPosition();
				serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
				audioCacheService.setProgress2(item.uri, seekTo);
				
				CacheItem.CacheState statusState = CacheItem.CacheState.STREAMING;
				// If the service already plays this file from a local copy, the label is PLAYING
				// rather than STREAMING.
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
					statusState = CacheItem.CacheState.PLAYING;
				}
				showStatus(statusState);
				
				bindAudioService(serviceIntent);

				return;
			}

			// Nothing happens when the file is queued, downloading, downloaded or playing, so
			// repeated taps do not start a second download.
			if (!canDownload(item.uri)) {
				return;
			}
			
			String audioFile = item.uri;
			if (audioFile == null || audioFile.length() <= 0) {
				return;
			}
			
			if (StorageUtils.isExternalStorageAvailable()) {
				// The current bar position is stored before the download starts, so later playback
				// starts from that point.
				audioCacheService.setProgress2(item.uri, getSeekPosition());

				// A false return from the cache service is reported with a toast; success returns
				// without any other UI change here.
				if (!audioCacheService.download(audioFile, true)) {
					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}

				return;
			} else {
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Swaps the visibility of the two buttons and the container's click action together. Example:
	 * playing true hides play, shows pause, and makes a container tap pause; false does the
	 * reverse.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	private void startBlinker() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopBlinker() {
		// Forcing the text visible keeps a stop that lands on a hidden tick from leaving the time
		// invisible. The stop and the reset both happen only once currentTimeText has been looked
		// up.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Context menu item ids; they are used only in onCreateContextMenu and onContextItemSelected,
	 * apart from the options menu's resource ids.
	 */
	private static final int MENU_ID_PLAY_AND_DOWNLOAD = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_STREAM = 14;
	private static final int MENU_ID_PLAY = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_REWIND = 18;
	private static final int MENU_ID_DELETE = 19;
	
	/**
	 * Skips an id that is already in the menu, so calling it twice for the same id leaves one
	 * entry.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int textId) {
		if (menu.findItem(menuId) == null) {
			menu.add(Menu.NONE, menuId, 0, textId);
		}
	}
	
	/**
	 * True when the service runs this playlist, whatever track it is on; stop and rewind require
	 * this.
	 */
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Adds the track check on top of the playlist check; pause, seeking and live position updates
	 * require this stricter form.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * False when the cache is unbound; otherwise only QUEUED and DOWNLOADING count.
	 */
	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(file);
		return
			state == CacheItem.CacheState.QUEUED ||
			state == CacheItem.CacheState.DOWNLOADING;
	}
	
	/**
	 * Unbound cache means no download. A file that is queued, downloading, downloaded or playing
	 * is excluded; every other state, including NONE, ERROR and CANCELLED, allows a new download.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getStatus(file);
		return
			state != CacheItem.CacheState.QUEUED &&
			state != CacheItem.CacheState.DOWNLOADING &&
			state != CacheItem.CacheState.DOWNLOADED &&
			state != CacheItem.CacheState.PLAYING;
	}
	
	/**
	 * Bar units are milliseconds. showTrack sets the max to item.duration * 1000, so a 90 s
	 * episode gives a max of 90000, and updateSeekBar uses the service duration; a saved position
	 * past the max raises it. The value returned here becomes SEEK_TO and the stored cache
	 * progress.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}
	
	/**
	 * Builds the long-press menu for the controls from the current cache and playback state. Every
	 * entry goes through addMenuItem, so no id appears twice.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without cache or playlist, only the header title is shown.
		if (audioCacheService == null || playlist == null) {
			return;
		}

		final AudioItem item = playlist.getItem(trackIndex);
		// This branch covers remote items not yet cached, which can still be downloaded, cancelled
		// or streamed.
		if (item != null &&	// from cloud, not yet cached
			item.isRemote() &&
			!audioCacheService.isCached(getCurrentFile())) {
			if (allowDownload && canDownload(getCurrentFile())) {
				addMenuItem(menu, MENU_ID_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFile())) {
				addMenuItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
		  
			// Streaming stays offered while a download is only queued, but not while the file is
			// already streaming, downloading, downloaded, playing or paused.
			boolean allowStream = false;
			if (audioCacheService != null) {
				CacheItem.CacheState cacheState;
				cacheState = audioCacheService.getStatus(getCurrentFile());
				allowStream =
					cacheState != CacheItem.CacheState.STREAMING &&
					cacheState != CacheItem.CacheState.DOWNLOADING &&
					cacheState != CacheItem.CacheState.DOWNLOADED &&
					cacheState != CacheItem.CacheState.PLAYING && cacheState != CacheItem.CacheState.PAUSED;
			}
			if (allowStream) {
				addMenuItem(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
			}
			
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
			}
		} else {
			if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				// Play is offered unless this exact track is already playing; pause only while it
				// plays; stop while it plays or is paused.
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_ID_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		
		// Rewind is offered only when the bar is past zero.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
		}
		// Delete is offered for any cached file, whichever branch ran above.
		if (audioCacheService.isCached(getCurrentFile())) {
			addMenuItem(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Each action works directly on a bound cache service, or else sends the same request as a
	 * service intent. The refresh flag marks actions that start playback.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent serviceIntent;
		boolean refresh = false;
		switch (item.getItemId()) {
		case MENU_ID_PLAY_AND_DOWNLOAD:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A fresh request code keeps this PendingIntent from matching an earlier one
					// for another track, so its extras are not merged into it.
					int requestCode = IdGenerator.nextId();
					PendingIntent intent = Podcast30273.buildPlayPendingIntent(this, playlist, trackIndex,
						audioItem.title, requestCode);
					if (audioCacheService != null) {
						// The PendingIntent travels with the download so the episode can be opened
						// and played when the download finishes.
						audioCacheService.startDownload(getCurrentFile(), false, true, intent);
					} else {
						serviceIntent = new Intent(
								"com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
						serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", intent);
						startService(serviceIntent);
					}
					refresh = true;
				}
			}
			break;
		case MENU_ID_DOWNLOAD:
			if (audioCacheService != null) {
				// Plain download with no autoplay intent; the broadcasts that follow update status
				// and menus.
				audioCacheService.download(getCurrentFile(), false);
			} else {
				serviceIntent = new Intent(
						"com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			break;
		case MENU_ID_CANCEL_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			break;
		case MENU_ID_STREAM:
			playTrack(PlayerType.STREAM);
			refresh = true;
			break;
		case MENU_ID_PLAY:
			playTrack(playMode);
			refresh = true;
			break;
		case MENU_ID_PAUSE:
			// pausePlayback checks the same conditions again, so a stale menu cannot pause another
			// track.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case MENU_ID_STOP:
			// Stop needs only the playlist to match, so it can stop this playlist while another of
			// its tracks plays.
			if (isCurrentPlaylistActive()) {
				serviceIntent = new Intent(
						"com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			break;
		case MENU_ID_REWIND:
			if (isCurrentPlaylistActive()) {
				// Rewinding clears the stored progress of the track shown here. The service seeks to
				// 0 and the bar resets only when the service is on that track.
				if (isCurrentTrackActive()) {
					audioService.seekTo(0);
				}
				
				if (audioCacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						audioCacheService.setProgress2(currentItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;
		case MENU_ID_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				serviceIntent = new Intent(
						"com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
				startService(serviceIntent);
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		if (refresh) {
			getActivityTitleForAnalytics();
		}
		
		return true;
	}

	/**
	 * Keeps references to the items whose visibility changes later, so updateGoToTrackItem and
	 * updateDownloadMenuItems can toggle them without a full rebuild.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Removing rather than hiding the share item keeps it out of the overflow list too.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Recomputes every dynamic item each time the menu is prepared, using the same rules as
	 * updateGoToTrackItem and updateDownloadMenuItems.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if (playlist == null || audioService == null) {
				goToTrackItem.setVisible(false);
			} else {
				boolean executorActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// Example: the service runs this playlist at index 2 while this screen shows index
				// 0, so the item appears; at index 0, or at -1, it stays hidden.
				goToTrackItem.setVisible(executorActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
		}

		if (allowDownload &&
			audioCacheService != null &&
			playlist != null) {
			final String currentFile = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex); 
			// fromCloud means remote and not yet cached; download and cancel are offered only for
			// such files.
			boolean fromCloud = item != null &&
				item.isRemote() && !audioCacheService.isCached(currentFile);
			
			if (downloadItem != null) {
				downloadItem.setVisible(fromCloud &&
					canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(fromCloud &&
					isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				// Delete applies only to remote items with a cached copy, since local and asset
				// files are not cache entries.
				deleteItem.setVisible(
					item != null && item.isRemote() &&
					audioCacheService.isCached(getCurrentFile()));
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
	
	/**
	 * Handles the toolbar actions. Download, stop, rewind and delete repeat the context menu's
	 * logic with the same service checks.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
			}
		case R.id.share: {
			// Used only when there is no playlist; with a playlist, the text is built from the
			// shown item.
			String text = getTitle().toString();
			if (playlist != null) {
				String shareText = "";
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null) {
					String title = item2.title;
					String album = item2.album;
					String artist = item2.artist;
					String date = item2.date;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasDate = date != null && date.length() > 0;
					// Extra details go in parentheses after the title, joined by commas. Example:
					// title T, album A, artist R and a parseable date give "T (A, R, <date>)
					// <uri>"; artist only gives "T (R) <uri>".
					if (hasAlbum || hasArtist || hasDate) {
						title += " (";
						if (hasAlbum) {
							title += album;
							if (hasArtist) {
								title += ", " + artist;
							}
							if (hasDate) {
								// Dates are parsed and formatted with the abbreviated date style;
								// an unparseable date adds nothing.
								Date d = DateParser.parse(date);
								if (d != null) {
									title += ", " + DateUtils.formatDateTime(this, d.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasArtist) {
							title += artist;
							if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									title += ", " + DateUtils.formatDateTime(this, d.getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date d = DateParser.parse(date);
							if (d != null) {
								title += DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						title += ")";
					}
					title += " ";
					// The item's URI is always appended, so recipients get a link to the audio.
					title += item2.uri;
					shareText = title;
				}
				// With no item at trackIndex, shareText is still empty here, so the shared text
				// wraps an empty string.
				text = shareText;
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.listening_to, text));
			startActivity(intent);
			return true;
			}
		case R.id.goto_current_track:
			int messageId;
			if (playlist != null) {
				// -1 means the playlist has no current track, which shows the no_current_track
				// toast.
				final int playingItemIndex = playlist.getCurrentIndex();
				if (playingItemIndex != -1) {
					showTrack(playingItemIndex);
					return true;
				}
				messageId = R.string.no_current_track;
			} else {
				messageId = R.string.error_no_playlist;
			}
			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			} else {
				Intent serviceIntent = new Intent(
						"com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
				serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
				startService(serviceIntent);
			}
			return true;
		case R.id.stop:
			if (isCurrentPlaylistActive()) {
				Intent serviceIntent = new Intent(
						"com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
			return true;
		// Rewind applies only while the service runs this playlist. The service seeks to 0 and the
		// bar resets only on the shown track, while the stored progress is cleared for the shown
		// track in every case.
		case R.id.rewind:
			if (isCurrentPlaylistActive()) {
				if (isCurrentTrackActive()) {
					audioService.seekTo(0);
				}
				
				if (audioCacheService != null && playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						audioCacheService.setProgress2(currentItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFile());
			} else {
				Intent serviceIntent = new Intent(
						"com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
				startService(serviceIntent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screen class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Prepares the screen each time it becomes visible: resolves the playlist and track, reads the
	 * play mode, binds both services and registers the receivers. onStop undoes the bindings and
	 * receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			// An existing playlist is kept across stop and start; only a missing one is fetched
			// from the manager.
			playlist = Podcast30273_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track already shown, or restored in onCreate, wins over the intent's TRACK_INDEX
			// extra.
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
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds without startService; the START action with player type 2 is what the service
		// receives through binding. The flags keep a second start from binding twice.
		if (!serviceConnected && !serviceBindPending) {
			serviceBindPending = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and bound, so it outlives this binding. BIND_IMPORTANT
		// raises its priority while bound. If still bound from before, the cache files are simply
		// reloaded.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cacheIntent = new Intent(
					"com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast30273_cache.dat");
		}
		
		// Each receiver is created only when its field is null; onStop nulls the fields, so each
		// start registers exactly one of each on the local, in-process broadcast manager.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Has effect only when audioService is already set; otherwise onServiceConnected does this
		// once the service connects.
		updateSeekBar();
	}
	
	/**
	 * Shows download progress, cancel and error for the shown file. Every branch compares the
	 * broadcast's FROM_URI with getCurrentFile first.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				final String currentFile = getCurrentFile();
				if (file != null && file.length() > 0 &&
					file.equals(currentFile)) {

					long progress = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0L);
					// A known total shows "x of y" text and a bar. An unknown total (0 or less)
					// shows only the bytes received and leaves the bar as it is.
					if (total > 0L) {
						showStatusText(TimeFormatter.formatByteProgress(context, progress, total,
							context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// ProgressBar takes int values, so both byte counts go through the same
						// conversion before they become max and progress.
						final int progressInt = TimeFormatter.toProgressUnits(progress);
						final int totalInt = TimeFormatter.toProgressUnits(total);
						
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalInt);
							downloadProgress.setProgress(progressInt);
							// The bar hides itself once progress reaches the total.
							downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
						}
					} else {
						showStatusText(TimeFormatter.formatBytes(context, progress,
							context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				final String currentFile = getCurrentFile();
				
				if (file != null && file.length() > 0 &&
					file.equals(currentFile)) {

					showStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				final String currentFile = getCurrentFile();
				
				if (file != null && file.length() > 0 &&
					file.equals(currentFile)) {
					
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheItem.CacheState.ERROR);
					}
					
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
	
	/**
	 * Tracks cache events for the shown file: completion, deletion, cancel, errors and status
	 * changes. Each one updates the status text and menu visibility.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				
				// Only loads of the two files selected in the connection callback refresh the
				// menus.
				if (fileName != null &&
					(fileName.equals("audio_cache.dat") ||
					 fileName.equals("Podcast30273_cache.dat"))) {
					
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				final String currentFile = getCurrentFile();
				
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(currentFile)) {
					
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				final String currentFile = getCurrentFile();
				
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(currentFile)) {
					
					// Both a finished download and a file already in the cache end the same way:
					// bar hidden, menus updated, DOWNLOADED shown.
					hideDownloadProgress();
					updateDownloadMenuItems();
					showStatus(CacheItem.CacheState.DOWNLOADED);
					
					if (audioCacheService != null &&
						playlist != null) {

						int progress = -1;
						// progress stays -1 unless the service is playing or paused on this track. In that case
						// only the DOWNLOADED status is stored and the saved position is left alone.
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							progress = audioService.getCurrentPosition();
						}
						if (progress != -1) {
							// Stores the live playback position together with the new status, so
							// the cached entry resumes at the current point.
							audioCacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				final String currentFile = getCurrentFile();
				
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(currentFile)) {
					
					showStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// restore the regular status after showing "deleted" for a while
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showStatus(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											CacheItem.CacheState state = audioCacheService.getStatus(getCurrentFile());
											showStatus(state);
										}
									}
								} else {
									if (audioCacheService != null) {
										CacheItem.CacheState state = audioCacheService.getStatus(getCurrentFile());
										showStatus(state);
									}
								}
								updateDownloadMenuItems();
							}
						}, 4500L);
					}
					// The toast gives feedback that outlasts the temporary status text.
					Toast.makeText(Podcast30273_Episode.this,
						context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				final String currentFile = getCurrentFile();
				
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(currentFile)) {

					showStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				final String currentFile = getCurrentFile();
				
				if (fromUri != null && fromUri.length() > 0 &&
					fromUri.equals(currentFile)) {
					
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheItem.CacheState.ERROR);
					}
					
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				final String currentFile = getCurrentFile();
				if (file != null && file.length() > 0 &&
					file.equals(currentFile)) {
					
					String status = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
					if (status != null) {
						// STATUS must be the exact name of a CacheState constant; Enum.valueOf
						// throws on any other string.
						CacheItem.CacheState statusState = CacheItem.CacheState.valueOf(status);
						showStatus(statusState);
						
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. isCurrentFile rejects empty
	 * strings, so "" never matches a broadcast's file.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 &&
			file.equals(getCurrentFile());
	}
	
	/**
	 * Does nothing unless the service is on this track of this playlist. Otherwise it marks the
	 * file PAUSED in the cache before sending PAUSE, so the stored status is already correct when
	 * the broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService == null ||
			playlist == null ||
			!playlist.isSamePlaylist(audioService.getPlaylist()) ||
			audioService.currentTrackIndex != trackIndex) {

			return;
		}

		if (audioCacheService != null) {
			audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
		}

		Intent serviceIntent = new Intent(
				"com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(serviceIntent);
	}
	
	/**
	 * Looks the bar up again on every call. When the service has this track prepared, it takes the
	 * service duration and position and starts the one-second poll if playing. Otherwise it shows
	 * the stored progress. The touch listener and the button states are reset each call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null &&
			audioService != null) {
			
			boolean sameExecutor = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() &&
				sameExecutor) {
				
				// The service duration in milliseconds replaces the max that showTrack derived
				// from the item's seconds.
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getCurrentPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTime = audioService.getDuration();
				setTotalTimeText(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
					
				if (audioCacheService != null &&
					item != null) {

					int progress = audioCacheService.getDownloadProgress(item.uri);
					if (progress > 0) {
						// Raises the max when the stored position is beyond it. Example: stored
						// 120000 ms with max 90000 sets max to 120000, so the thumb is not
						// clamped.
						if (seekBar.getMax() < progress) seekBar.setMax(progress);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act; setProgress calls from the poll and the receivers
					// report fromUser false, so they do not loop back into a seek.
					if (!fromUser) {
						return;
					}
					
					if (audioService != null) {
						boolean sameExecutor =
							playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
						// The service seeks only when it plays this track. The new position is
						// stored in every case, so a later play starts there through SEEK_TO.
						if (sameExecutor) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress2(getCurrentFile(), progress);
						}
					}
				}
			});
			
			// Shows pause only when the service is playing this exact track.
			updatePlayPauseButtons(
				audioService.isPlaying() &&
				sameExecutor);
		}
	}
	
	/**
	 * Lazy lookup like getSeekBar; the field is not cleared in onStop.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	/**
	 * Clears only what is on screen; the stored progress in the cache is kept.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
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
		return getString(R.string.Podcast30273_activity_title);
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	/**
	 * Shows the item when the service runs this playlist and its current index is not the shown
	 * track. supportInvalidateOptionsMenu is called only when the visibility changes, so repeated
	 * Playing broadcasts do not rebuild the menu.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean finalVisible = goToTrackItem.isVisible();
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1 && isCurrentPlaylistActive()) {
				boolean inPlaylist = playlist != null && playlist.getCurrentIndex() == trackIndex;
				newVisible = !inPlaylist;
			}
			if (finalVisible != newVisible) {
				goToTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Uses the same rules as onPrepareOptionsMenu, except that cancel is shown only for
	 * DOWNLOADING here. The menu is invalidated once, and only if any item changed.
	 */
	private void updateDownloadMenuItems() {
		boolean refresh = false;
		if (audioCacheService != null &&
			playlist != null) {
			
			final String currentFile = getCurrentFile();
			final AudioItem item = playlist.getItem(trackIndex);
			boolean fromCloud =
				item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
			
			if (downloadItem != null) {
				final boolean finalVisible = downloadItem.isVisible();
				final boolean newVisible = fromCloud && canDownload(currentFile);
				if (finalVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					refresh = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean finalVisible = cancelDownloadItem.isVisible();
				final boolean newVisible = fromCloud &&
					audioCacheService != null &&
					audioCacheService.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING;
				if (finalVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					refresh = true;
				}
			}
			if (deleteItem != null) {
				final boolean finalVisible = deleteItem.isVisible();
				final boolean newVisible = item != null && item.isRemote() &&
					audioCacheService.isCached(getCurrentFile());
				if (finalVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					refresh = true;
				}
			}
		} else {
			if (downloadItem != null &&
				downloadItem.isVisible()) {

				downloadItem.setVisible(false);
				refresh = true;
			}
			if (cancelDownloadItem != null &&
				cancelDownloadItem.isVisible()) {

				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if (deleteItem != null &&
				deleteItem.isVisible()) {

				deleteItem.setVisible(false);
				refresh = true;
			}
		}
		if (refresh) {
			supportInvalidateOptionsMenu();
		}
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * An index with no item returns before trackIndex changes, so the screen keeps its previous
	 * track. Otherwise it refreshes text, status, progress, menus and playback state for the new
	 * index.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		final AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		trackIndex = index;
		
		String title = item.title;
		String description = item.description;
		String date = "";
		if (item.date != null && item.date.length() > 0) {
			Date d = DateParser.parse(item.date);

			Date tempDate = new Date();
			if (d != null) {
				// A parseable date becomes a relative span at minute resolution with abbreviated
				// month and relative words; an unparseable one is shown as the raw string.
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), tempDate.getTime(),
					DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				date = item.date;
			}
		}
		
		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Shown 1-based: index 0 in a 12-item playlist reads as 1 of 12.
			String track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(track);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);
		}
		
		// Holds the item's artist, empty when null; an empty value hides the heading, the divider
		// line and the text.
		String album = item.artist != null ? item.artist : "";
		TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		if (album.length() > 0) {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(album);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
			
		// The status label comes from the cache before playback state is considered below.
		updateStatusFor(item.uri);
		final String currentFile = item.uri;
		CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getStatus(currentFile);
		}
		// The download bar stays only while the cache reports this file as downloading.
		if (cacheState != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		
		if (item.duration > 0) {
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Runs after the max is set from the item duration, so a stored position past it can still
		// raise the max.
		restoreProgress(item.uri);
		
		updateGoToTrackItem();
		
		updateDownloadMenuItems();
		
		// Syncs with whatever the service is doing, even on another track; the Playing branch
		// still checks the track through updateSeekBar.
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
			
			AudioService.PlaybackState state = audioService.getPlaybackState();
			CacheItem.CacheState statusState;
			if (state == AudioService.PlaybackState.Playing) {
				// display current state immediately
				updateSeekBar();
				stopBlinker();
				
				statusState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
				showStatus(statusState);
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinker();
				
				statusState = CacheItem.CacheState.PAUSED;
				showStatus(statusState);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				// Stopped clears the bar and then restores the stored position of this track.
				restoreProgress(item.uri);
				stopBlinker();

				statusState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
				showStatus(statusState);
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlinker();
				
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if ((currentItem != null) &&
						currentItem.isRemote() &&
						(audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {

						showStatusText(getString(R.string.buffering));
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
	}
	
	private void updateStatusFor(String file) {
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(file);
			showStatus(state);
		}
	}
	
	private void showStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	/**
	 * Only positive stored positions are applied. Zero or none leaves the bar as it is, and the
	 * max is raised when the position exceeds it.
	 */
	private void restoreProgress(String file) {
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
	 * Saves the cache before the reference is dropped, then releases both connections and all
	 * three receivers, and clears the cached views. onStart must redo each step.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		AudioCacheService.saveCache(this, audioCacheService);
		
		// The pending flag matters too: a bind still on its way must be unbound.
		if (serviceConnected || serviceBindPending) {
			unbindService(audioConnection);
			
			serviceConnected = false;
			serviceBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			
			cacheReceiver = null;
		}
		
		// Cleared so the next start looks the views up again.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle out)
	{
		super.onSaveInstanceState(out);
		
		// Read back under the same key in onCreate.
		out.putInt("Track", trackIndex);
	}
	
	/**
	 * Reuses this instance for a new request: the manager's playlist replaces the current one when
	 * available, and the intent's TRACK_INDEX is shown.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			final Playlist newPlaylist = Podcast30273_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}
		
	/**
	 * Sets up the views and listeners once. Playlist, services and receivers are handled in
	 * onStart, which runs after this.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set here, since onStart and onStop use it without a null check.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30273_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated layout keeps its own root id instead of taking a new one.
			controls.setInflatedId(View.NO_ID);
			View controlsView = controls.inflate();
			if (controlsView == null) {
				controls.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Play, pause and the container all open the same context menu on long press.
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
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30273");
		}
		
		if (savedInstanceState != null) {
			// A restored index is shown by onStart, which calls showTrack when trackIndex is not
			// -1.
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null &&
			trackIndex == -1) {
			
			Intent intent = getIntent();
			if (intent != null) {
				final int pos = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30273_PlaylistManager.getCurrentPlaylist();
				showTrack(pos);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 derives the tint from the toolbar theme until a swatch arrives.
		applyTint(-1);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * strong colours the controls and header backgrounds unless it is -1. contrast is passed to
	 * applyTint, where -1 again means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int strong, int contrast) {
		if (strong != -1) {
			headerColor = strong;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(headerColor);
			}
			
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(headerColor);
			}
		}
		
		applyTint(contrast);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink ticks once the activity is gone.
		blinkTimer.stop();
	}
}
