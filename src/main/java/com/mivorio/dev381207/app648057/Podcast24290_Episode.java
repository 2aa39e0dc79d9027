/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, time
 * and status labels, a download progress bar and menus for playing, streaming, downloading,
 * cancelling, deleting, rewinding and sharing it. onStart binds to AudioService for playback and
 * to AudioCacheService for cached files and saved positions, and registers local receivers for
 * player, cache and downloader broadcasts. onStop undoes all of this. Nearly every decision
 * compares the service's playlist and current index with the shown trackIndex, so the screen only
 * mirrors playback when that track is the one the player holds. Commands go through the bound
 * service's methods when it is connected, and otherwise as startService intents carrying action
 * strings and extras.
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

import com.mivorio.dev381207.app648057.MivorioActivity.ActivityHelper;
import com.mivorio.dev381207.app648057.AudioService.PlaybackState;
import com.mivorio.dev381207.app648057.CacheItem.CacheState;

import java.util.Date;

public class Podcast24290_Episode extends MivorioActivity {
	/**
	 * Static, so it is shared by every instance of this screen. When false, the download items
	 * stay hidden in the options menu and the download context items are never added.
	 */
	private static boolean downloadEnabled = true;
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Set just before bindService so a second onStart, or startAudioService, does not bind again
	 * before onServiceConnected runs. onStop unbinds when either this or audioBound is set, then
	 * clears both.
	 */
	private boolean audioBindPending;
	private boolean cacheBindPending;
	
	/**
	 * View references are looked up lazily by the helpers below and cached here. onStop clears
	 * seekBar and statusText so they are looked up again after a restart.
	 */
	private View controlsView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Captured in onCreateOptionsMenu. They are null until the options menu exists, which is why
	 * every user checks for null first.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Context menu item ids
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids for items added to the long-press context menu. They are matched in
	 * onContextItemSelected, and addMenuItem uses them to avoid duplicates.
	 */
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE = 19;
	
	// Saved instance state keys
	private static final String KEY_CURRENT_TRACK = "Track";
	/**
	 * -1 means not yet resolved. onCreate resolves it once, and loadTrack uses it to build the
	 * activity name.
	 */
	int activityId = -1;
	
	/**
	 * Index of the shown episode in playlist, or -1 when none is loaded. Only loadTrack changes
	 * it, and only to an index whose item exists. It is saved across recreation under
	 * KEY_CURRENT_TRACK.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	/**
	 * Taken from Podcast24290_PlaylistManager in onStart or onNewIntent. The audio connection may
	 * replace it with the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private boolean audioBound;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Decides whether Play streams or downloads a remote uncached episode. onStart reloads it from
	 * PodcastPreferences each time the screen starts.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Posts the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private static ActivityHelper navigationHelper = new ActivityHelper();
	/**
	 * Used as-is when applyTint cannot resolve a toolbar theme, or when it is given an explicit
	 * colour.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Last colour passed to onToolbarSwatchReady. It is painted behind the controls and the
	 * episode header.
	 */
	private int toolbarSwatch;
	/**
	 * Single instances, so updatePlayPauseButtons can swap the controls container's click action
	 * between play and pause without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Flipped on every blink tick. It decides whether the next tick shows or hides the
	 * current-time label.
	 */
	private boolean blinkVisible;
	
	@Override
	protected boolean isParentReachable() {
		// The check is delegated to the shared static helper with a fixed key.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent classes come from a string-array resource, so the navigation targets live in
		// resources rather than in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24290_activity_title);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast24290_activity_title);
		
		// Inflates the episode_controls layout into the music_controls stub. Passing View.NO_ID to
		// setInflatedId lets the inflated root keep its own layout id. If inflation yields
		// nothing, the stub is hidden.
		ViewStub s = (ViewStub)findViewById(R.id.music_controls);
		if (s != null) {
			s.setLayoutResource(R.layout.episode_controls);
			s.setInflatedId(View.NO_ID);
			if (s.inflate() == null) {
				s.setVisibility(View.GONE);
			}
		}
		
		// Hook up play button
		if (playButton == null) {
			// The button may already be cached, so a lookup is done only when the field is still
			// null.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering for the context menu makes a long press open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		// Hook up pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			// Long-pressing the whole controls area opens the same context menu as the buttons.
			registerForContextMenu(controlsView);
		}

		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast24290");
		}

