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

/**
 * Detail page for one podcast episode. It binds AudioService and AudioCacheService between onStart
 * and onStop and follows their local broadcasts, so the controls, status text and menus track the
 * shown episode.
 */
public class Podcast30274_Episode extends MivorioActivity {
	/* Context menu item ids. */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * -1 means unresolved. onCreate resolves it from the podcast activity name.
	 */
	int activityId = -1;
	
	/* The playlist for the current content. */
	private Playlist playlist;

	private static ActivityHelper navHelper = new ActivityHelper();
	/**
	 * -1 means no track is shown yet. It is changed only by showTrack, for an index that has an
	 * item, and by state restore.
	 */
	private int trackIndex = -1;
	private boolean shareMenuEnabled = true;
	private static boolean downloadEnabled = true;

	/* Local broadcast manager for events broadcast by the audio service. */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private boolean serviceBindRequested;
	private boolean serviceBound;
	
	private FileDownloaderReceiver fileDownloaderReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/* Toolbar swatch color used for the header backgrounds. */
	private int toolbarColor;
	private boolean titleVisible;

	/* Menu items. */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/* Playback mode. */
	private PlayerType playerMode = PlayerType.STREAM;

	private final Handler handler = new Handler();

	/* Time display. */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView statusText;
	private ImageButton playButton;
	private View buttonsView;
	private ImageButton pauseButton;
	private ProgressBar downloadProgress;
	private int defaultIconColor = 0xDFFFFFFF;

	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * NONE counts as "no information", so the fallback is returned. Example: a DOWNLOADED file
	 * shows DOWNLOADED while playing, and a NONE file shows PLAYING. Without a cache service the
	 * fallback is always used.
	 */
	private CacheState resolveCacheState(String filePath, CacheState fallback) {
  		CacheState state = audioCacheService != null ? audioCacheService.getStatus(filePath) : CacheState.NONE;
  		return state != CacheState.NONE ? state : fallback;
	}

