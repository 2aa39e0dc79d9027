/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel, delete or share it. onStart binds an audio playback service and an
 * audio cache service and registers three local broadcast receivers. onStop saves the cache,
 * unbinds both services and unregisters the receivers. The viewed episode is the playlist entry at
 * trackIndex. loadTrack fills the header views and then matches the seek bar, status text,
 * play/pause buttons and menu items to the state of both services. Menu actions call a bound
 * service directly, or send an intent to the cache service when it is not bound; broadcasts about
 * the viewed file's URI update the screen.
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

public class Podcast24288_Episode extends MivorioActivity {
	// region private fields
	private static boolean downloadsEnabled = true;
	/**
	 * One helper shared by every instance; here it is used only to ask whether the parent screen
	 * is reachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	// Context menu item ids
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Context menu ids run from 11 to 19 and must stay distinct: addMenuItem skips an id that is
	 * already present, and onContextItemSelected switches on them.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Stays -1 until onCreate resolves it; it is read only when loadTrack builds its analytics
	 * name.
	 */
	int activityId = -1;
	/**
	 * Taken from Podcast24288_PlaylistManager, or replaced by the service's own playlist instance
	 * when the service holds the same playlist. Most actions do nothing while it is null.
	 */
	private Playlist playlist;
	/**
	 * Index of the viewed episode within playlist. -1 means none is loaded; loadTrack changes it
	 * only for an index the playlist resolves, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Set only between onServiceConnected and onServiceDisconnected or onStop; every use checks it
	 * for null first.
	 */
	private AudioService audioService;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * True only once onServiceConnected got a service instance, and false again after disconnect
	 * or onStop.
	 */
	private boolean serviceBound;
	/**
	 * Set before bindService so that a second onStart, or startAudioService, does not bind again
	 * while the connection is still pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested;
	/**
	 * Bound cache service, or null before the connection arrives and after onStop; download and
	 * delete actions fall back to intents while it is null.
	 */
	private AudioCacheService audioCache;
	private boolean cacheBound;
	/**
	 * Plays the same role for the cache connection that serviceBindRequested plays for the audio
	 * connection.
	 */
	private boolean cacheBindRequested;
	/**
	 * True keeps the share item shown as an action in the toolbar; false removes it from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Mode used by the play button and the context Play item; onStart reloads it from the
	 * preferences each time, so a change made in the preferences screen applies on return.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Toggled on each blinker tick; it decides whether the current-time text is shown or hidden on
	 * the next tick.
	 */
	private boolean timeVisible;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last toolbar background color received, also used for the controls bar and the header.
	 */
	private int toolbarColor;
	// Tint applied to the playback controls and texts
	private int controlsTint = -536870913;
	/**
	 * These four references are filled in onCreateOptionsMenu and stay null until the menu exists,
	 * so every visibility update checks them.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * A single instance of each listener lets updatePlayPauseButtons swap the buttons area between
	 * play and pause handling without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	// endregion

	// region overrides
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of parent screens come from a string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable only when the shared helper reports the key "material" as
		// reachable for this screen.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// The new intent replaces the stored one, so a later getIntent() in onStart sees the
			// new TRACK_INDEX extra.
			setIntent(intent);

			// The playlist is refreshed from the manager only when it has one; otherwise the old
			// playlist is kept.
			Playlist currentPlaylist = Podcast24288_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) playlist = currentPlaylist;

			// Without a TRACK_INDEX extra the viewed episode stays as it was.
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) loadTrack(trackIndex);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24288_activity_title);
	}

	@Override
	protected void onStart() {
		// The steps run in order: choose the playlist and track, read the play mode, bind both
		// services, register the receivers, then refresh the seek bar.
		super.onStart();

		// A playlist that is already held, for example one set by onNewIntent or adopted from the
		// service, is not replaced here.
		if (playlist == null) {
			playlist = Podcast24288_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// An index that is already held, from saved state or an earlier start, wins over the
			// intent's TRACK_INDEX extra.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Read before any binding, so that a play action taken after the service connects uses the
		// current preference.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the AudioService
		if (!serviceBound && !serviceBindRequested) {
			// The bind intent carries player type 2. serviceBound becomes true only later, in
			// onServiceConnected.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it. BIND_ABOVE_CLIENT marks the service as more important than this client.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
		} else if (cacheBound && audioCache != null) {
			// Load the audio cache
			audioCache.selectFile("audio_cache.dat");
			audioCache.mergeFile("Podcast24288_cache.dat");
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and sets the field back to null, so every start registers exactly one fresh receiver
		// of each kind.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			// All three receivers are registered through LocalBroadcastManager, so they get only
			// broadcasts sent through that manager inside this app's process.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register the BroadcastReceiver
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create and register the BroadcastReceiver
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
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

			// Create and register the BroadcastReceiver
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// The services are usually not connected yet at this point, so this call mostly just looks
		// the seek bar up again after onStop dropped it; onServiceConnected calls it again once
		// the service is there.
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

		// Runs before the unbinding below, which sets audioCache to null.
		AudioCacheService.saveCache(this, audioCache);

		// Checking the requested flag as well covers a bind whose connection has not arrived yet,
		// which still has to be unbound.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;

			// Dropped so that no action reaches a service this screen no longer holds; actions
			// then use the intent fallbacks.
			audioCache = null;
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

		// Both views are looked up again through findViewById on their next use.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blinker runs on its own timer, so it is stopped when the screen is destroyed.
		timeBlinker.stop();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The header is set before the service checks, so a menu without a cache or playlist still
		// shows its title.
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache or a playlist, only the header is shown.
		if (audioCache == null || playlist == null) return;

		AudioItem currentItem = playlist.getItem(trackIndex);
		// There are three layouts. A downloadable item not yet in the cache gets download, cancel,
		// stream, pause and stop options. With no service bound, only Play is offered. Otherwise
		// Play, Pause and Stop follow the service state. Rewind and Delete are added after all
		// three.
		if (currentItem != null && currentItem.isDownloadable() && !audioCache.isCached(getCurrentFileName())) {
			// Download
			if (downloadsEnabled && canDownload(getCurrentFileName())) {
				// canDownload refuses the states QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so a
				// file that is already being fetched cannot be queued twice.
				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}

			// Cancel download
			if (isDownloadQueued(getCurrentFileName())) {
				addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			// Stream
			boolean showOption = false;
			// The Stream option is hidden while the file is streaming, downloading, downloaded,
			// playing or paused. A file in QUEUED or NONE still offers it.
			String fileName = getCurrentFileName();

			if (audioCache != null) {
				CacheItem.CacheState state = audioCache.getStatus(fileName);

				if (state != CacheItem.CacheState.STREAMING &&
						state != CacheItem.CacheState.DOWNLOADING &&
						state != CacheItem.CacheState.DOWNLOADED &&
						state != CacheItem.CacheState.PLAYING &&
						state != CacheItem.CacheState.PAUSED) {
					showOption = true;
				}
			}

			if (showOption) {
				addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
			}

			// Pause
			if (isCurrentTrackOnService() && audioService.isPlaying()) {
				// Pause is offered only when the service is playing this very track of this very
				// playlist.
				addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
			}

			// Stop
			if (isCurrentTrackOnService() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
		} else if (audioService == null) {
			// Play
			if (!(isCurrentTrackOnService() && audioService.isPlaying())) {
				// With no service, isCurrentTrackOnService() is false, so Play is always added and
				// audioService.isPlaying() is never called.
				addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			}
		} else {
			// Play
			if (!(isCurrentTrackOnService() && audioService.isPlaying())) {
				addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			}

			// Pause
			if (isCurrentTrackOnService() && audioService.isPlaying()) {
				addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
			}

			// Stop
			if (isCurrentTrackOnService() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
		}

		// Rewind
		if (seekBar != null && seekBar.getProgress() > 0) {
			// Rewind appears only when the bar is past 0, whichever layout was chosen above.
			addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
		}

		// Delete
		if (audioCache.isCached(getCurrentFileName())) {
			// Reached only with audioCache not null, because the method returned earlier without
			// it; any cached file can be deleted.
			addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case CONTEXT_MENU_PLAY:
				// Play uses the mode from the preferences, while Stream below forces STREAM
				// whatever the preference says.
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_STREAM:
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;

			case CONTEXT_MENU_PAUSE:
				// pausePlayback checks the same condition again, so this guard only keeps a pause
				// for another track from sending anything.
				if (isCurrentTrackOnService()) {
					pausePlayback();
				}
				return true;

			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// A fresh id per request, so that each auto-play PendingIntent built from
						// the playlist, track index and title is a separate one.
						int id = IdGenerator.nextId();
						PendingIntent autoPlay = Podcast24288.createPlayIntent(this, playlist, trackIndex, currentItem.title, id);

						if (audioCache != null) {
							// With the cache bound, the download starts directly and the auto-play
							// intent goes with it.
							audioCache.startDownload(getCurrentFileName(), false, true, autoPlay);
						} else {
							// Without a bound cache, the same request goes to the cache service as
							// a DOWNLOAD intent with the URI, the AUTOPLAY flag set and the
							// PendingIntent; startService creates the service if it is needed.
							intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoPlay);
							startService(intent);
						}

						getActivityTitleForAnalytics();
					}
				}
				return true;

			case CONTEXT_MENU_DOWNLOAD:
				if (audioCache != null) {
					// Download without auto-play; the intent fallback sets the AUTOPLAY flag to
					// false to match.
					audioCache.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case CONTEXT_MENU_STOP:
				// STOP is sent whenever the service holds this playlist, even if it is playing a
				// different track of it.
				if (isPlaylistOnService()) {
					intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;

			// Clears the stored position of the viewed track. The service seeks to 0 and the seek
			// bar resets only when the service is on the viewed track.
			case CONTEXT_MENU_REWIND:
				if (isPlaylistOnService()) {
					if (isCurrentTrackOnService()) {
						audioService.seekTo(0);
					}

					if (audioCache != null && playlist != null) {
						AudioItem rewindItem = playlist.getItem(trackIndex);
						if (rewindItem != null) {
							audioCache.setProgress2(rewindItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackOnService()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;

			case CONTEXT_MENU_DELETE:
				// A bound cache deletes the file at once; otherwise a DELETE intent asks the
				// service to do it.
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentFileName());
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}

				return true;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache; there is no intent fallback, so with no cache
				// bound the item does nothing.
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFileName());
				}

				return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The item references are kept so that updateGotoTrackItem and updateDownloadItems can
		// change their visibility later without rebuilding the menu.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is always shown as an action; when sharing is turned off it is removed
		// altogether.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The base class gets the inflater as well, with true as its last argument.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			// Go-to-track needs both the playlist and the service; without either it is hidden.
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				// Example: the viewed track is 3 and the playlist's current index is 5 in the same
				// playlist, so the item is visible. A current index of 3, or of -1, hides it.
				gotoTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Handle downloads
		if (!downloadsEnabled || audioCache == null || playlist == null) {
			// Downloads turned off, no bound cache, or no playlist hides all three download items.
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		} else {
			String uri = getCurrentFileName();
			AudioItem currentItem = playlist.getItem(trackIndex);

			// isCached is true for an item that is downloadable and not yet in the cache; both the
			// download and the cancel items depend on it.
			boolean isCached = currentItem != null && currentItem.isDownloadable() && !audioCache.isCached(uri);

			if (downloadItem != null) downloadItem.setVisible(isCached && canDownload(uri));
			// Cancel shows while the file is QUEUED or DOWNLOADING.
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isCached && isDownloadQueued(uri));
			// Delete shows for a downloadable item that is already in the cache, which is the
			// opposite case to isCached.
			if (deleteItem != null) deleteItem.setVisible(currentItem != null && currentItem.isDownloadable() && audioCache.isCached(getCurrentFileName()));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the track the playlist marks as current; -1 means it has none, and
					// a toast says so.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;

			case R.id.stop:
				// STOP goes to the service only when it holds this playlist, just as in the
				// context menu.
				if (isPlaylistOnService()) {
					startService(new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}

				return true;

			// Same rewind as the context menu: the stored position of the viewed track is cleared,
			// and the service seeks to 0 and the bar resets only for the viewed track.
			case R.id.rewind:
				if (isPlaylistOnService()) {
					if (isCurrentTrackOnService()) {
						audioService.seekTo(0);
					}

					if (audioCache != null && playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if (item2 != null) {
							audioCache.setProgress2(item2.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackOnService()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;

			// The same download, delete and cancel paths as the context menu, with the same intent
			// fallbacks when the cache is not bound.
			case R.id.download:
				if (audioCache != null) {
					audioCache.download(getCurrentFileName(), false);
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentFileName());
				} else {
					intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}

				return true;

			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFileName());
				}

				return true;

			case R.id.share:
				// Falls back to the screen title when there is no playlist.
				String itemInfo = "";
				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						String trackName = item2.title;
						String trackArtist = item2.artist;
						String trackAlbum = item2.album;
						String trackDate = item2.date;

						// Null and empty fields count as absent, so they add neither text nor a
						// separator.
						boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
						boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
						boolean hasDate = trackDate != null && trackDate.length() > 0;
						Date parsedDate;

						// Builds "title (artist, album, date) uri". For example, title "Ep 5" with
						// artist "Host", no album and a date that parses gives "Ep 5 (Host, <short
						// date>) <uri>". A date that fails to parse is dropped, so a date-only
						// item then gives "Ep 5 () <uri>".
						if (hasArtist || hasAlbum || hasDate) {
							trackName += " (";

							if (hasArtist) {
								trackName += trackArtist;

								if (hasAlbum) {
									trackName += ", " + trackAlbum;
								}

								if (hasDate) {
									parsedDate = DateParser.parse(trackDate);
									if (parsedDate != null) {
										trackName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								// Without an artist, the album is the first field and takes no
								// leading comma.
								trackName += trackAlbum;

								if (hasDate) {
									parsedDate = DateParser.parse(trackDate);
									if (parsedDate != null) {
										trackName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								parsedDate = DateParser.parse(trackDate);
								if (parsedDate != null) {
									trackName += DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							trackName += ")";
						}

						// The URI always follows after a space, even when no details were added.
						trackName += " ";
						trackName += item2.uri;
						itemInfo = trackName;
					}

					// When the playlist exists but has no item at trackIndex, itemInfo is still
					// empty here and replaces the title.
					title = itemInfo;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is put into the listening_to string resource and shared as plain text
				// through the system's send chooser.
				String shareText = getString(R.string.listening_to, title);
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, because onStart registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24288_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// setInflatedId(View.NO_ID) lets the inflated controls keep the id given in their own
			// layout.
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);

			View v = controlsStub.inflate();
			// If inflation gave no view, the stub is hidden so it takes no space.
			if (v == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub is inflated, since they live in the controls
		// layout.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play and pause buttons and the buttons area for the context menu
			// opens it on a long press of any of them.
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
			// Resolved only once per instance; the value is used only in loadTrack's analytics
			// name.
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast24288");
		}

		if (savedInstanceState != null) {
			// The restored index is kept even when no playlist is held yet; onStart then loads it
			// because trackIndex is no longer -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Check for track index
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24288_PlaylistManager.getCurrentPlaylist();

				loadTrack(trackIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The same banner is loaded again in onDelayedAdLoad.
		AdLoader.loadBanner(this, contentAdLayout);

		setVolumeControlStream(3);
		// -1 makes applyTint derive the tint from the toolbar theme.
		applyTint(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onToolbarSwatchReady(int bgcolor, int tint) {
		// -1 means no background color was given, so the current backgrounds are kept; the tint is
		// applied in every case.
		if (bgcolor != -1) {
			toolbarColor = bgcolor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyTint(tint);
	}
	// endregion

	// region private methods
	private void updateGotoTrackItem() {
		// Changes the visibility directly and invalidates the menu only when it really changed,
		// which avoids rebuilding the menu on every track load.
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean visible = false;

			// Example: the viewed track is 2, the service holds this playlist, and the playlist's
			// current index is 4 or -1, so the item becomes visible. With no track loaded it stays
			// hidden.
			if (audioService != null && trackIndex != -1 && isPlaylistOnService()) {
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;

				if (currentIndex != trackIndex) {
					visible = true;
				}
			}

			if (isVisible != visible) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Both the play button and the buttons area use this while nothing is playing.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Returns false without a bound cache. Any other state, such as NONE, CANCELLED or ERROR,
	 * allows a new download.
	 */
	private boolean canDownload(String uri) {
		if (audioCache == null) return false;

		CacheItem.CacheState status = audioCache.getStatus(uri);

		return status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING;
	}