		// Check whether we are recreating a previous session
		if (savedInstanceState != null) {
			// Restore state members from saved instance
			trackIndex = savedInstanceState.getInt(KEY_CURRENT_TRACK);
			// onStart loads the restored index once it has fetched the shared playlist.
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (null != intent) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24290_PlaylistManager.getSharedPlaylist();
				loadTrack(track);
			}
		}
		
		LinearLayout baseLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner goes into contentAdLayout. onDelayedAdLoad repeats this later when ad loading
		// is deferred.
		AdLoader.loadBanner(this, baseLayout);
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 derives the tint from the toolbar theme, because no swatch colour is known
		// yet.
		applyTint(-1);
		
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Persist track index
		outState.putInt(KEY_CURRENT_TRACK, trackIndex);
	}
	
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}

		// The header is set before the service checks, so with the cache service unbound or no
		// playlist the menu shows only its title.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService == null) {
			return;
		}
		
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		
		// First branch: a downloadable episode that is not yet cached, which offers download,
		// cancel and stream choices. Otherwise only play, pause and stop, based on the player
		// state.
		if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentUri())) {
			// can be downloaded?
			if (downloadEnabled && isDownloadable(getCurrentUri())) {
				addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
			}
			// pending download can be cancelled?
			if (isDownloadQueued(getCurrentUri())) {
				addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			// can be streamed?
			String uri = getCurrentUri();
			// Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING or PAUSED. For example, QUEUED still allows streaming.
			boolean canStream = false;
			if (audioCacheService != null) {
				CacheState status = audioCacheService.getStatus(uri);
				canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
			}
			if (canStream) {
				addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
			}
			// item is playing and can be paused?
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
			}
			// stop playback
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
			}
		} else {
			// can be played?
			if (audioService == null) {
				// isCurrentTrackPlaying returns false when audioService is null, so the condition
				// short-circuits and Play is added without touching the service.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}
				// item is playing and can be paused?
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				// stop playback
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			}
		}
		
		if (seekBar != null) {
			// Rewind is offered only when the bar is past the start. For example, progress 0 hides
			// it and progress 1500 shows it.
			if (seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
			}
		}
		
		// Delete is offered whenever the file is cached, in either branch above.
		if (audioCacheService.isCached(getCurrentUri())) {
			addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Adds an item only if its id is not already in the menu, so running the branches above more
	 * than once never duplicates entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textResId) {
		MenuItem menuItem = menu.findItem(id);
		if (menuItem == null) {
			menu.add(ContextMenu.NONE /* groupID */, id, 0 /* order */, textResId);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case MENU_ITEM_DOWNLOAD_AND_PLAY:
		    	if (playlist != null) {
		    		AudioItem trk = playlist.getItem(trackIndex);
		    		if (trk != null) {
		    			// A fresh request code keeps this PendingIntent from being matched to, and
		    			// merged with, an earlier one built for another episode.
		    			int requestInt = IdGenerator.nextId();
		        		PendingIntent pendingIntent = Podcast24290.createPlayIntent(this, playlist, trackIndex, trk.title, requestInt);
		        		// When bound, the request goes straight to the cache service with the play
		        		// PendingIntent. Otherwise a DOWNLOAD intent carries the uri,
		        		// AUTOPLAY=true and the PendingIntent.
		        		if (audioCacheService != null) {
		        			audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
		        		} else {
		        			Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        			intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUri());
		        			intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
		        			intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pendingIntent);
		        			startService(intent);
		        		}
		        		getActivityTitleForAnalytics();
		    		}
		    	}
		        return true;
		    case MENU_ITEM_DOWNLOAD:
		    	// Same split as above, but without autoplay. The unbound path sends AUTOPLAY=false
		    	// and no PendingIntent.
		    	if (audioCacheService != null) {
		    		audioCacheService.download(getCurrentUri(), false);
		    	} else {
		    		Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUri());
		    		intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
		    		startService(intent);
		    	}
		        return true;
		    case MENU_ITEM_CANCEL_DOWNLOAD:
		    	if (audioCacheService != null) {
		    		// Cancelling works only through the bound service. With no binding the item is
		    		// consumed and nothing happens.
		    		audioCacheService.cancelDownload(getCurrentUri());
		    	}
		        return true;
		    case MENU_ITEM_STREAM:
		    	// Streams even when the preferred mode is download.
		    	playTrack(PlayerType.STREAM);
		    	getActivityTitleForAnalytics();
		    	return true;
		    case MENU_ITEM_PLAY:
		    	playTrack(playerMode);
		    	getActivityTitleForAnalytics();
		    	return true;
		    case MENU_ITEM_PAUSE:
		    	// pausePlayback checks the same condition itself, so this outer check only avoids
		    	// a call when another track is playing.
		    	if (isCurrentTrackPlaying()) {
		    		pausePlayback();
		    	}
		        return true;
		    case MENU_ITEM_STOP:
		    	// A stop request is sent only while the player holds this screen's playlist, so it
		    	// never stops another screen's playback.
		    	if (isCurrentPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
		    	}
		        return true;
		    case MENU_ITEM_REWIND:
		    	if (isCurrentPlaylistActive()) {
		    		// Rewind clears the shown track's saved progress. The service is moved to 0 and
		    		// the seek bar reset only when the shown track is the one playing.
		    		if (isCurrentTrackPlaying()) {
		    			audioService.seekTo(0);
		    		}
		    		if (audioCacheService != null && playlist != null) {
						AudioItem trk = playlist.getItem(trackIndex);
						if (trk != null) {
							audioCacheService.setProgress2(trk.uri, 0);
						}
		    		}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
		    	}
		        return true;
		    case MENU_ITEM_DELETE:
		    	if (audioCacheService != null) {
		    		// Deletion uses the bound service, or else a DELETE intent carrying the uri.
		    		audioCacheService.deleteFile(getCurrentUri());
		    	} else {
	    			Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    			intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUri());
	    			startService(intent);
		    	}
		        return true;		        
		    default:
		        return super.onContextItemSelected(item);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The items are captured right after inflation so onPrepareOptionsMenu and updateMenuItems
		// can toggle their visibility later.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// When sharing is enabled, the share item is forced onto the toolbar with a share icon.
		// Otherwise it is removed from the menu.
		if (showShareItem) {
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The base class receives the inflater as well and performs its own menu handling.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Go To is shown only when the player holds this playlist and is on a different
				// track. For example, current index 3 while showing 1 shows it; current index 1 or
				// -1 hides it.
				boolean canGotoCurrent = activePlaylist && currentTrack != -1 && currentTrack != trackIndex;
				goToCurrentItem.setVisible(canGotoCurrent);
			} else {
				goToCurrentItem.setVisible(false);
			}
		}

		// Without downloads enabled, a bound cache service and a playlist, all three
		// download-related items are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isDownloadable() && !audioCacheService.isCached(uri);
			
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				// Cancel is shown while the uri is QUEUED or DOWNLOADING, and only for an episode
				// that can be downloaded and is not yet cached.
				cancelDownloadItem.setVisible(canDownload && isDownloadQueued(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.download:
				// Same download request as the context menu's Download item, without autoplay.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteFile(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
				
			case R.id.stop:
				// Stops the service only when it is playing from this screen's playlist.
				if (isCurrentPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.rewind:
		    	if (isCurrentPlaylistActive()) {
		    		// Same steps as the context-menu Rewind: move the player only if it is on this
		    		// track, clear the saved position, and reset the bar only for the playing
		    		// track.
		    		if (isCurrentTrackPlaying()) {
		    			audioService.seekTo(0);
		    		}
		    		if (audioCacheService != null && playlist != null) {
						AudioItem trk = playlist.getItem(trackIndex);
						if (trk != null) {
							audioCacheService.setProgress2(trk.uri, 0);
						}
		    		}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
		    	}
				return true;
				
			case R.id.goto_current_track:
				// Jumps to the player's current index in the shared playlist. Toasts explain when
				// there is no current track or no playlist.
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;	
				
			case R.id.preferences:
				// The intent variable declared here is reused by the share case below, because
				// both cases share the switch scope.
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.share:
				// Share text is "Title (Artist, Album, date) uri". Missing parts are dropped, and
				// the parentheses appear only if at least one part exists.
				String content = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						String trackName = track.title;
						String trackNameExtra = trackName;
						String artistName = track.artist;
						String albumName = track.album;
						String pubDate = track.date;
						boolean hasArtist = artistName != null && artistName.length() > 0;
						boolean hasAlbum = albumName != null && albumName.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;
						// Worked cases: artist and date give "T (A, date)"; only album gives "T
						// (B)"; nothing extra gives just "T". A date that DateParser cannot parse
						// is left out, which can leave "T ()".
						if (hasArtist || hasAlbum || hasDate) {
							trackNameExtra = trackName + " (";
							if (hasArtist) {
								trackNameExtra += artistName;
								if (hasAlbum) {
									trackNameExtra += ", " + albumName;
								}
								if (hasDate) {
									Date d = DateParser.parse(pubDate);
									if (d != null) {
										trackNameExtra += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								trackNameExtra += albumName;
								if (hasDate) {
									Date d = DateParser.parse(pubDate);
									if (d != null) {
										trackNameExtra += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date d = DateParser.parse(pubDate);
								if (d != null) {
									trackNameExtra += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackNameExtra += ")";
						}
						content = trackNameExtra + " " + track.uri;
					}
					// With a playlist loaded, the window title is replaced by the composed text.
					// It becomes empty if the index has no item.
					title = content;
				}
				
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The final text is the listening_to string formatted with either the composed
				// text or the window title.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The shared playlist is fetched only once. An instance set by onNewIntent or the audio
		// connection is kept.
		if (playlist == null) {
			playlist = Podcast24290_PlaylistManager.getSharedPlaylist();
		}

		if (playlist != null) {
			// A restored or previously loaded index wins over the intent's TRACK_INDEX extra. -1
			// in both cases loads nothing.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						loadTrack(track);
					}
				}
			}
		}

		// Reloaded on every start, so a change made on the preferences screen takes effect when
		// the user returns.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The START intent is only bound to, not started, so the player lives as long as the
		// binding unless something else starts it.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The player type value 2 is the same one this screen sends with every PLAY intent and
			// compares against in STATE_CHANGED.
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			// The cache service is both started and bound, with BIND_IMPORTANT, so it can keep
			// running downloads after this screen unbinds.
			cacheBindPending = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast24290_cache.dat");
		}
		
		// Each receiver is registered only when its field is null. onStop unregisters and clears
		// it, so every start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();		
			if (audioServiceReceiver != null) {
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

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();		
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// On a first start audioService is still null, so this only looks up the seek bar. The
		// audio connection callback calls it again once bound.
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

		// Cache state is saved before unbinding, while the service reference is still set.
		AudioCacheService.saveCache(this, audioCacheService);

		if (audioBound || audioBindPending) {
			// Pending bindings are unbound too, so a bind still in flight when the screen stops is
			// cancelled.
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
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

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}	
		
		// Clearing seekBar also ends the one-second progressUpdater loop, which returns early when
		// seekBar is null.
		seekBar = null;
		statusText = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink ticks so they do not run after the screen is gone.
		blinkTimer.stop();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (null != intent) {
			// Replacing the intent makes later getIntent calls see the new extras.
			setIntent(intent);
			
			Playlist sharedPlaylist = Podcast24290_PlaylistManager.getSharedPlaylist();
			if (null != sharedPlaylist) {
				playlist = sharedPlaylist;
			}
			
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 means the new intent names no track, so the shown episode stays as it is.
			if (track != -1) {
				loadTrack(track);
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextTint) {
		// -1 means no swatch. The background is left unchanged, but the title tint is still
		// applied.
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {controls.setBackgroundColor(toolbarSwatch);}
			controls = (LinearLayout)findViewById(R.id.episode_header);
			if (controls != null) {controls.setBackgroundColor(toolbarSwatch);}
		}
		applyTint(titleTextTint);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Looks up the seek bar lazily and caches it. It returns null when the layout has no seekbar
	 * view.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Syncs the seek bar, time labels and play/pause buttons with the player when it is prepared
	 * on this track. Otherwise it uses the saved position, and it installs the drag listener. It
	 * needs a bound audioService; without one it only looks up the bar.
	 */
	private void updateSeekBar() {
		// Looked up again on every call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean currentTrack = playlistActive && audioService.currentTrackIndex == this.trackIndex;
			// The player's duration and position (both in milliseconds, as formatMillis is applied
			// to them) drive the bar only when it is prepared on this exact track.
			if (audioService.isPrepared() && currentTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
				if (audioService.isPlaying()) {
					// Starts the one-second refresh loop. progressUpdater reposts itself only
					// while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Not the player's track: show the saved value for the uri instead. The bar's max
				// grows to fit it; for example, max 90000 with a saved value of 120000 becomes max
				// 120000.
				AudioItem trk = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && trk != null) {
					int position = audioCacheService.getDownloadProgress(trk.uri);
					if (position > 0) {
						if (seekBar.getMax() < position) seekBar.setMax(position);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			
			// The listener is replaced on every call, so only one is ever attached.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
		        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count. Programmatic setProgress calls report fromUser false
					// and are ignored. The player is moved only when it is on this track, but the
					// label and the saved position always follow the drag.
					if (fromUser) {
						if (audioService != null) {
							boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean currentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
							if (currentTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress2(getCurrentUri(), progress);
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
			
			// The pause button shows only when the player is playing this track. In every other
			// case the play button shows.
			boolean forceStartIcon = !audioService.isPlaying() || !currentTrack;
			updatePlayPauseButtons(!forceStartIcon);
		}
	}
	
	/**
	 * Returns the shown item's uri, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				return track.uri;
			}
		}
		return "";
	}
	
	/**
	 * True when the player holds this playlist and its current index is the shown one, whether it
	 * is playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == this.trackIndex;
	}
	
	private boolean isCurrentFile(final String uri) {
		// Null or empty uris never match, so an unset broadcast extra is never treated as the
		// shown file, even when getCurrentUri returns empty.
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Treats both QUEUED and DOWNLOADING as a pending download. Returns false when the cache
	 * service is unbound.
	 */
	private boolean isDownloadQueued(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(uri);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}
	
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(uri);
		// Downloadable unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Returns
		// false when the cache service is unbound.
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}
	
	/**
	 * Moves the bar to the value getDownloadProgress returns for the uri, growing max when needed.
	 * A value of 0 or less leaves the bar untouched, so callers that want a reset call
	 * resetSeekBar first.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getDownloadProgress(uri);
			if (position > 0 && getSeekBar() != null) {
				if (seekBar.getMax() < position) seekBar.setMax(position);
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}
	
	/**
	 * Shows free text in the status label, such as buffering, byte progress or error messages,
	 * instead of a CacheState label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}		
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * STOPPED and READY clear the label. Any other state shows its own label text.
	 */
	private void setStatusText(CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheState.STOPPED || status == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Returns the bar's current progress, or 0 when there is no bar. Play requests use it as the
	 * start position.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Starts playback or a download for the shown episode. It hands the playlist to the player
	 * first, then picks a path: local or asset files play directly; remote, non-live items play
	 * from cache, stream, or download depending on cache state and activeType. An invalid index or
	 * a missing playlist returns early.
	 */
	private void playTrack(final PlayerType activeType) {
		if (playlist == null) {
			return;
		}
		
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Making this playlist the player's active one before sending PLAY lets TRACK_INDEX refer
		// to the right list.
		if (audioService != null) {
			// Set active playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem trk = playlist.getItem(trackIndex);
		if (trk == null) {
			return;
		}

		if (trk.isLocalFile() || trk.isAsset()) {
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);

			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			// The bar position becomes SEEK_TO and the saved progress. For example, a bar at 30000
			// resumes at 30000 and stores 30000 for the uri.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);

			if (audioCacheService != null) {
				audioCacheService.setProgress2(trk.uri, seekPosition);
			}
			setStatusText(CacheState.PLAYING);

			startAudioService(intent);
		} else if (!trk.isLiveStream() && trk.isRemote()) {
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			} else {
				if (audioCacheService.isCached(trk.uri)) {
					// play cached file
					Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
					
					intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
					
					audioCacheService.setProgress2(trk.uri, seekPosition);
					CacheState status = CacheState.PLAYING;
					// The label says STREAMING instead of PLAYING when the player is already
					// streaming this same file.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
						status = CacheState.STREAMING;
					}
					setStatusText(status);
					
					startAudioService(intent);
				} else {
					// stream or download?
					if (activeType == PlayerType.STREAM) {
						Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
						
						intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);

						audioCacheService.setProgress2(trk.uri, seekPosition);
						CacheState status = CacheState.STREAMING;
						// If the player is already playing this file from a local copy, the label
						// says PLAYING rather than STREAMING.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
							status = CacheState.PLAYING;
						}
						setStatusText(status);
						
						startAudioService(intent);
					} else {
						// Nothing happens when a download is already queued, running or done, or
						// when the item is playing.
						if (isDownloadable(trk.uri)) {
							// download to cache
							String downloadUrl = trk.uri;
							
							if (downloadUrl != null && downloadUrl.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
									audioCacheService.setProgress2(trk.uri, getSeekPosition());
									// The current bar position is saved first. A false return from
									// download shows an error toast.
									if (!audioCacheService.download(downloadUrl, true)) {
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
	}

	/**
	 * Sends the intent, then binds with it if not yet bound. If already bound, the seek bar is
	 * refreshed at once, because no new connection callback will arrive.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
	
		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	/**
	 * Pauses only when the player is on this playlist and track. The cache status is set to PAUSED
	 * before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == this.trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Makes index the shown episode and fills every view from its item. It then syncs cache
	 * status, seek bar, menus and play/pause with the services. An index with no item leaves
	 * trackIndex and the views unchanged.
	 */
	private void loadTrack(int index) {
		if (playlist == null) {
			return; // nothing to load from
		}
		
		AudioItem trk = playlist.getItem(index);
		if (trk != null) {
			this.trackIndex = index;
			
			String episodeTitle = trk.title;

			String pubDate = "";
			String description = trk.description;
			if (trk.date != null && trk.date.length() > 0) {
				// A parseable date is shown relative to now with minute resolution and abbreviated
				// units. An unparseable one is shown as raw text, and an empty one hides the date
				// view.
				Date d = DateParser.parse(trk.date);
				Date now = new Date();
				if (d != null) {
					pubDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					pubDate = trk.date;
				}
			}
			
			TextView titleText = (TextView)findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(episodeTitle);
			}
			
			TextView trackText = (TextView)findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// The position is 1-based. For example, index 0 in a 12-item playlist formats
				// x_of_y with 1 and 12.
				String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (trackText != null) {
					trackText.setText(s);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackText != null) {trackText.setVisibility(View.GONE);}
			}

			TextView dateText = (TextView)findViewById(R.id.date_text);
			if (pubDate != null && pubDate.length() > 0) {
				if (dateText != null) {
					dateText.setText(pubDate);
					dateText.setVisibility(View.VISIBLE);
				}
			} else {
				if (dateText != null) {dateText.setVisibility(View.GONE);}
			}

			TextView descText = (TextView)findViewById(R.id.description_text);
			if (descText != null) {
				// A null description falls back to the no_description string. An empty one is
				// shown as empty.
				descText.setText(description == null ? getString(R.string.no_description) : description);
			}
			
			String artist = trk.artist != null ? trk.artist : "";
			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView)findViewById(R.id.artist_text);
			// The artist heading, divider and text are shown together, only when the artist is
			// non-empty.
			if (artist.length() > 0) {
				if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
				if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
				if (artistText != null) {
					artistText.setText(artist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {artistHeading.setVisibility(View.GONE);}
				if (artistLine != null) {artistLine.setVisibility(View.GONE);}
				if (artistText != null) {artistText.setVisibility(View.GONE);}
			}
			
			updateCacheStatus(trk.uri);
			
			String uri = trk.uri;
			CacheState status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE;
			// The download bar stays visible only while this uri is DOWNLOADING. With the cache
			// service unbound the status counts as NONE, so the bar is hidden.
			if (status != CacheState.DOWNLOADING) {
				hideDownloadProgress();
			}
			
			if (trk.duration > 0) {
				// The item's duration is in seconds while the bar works in milliseconds. For
				// example, 90 gives max 90000. A duration of 0 keeps the previous max and total
				// label.
				setTotalTime(TimeFormatter.formatSeconds(trk.duration));
				if (getSeekBar() != null) {
					seekBar.setMax(trk.duration * 1000);
				}
			}
			
			// Applies the saved position after max is set, so a saved value larger than the
			// duration can still grow max.
			restoreProgress(trk.uri);

			updateGotoCurrentItem();
			updateMenuItems();
			
			// update play pause
			if (audioService != null) {
				// The buttons follow the player's global playing state here, even if it is playing
				// another track. STATE_CHANGED broadcasts correct this later.
				updatePlayPauseButtons(audioService.isPlaying());
				
				PlaybackState activeState = audioService.getPlaybackState();
	
				// The player's state picks the label. With no cache record (NONE),
				// resolveCacheStatus falls back to PLAYING or STOPPED.
				if (activeState == PlaybackState.Playing) {
					updateSeekBar();
					startBlink();
					String currentStatusUri = getCurrentUri();
					CacheState currentStatusState = resolveCacheStatus(currentStatusUri, CacheState.PLAYING);
					setStatusText(currentStatusState);
				} else if (activeState == PlaybackState.Paused) {
					stopBlink();
					setStatusText(CacheState.PAUSED);
				} else if (activeState == PlaybackState.Stopped) {
					// Stopped: the bar is reset, then the saved position is put back, so a saved
					// value shows instead of zero.
					resetSeekBar();
					restoreProgress(trk.uri);
					startBlink();
					String currentStatusUri = getCurrentUri();
					CacheState currentStatusState = resolveCacheStatus(currentStatusUri, CacheState.STOPPED);
					setStatusText(currentStatusState);
				} else if (activeState == PlaybackState.Preparing) {
					// While preparing a remote episode that is not cached, the label reads
					// buffering.
					startBlink();
					if (playlist != null) {
						AudioItem trackToPlay = playlist.getItem(trackIndex);
						if (trackToPlay != null && trackToPlay.isRemote()) {
							if (audioCacheService == null || !audioCacheService.isCached(trackToPlay.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
			}

			getActivityTitleForAnalytics();
			String analyticsDescription = "Podcast (" + ActivityIdResolver.getActivityName(this, activityId) + ")";
		}
	}
	
	/**
	 * Shows Go To only when the player holds this playlist and its current index differs from the
	 * shown one. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoCurrentItem() {
		if (goToCurrentItem != null) {
			boolean prevState = goToCurrentItem.isVisible();
			boolean enable = false;
			if (audioService != null && trackIndex != -1) {
				boolean activePlaylist = isCurrentPlaylistActive();
				enable = activePlaylist && playlist.getCurrentIndex() != trackIndex;
			}
			if (prevState != enable) {
				goToCurrentItem.setVisible(enable);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Recomputes the download, cancel and delete items from cache state and invalidates the menu
	 * once, only if any visibility changed.
	 */
	private void updateMenuItems() {
		boolean menuChanged = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		} else {
			String uri = getCurrentUri();
			
			AudioItem trk = playlist.getItem(trackIndex);
			boolean canDownload = trk != null && trk.isDownloadable() && !audioCacheService.isCached(uri);
			
			if (downloadItem != null) {
				boolean menuVisible = downloadItem.isVisible();
				boolean shouldBeVisible = canDownload && isDownloadable(uri);
				if (menuVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean menuVisible = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu, this counts only DOWNLOADING, so a QUEUED uri hides
				// Cancel until its download starts.
				boolean shouldBeVisible = canDownload && 
					(audioCacheService != null && audioCacheService.getStatus(uri) == CacheState.DOWNLOADING);
				if (menuVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean menuVisible = deleteItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isCached(getCurrentUri());
				if (menuVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
		}
		
		if (menuChanged) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Zeroes the bar and shows "0:00", keeping the bar's max.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Despite its name, true means playing: the pause button shows, and tapping the controls area
	 * pauses. False shows play, and a tap starts playback.
	 */
	private void updatePlayPauseButtons(boolean forceStartIcon) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		
		if (controlsView != null) {
			controlsView.setOnClickListener(forceStartIcon ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(forceStartIcon ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(forceStartIcon ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setTotalTime(String totalTime) {
		// Looked up once and cached. Nothing is set when the layout lacks the view.
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}
	
	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	private void hideDownloadProgress() {
		// Also used by loadTrack and the receivers to hide the bar once a download ends, fails or
		// is cancelled.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceReference. A null result leaves the
			// field null and skips the setup below.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			
			if (null != audioCacheService) {
				// The cache data files are selected, then merged, on each fresh connection.
				// onStart repeats this when the binding survived.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast24290_cache.dat");

				if (null != playlist) {
					AudioItem currentTrack = playlist.getItem(trackIndex);
					
					if (null != currentTrack) {
						updateCacheStatus(currentTrack.uri);
						// If the player is already prepared on this track, the seek bar follows
						// the player, so the saved position is not restored over it.
						boolean currentPlaylistPlaying = audioService != null && audioService.isPrepared() && 
							playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (currentPlaylistPlaying == false) {
							restoreProgress(currentTrack.uri);
						}
					}
					
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The field is cleared so the null checks elsewhere fall back to startService intents.
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Connection to the audio playback service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// With no service behind the reference, audioBound stays false and onStop still
			// unbinds because the pending flag is set.
			if (audioService == null) {
				return;
			}
			audioBound = true;

			updateSeekBar();
			
			if (playlist != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// Reconciles playlists. An empty player takes this screen's playlist. A matching
				// one replaces ours, so both share its current index and state. A different one is
				// replaced only when it is not preparing, playing or paused, so another screen's
				// active playback is never taken over.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					playlist = audioPlaylist;
				} else if (audioPlaylist.playbackState != PlaybackState.Preparing &&
					audioPlaylist.playbackState != PlaybackState.Playing && audioPlaylist.playbackState != PlaybackState.Paused) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// The Go To item depends on the playlist now known to the player.
				supportInvalidateOptionsMenu(); // update Go To menu item
				
				// Stops the blink when the player is paused on the track this screen shows.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.playbackState == PlaybackState.Paused) {
						AudioItem trk = playlist.getCurrentItem();
						if (trk != null) {
							boolean isPinnedTrack = trk.isSameAs(audioService.getCurrentItem());
							if (isPinnedTrack) {
								stopBlink();
							}
						}
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the player's playlist and current
				// track when the player type is 2. The playlist must also name this class, or have
				// a tag contained in the class name.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String componentName = getClass().getName();
					boolean hasPlaylist = componentName.equals(audioPlaylist.activityClassName);
					boolean hasContext = componentName.contains(audioPlaylist.activityTag);
					if (hasPlaylist || hasContext) {
						playlist = audioPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared so commands fall back to intents and the playing checks return false.
			audioBound = false;
			audioService = null;
		}
	};
	
	/*
	 * Supporting classes
	 */

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Uses the preferred mode, so a tap on a remote uncached episode either streams it or
			// downloads it.
			playTrack(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Pausing is ignored unless the player is on this track.
			pausePlayback();
		}
	}
	
	/**
	 * Each tick toggles the current-time label, so a stopped, preparing or playing position label
	 * blinks until stopBlink runs.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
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
	
	private void startBlink() {
		// Does nothing until the current-time label has been looked up and cached. Starting also
		// shows the label right away.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Copies the player's position to the bar for this track and reposts itself every 1000 ms
	 * while playing. It stops once the player pauses or stops, or once seekBar or audioService is
	 * cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean currentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;
				if (currentTrack) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				// Missing player type defaults to 0, which fails the type-2 check below and resets
				// the screen.
				int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");
				
				// A state change for another player type, another track, or with no item resets
				// this screen to its stopped look, at the shown track's saved position, and goes
				// no further.
				if (playerType != 2 || 
					playlist == null || currentItem == null ||
					playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
					resetSeekBar();
					restoreProgress(getCurrentUri());
					updatePlayPauseButtons(false);
					startBlink();
					return;
				}
				
				// The STATE extra must be a PlaybackState constant name, because Enum.valueOf
				// throws on null or unknown names.
				PlaybackState playState = PlaybackState.valueOf(stateString);
				updatePlayPauseButtons(playState == PlaybackState.Playing);
				
				if (playState == PlaybackState.Playing) {
					updateSeekBar();
					startBlink();
					String currentStatusUri = getCurrentUri();
					CacheState currentStatusState = resolveCacheStatus(currentStatusUri, CacheState.PLAYING);
					setStatusText(currentStatusState);
				} else if (playState == PlaybackState.Paused) {
					stopBlink();
					setStatusText(CacheState.PAUSED);
				} else if (playState == PlaybackState.Stopped) {
					resetSeekBar();
					startBlink();
					String currentStatusUri = getCurrentUri();
					CacheState currentStatusState = resolveCacheStatus(currentStatusUri, CacheState.STOPPED);
					setStatusText(currentStatusState);
				} else if (playState == PlaybackState.Preparing) {
					startBlink();
					if (playlist != null) {
						AudioItem trackToPlay = playlist.getItem(trackIndex);
						if (trackToPlay != null && trackToPlay.isRemote()) {
							if (audioCacheService == null || !audioCacheService.isCached(trackToPlay.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				
				PlaybackState state = PlaybackState.valueOf(stateString);
				// Go To visibility is refreshed only when playback starts.
				if (state == PlaybackState.Playing) {
					updateGotoCurrentItem();
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
				// Only update seek bar if message is for the current file.
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				// Position updates for other files are dropped, so a different episode's progress
				// never moves this bar.
				if (!isCurrentFile(uri)) {
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				if (audioCacheService != null) {
					// The position is also saved for the uri, so it is restored when the screen
					// returns.
					audioCacheService.setProgress2(uri, position);
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
				int currentTrack = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
				// Follows the player to its new track only when it is playing this screen's
				// playlist.
				if (currentTrack != trackIndex && isCurrentPlaylistActive()) {
					loadTrack(currentTrack);
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// The error label is shown only while a player is bound.
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFile = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if (cacheFile != null) {
					if (cacheFile.equals("audio_cache.dat") || 
						cacheFile.equals("Podcast24290_cache.dat")) {
						
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE share handling: hide the bar, refresh menus and
				// mark the shown uri DOWNLOADED.
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					
					if (uri != null && audioCacheService != null && playlist != null) {
						// -1 means the audio service is not playing or paused on this track, so only
						// the status is updated and the saved progress is kept.
						int position = -1;
						// isCurrentTrackPlaying guarantees audioService is set before the
						// isPlaying and isPaused calls.
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
							position = audioService.getCurrentPosition();
						}
						if (position != -1) {
							audioCacheService.setProgressAndStatus(uri, position, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(uri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// The deleted message shows first. After 4500 ms the label returns to the
					// playing or paused state, or to the cache status, and the menus are
					// refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (null != handler) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentUri()));
								}
								updateMenuItems();
							}}, 4500L);
					}
					// Toasted at once, independently of the delayed label restore.
					Toast.makeText(Podcast24290_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// Marks the shown episode CANCELLED and updates the download items.
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE"); 
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String statusString = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
					if (null != statusString) {
						// The STATUS extra must be a CacheState constant name, or Enum.valueOf
						// throws.
						CacheState status = CacheState.valueOf(statusString);
						setStatusText(status);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// A non-empty error message is shown through the error_message format.
					// Otherwise the plain ERROR label is shown.
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					updateMenuItems();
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
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					long progress = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
					// With a known total, the label shows "x of y" and the bar uses converted
					// units, so large byte counts fit in int. The bar hides once progress reaches
					// the total. With a total of 0, only the byte count is shown.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int smallProgress = TimeFormatter.toProgressUnits(progress);
						int smallTotal = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(smallTotal);
							downloadProgress.setProgress(smallProgress);
							downloadProgress.setVisibility(smallProgress < smallTotal ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					
					// Menus are refreshed on every progress tick, so Cancel appears once the
					// download is running.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// Cancelled downloads hide the bar and update the menus.
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// Same error display as the cache receiver, and the download bar is hidden
						// as well.
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Tints the play and pause icons and the time, status, track and date labels with one colour.
	 * -1 derives it from the toolbar theme's text colour through ThemeUtils. When the theme
	 * attribute resolves to 0, the previous tintColor is kept.
	 */
	private void applyTint(int color) {
		// -1 means: derive the tint from the toolbar theme
		if (color == -1) {
			int menuOrPopupTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (menuOrPopupTheme != 0) {
				int fg = ThemeUtils.getThemeTextColor(this, menuOrPopupTheme);
				color = ThemeUtils.getTintColor(fg);
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN replaces the icon's colour with the tint, keeping its shape.
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}
	
	/**
	 * Returns the cache status for uri, or defaultValue when the status is NONE or the service is
	 * unbound. For example, NONE with a PLAYING default gives PLAYING, while DOWNLOADED stays
	 * DOWNLOADED.
	 */
	private CacheState resolveCacheStatus(String uri, CacheState defaultValue) {
		CacheState ret = CacheState.NONE;
		if (audioCacheService != null) {
			ret = audioCacheService.getStatus(uri);
		}
		return ret != CacheState.NONE ? ret : defaultValue;
	}
}