	/**
	 * A color of -1 means no swatch, so the icon color is taken from the toolbar theme. If the
	 * theme attribute is missing, the previous color is kept, initially 0xDFFFFFFF. SRC_IN tints
	 * only the icon's opaque pixels.
	 */
	private void applyIconColor(int toolbarSwatchColor) {
		if (toolbarSwatchColor == -1) {
			// Get the default icon color.
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int style = ThemeUtils.getThemeTextColor(this, toolbarTheme);
				defaultIconColor = ThemeUtils.getTintColor(style);				
			}
		} else
			defaultIconColor = toolbarSwatchColor;
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(defaultIconColor);
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setTextColor(defaultIconColor);
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(defaultIconColor);
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackView != null)
			trackView.setTextColor(defaultIconColor);
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateView != null)
			dateView.setTextColor(defaultIconColor);
	}

	/**
	 * Starts the audio service and binds to it if not yet bound.
	 * 
	 * @param intent
	 *            Intent directed to the service.
	 */
	private void startAudioService(Intent intent) {
		// The service is started as well as bound, so it keeps playing after onStop unbinds. The
		// bind is skipped when already bound, and the UI is synced directly instead.
		startService(intent);

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Update the UI to reflect the state of the service.
			updateSeekBarAndControls();
		}
	}

	/**
	 * Adds an item only if its id is not already present. Each id therefore appears at most once
	 * even when several branches add it.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		MenuItem item = menu.findItem(id);
		if (item == null)
			menu.add(Menu.NONE, id, Menu.NONE, title);		
	}
	private void setStatusText(CacheState state) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY show no text, and every other state shows its label.
			if (state == CacheState.STOPPED || state == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));			
		}
	}

	/**
	 * Saves the status and, if known, the playback position of a file in the cache.
	 */
	private void saveCacheStatus(String filePath, CacheState state) {
		if (filePath != null && audioCacheService != null && playlist != null) {
			// A position of -1 (no audio service, or the service is not playing or paused on this
			// track) counts as unknown, so only the status is saved.
			int position = isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getCurrentPosition() : -1;
			if (position != -1)
				audioCacheService.setProgressAndStatus(filePath, position, state);
			else
				audioCacheService.setStatus(filePath, state);
		}
	}

	/**
	 * Starts playback of the current track, downloading it first if required
	 * by the player mode.
	 */
	private void playTrack(PlayerType mode) {
		// Nothing happens unless the playlist can select trackIndex. The service is given this
		// playlist with player type 2 and play-when-ready before any PLAY intent is sent.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Order of choice for remote items: a cached copy is played first, then streaming
				// when the mode is STREAM, else a download is started. Live streams and
				// non-downloadable remote items send no PLAY intent from here.
				if (!item.isLocalFile() && !item.isAsset()) {
					if (!item.isLiveStream() && item.isDownloadable()) {
						if (audioCacheService == null) {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							return;
						}
						// Whenever the service is unbound at this point, the status shown below is
						// PLAYING.
						if (audioCacheService.isCached(item.uri)) {
							// Play the cached file.
							Intent play = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							play.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
							play.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
							// Playback starts at the seek bar position, in milliseconds. It is
							// also stored in the cache as the resume point.
							int position = getSeekBarProgress();
							play.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
							audioCacheService.setProgress2(item.uri, position);
							setStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
							startAudioService(play);
							return;
						}
						if (mode == PlayerType.STREAM) {
							// Stream the file.
							Intent play = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							play.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
							play.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
							int position = getSeekBarProgress();
							play.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
							audioCacheService.setProgress2(item.uri, position);
							setStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheState.PLAYING : CacheState.STREAMING);
							startAudioService(play);
							return;
						}
						// When canDownload is false (already queued, downloading, downloaded or
						// playing), no further action is taken.
						if (canDownload(item.uri)) {
							// Download the file, it is played when the download completes.
							String fileUrl = item.uri;
							if (fileUrl != null && fileUrl.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setProgress2(item.uri, getSeekBarProgress());
									// A false return means the cache service refused the download.
									// The user is told with a toast.
									if (!audioCacheService.download(fileUrl, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									return;
								}
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
							return;
						}
					}
				} else {
					// Play the local file.
					Intent play = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					play.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					int position = getSeekBarProgress();
					play.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
					if (audioCacheService != null)
						audioCacheService.setProgress2(item.uri, position);
					setStatusText(CacheState.PLAYING);
					startAudioService(play);
				}
			}
		}
	}

	private void setPlayPauseVisible(boolean isPlaying) {
		// Set the visibility of the play/pause buttons.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * True only with a cache service and a file that is not already queued, downloading,
	 * downloaded or playing.
	 */
	private boolean canDownload(String filePath) {
		if (audioCacheService == null)
			return false;
		CacheState state = audioCacheService.getStatus(filePath);
		return state != CacheState.QUEUED
				&& state != CacheState.DOWNLOADING
				&& state != CacheState.DOWNLOADED
				&& state != CacheState.PLAYING;
	}

	private void stopBlink() {
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	private void startBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private boolean isCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Compares against this page's track, not the service's item. A null or empty path never
	 * matches, which also covers the empty path returned when no track is shown.
	 */
	private boolean isPlayingFile(String filePath) {
		return filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath());
	}

	/**
	 * Acts only when the service is on this page's track. The cache is marked PAUSED before the
	 * PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (isCurrentTrack()) {
			if (audioCacheService != null) {
				// Indicate playback was paused in the cache.
				audioCacheService.setStatus(getCurrentFilePath(), CacheState.PAUSED);				
			}
			Intent pauseBackground = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseBackground);
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private int getSeekBarProgress() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	private void updateCacheStatus(String fileUrl) {
		if (audioCacheService != null)
			setStatusText(audioCacheService.getStatus(fileUrl));
	}

	private boolean isQueuedOrDownloading(String filePath) {
		if (audioCacheService == null)
			return false;
		CacheState state = audioCacheService.getStatus(filePath);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFilePath() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}
	/**
	 * Restores the saved playback position of a file.
	 * 
	 * @param fileUrl
	 *            URL that identifies the audio file.
	 */
	private void restoreCachedProgress(String fileUrl) {
		// The cached value is the saved playback position in milliseconds, the same unit as the
		// seek bar. Zero or less leaves the bar unchanged.
		if (audioCacheService != null) {
			int progress = audioCacheService.getDownloadProgress(fileUrl);
			if (progress > 0 && getSeekBar() != null) {
				if (seekBar.getMax() < progress) seekBar.setMax(progress);
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Hides the download progress bar.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Shows the download progress bar while the download is not complete.
	 */
	private void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar hides itself once progress reaches max. Example: 50 of 100 is visible, 100
			// of 100 is gone.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Sets the total time.
	 * 
	 * @param totalTime
	 *            Total time in mm:ss format.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Updates the visibility of the go to current menu item.
	 * 
	 * The menu item should be displayed only if the playlist is the one being
	 * played and the view is not showing the current track. The menu is only
	 * invalidated if there is a change in state.
	 */
	private void updateGotoItemVisibility() {
		// The options menu is invalidated only when visibility actually changes, which avoids
		// needless rebuilds.
		if (gotoCurrentItem != null) {
			boolean oldVisible = gotoCurrentItem.isVisible();
			boolean newVisible = false;
			if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
				newVisible = playlist == null || playlist.getCurrentIndex() != trackIndex;
			}

			if (oldVisible != newVisible) {
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Sets the current time text field.
	 * 
	 * @param currentTime
	 *            The current time in mm:ss format.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Shows the specified item in the podcast episode page.
	 * 
	 * @param trackIndex
	 *            Index of the item in the playlist.
	 */
	private void showTrack(int trackIndex) {
		// An index with no item leaves trackIndex and the whole page unchanged.
		if (playlist != null) {
			// Get the episode details.
			AudioItem podcastItem = playlist.getItem(trackIndex);
			if (podcastItem != null) {
				this.trackIndex = trackIndex;
				
				String title = podcastItem.title;
				String description = podcastItem.description;
				String date = "";
				if (podcastItem.date != null && podcastItem.date.length() > 0) {
					// A parsable date is shown relative to now, at minute resolution and
					// abbreviated. An unparsable one is shown as the raw feed string.
					Date publishDate = DateParser.parse(podcastItem.date);
					Date currentDate = new Date();
					if (publishDate != null)
						date = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = podcastItem.date;
				}
				String artist = podcastItem.artist != null ? podcastItem.artist : "";
				// Show the details.
				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(title);
				
				// Show the track number (if available).
				TextView trackView = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Shown as 1-based. Index 0 in a 12-item playlist passes the arguments 1 and
					// 12.
					String trackFormat = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackFormat);
						trackView.setVisibility(View.VISIBLE);
					}
				} else if (trackView != null)
					trackView.setVisibility(View.GONE);
				
				// Show publish date (if available).
				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateView != null) {
						dateView.setText(date);
						dateView.setVisibility(View.VISIBLE);
					}
				} else if (dateView != null)
					dateView.setVisibility(View.GONE);
				
				// Show the description.
				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null)
					descriptionView.setText(description != null ? description : getString(R.string.no_description));
				
				// Show artist (if available).
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				// Update status.
				updateCacheStatus(podcastItem.uri);

				// Hide the download bar unless the file is being downloaded.
				String filePath = podcastItem.uri;
				// The download bar is hidden unless this file is DOWNLOADING. Later progress
				// broadcasts show it again.
				CacheState state = audioCacheService != null ? audioCacheService.getStatus(filePath) : CacheState.NONE;
				if (state != CacheState.DOWNLOADING)
					hideDownloadProgress();
				// Show duration if available.
				if (podcastItem.duration > 0) {
					// Set the duration. 
					setTotalTime(TimeFormatter.formatSeconds(podcastItem.duration));
					// Update the seek bar.
					if (getSeekBar() != null)
						seekBar.setMax(podcastItem.duration * 1000);
				}
				restoreCachedProgress(podcastItem.uri);
				
				// Update the visibility of the show current item.
				updateGotoItemVisibility();
				
				// Show the correct cache buttons.
				updateCacheMenuItems();
				
				// Sync the seek bar and UI button states.
				if (audioService != null) {
					// Update the visibility of the play and pause buttons.
					setPlayPauseVisible(audioService.isPlaying());

					// This mirrors the STATE_CHANGED handling in AudioServiceReceiver so the page
					// is correct before the next broadcast.
					PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == PlaybackState.Playing) {
						updateSeekBarAndControls();						
						startBlink();
						setStatusText(resolveCacheState(getCurrentFilePath(), CacheState.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						stopBlink();
						setStatusText(CacheState.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						restoreCachedProgress(podcastItem.uri);
						startBlink();
						setStatusText(resolveCacheState(getCurrentFilePath(), CacheState.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startBlink();
						// Show the buffering message if the file is streamed.
						if (playlist != null) {
							AudioItem playedTrack = playlist.getItem(this.trackIndex);
							if (playedTrack != null 
									&& playedTrack.isDownloadable() 
									&& (audioCacheService == null || !audioCacheService.isCached(playedTrack.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
			}
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	private View.OnClickListener playClickListener = new PlayClickListener();
	private View.OnClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Updates visibility of cache menu items.
	 */
	private void updateCacheMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String filePath = getCurrentFilePath();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheable = item != null && item.isDownloadable() && !audioCacheService.isCached(filePath);
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = isCacheable && canDownload(filePath);
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Precedence makes this (isCacheable && audioCacheService != null) ? (status ==
				// DOWNLOADING) : false, so the item shows only for an uncached, downloadable file
				// whose status is DOWNLOADING.
				boolean isVisible = isCacheable && audioCacheService != null ? audioCacheService.getStatus(filePath) == CacheState.DOWNLOADING : false;
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFilePath());
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			} if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Resets the seek bar to the start position.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Updates the progress bar and associated time display fields and buttons.
	 * This should be called by the UI when it is first loaded to sync itself to
	 * the player so if a song is already playing playback continues properly.
	 */
	private void updateSeekBarAndControls() {
		// Looked up every time, because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			sameTrack = sameTrack && audioService.currentTrackIndex == trackIndex;

			// The live position is used only when the service has loaded this page's track.
			// Otherwise the position saved in the cache is used.
			if (audioService.isPrepared() && sameTrack) {
				// If player is loaded with the track of this page, show its
				// position and start refreshing the time display.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set the total time (if available). 
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

				// Start updating if playing.
				if (audioService.isPlaying()) {
					// Wait one second before the first refresh.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Otherwise set the seek bar to the last saved position from the cache.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getDownloadProgress(item.uri);
					if (progress > 0) {
						if (seekBar.getMax() < progress) seekBar.setMax(progress);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else
					seekBar.setProgress(0);
			}

			// Watch for user changes to the seek bar.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null)
							audioCacheService.setProgress2(getCurrentFilePath(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			// Only show the pause button if the player is playing the track of this page.
			setPlayPauseVisible(audioService.isPlaying() && sameTrack);
		}
	}

	/**
	 * The progress updater. This is used to update the UI every second 
	 * while the song is playing (so that seek bar and time display is updated
	 * automatically during playback). While playing it posts itself to run 
	 * again in 1 second.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Keeps updating while playing and stops reposting once paused or stopped. A paused
			// player still gets one final position update.
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					// Only update the position if the service is on the track of this page.
					boolean sameTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					if (sameTrack) {
						int position = audioService.getCurrentPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						// Run again in 1 second.
						seekBar.postDelayed(progressUpdater, 1000);						
					}
				}
			}
		}
	};

	/**
	 * The blink timer. This runnable is called periodically to toggle the
	 * visibility of the current time text.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
					titleVisible = !titleVisible;
				}
			}
		}
	);

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30274_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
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
	protected boolean isDetailActivity() {
		return true;
	}
	/**
	 * finish is called before the default back handling, so this page always closes rather than
	 * being kept.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cases that return directly skip the analytics call at the end. Only the cases that break
		// reach it.
		switch (item.getItemId()) {
		case MENU_DOWNLOAD_AND_PLAY: {
			AudioItem fromItem;
			if (playlist == null || (fromItem = playlist.getItem(trackIndex)) == null)
				return true;
			// Schedule the url to be downloaded, followed by playing the 
			// downloaded file when the download is complete.
			int autoPlayId = IdGenerator.nextId();
			PendingIntent autoPlayPendingIntent = Podcast30274.createAutoPlayIntent(this, playlist, trackIndex, fromItem.title, autoPlayId);
			// A bound cache service is called directly. Otherwise the same request is sent as a
			// service intent, which also starts the service.
			if (audioCacheService != null)
				audioCacheService.startDownload(getCurrentFilePath(), false, true, autoPlayPendingIntent);
			else {
				Intent download = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilePath());
				download.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
				download.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
				startService(download);				
			}
			break;
		}
		case MENU_DOWNLOAD:
			if (audioCacheService != null)
				audioCacheService.download(getCurrentFilePath(), false);
			else {
				Intent download = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				download.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilePath());
				download.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
				startService(download);				
			}
			return true;
		case MENU_CANCEL_DOWNLOAD:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFilePath());
			return true;
		case MENU_STREAM:
			playTrack(PlayerType.STREAM);
			break;
		case MENU_PLAY:
			playTrack(playerMode);
			break;
		case MENU_PAUSE:
			if (isCurrentTrack())
				pausePlayback();
			return true;
		case MENU_STOP:
			if (isPlaylistActive()) {
				Intent stop = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stop);							
			}
			return true;
		case MENU_REWIND:
			// Rewind resets the cached position of this page's track. The service and the seek bar
			// are reset only if the service is on that track.
			if (isPlaylistActive()) {
				if (isCurrentTrack())
					audioService.seekTo(0);
				// Reset the position to 0.
				if (audioCacheService != null && playlist != null) {
					AudioItem fromItem = playlist.getItem(trackIndex);
					if (fromItem != null)
						audioCacheService.setProgress2(fromItem.uri, 0);							
				}
				if (getSeekBar() != null && isCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case MENU_DELETE:
			if (audioCacheService != null)
				audioCacheService.deleteFile(getCurrentFilePath());
			else {
				Intent delete = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				delete.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilePath());
				startService(delete);				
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
		super.onCreate(savedInstanceState);

		// Create the local broadcast manager to receive notifications about
		// changes to playlist state.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title.
		setToolbarTitle(R.string.Podcast30274_activity_title);

		// Inflate the music controls.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			viewStub.setInflatedId(View.NO_ID);
			View musicLayout = viewStub.inflate();
			if (musicLayout == null)
				viewStub.setVisibility(View.GONE);			
		}

		// Add click for play and pause buttons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Make sure the activity Id is set.
		if (activityId == -1)
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30274");
		
		if (savedInstanceState != null) {
			// The restored index is displayed by onStart, which loads the playlist and shows
			// trackIndex when it is not -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		// Show the track passed in the intent.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30274_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume keys on this page adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyIconColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentFilePath())) {
				// Item is downloadable but not cached.
				// Show cache menu.
				if (downloadEnabled && canDownload(getCurrentFilePath())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFilePath()))
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				// Stream is not shown when streaming, downloading, downloaded, playing or paused.
				String filePath = getCurrentFilePath();
				CacheState state = audioCacheService != null ? audioCacheService.getStatus(filePath) : CacheState.NONE;
				// Stream is hidden while the file is streaming, downloading, downloaded, playing
				// or paused.
				if (audioCacheService != null && state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED)
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				if (isCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				// Stop is only shown for the current track and only if a
				// track is playing or paused.
				if (isCurrentTrack()) {
					if (audioService.isPlaying() || audioService.isPaused())
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// With no audio service, isCurrentTrack() is false, so the isPlaying() call is
				// never reached and Play is always added in this branch.
				if (!isCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				// Playable but not cachable or cached.
				if (!isCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				// Stop is only shown for the current track and only if a
				// track is playing or paused.
				if (isCurrentTrack()) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind is offered only when the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			if (audioCacheService.isCached(getCurrentFilePath()))
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareMenuEnabled) {
			// Set the share button to always display.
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkTimer.stop();
	}
	
	/**
	 * setIntent makes later getIntent calls, including the one in onStart, see the new track. An
	 * index of -1 leaves the current page as it is.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Set the intent so the page loads with the new intent when
			// returning to it.
			setIntent(intent);
			// Load new intent and track.
			Playlist currentPlaylist = Podcast30274_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				showTrack(newTrackIndex);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1)
					showTrack(currentTrack);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.download:
			if (audioCacheService != null)
				audioCacheService.download(getCurrentFilePath(), false);
			else {
				intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilePath());
				intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
				startService(intent);				
			}
			return true;
		case R.id.cancel_download:
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFilePath());
			return true;
		case R.id.delete:
			if (audioCacheService != null)
				audioCacheService.deleteFile(getCurrentFilePath());
			else {
				intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFilePath());
				startService(intent);				
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);							
			}
			return true;
		case R.id.rewind:
			if (isPlaylistActive()) {
				if (isCurrentTrack())
					audioService.seekTo(0);
				// Reset the position to 0.
				if (audioCacheService != null && playlist != null) {
					AudioItem fromItem = playlist.getItem(trackIndex);
					if (fromItem != null)
						audioCacheService.setProgress2(fromItem.uri, 0);							
				}
				if (getSeekBar() != null && isCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case R.id.share:
			String message = "";
			String archiveTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(trackIndex);
				if (item2 != null) {
					String trackTitle = item2.title;
					String artist = item2.artist;
					String album = item2.album;
					String publishDate = item2.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasPublishDate = publishDate != null && publishDate.length() > 0;
					// Builds "title (artist, album, date) fileUrl", leaving out missing parts. A
					// date that cannot be parsed is dropped. Example: with an artist and album
					// only, the result is "title (artist, album) " followed by the URL.
					if (hasArtist || hasAlbum || hasPublishDate) {
						trackTitle = trackTitle + " (";
						if (hasArtist) {
							trackTitle += artist;
							if (hasAlbum) {
								trackTitle += ", " + album;
							}
							if (hasPublishDate) {
								Date recorded = DateParser.parse(publishDate);
								if (recorded != null) {
									trackTitle += ", " + DateUtils.formatDateTime(this, recorded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							trackTitle += album;
							if (hasPublishDate) {
								Date recorded = DateParser.parse(publishDate);
								if (recorded != null) {
									trackTitle += ", " + DateUtils.formatDateTime(this, recorded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasPublishDate) {
							Date recorded = DateParser.parse(publishDate);
							if (recorded != null) {
								trackTitle += DateUtils.formatDateTime(this, recorded.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						trackTitle = trackTitle + ")";
					}
					trackTitle = trackTitle + " ";
					message = trackTitle + item2.uri;
				}
				// With a playlist, the shared text is the episode message. The activity title is
				// used only when there is no playlist.
				archiveTitle = message;
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, archiveTitle));
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show the go to current item only when the playlist being played has
		// moved to another track than the one on this page.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(sameTrack && playlistIndex != -1 && playlistIndex != trackIndex);
			} else
				gotoCurrentItem.setVisible(false);
		}
		// Visibility is recomputed on every menu preparation. With downloads disabled or no cache
		// service, all cache items are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filePath = getCurrentFilePath();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheable = item != null && item.isDownloadable() && !audioCacheService.isCached(filePath);
			if (downloadItem != null)
				downloadItem.setVisible(isCacheable && canDownload(filePath));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(filePath));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFilePath()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Restored in onCreate and shown by onStart.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The playlist comes from the shared playlist manager unless one is already held.
		if (playlist == null)
			playlist = Podcast30274_PlaylistManager.getCurrentPlaylist();

		// Make sure the current track is shown.
		if (playlist != null) {
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
						showTrack(newTrackIndex);
				}
			}
		}
		// Get the default play mode from preferences.
 		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBindRequested is set before bindService returns so that a second onStart, or
		// startAudioService, does not bind again while the connection is still pending. onStop
		// clears both flags only when the bind has completed.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Send the player type. 
			Intent startServiceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started and bound. BIND_IMPORTANT raises its priority while this
		// page is visible. If it is already bound, the caches are reselected on return.
		if (!cacheBound && !cacheBinding) {
			// Get the cache service so we can put up download status. 
			cacheBinding = true;
			Intent startServiceIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startServiceIntent);
			bindService(startServiceIntent, audioCacheServiceConnection, 
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			// Select the global cache when returning to this activity.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast30274_cache.dat");
		}
		// Register for notifications from AudioService.
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
		}
		if (audioCacheReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			downloaderFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			downloaderFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			downloaderFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, downloaderFilter);
		}
		// Force the seek bar to be updated at least once at startup.
		updateSeekBarAndControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The cache is saved before unbinding, because audioCacheService is set to null further
		// down.
		AudioCacheService.saveCache(this, audioCacheService);
		// Unbind the services but do not stop them.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		// Unregister the broadcast receivers.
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
		// Release resources.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Handle swatch events from the toolbar.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchIconColor) {
		// Set the header colors.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicArea = (LinearLayout)findViewById(R.id.music_controls);
			if (musicArea != null)
				musicArea.setBackgroundColor(toolbarColor);
			LinearLayout episodeArea = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeArea != null)
				episodeArea.setBackgroundColor(toolbarColor);
		}
		applyIconColor(swatchIconColor);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the AudioCacheService in order to call methods directly.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Select the global cache.
			if (audioCacheService != null) {
				// The global cache is selected first and this podcast's cache merged into it.
				// onStart repeats this when the service is already bound.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast30274_cache.dat");				
				// Update the status if the service is ready.
				if (playlist != null) {
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null) {
						updateCacheStatus(current.uri);
						// Restore the saved position unless the audio service
						// has this track prepared.
						boolean silentStart = audioService != null && audioService.isPrepared() && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex; 
						if (!silentStart)
							restoreCachedProgress(current.uri);
					}
					updateCacheMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/** Defines callbacks for service binding, passed to bindService(). */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the audio service in order to call methods directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// A null reference leaves serviceBound false and keeps the page unsynced.
			if (audioService == null)
				return;
			
			// Set flag.
			serviceBound = true;

			// Sync the UI with the service.
			updateSeekBarAndControls();
			
			// Use the service playlist if it is the same one, otherwise give
			// the local playlist to the service.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist))
					playlist = servicePlaylist;
				else if (servicePlaylist.playbackState != PlaybackState.Preparing 
						&& servicePlaylist.playbackState != PlaybackState.Playing 
						&& servicePlaylist.playbackState != PlaybackState.Paused) {
					// Switch playlist only if the previous one is not in progress.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();

				// When this page shows the playlist's current track and the service is paused on
				// the same item, the time display stops blinking and stays still.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
						stopBlink();
				}
				return;
			}
			// If there isn't a local playlist use the one maintained by the service.
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no local playlist, the service's playlist is adopted only if it was set by
			// player type 2 and belongs to this activity class, matched by full class name or by a
			// name substring. The page then shows the service's current track.
			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
				String activityClass = getClass().getName();
				if (activityClass.equals(servicePlaylist.activityClassName)
						|| activityClass.contains(servicePlaylist.activityTag)) {
					playlist = servicePlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};
	/** AudioService BroadcastReceiver class handler. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
				// Update the player state.
				String newState = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				AudioItem playedTrack = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
				// Any state change that is not for this page's track resets the seek bar to the
				// track's saved position, shows Play and blinks the time. This requires player
				// type 2, a loaded playlist, and the service's current item matching the page's
				// track.
				if (playerType != 2 || playlist == null || playedTrack == null 
						|| playlist.getCurrentIndex() != trackIndex || !playedTrack.isSameAs(playlist.getCurrentItem())) {
					// The broadcast is not for the track of this page.
					resetSeekBar();
					restoreCachedProgress(getCurrentFilePath());
					setPlayPauseVisible(false);
					startBlink();
					return;
				}
				// The STATE extra must be the exact name of a PlaybackState constant. Enum valueOf
				// throws on null or on an unknown name.
				PlaybackState playbackState = PlaybackState.valueOf(newState);
				setPlayPauseVisible(playbackState == PlaybackState.Playing);
				if (playbackState == PlaybackState.Playing) {
					updateSeekBarAndControls();						
					startBlink();
					setStatusText(resolveCacheState(getCurrentFilePath(), CacheState.PLAYING));
				} else if (playbackState == PlaybackState.Paused) {
					stopBlink();
					setStatusText(CacheState.PAUSED);
				} else if (playbackState == PlaybackState.Stopped) {
					resetSeekBar();
					startBlink();
					setStatusText(resolveCacheState(getCurrentFilePath(), CacheState.STOPPED));
				} else if (playbackState == PlaybackState.Preparing) {
					startBlink();
					// Show the buffering message if the file is streamed.
					if (playlist != null) {
						AudioItem playedItem = playlist.getItem(trackIndex);
						if (playedItem != null 
								&& playedItem.isDownloadable() 
								&& (audioCacheService == null || !audioCacheService.isCached(playedItem.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				if (PlaybackState.valueOf(newState) == PlaybackState.Playing)
					updateGotoItemVisibility();
			} else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the position if it is for the current file.
				String position_filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				// Positions are applied only for this page's file. They are also stored in the
				// cache, so reopening the page resumes from the last reported position.
				if (isPlayingFile(position_filePath)) {
					int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress2(position_filePath, position);
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored.
			} else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
				// Get the index of the current track.
				int currentTrackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
				// Only update if the track has changed in this page's playlist.
				if (currentTrackIndex != trackIndex && isPlaylistActive())
					showTrack(currentTrackIndex);
			} else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
					setStatusText(CacheState.ERROR);
			}
		}
	}
	/**
	 * Handles cache-service broadcasts for this page's file. It updates the status text, the
	 * download bar and the cache menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
				// Update cache menu items if the loaded cache is the global
				// cache or the cache of this podcast.
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if (filename != null 
						&& (filename.equals("audio_cache.dat") 
							|| filename.equals("Podcast30274_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Update the menu if it is for the current file.
				String filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				// Every cache broadcast is ignored unless its path equals this page's file.
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Hide the download progress if it is for the current file.
				String filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					// The DOWNLOADED status is shown and also saved with the current playback
					// position when one is known.
					setStatusText(CacheState.DOWNLOADED);
					saveCacheStatus(filePath, CacheState.DOWNLOADED);
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
				// If deletion is the current track then show a message and
				// clear it after a few seconds.
				//
				String filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				// The deleted message stays for 4.5 seconds. After that the status is recomputed
				// from the player state (playing, then paused), or from the cache, and the menu
				// items are refreshed.
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
					setStatusMessage(context.getString(R.string.status_deleted));					
					if (handler != null) {
						handler.postDelayed(
							new Runnable() {
								@Override
								public void run() {
									// Show the status based on the current state.
									if (audioService != null) {
										if (audioService.isPlaying())
											setStatusText(CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheState.PAUSED);
										else if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentFilePath()));
									} else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentFilePath()));
									updateCacheMenuItems();
								}
							}
						, 4500);
					}
					// Show toast to alert user.
					Toast.makeText(Podcast30274_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Update the status and cache menu items.
				String filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
					setStatusText(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
				// Set the error message and update cache menu items.
				String filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
					String message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheState.ERROR);
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Update cache item status.
				String filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
					String stateName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
					if (stateName != null) {
						// The STATUS extra must name a CacheState constant. Enum valueOf throws
						// IllegalArgumentException on an unknown name.
						CacheState newState = CacheState.valueOf(stateName);
						// Update the UI.
						setStatusText(newState);
						updateCacheMenuItems();
					}
				}
			}
		}
	}
	/**
	 * Handles downloader broadcasts for this page's file. It shows byte progress and hides the bar
	 * on cancel or error.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Show the download progress.
				String filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
					long progress = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0L);
					// A total of 0 means the size is unknown. Only the byte count is shown then,
					// and the progress bar is left as is.
					if (total > 0) {
						// Format the progress.
						String progressFormat = context.getString(R.string.downloading_x_of_y_bytesize);
						String statusText = TimeFormatter.formatByteProgress(context, progress, total, progressFormat);
						setStatusMessage(statusText);
						// Byte counts are longs, so they are converted with toProgressValue before
						// reaching the int-based ProgressBar.
						setDownloadProgress(TimeFormatter.toProgressUnits(progress), TimeFormatter.toProgressUnits(total));
					} else {
						// Format the progress.
						String progressFormat = context.getString(R.string.downloading_x_bytesize);
						String statusText = TimeFormatter.formatBytes(context, progress, progressFormat);
						setStatusMessage(statusText);
					}
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Hide the download progress and update cache menu items.
				String filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
				// Hide the download progress, set the error message and update cache menu items.
				String filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
					String message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, message));
					else
						setStatusText(CacheState.ERROR);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}
}