	private boolean isCurrentFile(String uri) {
		String currentFileName = getCurrentFileName();

		// A null or empty URI never matches, so when no item is loaded and getCurrentFileName
		// returns "", no broadcast is taken as being about the viewed file.
		return uri != null && uri.length() > 0 && uri.equals(currentFileName);
	}

	/**
	 * Same playlist on the service, whatever track it is on.
	 */
	private boolean isPlaylistOnService() {
		return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Same playlist on the service and the service's current index equal to the viewed track; most
	 * actions that affect playback live depend on this.
	 */
	private boolean isCurrentTrackOnService() {
		return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
	}

	private void pausePlayback() {
		// Runs the same checks as isCurrentTrackOnService, so pausing another track never sends
		// anything.
		if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex) {
			// The cache is marked PAUSED before the PAUSE intent is sent.
			if (audioCache != null) {
				audioCache.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
			}

			startService(new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	private boolean isDownloadQueued(String uri) {
		if (audioCache == null) return false;

		CacheItem.CacheState status = audioCache.getStatus(uri);

		// Both states count as a pending download, which the cancel items use.
		return status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING;
	}

	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		// Prevents a duplicate entry when two branches of onCreateContextMenu would add the same
		// option.
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}

	/**
	 * The bar position, in milliseconds when it is tracking the service, is used as the start
	 * point for playback; 0 when there is no bar.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void startPlayback(PlayerType playerType) {
		// Does nothing unless the playlist accepts trackIndex as a valid index.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		// The service is given this playlist, player type 2 and the active state before the item
		// is checked, so it is switched to this playlist even if the item turns out to be null.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem == null) return;

		// Local files and assets play right away. The PLAY intent carries the track index, player
		// type 2 and the bar position as SEEK_TO, and the cache stores that position for the URI.
		if (currentItem.isLocalFile() || currentItem.isAsset()) {
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
			if (audioCache != null) {
				audioCache.setProgress2(currentItem.uri, seekPosition);
			}

			updateStatusText(CacheItem.CacheState.PLAYING);

			startAudioService(intent);
		} else if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
			// Downloadable items that are not live streams need the cache to know whether they are
			// already stored.
			if (audioCache == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			// A cached file plays from the cache, resuming at the bar position.
			if (audioCache.isCached(currentItem.uri)) {
				Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
				audioCache.setProgress2(currentItem.uri, seekPosition);

				// Determine current cache status
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
					// The label shows STREAMING when the service is still streaming this same
					// file, and PLAYING otherwise.
					updateStatusText(CacheItem.CacheState.STREAMING);
				} else {
					updateStatusText(CacheItem.CacheState.PLAYING);
				}

				startAudioService(intent);
			} else if (playerType == PlayerType.STREAM) {
				// In STREAM mode an uncached file plays from its URI. The label shows PLAYING if
				// the service is already playing a local copy of this file.
				Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
				audioCache.setProgress2(currentItem.uri, seekPosition);

				// Determine current cache status
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
					updateStatusText(CacheItem.CacheState.PLAYING);
				} else {
					updateStatusText(CacheItem.CacheState.STREAMING);
				}

				startAudioService(intent);
			} else if (canDownload(currentItem.uri)) {
				// Any other mode downloads the file first, if canDownload allows it; an item in
				// QUEUED or DOWNLOADING is left alone.
				String url = currentItem.uri;
				if (url != null && url.length() > 0) {
					// The download needs external storage; without it a toast is shown and nothing
					// is queued.
					if (StorageUtils.isExternalStorageAvailable()) {
						// The bar position is stored first, so playback of the finished download
						// can resume from it.
						audioCache.setProgress2(currentItem.uri, getSeekPosition());

						// Start download
						if (!audioCache.download(url, true)) {
							// download returning false means the cache did not start the download.
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void startAudioService(Intent intent) {
		// The PLAY intent is also the bind intent when the service is not yet bound.
		startService(intent);

		// When already bound, the seek bar is refreshed at once; otherwise onServiceConnected
		// refreshes it once the connection arrives.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Update the seekbar
			updateSeekBar();
		}
	}

	private void updateStatusText(CacheItem.CacheState state) {
		// Looked up lazily, because onStop drops the view reference.
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the text; every other state shows its own label.
			if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
				String text = state.getLabel(this);
				statusText.setText(text);
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Does nothing without a bound cache, so the status text keeps its old value.
	 */
	private void updateCacheState(String uri) {
		if (audioCache != null) {
			updateStatusText(audioCache.getStatus(uri));
		}
	}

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

		// The whole buttons area takes the same action as the visible button: pause while playing,
		// play otherwise.
		if (buttonsView != null) {
			// Configure the click handler
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		// Exactly one of the two buttons is visible at a time.
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updateSeekBar() {
		// Always looked up again, since onStop dropped the reference. Nothing else happens until
		// the service is bound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// Counts as current only when the service holds the same playlist and its current
			// index is the viewed track.
			boolean isCurrentTrack = (this.playlist != null && (this.playlist.isSamePlaylist(audioService.getPlaylist())) &&
					audioService.currentTrackIndex == trackIndex);

			// A prepared service playing the viewed track sets the bar range from the service
			// duration and the position from its live position.
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getCurrentPosition();
				// A position of 0 or less shows as 0 and "0:00".
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

				// The updater is scheduled only while the service is playing. It posts itself
				// again each second and stops once playback ends or pauses.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCache != null && currentItem != null) {
					// Otherwise the stored position from the cache is shown, in the same
					// milliseconds as the live position.
					int progress = audioCache.getDownloadProgress(currentItem.uri);
					if (progress > 0) {
						// Example: bar max 60000 and stored position 90000, so the max becomes
						// 90000 first, or the bar would cut the position to 60000.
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

			// A new listener replaces the old one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
					// Only drags by the user act; progress set from code does not seek the
					// service.
					if (fromUser && audioService != null) {
						if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
								audioService.currentTrackIndex == trackIndex) {
							audioService.seekTo(progress);
						}

						// The time label and the stored cache position follow the drag even when
						// the service is on another track, so a later play resumes from the chosen
						// point.
						setCurrentTimeText(TimeFormatter.formatMillis(progress));

						if (audioCache != null) {
							audioCache.setProgress2(getCurrentFileName(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar arg0) {

				}

				public void onStopTrackingTouch(SeekBar arg0) {

				}
			});

			// Pause is shown only while the service is playing the viewed track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Lazy lookup, because onStop drops the reference and a broadcast or menu action can arrive
	 * before updateSeekBar runs again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Keeps the download items in step with the cache while the menu is already shown. It
	 * invalidates the menu only when a visibility actually changed.
	 */
	private void updateDownloadItems() {
		// Handle downloads
		boolean requiresRefresh = false;

		// Without a cache or playlist, items that are shown get hidden, and each hide asks for a
		// refresh.
		if (audioCache == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				requiresRefresh = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				requiresRefresh = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				requiresRefresh = true;
			}
		} else {
			String uri = getCurrentFileName();
			AudioItem currentItem = playlist.getItem(trackIndex);

			// Same meaning as in onPrepareOptionsMenu: downloadable and not yet in the cache.
			boolean isCached = currentItem != null && currentItem.isDownloadable() && !audioCache.isCached(uri);

			if (downloadItem != null) {
				boolean visible = isCached && canDownload(uri);
				if (downloadItem.isVisible() != visible) {
					downloadItem.setVisible(visible);
					requiresRefresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				// Unlike onPrepareOptionsMenu, cancel shows here only while the file is
				// DOWNLOADING, not while it is QUEUED.
				boolean visible = isCached && audioCache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
				if (cancelDownloadItem.isVisible() != visible) {
					cancelDownloadItem.setVisible(visible);
					requiresRefresh = true;
				}
			}

			if (deleteItem != null) {
				// Delete stays in step with the cache: visible once the downloadable file is
				// stored.
				boolean visible = currentItem != null && currentItem.isDownloadable() && audioCache.isCached(getCurrentFileName());
				if (deleteItem.isVisible() != visible) {
					deleteItem.setVisible(visible);
					requiresRefresh = true;
				}
			}
		}

		// One invalidation at the end covers any number of items that changed.
		if (requiresRefresh) supportInvalidateOptionsMenu();
	}

	/**
	 * Shows the position the cache stored for the URI.
	 */
	private void restoreSavedProgress(String uri) {
		if (audioCache != null) {
			int seekPos = audioCache.getDownloadProgress(uri);

			// A position of 0 or less leaves the bar and the time label as they are.
			if (seekPos > 0) {
				if (getSeekBar() != null) {
					// With no known duration the bar's max would clamp the position it resumes from.
					if (seekBar.getMax() < seekPos) seekBar.setMax(seekPos);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				}
			}
		}
	}

	/**
	 * Resets the bar and the time label to 0; the total time is left as it is.
	 */
	private void resetPlaybackUi() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Refreshes the bar once per second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Stops posting when the bar is gone or the service is neither playing nor paused.
			if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused()))
				return;

			// Only the viewed track moves the bar, but the repost below still happens while
			// another track plays, so the loop goes on until playback stops.
			boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
					audioService.currentTrackIndex == trackIndex;

			if (isCurrentTrack) {
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			// A paused service gets one last refresh and no further repost.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * URI of the viewed item, used as the key for every cache call and to match broadcasts.
	 */
	private String getCurrentFileName() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) return currentItem.uri;
		}

		// "" when no item is loaded; isCurrentFile never matches it.
		return "";
	}

	/**
	 * Loads the episode at the given index into the view and syncs every control with the
	 * services. An index the playlist does not resolve changes nothing, not even trackIndex.
	 */
	private void loadTrack(int track) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(track);
			if (item != null) {
				this.trackIndex = track;

				String title = item.title;
				String description = item.description;

				// Handle the date
				String dateText = "";
				// A date that parses is shown as a relative span from now at minute resolution;
				// one that does not parse is shown as it was given.
				if (item.date != null && item.date.length() > 0) {
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null) {
						dateText = DateUtils.getRelativeTimeSpanString(d.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.date;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Shown as one-based: index 0 in a playlist of 12 gives 1 and 12.
					String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

					if (trackText != null) {
						trackText.setText(text);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				// An empty date hides the date view.
				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);

				if (descriptionText != null) {
					// A missing description shows the no_description string instead of nothing.
					if (description == null) {
						description = getString(R.string.no_description);
					}

					descriptionText.setText(description);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// No artist hides the heading, the divider line and the text together.
				String artist = item.artist != null ? item.artist : "";

				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(artist);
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

				updateCacheState(item.uri);

				// Determine the download status
				CacheItem.CacheState status = audioCache != null ? audioCache.getStatus(item.uri) : CacheItem.CacheState.NONE;

				// The download bar is hidden unless the file is DOWNLOADING. Without a cache, the
				// state counts as NONE, so the bar is hidden.
				if (status != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				if (item.duration > 0) {
					// item.duration is in seconds and the bar uses milliseconds: 1800 seconds sets
					// the max to 1800000.
					String duration = TimeFormatter.formatSeconds(item.duration);
					setTotalTimeText(duration);

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Runs after the max is set from the duration, so the stored position is not cut
				// to the old range.
				restoreSavedProgress(item.uri);

				// Both menu updates run after trackIndex changed, because their visibility depends
				// on it.
				updateGotoTrackItem();

				updateDownloadItems();

				if (audioService != null) {
					// The buttons show the service's playing state without checking that it is on
					// this track; the playing branch below then corrects them through
					// updateSeekBar.
					updatePlayPauseButtons(audioService.isPlaying());

					// Update the UI according to the playback state
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();

					// Playing refreshes the bar and restarts the updater; the status label uses
					// the cache state, or PLAYING when the cache has none.
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startTimeBlink();

						status = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
						updateStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						// A paused service freezes the time text visible, with no blinking.
						stopTimeBlink();
						updateStatusText(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetPlaybackUi();
						// A stopped service resumes from the bar, so it shows the saved position.
						restoreSavedProgress(item.uri);

						startTimeBlink();

						status = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
						updateStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						// While preparing, buffering is shown only for a downloadable file not yet
						// in the cache, which has to be fetched from the network.
						startTimeBlink();

						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null && currentItem.isDownloadable() && (audioCache == null || !audioCache.isCached(currentItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				// Analytics
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIdResolver.getActivityName(this, activityId)).append(")");
			}
		}
	}

	/**
	 * Example: the cache reports NONE, or no cache is bound, with default PLAYING, so the result
	 * is PLAYING. Any other cache state, such as DOWNLOADED, wins over the default.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState state = audioCache != null ? audioCache.getStatus(file) : CacheItem.CacheState.NONE;

		if (state == CacheItem.CacheState.NONE)
			state = defaultStatus;

		return state;
	}

	/**
	 * Shows free text, for example download progress or an error, instead of a state label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Lazy lookup, as with the other views.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Each tick shows or hides the current time text and flips timeVisible; the tick rate is set
	 * inside BlinkTimer.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Does nothing until the time text has been looked up by setCurrentTimeText.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Stopping does not reset the time text's visibility, so it stays in whatever state the last
	 * tick left.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
	}

	private void startTimeBlink() {
		// Starts only once the time text has been looked up; it is forced visible so blinking
		// starts from a visible state.
		if (timeBlinker != null && currentTimeText != null) {
			timeBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lazy lookup, so the time text is found on first use.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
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
	 * Created on the thread that builds the activity; it delays the status restore after a file is
	 * deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set and cleared by onStart and onStop; null means it is not registered.
	 */
	private AudioServiceReceiver audioReceiver;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service that can come back null; then the
			// connection counts as not bound.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) return;

			serviceBound = true;

			// The bar is refreshed before the playlist is reconciled below.
			updateSeekBar();

			if (playlist != null) {
				Playlist stationPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this screen's playlist and
				// player type 2.
				if (stationPlaylist == null || stationPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(stationPlaylist)) {
					// The same playlist is adopted as the service's own instance, so the current
					// index and state are shared with it.
					playlist = stationPlaylist;
				} else {
					// A different playlist replaces the service's only when the service is not
					// preparing, playing or paused, so active playback elsewhere is not taken
					// over.
					if (stationPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
							stationPlaylist.playbackState != AudioService.PlaybackState.Playing &&
							stationPlaylist.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// The go-to-track and download items depend on the service, so the menu is
				// rebuilt.
				supportInvalidateOptionsMenu();

				AudioItem currentItem = null;

				// When the viewed track is the playlist's current one and the service is paused on
				// the same item, the time text stops blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == AudioService.PlaybackState.Paused) {
					currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						stopTimeBlink();
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's playlist only when
				// it has items, player type 2, and names this class as its owner.
				Playlist stationPlaylist = audioService.getPlaylist();
				if (stationPlaylist != null && stationPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className2 = getClass().getName();
					// Ownership counts when the activity class name equals the playlist's activity
					// class name or contains its activity tag.
					if (className2.equals(stationPlaylist.activityClassName) || className2.contains(stationPlaylist.activityTag)) {
						// This is our playlist
						playlist = stationPlaylist;

						// Loads the track the service's playlist marks as current.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the connection state is cleared; the screen keeps showing its last state.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Applies service broadcasts to this screen. A state change counts only when it has player
	 * type 2, a current item, the playlist's current index equals the viewed track, and the item
	 * matches. Any other state change resets the controls to not playing, at the viewed track's
	 * saved position.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Each action is checked in turn; only the first one that matches runs.
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				// A missing player type reads as 0 and fails the check below.
				int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null &&
						currentItem != null && playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {
					// PlaybackState.valueOf throws when the STATE extra is missing or not a
					// constant name.
					updatePlayPauseButtons(
							AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing);

					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					CacheItem.CacheState status;
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();

						startTimeBlink();

						// Matches loadTrack's handling of Playing: the cache state wins unless it
						// is NONE.
						status = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
						updateStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopTimeBlink();

						updateStatusText(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						// Unlike loadTrack, a stop broadcast leaves the bar at 0 and does not
						// restore the stored position.
						resetPlaybackUi();

						startTimeBlink();

						status = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
						updateStatusText(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startTimeBlink();

						if (playlist != null) {
							AudioItem currentItem1 = playlist.getItem(trackIndex);
							if (currentItem1 != null && currentItem1.isDownloadable() && (audioCache == null || !audioCache.isCached(currentItem1.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// Go-to-track is rechecked only when playback starts.
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetPlaybackUi();
					restoreSavedProgress(getCurrentFileName());
					updatePlayPauseButtons(false);

					startTimeBlink();
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				// Only positions for the viewed file are applied.
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}

					// Each reported position is also stored in the cache, so leaving the screen
					// and coming back resumes from it.
					if (audioCache != null) {
						audioCache.setProgress2(file, seekPosition);
					}
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
				// Defaults to -1 when the extra is missing.
				int playlistIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);

				// Follows the service to its new track only when it holds this playlist; other
				// playlists never move the view.
				if (playlistIndex != trackIndex && isPlaylistOnService()) loadTrack(playlistIndex);
			} else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				// An error is shown only while bound.
				if (audioService != null) {
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cacheBound becomes true even when the reference comes back null, so onStop still
			// unbinds.
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			if (audioCache != null) {
				// Load the audio cache
				audioCache.selectFile("audio_cache.dat");
				// The app-wide cache file is selected first, and the episode cache file is merged
				// into it.
				audioCache.mergeFile("Podcast24288_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// The status label is updated first, and the stored position is shown only
						// when the existing rule below allows it.
						updateCacheState(currentItem.uri);

						// While the service has this track prepared, the live position comes from
						// the service. The stored cache position is restored only otherwise.
						boolean isCurrentTrack = audioService != null && audioService.isPrepared() &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;

						if (!isCurrentTrack) {
							restoreSavedProgress(currentItem.uri);
						}
					}

					// Handle downloads
					updateDownloadItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Actions fall back to intents while no cache is bound.
			cacheBound = false;
			audioCache = null;
		}
	};

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

				// Progress for other files is ignored.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
					long downloaded = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);

					// Update progress
					if (totalSize > 0) {
						// A known total gives a "done of total" label and drives the progress bar.
						String percentLabel = TimeFormatter.formatByteProgress(context, downloaded, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(percentLabel);

						// Both byte counts are converted by the same function, so the bar's max
						// and progress stay in the same units.
						int progressDone = TimeFormatter.toProgressUnits(downloaded);
						int progressTotal = TimeFormatter.toProgressUnits(totalSize);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(progressTotal);
							downloadProgress.setProgress(progressDone);

							// The bar hides itself once progress reaches the total.
							downloadProgress.setVisibility(progressDone < progressTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						// Without a total size only the byte count is shown, and the bar is left
						// as it is.
						String statusText = TimeFormatter.formatBytes(context, downloaded, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(statusText);
					}

					// The download items are rechecked on each progress update.
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
					// A cancel resets the label, hides the bar and updates the menu.
					updateStatusText(CacheItem.CacheState.CANCELLED);

					hideDownloadProgress();
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
					// A given error message is shown in the error_message format; without one, the
					// generic ERROR label is shown.
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(message);
					} else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateDownloadItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only actions registered in onStart's filter reach this method.
			String action = intent.getAction();

			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
				// Handle downloads
				String cacheFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if (cacheFile != null && (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast24288_cache.dat"))) {
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
					updateDownloadItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Finishing a download and finding the file already cached are handled the same
				// way.
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
					// The progress bar is hidden and the menu updated before the status label
					// changes.
					hideDownloadProgress();

					updateDownloadItems();

					updateStatusText(CacheItem.CacheState.DOWNLOADED);

					// The download can finish while the track is playing from the stream. When the
					// service plays or pauses this track, its position is stored together with
					// DOWNLOADED, so later local playback resumes from there. A position of -1 means
					// any other case, and then only the status is set.
					if (uri != null && audioCache != null && playlist != null) {
						// The stream position is kept only while the service plays or pauses the
						// viewed track.
						int currentPosition = isCurrentTrackOnService() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getCurrentPosition() : -1;

						if (currentPosition != -1) {
							audioCache.setProgressAndStatus(uri, currentPosition, CacheItem.CacheState.DOWNLOADED);
						} else audioCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
					// The deleted message shows first, and the normal status comes back later
					// through the handler.
					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						// After 4500 ms the label shows PLAYING or PAUSED from the service, or
						// otherwise the cache state of whatever file is viewed then, so changing
						// track in between is handled.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCache != null) {
										updateStatusText(audioCache.getStatus(getCurrentFileName()));
									}
								} else if (audioCache != null) {
									updateStatusText(audioCache.getStatus(getCurrentFileName()));
								}

								updateDownloadItems();
							}
						}, 4500);
					}

					// A toast is shown right away, while the status text keeps the deleted message
					// until the delayed refresh.
					Toast.makeText(Podcast24288_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
					// Matches the downloader's cancel handling, except that the progress bar is
					// left as it is.
					updateStatusText(CacheItem.CacheState.CANCELLED);

					updateDownloadItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

				// Same error handling as the downloader receiver, but the progress bar is not
				// hidden.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(message);
					} else {
						updateStatusText(CacheItem.CacheState.ERROR);
					}

					updateDownloadItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				// A status change for another file is ignored.
				if (file != null && file.length() > 0 && file.equals(getCurrentFileName())) {
					String statusName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");

					if (statusName != null) {
						// valueOf throws for a name that is not a CacheState constant.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						updateStatusText(status);
						updateDownloadItems();
					}
				}
			}
		}
	}

	private void applyTint(int tintColor) {
		// -1 asks for a tint derived from the toolbar theme's text color; any other value is used
		// as given.
		if (tintColor == -1) {
			int resid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			// A theme attribute that resolves to 0 leaves controlsTint at its previous value.
			if (resid != 0) {
				controlsTint = ThemeUtils.getTintColor(
						ThemeUtils.getThemeTextColor(this, resid)
				);
			}
		} else controlsTint = tintColor;

		// SRC_IN recolors the button icons with the tint while keeping their shapes; the time,
		// status, track and date texts get it as their text color.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(controlsTint, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(controlsTint, PorterDuff.Mode.SRC_IN);

		TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null) time_current.setTextColor(controlsTint);

		TextView status_text = (TextView) findViewById(R.id.status_text);
		if (status_text != null) status_text.setTextColor(controlsTint);

		TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null) time_total.setTextColor(controlsTint);

		TextView track_text = (TextView) findViewById(R.id.track_text);
		if (track_text != null) track_text.setTextColor(controlsTint);

		TextView date_text = (TextView) findViewById(R.id.date_text);
		if (date_text != null) date_text.setTextColor(controlsTint);
	}
	// endregion
}
