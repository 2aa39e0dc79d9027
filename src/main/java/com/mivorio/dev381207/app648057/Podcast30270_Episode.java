/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player service and an audio cache service. onStart loads
 * the playlist, shows the chosen track, binds both services and registers three local broadcast
 * receivers. onStop saves the cache and undoes all of that, so the service references and
 * receivers are live only between those two calls. Buttons, the seek bar and both menus act on the
 * services directly or through intents, and the receivers feed state, position, download and cache
 * changes back into the status line, seek bar, buttons and menus. Most checks compare the shown
 * trackIndex with the service's current playlist and track, so only the matching episode's
 * controls follow live playback.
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

public class Podcast30270_Episode extends MivorioActivity {

    /**
     * Resolved once in onCreate through ActivityIdResolver; -1 marks it as not resolved yet.
     */
    int activityId = -1;

	@Override
	protected void setContentView() {
	    setContentView(R.layout.audio_episode_main);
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
        return getString(R.string.Podcast30270_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The helper is static, so every instance of this screen asks the same object.
        return Podcast30270_Episode.parentHelper.isReachable(this,"material");
    }
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and unregistered
     * in onStop, so they only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * Loaded from Podcast30270_PlaylistManager, or replaced in onServiceConnected by the service's
	 * own instance when both describe the same playlist, so the current index the service moves is
	 * the one this screen reads.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown item in playlist; -1 means nothing shown yet. Only showTrack sets it, and
	 * only when the index yields an item.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;

	/**
	 * Re-read from PodcastPreferences in every onStart and used by the play button and the PLAY
	 * context command; the STREAM command ignores it.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Flipped on each blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Each *Binding flag is set when bindService is issued and each *Bound flag when the
	 * connection arrives. onStop unbinds if either is set and clears both, so every bind is paired
	 * with exactly one unbind.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private boolean cacheBinding;
	private boolean cacheBound;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists; every user checks for null
	 * first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * View references are looked up lazily on first use. onStop clears statusText and seekBar so
	 * they are found again after a restart.
	 */
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private View buttonsView;

	/**
	 * Set by the matching ServiceConnection and cleared on disconnect or in onStop; null whenever
	 * the service is not bound.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Used by the cache receiver to restore the status line a few seconds after a delete message.
	 */
	private final Handler handler = new Handler();

	/**
	 * Starting tint, replaced by applyToolbarTint once a colour is given or resolved from the
	 * theme.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarColor;
    /**
     * Static, so shared by all instances; it gates the download entries in the context menu and in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadAllowed = true;

    /**
     * Callers test getSeekBar() != null and then use the seekBar field directly, relying on this
     * method having filled it.
     */
    private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * A real cache status wins over the fallback: with DOWNLOADED stored and PLAYING passed in,
	 * the label reads DOWNLOADED; with NONE stored or no cache service, the fallback is used.
	 */
	private CacheState resolveCacheState(String url, CacheState defaultState) {
		CacheState currentState = CacheState.NONE;
		if (audioCacheService != null) {
			currentState = audioCacheService.getStatus(url);
		}
		if (currentState != CacheState.NONE) {
			return currentState;
		}

		return defaultState;
	}

	/**
	 * A tint of -1 means resolve it from the toolbar theme attribute. If that attribute resolves
	 * to 0, the previously stored tint is kept, which starts as the field default.
	 */
	private void applyToolbarTint(int tintColor) {
		if (tintColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, toolbarTheme));
				this.tintColor = tintColor;
			}
		} else {
			this.tintColor = tintColor;
		}

		// SRC_IN replaces the icon's colour while keeping its alpha, so the play and pause glyphs
		// take the tint without losing their shape.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(this.tintColor);
		}
	}

	/**
	 * Plays with the preferred mode from the settings rather than a fixed one.
	 */
	private final class PlayListener implements View.OnClickListener {
		@Override
		public void onClick(android.view.View v) {
			startPlayback(playerMode);
			getActivityTitleForAnalytics();
		}	
	}

	/**
	 * One instance of each listener is kept so updatePlayerControls can swap them onto the buttons
	 * container as playback starts and stops.
	 */
	private PlayListener playListener = new PlayListener();
	private final class PauseListener implements View.OnClickListener {
		@Override
		public void onClick(android.view.View v) {
			pausePlayback();	
		}	
	}

	private PauseListener pauseListener = new PauseListener();

	/**
	 * A primary colour of -1 leaves the control and header backgrounds as they are. The tint is
	 * passed on either way, and -1 there triggers the theme lookup in applyToolbarTint.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int tintColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}

			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTint(tintColor);
	}

    /**
     * startService delivers the command intent. Binding happens only once; when already bound, the
     * seek bar is refreshed here, otherwise onServiceConnected refreshes it after binding
     * completes.
     */
    private void startAndBind(final Intent intent) {		
        startService(intent);

		if (!this.serviceBound) {
			this.serviceBinding = true;
			this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
    }	

	/**
	 * Pauses only when the service is playing this playlist and its current track is the shown
	 * one, so pausing from one episode cannot stop another. The cache entry is marked PAUSED
	 * before the PAUSE intent goes out.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			final boolean managingTracks = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (managingTracks) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
				}

				Intent iPlay = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE",null, getApplicationContext(), AudioService.class);
				startService(iPlay);
			}
		}
	}

	/**
	 * After handing the playlist to a bound service, picks a route by item kind: local files and
	 * assets play at once; a remote non-live item plays from cache when cached, streams when the
	 * mode is STREAM, and otherwise queues a download if canDownload allows. An item that is a
	 * live stream and neither local nor an asset matches no route, so only the service's playlist
	 * is set.
	 */
	private void startPlayback(final PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service needs the playlist before the PLAY intent, because the intent
				// carries only a track index into it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			final AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem == null) {
				return;
			}
			if (currentItem.isLocalFile() || currentItem.isAsset()) {
				final Intent iPlay = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    		iPlay.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
	    		iPlay.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
				// The start position is the seek bar's value in milliseconds, and it is also
				// written to the cache so the same position is restored on the next visit.
				final int position = getSeekPosition();
				iPlay.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
				if (audioCacheService != null) {
					audioCacheService.setProgress2(currentItem.uri,position);
				}

				// The label is set before the service reports back; the STATE_CHANGED broadcast
				// corrects it later.
				setStatusState(CacheState.PLAYING);
				startAndBind(iPlay);
			} else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
				// Every remote route needs the cache service to know whether the file is stored,
				// so without it the user only gets a toast.
				if(audioCacheService == null) {
					Toast.makeText(Podcast30270_Episode.this, R.string.error_unable_to_access_cache,	Toast.LENGTH_LONG).show();
					return;
				}
				if(audioCacheService.isCached(currentItem.uri)) {
					final Intent iPlay = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    		iPlay.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
		    		iPlay.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					final int position = getSeekPosition();
					iPlay.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
					audioCacheService.setProgress2(currentItem.uri,position);

					// If the service is already on this uri and still streaming it, the label
					// reads STREAMING even though a cached copy now exists.
					CacheState playerState = CacheState.PLAYING;
					if (audioService != null) {
						if (isCurrentFile(audioService.getCurrentItem().uri)) {
							boolean streaming = audioService.isStreaming();
							if (streaming) {
								playerState = CacheState.STREAMING;
							}
						}
					}
					setStatusState(playerState);
					startAndBind(iPlay);
				} else if(playerType == PlayerType.STREAM) {
					final Intent iPlay = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    		iPlay.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
		    		iPlay.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					final int position = getSeekPosition();
					iPlay.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
					audioCacheService.setProgress2(currentItem.uri,position);

					// The reverse of the cached case: if the service is already on this uri and
					// playing a local file, the label reads PLAYING.
					CacheState playerState = CacheState.STREAMING;
					if (audioService != null) {
						if (isCurrentFile(audioService.getCurrentItem().uri)) {
							if (audioService.isPlayingLocalFile()) {
								playerState = CacheState.PLAYING;
							}
						}
					}
					setStatusState(playerState);
					startAndBind(iPlay);
				} else if(canDownload(currentItem.uri)) {
					final String uri = currentItem.uri;
					if (uri != null && uri.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setProgress2(currentItem.uri,getSeekPosition());
							if (!audioCacheService.download(uri, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download,	Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available,	Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}	
	}

	/**
	 * Play and pause buttons are shown exclusively, and the container's click listener is swapped
	 * so tapping it always does the opposite of the current state.
	 */
	private void updatePlayerControls(final boolean playing) {
		if (this.playButton == null) {
			this.playButton = ((ImageButton) this.findViewById(R.id.play));
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
		}
		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(playing ? this.pauseListener : this.playListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Maps a player state broadcast onto the controls: Playing refreshes the bar from the service
	 * and labels with the cache state, Paused stops the blink, Stopped resets the bar, and
	 * Preparing shows the buffering text only for remote items with no cached copy.
	 */
	private void updatePlaybackState(PlaybackState playbackState) {
		updatePlayerControls(playbackState == PlaybackState.Playing);

		if (playbackState == PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			setStatusState(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
		} else if (playbackState == PlaybackState.Paused) {
			stopBlink();
			setStatusState(CacheState.PAUSED);
		} else if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			setStatusState(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
		} else if (playbackState == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * A download is refused while one is QUEUED or DOWNLOADING, once DOWNLOADED, or while PLAYING;
	 * any other status, including NONE, PAUSED, STREAMING, ERROR and CANCELLED, allows one.
	 * Without the cache service nothing can be downloaded.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState itemStatus = audioCacheService.getStatus(uri);

		if (itemStatus == CacheState.QUEUED
				|| itemStatus == CacheState.DOWNLOADING
				|| itemStatus == CacheState.DOWNLOADED
				|| itemStatus == CacheState.PLAYING) {
			return false;
		}

		return true;
	}

	/**
	 * Fills the whole screen for one playlist item and makes it the shown track. An index that
	 * yields no item changes nothing. Header, description and artist come from the item, status
	 * and progress from the cache, and when the service is bound its playback state is copied onto
	 * the controls last, so it overrides the cache label.
	 */
	private void showTrack(int trackIndex) {

		if (playlist != null) {
			final AudioItem currentItem = playlist.getItem(trackIndex);

			if (currentItem != null) {
				this.trackIndex = trackIndex;

				final String title = currentItem.title;
				final String description = currentItem.description;
				String dateText = "";

				String pubDate = currentItem.date;
				if (pubDate != null && pubDate.length() > 0) {
					Date dt = DateParser.parse(pubDate);
					Date now = new Date();
					if (dt != null) {
						// The publication date is shown relative to now; a date DateParser cannot
						// read is shown as the raw string.
						dateText = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), 60000, 327680).toString();
					} else {
						dateText = pubDate;
					}
				}

				TextView textView = (TextView) this.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) this.findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist!= null) {
					// Positions are shown 1-based: trackIndex 0 in a five-item playlist is
					// formatted with 1 and 5.
					String trackDescription = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());

					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) this.findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) this.findViewById(R.id.description_text);
				if (textView != null) {
					String descriptionText = description;
					// A null description is replaced by the no_description text; an empty one is
					// kept and shows as blank.
					if (descriptionText == null) {
						descriptionText = getString(R.string.no_description);
					}
					if (descriptionText != null) {
						textView.setText(descriptionText);
					}
				}

				// A null or empty artist hides the heading, separator line and text together, so
				// the section never shows half-filled.
				String artist = currentItem.artist != null ? currentItem.artist : "";
				TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
				View artistLine = this.findViewById(R.id.artist_line);

				TextView artistTextView = (TextView) this.findViewById(R.id.artist_text);
				if (artist.length() > 0) {

					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// The cache status is shown first; the player block below may replace it when the
				// service is bound.
				refreshCacheState(currentItem.uri);
				boolean isDownloading = false;
				if (audioCacheService != null) {
					final String uri = currentItem.uri;
					final CacheState itemStatus = audioCacheService.getStatus(uri);
					if (itemStatus == CacheState.DOWNLOADING) {
						isDownloading = true;
					}
				}
				// The download bar is hidden unless this uri is DOWNLOADING; PROGRESS broadcasts
				// show it again while bytes arrive.
				if (!isDownloading) {
					hideDownloadProgress();
				}
				// The item's duration is in seconds but the seek bar works in milliseconds: 1800
				// seconds gives a maximum of 1,800,000. A duration of 0 or less leaves the maximum
				// unchanged.
				final int totalSeconds = currentItem.duration;
				if (totalSeconds > 0) {
					setTotalTime(TimeFormatter.formatSeconds(totalSeconds));
					if(getSeekBar() != null) {
						seekBar.setMax(totalSeconds*1000);
					}
				}
				// Puts the bar and the current-time label at the saved position, if any.
				restoreProgress(currentItem.uri);

				updateGotoTrackVisibility();
				updateMenuItems();
				// Mirrors updatePlaybackState using the service's state, with the Stopped case
				// also restoring the saved progress after the reset.
				if(audioService!=null) {
					updatePlayerControls(audioService.isPlaying());
					final PlaybackState playbackState = audioService.getPlaybackState();

					CacheState playerState = CacheState.NONE;
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						startBlink();
						playerState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
						setStatusState(playerState);
					} else if (playbackState == PlaybackState.Paused) {
						stopBlink();
						playerState = CacheState.PAUSED;
						setStatusState(playerState);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						restoreProgress(currentItem.uri);
						startBlink();
						playerState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
						setStatusState(playerState);
					} else if (playbackState == PlaybackState.Preparing) {
						startBlink();
						if(playlist != null) {
							AudioItem item=playlist.getItem(trackIndex);
							if(item!=null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(Podcast30270_Episode.this, activityId)).append(")");
			}
		}
	}

	/**
	 * True when the bound service holds this screen's playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True while the cache service has the uri waiting or transferring; it drives the cancel
	 * entries in both menus.
	 */
	private boolean isQueued(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState itemStatus = audioCacheService.getStatus(uri);
		return (itemStatus == CacheState.QUEUED || itemStatus == CacheState.DOWNLOADING);
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty uri never matches, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(final String uri) {
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()));
	}

	private void setStatusMessage(final String statusMessage) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	/**
	 * The stored value is treated as a playback position in milliseconds. If it exceeds the bar's
	 * maximum, the maximum is raised first: 150,000 with a maximum of 90,000 sets the maximum to
	 * 150,000 so the thumb can reach it.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getDownloadProgress(uri);
			if (progress > 0) {
				if(getSeekBar() != null) {
					if (seekBar.getMax() < progress) seekBar.setMax(progress);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	/**
	 * STOPPED and READY show an empty status line; every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void setStatusState(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheState.getLabel(this));
			}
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

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * Does nothing until the cache service is bound; cacheConnection calls it again once it is.
	 */
	private void refreshCacheState(String url) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getStatus(url);
			setStatusState(cacheState);
		}
	}

	/**
	 * Shows the go-to-current-track item when the service plays this playlist and the playlist's
	 * current index differs from the shown one. The menu is invalidated only when the visibility
	 * actually changes.
	 */
	private void updateGotoTrackVisibility() {
		if (gotoCurrentItem != null) {
			boolean isEnabled = gotoCurrentItem.isVisible();

			boolean shouldEnable = false;
			if (audioService !=null && trackIndex != -1) {
				if(isPlaylistActive()) {
					if(playlist!= null && playlist.getCurrentIndex() != trackIndex) {
						shouldEnable = true;
					}
				}
			}

			if (isEnabled != shouldEnable) {
				gotoCurrentItem.setVisible(shouldEnable);
				supportInvalidateOptionsMenu();
			}
		}
	}


	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	/**
	 * Sets the bar and label to zero; callers that want the saved position call restoreProgress
	 * afterwards.
	 */
	private void resetSeekBar() {
		if(getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The bar is shown while progress is below the total and hidden once it reaches it: 40 of 100
	 * is visible, 100 of 100 is hidden.
	 */
	private void updateDownloadProgress(final int progress, final int totalUnits) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setMax(totalUnits);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < totalUnits ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int progress = 0;
		if(getSeekBar() != null) {
			progress = seekBar.getProgress();
		}

		return progress;
	}

	/**
	 * The position stays -1 unless the service plays or pauses the shown track. In that case only
	 * the status is stored and the saved progress is kept.
	 */
	private void updateCacheStatus(String url, CacheState cacheState) {
		if (url != null && audioCacheService != null) {
			if(playlist != null) {
				int pos = -1;

				// audioService is known to be non-null here because isCurrentTrackActive checks it
				// first.
				if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					pos = audioService.getCurrentPosition();
				}
				if (pos != -1) {
					audioCacheService.setProgressAndStatus(url, pos, cacheState);
				} else {
					audioCacheService.setStatus(url, cacheState);
				}
			}
		}
	}

	/**
	 * Download is offered for a remote, uncached item that canDownload allows; cancel only while
	 * it is DOWNLOADING; delete whenever it is cached. Without the cache service or a playlist all
	 * three are hidden. A change invalidates the menu, which reruns onPrepareOptionsMenu, whose
	 * rules are the ones finally displayed.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();

			boolean canDl = false;
			if(playlist != null) {
				AudioItem item=playlist.getItem(trackIndex);
				if(item!=null && item.isRemote() && !audioCacheService.isCached(currentFile)) {
					canDl=true;
				}
			}
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = canDl && canDownload(currentFile);
				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = canDl && audioCacheService != null && audioCacheService.getStatus(currentFile) == CacheState.DOWNLOADING;
				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isCached(getCurrentFile());
				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		} else {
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

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The seek bar is looked up again on every call. With the service prepared on this track, the
	 * bar takes the live duration and position and, while playing, starts the one-second
	 * progressUpdater; otherwise it falls back to the cache's saved position.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean managingTracks = playlist!= null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if(audioService.isPrepared() && managingTracks) {
				seekBar.setMax(audioService.getDuration());

				final int seekPosition = audioService.getCurrentPosition();
				String currentTimeStr = "0:00";
				// A position of 0 or less is shown as the start: bar at 0 and "0:00".
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					currentTimeStr = TimeFormatter.formatMillis(seekPosition);
				} else {
					seekBar.setProgress(0);
					currentTimeStr = "0:00";
				}
				setCurrentTime(currentTimeStr);

				final int total = audioService.getDuration();
				String totalTimeStr = "0:00";
				// A duration of 0 or less leaves the total label at "0:00".
				if (total > 0) {
					totalTimeStr = TimeFormatter.formatMillis(total);
				}
				setTotalTime(totalTimeStr);

				if (audioService.isPlaying()) {
					// progressUpdater reposts itself while playing, so this starts the periodic
					// refresh.
					seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				AudioItem item=null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item !=null) {
					int progress = audioCacheService.getDownloadProgress(item.uri);

					String currentTimeStr = "0:00";
					if (progress > 0) {
						// Same maximum raise as restoreProgress, so a saved position past the
						// item's duration still fits on the bar.
						if (seekBar.getMax() < progress) seekBar.setMax(progress);
						seekBar.setProgress(progress);
						currentTimeStr = TimeFormatter.formatMillis(progress);
					} else {
						seekBar.setProgress(0);
						currentTimeStr = "0:00";
					}
					setCurrentTime(currentTimeStr);
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the old one on each call. It reacts only to user drags, so
			// setProgress calls from this class do not loop back into seekTo.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(fromUser) {
						if (audioService != null) {
							final boolean managingTracks = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
							// Seeking the service only happens when it is on this track; otherwise
							// the drag only moves the saved position used for the next start.
							if (managingTracks) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress2(getCurrentFile(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause control is shown only when the service is playing this very track.
			final boolean playing = audioService.isPlaying() && (managingTracks);
			updatePlayerControls(playing);
		}
	}

	/**
	 * Refreshes the bar once a second from the service's position while it plays. It stops
	 * rescheduling as soon as playback is not running, or after onStop clears seekBar, because the
	 * first check then fails.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				final boolean managingTracks = playlist!= null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

				if(managingTracks) {
					final int milliseconds = audioService.getCurrentPosition();
					// A position of 0 or less resets the bar and label to the start.
					if (milliseconds > 0) {
						seekBar.setProgress(milliseconds);
						setCurrentTime(TimeFormatter.formatMillis(milliseconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Toggles the visibility of the current time while playback is not running
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Does nothing until timeCurrent has been looked up by setCurrentTime.
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * blinkTimer is created with the instance, so the null check only matters during construction.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Blinking starts only once timeCurrent is known, and the label is made visible at once so
	 * each blink starts from a shown label.
	 */
	private void startBlink() {
		if(blinkTimer!=null && timeCurrent!=null) {
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the shown item's uri, or the empty string when there is no playlist or the index
	 * yields no item; isCurrentFile and the receivers' length checks then match nothing.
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

	/**
	 * Receives the player service's local broadcasts registered in onStart and routes each action
	 * to the matching view update.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {

				// The state name must be the name of a PlaybackState constant: Enum.valueOf throws
				// on null or on an unknown name.
				String stateName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");

				final int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				AudioItem taggedItem = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");

				// State broadcasts are applied only if all of these hold: they come from player
				// type 2, they carry an item equal to the playlist's current item, and this screen
				// shows that current track. Any other state change puts the controls back to idle:
				// progress at this track's saved position (0 without one), play button shown,
				// label blinking.
				if (playerType == 2 && playlist != null && taggedItem != null && playlist.getCurrentIndex() == trackIndex && taggedItem.isSameAs(playlist.getCurrentItem())) {
					updatePlaybackState(PlaybackState.valueOf(stateName));
					final PlaybackState playbackState = PlaybackState.valueOf(stateName);
					if (playbackState == PlaybackState.Playing) {
						updateGotoTrackVisibility();
	                }
				}
				else {
					resetSeekBar();
					restoreProgress(getCurrentFile());
					updatePlayerControls(false);
					startBlink();
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored. For this file the bar and label follow
				// the service, and the cache stores the position so leaving and returning resumes
				// there.
				final String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if(isCurrentFile(filename)){
					final int seekPosition = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						String currentTimeStr = TimeFormatter.formatMillis(seekPosition);
						setCurrentTime(currentTimeStr);
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress2(filename,seekPosition);
					}
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service to its new track only when the service plays this
				// playlist; a change on some other playlist leaves the shown episode alone.
				final int newTrackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the player service is bound.
				if (audioService !=null) {
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receives file downloader broadcasts and applies them only when their uri is the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					final long progressBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
					// With a known total the status shows bytes out of the total and the bar
					// advances in progress units from TimeFormatter.toProgressUnits; with a total
					// of 0 only the received bytes are shown and the bar is left as it is.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					// Refreshing the menu here switches download to cancel as soon as bytes flow.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					setStatusState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					// A non-empty error text from the downloader is shown verbatim inside the
					// error_message format; otherwise the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusState(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Receives the cache service's local broadcasts and keeps status, progress and menus of the
	 * shown file in step with the cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
				String cache = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if(cache != null) {
					if(cache.equals("audio_cache.dat")
							|| cache.equals("Podcast30270_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					// The file is complete: the progress bar goes away, menus switch to delete,
					// and the entry is recorded as DOWNLOADED together with the live playback
					// position if the service is on this track.
					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheState.DOWNLOADED);
					updateCacheStatus(url, CacheState.DOWNLOADED);
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if(url.equals(getCurrentFile())) {
						// The deleted notice is temporary: 4.5 seconds later the status reverts to
						// the player's state, or to the cache status when nothing plays or pauses.
						setStatusMessage(context.getString(R.string.status_deleted));
						if(handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if(audioService.isPlaying()) {
											setStatusState(CacheState.PLAYING);
										} else if(audioService.isPaused()) {
											setStatusState(CacheState.PAUSED);
										} else if(audioCacheService != null) {
											setStatusState(audioCacheService.getStatus(getCurrentFile()));
										}
									} else  {
										if(audioCacheService != null) {
											setStatusState(audioCacheService.getStatus(getCurrentFile()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast30270_Episode.this, context.getString(R.string.downloaded_file_deleted),	Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					setStatusState(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusState(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file in the FILE extra rather than FROM_URI, and its
				// status must be a CacheState constant name because valueOf throws on anything
				// else.
				final String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
					final String itemStatus = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
					if (itemStatus != null) {
						CacheState cacheState = CacheState.valueOf(itemStatus);
						setStatusState(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Null while unregistered; onStart creates and registers each one only when null, and onStop
	 * unregisters and nulls them, so a receiver is never registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * After the base class's delayed load, the banner is loaded into contentAdLayout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdLoader.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reconciles this screen's playlist with the service's. An empty service playlist receives
	 * ours; the same playlist is adopted from the service; a different one is replaced only when
	 * it is not preparing, playing or paused, so active playback from elsewhere keeps running.
	 * With no playlist of our own, the service's is adopted when it belongs to this screen class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			ServiceBinder mb = (ServiceBinder) binder;
			audioService = (AudioService) mb.serviceReference.get();
			// A binder whose reference is gone leaves the screen unbound; serviceBinding stays
			// set, so onStop still unbinds.
			if(audioService == null) {
				return;
			}

			serviceBound = true;
			// Runs before the playlist is reconciled, so it uses the service's state as it was at
			// connection time.
			updateSeekBar();

			if(playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if(playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
					} else if(
                            currentPlaylist.playbackState != PlaybackState.Preparing
					        && currentPlaylist.playbackState != PlaybackState.Playing
							&& currentPlaylist.playbackState != PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();
				if(audioService!=null) {
					// When the service is paused on this very item, the current-time label stops
					// blinking and stays steady.
					if(playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else {
				Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist != null && currentPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String clsName = getClass().getName();
						// Adoption requires player type 2 and either the playlist's
						// activityClassName equal to this class's name or its activityTag
						// contained in that name; the playlist's current track is then shown.
						if (clsName.equals(currentPlaylist.activityClassName) || clsName.contains(currentPlaylist.activityTag)) {
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Called by the platform when the service process goes away; the reference is dropped
			// so no call reaches a dead service.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Once bound, the cache service is pointed at audio_cache.dat with Podcast30270_cache.dat
	 * merged in, then the shown item's status, saved progress and menus are filled. cacheBound is
	 * set even when the reference is gone, so onStop still unbinds.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			ServiceBinder sBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) sBinder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast30270_cache.dat");
				if(playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if(currentItem!=null) {
						refreshCacheState(currentItem.uri);

						boolean restored = false;
						if(audioService != null) {
							// If the service already has this track prepared, its live position
							// wins over the stored progress.
							restored = audioService.isPrepared() && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						}

						if(!restored) {
							restoreProgress(currentItem.uri);
						}
					}
					// Menus are refreshed only when a playlist exists, since every rule in
					// updateMenuItems needs an item.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};


	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    /**
     * Inflates the controls stub, wires the play and pause listeners, and registers the play,
     * pause and buttons views for the long-press context menu. Loading the playlist, binding and
     * receivers all happen in onStart.
     */
    @Override
    public void onCreate(Bundle instance) {
	    super.onCreate(instance);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30270_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout instead of giving it a
			// new one.
			musicControls.setInflatedId(View.NO_ID);
			// Once inflated, the stub is replaced by the episode_controls layout; if inflation
			// yields no view the stub is hidden instead.
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = ((ImageButton) this.findViewById(R.id.play));
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playListener);
			registerForContextMenu(this.playButton);
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseListener);
			registerForContextMenu(this.pauseButton);
		}
		if(buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}
		if(buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast30270");
		}

		if (instance != null) {
			// The restored index is picked up by onStart, which shows it once the playlist has
			// been loaded.
			this.trackIndex = instance.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}
		}

		if (this.playlist != null && this.trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast30270_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdLoader.loadBanner(this,(LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream on this screen even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes the tint come from the toolbar theme until onToolbarSwatchReady
		// supplies a colour.
		applyToolbarTint(-1);

	}

    /**
     * setIntent keeps the new intent for later getIntent calls. The manager's current playlist
     * replaces ours only when there is one, and a track is shown only when the intent carries
     * TRACK_INDEX.
     */
    @Override
    protected void onNewIntent(Intent intent) {
		if(intent != null) {
			setIntent(intent);
			Playlist playlist = Podcast30270_PlaylistManager.getCurrentPlaylist();
			if(playlist != null) {
				this.playlist = playlist;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if(index != -1) {
				showTrack(index);
			}
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink timer so it no longer touches this screen's views after destruction.
		this.blinkTimer.stop();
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
	 * Restores the screen on every start: loads the playlist if needed, shows the saved or
	 * requested track, reads the play mode, binds both services and registers the receivers. The
	 * player service is only bound with a START intent, while the cache service is also started
	 * and bound with BIND_IMPORTANT.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if(playlist == null) {
			this.playlist = Podcast30270_PlaylistManager.getCurrentPlaylist();
		}
        if (this.playlist != null) {
	        int index = -1;
	        // A track already held, from a saved state or an earlier start, wins over the launch
	        // intent's TRACK_INDEX.
	        if(this.trackIndex != -1) {
	            index = this.trackIndex;
            	showTrack(index);
	        } else {
	            Intent intent = this.getIntent();
	            if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
	            }
	        }
        }

		// Read on each start so a change made in the preferences screen applies on return.
		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent i  = new Intent("com.mivorio.dev381207.app648057.audio.action.START",null, getApplicationContext(), AudioService.class);
			i.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			this.bindService(i, this.audioConnection, BIND_AUTO_CREATE);
		}

		if (!this.cacheBound && !this.cacheBinding) {
			this.cacheBinding = true;
			Intent i  = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START",null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			this.bindService(i, this.cacheConnection, BIND_AUTO_CREATE|BIND_IMPORTANT);
		} else {
            // When already bound, the cache files are selected and merged again, as
            // cacheConnection does on first connect.
            if(cacheBound){
                if(audioCacheService != null)
                {
                    audioCacheService.selectFile("audio_cache.dat");
                    audioCacheService.mergeFile("Podcast30270_cache.dat");
                }
            }
        }

		// Player broadcasts: state, now-playing text, position, track change and error.
		if (this.audioReceiver == null) {
			IntentFilter mIntentFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, mIntentFilter);
			}
		}
		// Downloader broadcasts: completion, progress, cancel and error.
		if (this.downloaderReceiver == null) {
			IntentFilter mIntentFilter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(downloaderReceiver, mIntentFilter);
			}

		}
		// Cache broadcasts: downloaded, status change, already in cache, delete, cancel and error.
		if (this.cacheReceiver == null) {
			IntentFilter mIntentFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			mIntentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			if (this.cacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.cacheReceiver, mIntentFilter);
			}
		}

		updateSeekBar();
    }


    @Override
	protected void onRestoreInstanceState(Bundle instance) {
   		super.onRestoreInstanceState(instance);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the shown index under "Track"; onCreate reads it back and onStart shows it.
		super.onSaveInstanceState(outState);

		outState.putInt("Track", this.trackIndex);
	}

	/**
	 * Saves the cache while the reference is still set, then unbinds both services, unregisters
	 * the three receivers and drops the cached status and seek bar views. Dropping seekBar also
	 * ends the progressUpdater loop on its next tick.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		AudioCacheService.saveCache(this,audioCacheService);
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
			this.audioService = null;
		}
		if (this.cacheBound || this.cacheBinding) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBinding = false;
			this.audioCacheService = null;
		}
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.cacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

    /**
     * Skips ids already in the menu, so the shared PAUSE, STOP and PLAY paths never add an entry
     * twice.
     */
    private static void addMenuItem(ContextMenu contextMenu, final int itemId, final int resId) {
		boolean hasItem = contextMenu.findItem(itemId) != null;
		if (!hasItem) {
			contextMenu.add(0, itemId, 0, resId);
		}
	}

    /**
     * Built on long-press of the play, pause or buttons views. Without the cache service or a
     * playlist only the header is set. Remote uncached items get download, cancel, stream, pause
     * and stop entries by state; other items get play, pause and stop; rewind appears when the bar
     * is past 0 and delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

		if(contextMenu == null) {
			return;
		}

		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

		if(audioCacheService != null && playlist != null) {
			AudioItem item=playlist.getItem(trackIndex);
			if(item!=null && item.isRemote() && !audioCacheService.isCached(getCurrentFile())) {
				if(downloadAllowed) {
					if(canDownload(getCurrentFile())) {
						addMenuItem(contextMenu, ContextCommands.DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(contextMenu, ContextCommands.DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
				if(isQueued(getCurrentFile())) {
					addMenuItem(contextMenu, ContextCommands.CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// Streaming is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused; NONE, QUEUED, ERROR or CANCELLED all allow it.
				boolean canStream = false;
				String uri = getCurrentFile();
				if (audioCacheService != null) {
					CacheState itemStatus = audioCacheService.getStatus(uri);
					if (itemStatus != CacheState.STREAMING
                            && itemStatus != CacheState.DOWNLOADING
							&& itemStatus != CacheState.DOWNLOADED
							&& itemStatus != CacheState.PLAYING
							&& itemStatus != CacheState.PAUSED) {
						canStream = true;
					}
				}
				if (canStream) {
					addMenuItem(contextMenu, ContextCommands.STREAM, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(contextMenu, ContextCommands.PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(contextMenu, ContextCommands.STOP, R.string.audio_context_menu_stop);
				}
			} else {
				boolean canPlay = false;
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						canPlay = true;
						if (canPlay) {
							addMenuItem(contextMenu, ContextCommands.PLAY, R.string.audio_context_menu_play);
						}
					}
				} else {
					// Play is offered unless the service is playing this exact track.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						canPlay = true;
						if (canPlay) {
							addMenuItem(contextMenu, ContextCommands.PLAY, R.string.audio_context_menu_play);
						}
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(contextMenu, ContextCommands.PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(contextMenu, ContextCommands.STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(contextMenu, ContextCommands.REWIND, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(contextMenu, ContextCommands.DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Ids passed to addMenuItem when building the context menu and matched in
	 * onContextItemSelected.
	 */
	private static final class ContextCommands {
		public static final int DOWNLOAD_AND_PLAY = 11;
		public static final int DOWNLOAD = 12;
		public static final int CANCEL_DOWNLOAD = 13;
		public static final int STREAM = 14;
		public static final int PLAY = 15;
		public static final int PAUSE = 16;
		public static final int STOP = 17;
		public static final int REWIND = 18;
		public static final int DELETE = 19;

		private ContextCommands() {}
	}


	/**
	 * PLAY, STREAM and a successful DOWNLOAD_AND_PLAY break out to the common return of true;
	 * every other command returns directly, and unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId())
		{
			case ContextCommands.DOWNLOAD_AND_PLAY:
				if(playlist!=null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// A fresh id from IdGenerator is passed with each download-and-play
						// request, and the resulting PendingIntent is handed to the cache service
						// so playback can start once the file is stored.
						int intentId = IdGenerator.nextId();

						final PendingIntent autoPlayIntent = Podcast30270.buildPlayIntent(this, playlist, trackIndex, currentItem.title, intentId);
						if(audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(),false,true,autoPlayIntent);
						} else {
							// Without a bound cache service the same request goes as a DOWNLOAD
							// intent carrying the AUTOPLAY flag and the play PendingIntent.
							Intent i = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
							i.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(i);
						}
					} else {
						return true;
					}		            	
				} else {
					return true;
				}	            	
				break;
			case ContextCommands.PLAY:
				startPlayback(playerMode);
				break;

			case ContextCommands.PAUSE:
				// Pause is re-checked here because the service state may have changed since the
				// menu was built.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;

			case ContextCommands.STOP:
				// Stop only needs the service to hold this playlist, not this particular track.
				if (isPlaylistActive()) {
					Intent iStop = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP",null, getApplicationContext(), AudioService.class);
					startService(iStop);
				}
				return true;

			case ContextCommands.REWIND:
				// Rewind resets the saved progress of the shown item, and seeks the service and
				// updates the bar only if the service is on that item.
				if (isPlaylistActive()) {
					if (isCurrentTrackActive()) {
						audioService.seekTo(0);
					}

					if(audioCacheService!=null && playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
	                    if(currentItem != null) {
	                    	audioCacheService.setProgress2(currentItem.uri,0);
	                    }
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case ContextCommands.DOWNLOAD:
				if(audioCacheService != null) {
					// Bound path calls the service; otherwise a DOWNLOAD intent without autoplay
					// starts the cache service to do the same.
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent i = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					i.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;

			case ContextCommands.CANCEL_DOWNLOAD:
				if(audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			case ContextCommands.STREAM:
				startPlayback(PlayerType.STREAM);
				break;

			case ContextCommands.DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					Intent i = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					startService(i);
				}
				return true;

			default:
				return super.onContextItemSelected(menuItem);
		}
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Handles the toolbar menu; stop, rewind, download, cancel and delete behave the same as the
	 * matching context menu commands.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					final int currentTrackIndex = playlist.getCurrentIndex();
					// -1 means the playlist has no current track, reported as a toast.
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.preferences: {
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;
			}

			case R.id.stop:
				if (isPlaylistActive()) {
					Intent iStop = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP",null, getApplicationContext(), AudioService.class);
					startService(iStop);
				}
				return true;

			case R.id.rewind:
				if (isPlaylistActive()) {
					if (isCurrentTrackActive()) {
						audioService.seekTo(0);
					}

					if(audioCacheService!=null && playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
	                    if(currentItem != null) {
	                    	audioCacheService.setProgress2(currentItem.uri,0);
	                    }
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Builds "title (artist, album, date) uri" from whichever parts exist: title "Ep 5"
			// with artist "A" and a readable date gives "Ep 5 (A, <formatted date>) <uri>".
			// Without a playlist the screen title is shared instead.
			case R.id.share: {
				String shareText = "";
				String pageText = getTitle().toString();
				if(playlist != null) {
					AudioItem item=playlist.getItem(trackIndex);
					if(item != null) {
						String title = item.title;
						String artist = item.artist;
						String album = item.album;
						String pubDate = item.date;

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (pubDate != null && pubDate.length() > 0);

						// An unreadable date adds nothing after the separator, so only artist and
						// album appear in the brackets.
						if(hasArtist || hasAlbum || hasDate) {
							title += " (";

							if(hasArtist) {
								title += artist;
								if(hasAlbum) {
									title += ", " + album;
								}
								if(hasDate) {
									Date dt = DateParser.parse(pubDate);
									if (dt != null) {
										title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(hasAlbum) {
								title += album;
								if(hasDate) {
									Date dt = DateParser.parse(pubDate);
									if (dt != null) {
										title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(hasDate) {
								Date dt = DateParser.parse(pubDate);
								if (dt != null) {
									title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						title += item.uri;
						shareText = title;
					}
					pageText = shareText;
				}

				// The text goes into a plain-text ACTION_SEND wrapped in the listening_to format,
				// letting the user pick any app that accepts it.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, pageText));
				startActivity(intent);
				return true;
			}
			case R.id.cancel_download:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}

				return true;

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent i = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					i.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentFile());
				} else {
					Intent i = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFile());
					startService(i);
				}
				return true;

			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Inflates the episode options menu and keeps the four items whose visibility changes with
	 * state; onPrepareOptionsMenu sets their actual visibility.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if(shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item!=null) {
                item.setShowAsAction(2);

                if(item!=null) {
                	item.setShowAsAction(2);
                	item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		} else {
			menu.removeItem(R.id.share);
		}

        return super.onCreateOptionsMenu(inflater,menu,true);
	}

	/**
	 * Recomputes item visibility each time the menu is prepared. Go-to-current shows when the
	 * service holds this playlist with a current track other than the shown one. Download entries
	 * also need downloadAllowed, and cancel shows for queued as well as downloading files, so
	 * these rules are broader than updateMenuItems and are what the user finally sees.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService !=null) {
				final boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();

				gotoCurrentItem.setVisible(playlistActive && currentIndex != -1  && currentIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		if (downloadAllowed && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			final boolean canDl = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);
			if (downloadItem != null) {
				downloadItem.setVisible(canDl && canDownload(currentFile));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDl && isQueued(currentFile));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentFile()));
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
}
