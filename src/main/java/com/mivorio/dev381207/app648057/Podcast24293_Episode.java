/*
 * Shows one podcast episode from the playlist held by Podcast24293_PlaylistManager: its title,
 * date, description and artist, plus a seek bar, play and pause buttons and menus to stream,
 * download, cancel, delete, rewind, stop or share it. The activity binds to AudioService for
 * playback and to AudioCacheService for cached files and saved positions in onStart and unbinds
 * both in onStop, so either service reference can be null and most uses check it first. Three
 * local broadcast receivers, registered in onStart and removed in onStop, feed playback state,
 * position, download progress and cache status back into the views, keeping only events for the
 * shown file. trackIndex is the shared key: loadTrack sets it, and getCurrentFileUri, the menus,
 * the receivers and the status updates all find the shown item through it. When the cache service
 * is not bound, download and delete actions fall back to startService with an intent carrying the
 * same request.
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

public class Podcast24293_Episode extends MivorioActivity {
	
	/**
	 * One helper shared by every instance of this screen; it is used only by isParentReachable,
	 * with the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	/**
	 * -1 means not yet resolved; onCreate resolves it once through ActivityIdResolver, and
	 * loadTrack passes it to ActivityIdResolver.getActivityName.
	 */
	int activityId = -1;

	private boolean shareEnabled = true;
	/**
	 * Mode used by the play button and the context menu "play" item; onStart replaces it with the
	 * default from PodcastPreferences each time the screen starts.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Static, so it is shared by all instances; it gates the download entries in the context menu
	 * and the download, cancel and delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadAllowed = true;

	/**
	 * These four items are captured in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why every updater checks them for null first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private LocalBroadcastManager broadcastManager;

	private Playlist playlist;
	/**
	 * Index of the shown item in playlist; -1 means no track is loaded. It is saved under "Track"
	 * in onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;

	/**
	 * serviceBinding is set when bindService is requested and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is set, so a
	 * bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;

	/**
	 * Same bound/binding pair as for AudioService, used the same way for the cache service
	 * connection.
	 */
	private boolean audioCacheBound = false;
	private boolean audioCacheBinding = false;
	private AudioCacheService audioCacheService;

	private TextView timeCurrentText;
	private TextView statusText;
	private TextView timeTotalText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	/**
	 * Looks the bar up lazily because onStop clears the field; the next caller after a restart
	 * finds the view again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}


	/**
	 * Runs the delayed status restore that follows a file deletion in AudioCacheServiceReceiver.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Visibility to apply on the next blink tick; it flips on every tick so the current-time text
	 * alternates between shown and hidden.
	 */
	private boolean statusVisible;
	/**
	 * Each tick toggles the current-time text. startStatusBlink and stopStatusBlink start and stop
	 * the timer, and onDestroy stops it so no tick runs after the activity is gone.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});
	
	/**
	 * Prefers the cache service's status over the given playback state. Example: the service plays
	 * the track while its file is still DOWNLOADING, so the status reads DOWNLOADING rather than
	 * PLAYING; with no cache service or a NONE status the fallback is returned.
	 */
	private CacheState resolveCacheState(String filename, CacheState fallback) {
		CacheState cached = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheState.NONE;
		
		if (cached != CacheState.NONE) {
			return cached;
		} else {
			return fallback;
		}
	}

	/**
	 * Posted with a one-second delay from refreshProgressUi and reposted by itself while the
	 * service plays, so it stops on its own after a pause or stop. It moves the bar only when the
	 * service holds this playlist at the shown index; a position of 0 or less shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean foundTrack = isPlaylistPlaying() && audioService.currentTrackIndex == trackIndex;

					if (foundTrack) {
						int position = audioService.getCurrentPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * toolbarColor holds the last swatch colour used for the control and header backgrounds;
	 * iconTint is the tint for icons and texts, replaced by applyToolbarColor.
	 */
	private int toolbarColor;
	private int iconTint = 0xdfffffff;
	/**
	 * 0xffffffff means no colour was given: the tint is then taken from the text colour of the
	 * toolbar_theme attribute, and when that attribute is missing (0) the previous iconTint stays.
	 * Any other colour becomes the tint directly. The tint is applied to the play and pause icons
	 * with SRC_IN, which keeps their shape and replaces their colour, and to five text views.
	 */
	private void applyToolbarColor(int color) {
		if (color == 0xffffffff) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTintColor(ThemeUtils.getThemeTextColor(this, toolbarTheme));
				iconTint = color;
			}
		}
		else {
			iconTint = color;
		}
		
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(iconTint);
		}

		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(iconTint);
		}
		
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(iconTint);
		}
		
		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(iconTint);
		}
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(iconTint);
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
		
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A white resolved colour is ignored here so the current backgrounds stay, while the title
	 * text colour is still passed on to applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int resolvedColor, int titleTextColor) {
		if (resolvedColor != 0xffffffff) {
			toolbarColor = resolvedColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(titleTextColor);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// broadcastManager is set before anything else because the receivers registered in onStart
		// depend on it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast24293_activity_title);
		
		// Inflates the episode controls into the stub; NO_ID lets the inflated root keep its own
		// layout id, so the play, pause and buttons views are found by findViewById below. A null
		// result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause and the whole buttons area open the episode context menu on long press;
		// short clicks on play and pause go to their listeners.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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
		
		if (activityId == -1)
			activityId = ActivityIdResolver.resolve(this, "com.mivorio.dev381207.app648057.Podcast24293");

		// After recreation only trackIndex is restored here; playlist is normally still null at
		// this point, and onStart loads the playlist and then the track from this index.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24293_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Starts with the theme-derived tint; onToolbarSwatchReady may replace it once a swatch
		// colour is known.
		applyToolbarColor(0xffffffff);
	}

	/**
	 * Wants the item visible when the service holds this playlist, a track is loaded and the
	 * playlist's current index differs from the shown one. The menu is invalidated only when the
	 * answer changes, and onPrepareOptionsMenu then sets the final visibility with its own similar
	 * test.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentItem != null) {
			boolean visible = gotoCurrentItem.isVisible();
			boolean wantVisible = audioService != null
					&& trackIndex != -1
					&& isPlaylistPlaying() 
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);

			if (visible != wantVisible) {
				gotoCurrentItem.setVisible(wantVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * canDownload means the item is remote and not cached. Download shows when canStartDownload
	 * also allows it, cancel shows only while the status is DOWNLOADING, and delete shows whenever
	 * the file is cached. Without the cache service or a playlist all three are hidden. The menu
	 * is invalidated once at the end, and only if at least one item changed.
	 */
	private void updateDownloadMenuItems() {
		boolean optionsChanged = false;

		if (audioCacheService != null && playlist != null) {
			final String itemUrl = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(itemUrl);

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldShow = canDownload && canStartDownload(itemUrl);

				if (visible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					optionsChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldShow = canDownload && audioCacheService.getStatus(itemUrl) == CacheState.DOWNLOADING;

				if (visible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					optionsChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldShow = item != null && audioCacheService.isCached(getCurrentFileUri());

				if (visible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					optionsChanged = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				optionsChanged = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				optionsChanged = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				optionsChanged = true;
			}
		}

		if (optionsChanged) {
			// call supportInvalidateOptionsMenu to force onPrepareOptionsMenu to be called
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The header is set before the early return, so with no cache service or playlist the menu
		// has a title and no items.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		// Remote files that are not cached get the download, cancel, stream, pause and stop
		// entries; local or cached files fall to the branches below, which offer play, pause and
		// stop.
		boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUri());
		
		if (canDownload) {
			if (downloadAllowed && canStartDownload(getCurrentFileUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			
			CacheState cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
			// Stream is offered only when the file is in none of these five states, for example
			// when it is QUEUED, CANCELLED, in ERROR or has no status.
			if (cacheStatus != CacheState.STREAMING && cacheStatus != CacheState.DOWNLOADING && cacheStatus != CacheState.DOWNLOADED && cacheStatus != CacheState.PLAYING && cacheStatus != CacheState.PAUSED) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			
			if (isCurrentTrackActive()) {
				if (audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (audioService.isPlaying() || audioService.isPaused()) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else if (audioService == null) {
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		} else {
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}

			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		
		// Rewind appears only when the bar shows a position above 0; the field may still be null
		// after onStop until a lookup fills it again.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		
		// Delete is offered for any cached file, whichever branch above ran.
		if (audioCacheService.isCached(getCurrentFileUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Adds an item only if its id is not present yet, so branches that offer the same id cannot
	 * list it twice. Every item uses group 0 and order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int index, int titleId)
	{
		if (menu.findItem(index) == null) {
			menu.add(0, index, 0, titleId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		// Download and play: a pending intent built by Podcast24293.createPlayPendingIntent with a
		// new id from IdGenerator.nextId is passed along with the download request, or put in the
		// intent as the AUTOPLAY_INTENT extra when the cache service is not bound.
		case 11: 
			if (playlist != null) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					int pendingIntentId = IdGenerator.nextId();
					PendingIntent pendingIntent = Podcast24293.createPlayPendingIntent(this, playlist, trackIndex, track.title, pendingIntentId);
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
					} else {
						intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
						intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					// This break leads to the analytics call after the switch; when there is no
					// playlist or no track, the case returns without it.
					break;
				}
			}
			return true;
		case 12: 
			// Plain download with no autoplay, either directly on the bound cache service or
			// through a DOWNLOAD intent with AUTOPLAY false.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13: 
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		case 14: 
			// Stream and play both break out of the switch, so they reach the analytics call after
			// it.
			playWithMode(PlayerType.STREAM);
			break;
		case 15: 
			playWithMode(playerMode);
			break;
		case 16: 
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case 17: 
			// Stop is sent only while the service holds this playlist, whichever track it is on.
			if (isPlaylistPlaying()) {
				intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18: 
			// The rewind resets the saved progress of the shown track. The service and the seek bar
			// are reset only when the service is on the shown track.
			if (isPlaylistPlaying()) {
				if (isCurrentTrackActive()) {
					audioService.seekTo(0);
				}
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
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
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}

		// Reached only from the download-and-play case with a track, and from the stream and play
		// cases.
		getActivityTitleForAnalytics();
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The four captured items are updated later by updateGotoCurrentItem,
		// updateDownloadMenuItems and onPrepareOptionsMenu.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled the share item is promoted to the action bar with its icon;
		// otherwise it is removed from the menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed on every menu preparation from the live service state, so it overrides what
		// updateGotoCurrentItem set. The item shows when the service holds this playlist and the
		// playlist's current index is a real index other than the shown track.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentPlaying = playlist.getCurrentIndex();

				gotoCurrentItem.setVisible(isPlaylistPlaying && currentPlaying != -1 && currentPlaying != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		// Unlike updateDownloadMenuItems, the cancel item here shows for QUEUED as well as
		// DOWNLOADING files.
		if (downloadAllowed && audioCacheService != null && playlist != null) {
			final String itemUrl = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isCached(itemUrl);

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canStartDownload(itemUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(itemUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && audioCacheService.isCached(getCurrentFileUri()));
			}
		} else {
			if (downloadItem != null) { downloadItem.setVisible(false); }
			if (cancelDownloadItem != null) { cancelDownloadItem.setVisible(false); }
			if (deleteItem != null) { deleteItem.setVisible(false); }
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.preferences:
		{
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}
		case R.id.cancel_download:
		{
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			return true;
		}
		case R.id.stop:
		{
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		// Same request as the context menu's plain download: direct call when the cache service is
		// bound, DOWNLOAD intent otherwise.
		case R.id.download:
		{
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
				intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}
		case R.id.delete:
		{
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", getCurrentFileUri());
				startService(intent);
			}
			return true;
		}
		// Same steps as the context menu rewind: the service seeks to 0 only when it is on the
		// shown track, while the saved progress of the shown item is reset either way.
		case R.id.rewind:
			{
				if (isPlaylistPlaying()) {
					if (isCurrentTrackActive()) {
						audioService.seekTo(0);
					}
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getItem(trackIndex);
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
			}
		// Shows the playlist's current track on this screen; a missing playlist or a current index
		// of -1 gives a toast instead.
		case R.id.goto_current_track:
			{
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		// Builds "title (author, publisher, date) uri" from the parts that are present, with the
		// date abbreviated. Example: artist "Ann", no album, a parsable date gives "Ep 5 (Ann,
		// <abbreviated date>) <uri>". An unparsable date is dropped; if it was the only part, the
		// parentheses stay empty.
		case R.id.share: {
			String subject = "";
			String title = getTitle().toString();

			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				
				StringBuilder sb;
				if (item != null) {
					String itemTitle = item.title;
					
					String author = item.artist;
					String publisher = item.album;
					String pubDate = item.date;
					
					boolean hasAuthor = author != null && author.length() > 0;
					boolean hasPublisher = publisher != null && publisher.length() > 0;
					boolean hasPubDate = pubDate != null && pubDate.length() > 0;

					if (hasAuthor || hasPublisher || hasPubDate) {
						itemTitle += " (";
						if (hasAuthor) {
							itemTitle += author;
							if (hasPublisher)
								itemTitle += ", " + publisher;
							if (hasPubDate) {
								Date parsed = DateParser.parse(pubDate);
								if (parsed != null) {
									sb = new StringBuilder();
									itemTitle = sb.append(itemTitle).append(", ").append(DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
								}
							}
						} else if (hasPublisher) {
							itemTitle += publisher;
							if (hasPubDate) {
								Date parsed = DateParser.parse(pubDate);
								if (parsed != null) {
									sb = new StringBuilder();
									itemTitle = sb.append(itemTitle).append(", ").append(DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
								}
							}
						} else if (hasPubDate) {
							Date parsed = DateParser.parse(pubDate);
							if (parsed != null) {
								itemTitle += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						itemTitle += ")";
					}

					itemTitle += " ";
					itemTitle += item.uri;
					subject = itemTitle;
				}
				// With a playlist but no item at trackIndex, subject is still "" and the shared
				// text is built around an empty title; without a playlist the activity title is
				// used.
				title = subject;
			}
			// The plain-text share intent carries the title wrapped in the listening_to string.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			startActivity(shareIntent);
			return true;
		}
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the banner again once the base class has handled the delayed load.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// State changes are applied only for player type 2, when the service's current index
			// is the shown track and the broadcast item matches it. Any other state change resets
			// this screen to its stopped look, at the shown track's saved position.
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				AudioItem current = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && current != null
						&& playlist.getCurrentIndex() == trackIndex
						&& current.isSameAs(playlist.getCurrentItem())) {
					// Enum valueOf throws on a null or unknown name. The broadcast must carry an
					// exact AudioService.PlaybackState name.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
					updatePlaybackState(newState);

					// The goto-current item is rechecked only when playback starts, since that is
					// when the service's current index and the shown track can diverge.
					if (newState == AudioService.PlaybackState.Playing) {
						updateGotoCurrentItem();
					}
				} else {
					resetProgress();
					restoreSavedProgress(getCurrentFileUri());
					updatePlaybackButtons(false);
					startStatusBlink();
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored. For the shown file the bar and time text
				// move, and the position is also stored as the file's saved progress so a later
				// visit restores it.
				String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (isCurrentFile(fromUri)) {
					int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					SeekBar seek = getSeekBar();
					if (seek != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress2(fromUri, position);
					}
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen.
			} else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the field, so the field is read through
				// Podcast24293_Episode.this; the screen follows the service to a new track only
				// while the service holds this playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast24293_Episode.this.trackIndex && isPlaylistPlaying()) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles download progress, cancellation and errors, each only for the shown file's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					final long bytesDownloaded = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);
					// With a known total the text shows "x of y" and the bar is used; both counts
					// go through TimeFormatter.toProgressUnits so max and progress share one unit,
					// and the bar hides once progress reaches the total. With a total of 0 only
					// the downloaded amount is shown.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						final int downloadedMb = TimeFormatter.toProgressUnits(bytesDownloaded);
						final int totalMb = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalMb);
							downloadProgress.setProgress(downloadedMb);
							downloadProgress.setVisibility(downloadedMb < totalMb ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					// A non-empty error message from the broadcast is shown as is; otherwise the
					// generic ERROR status label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
	
	/**
	 * Keeps the status text and menu items in step with cache events for the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24293_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					saveCacheStatus(fromUri, CacheState.DOWNLOADED);
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() { @Override public void run() {
							if (audioService != null) {
								if (audioService.isPlaying()) {
									setStatusText(CacheState.PLAYING);
								} else if (audioService.isPaused()) {
									setStatusText(CacheState.PAUSED);
								} else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
								}
							} else {
								if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
								}
							}
							updateDownloadMenuItems(); } } , 4500);
					}
					Toast.makeText(Podcast24293_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusText(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String newStatus = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATUS");
					if (newStatus != null) {
						CacheState status = CacheState.valueOf(newStatus);
						setStatusText(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reconciles this screen's playlist with the one the service holds once the binding completes.
	 */
	private class AudioServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds the service through serviceReference; when that yields null the
			// method returns and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			// Runs before the playlist reconciliation below, so the bar reflects whatever the
			// service held at connect time.
			refreshProgressUi();

			// If the service holds the same playlist, its instance is adopted so both share one
			// current index and state. If it holds another playlist but is idle (not preparing,
			// playing or paused), or holds none, this playlist is pushed to it as player type 2. A
			// busy service with another playlist is left alone.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();

				// When the service is paused on the shown item, blinking stops, matching the
				// paused look set by updatePlaybackState.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem current = playlist.getCurrentItem();
					if (current != null && current.isSameAs(audioService.getCurrentItem())) {
						stopStatusBlink();
					}
				}
				return;
			}

			// Adopt the service's playlist when it belongs to this screen
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no playlist of its own, the screen takes over the service's type-2 playlist if
			// its activityClassName equals this class name or the class name contains its
			// activityTag, and then shows that playlist's current track.
			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
				String className = Podcast24293_Episode.this.getClass().getName();
				if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityTag)) {
					playlist = servicePlaylist;
					loadTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag and the reference are cleared here; onStop resets the binding
			// flag.
			serviceBound = false;
			audioService = null;
		}
	}

	private class AudioCacheServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				// Always select the local cache
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast24293_cache.dat");

				// Also query the current item
				if (playlist != null) {
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null) {
						updateCacheState(current.uri);
						// The saved position is shown only when the service does not have this
						// exact playlist and track prepared. Otherwise the live position set by
						// refreshProgressUi is kept.
						if (audioService == null || !audioService.isPrepared() || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
							restoreSavedProgress(current.uri);
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	}

	/**
	 * Starts playback in the mode read from the preferences in onStart.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playerMode);
			getActivityTitleForAnalytics();
		}
	}
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Sends a pause request, which does nothing unless the service is on the shown track.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private AudioServiceReceiver audioServiceReceiver;
	private AudioServiceConnection audioConnection = new AudioServiceConnection();

	private FileDownloaderReceiver fileDownloaderReceiver;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioCacheServiceConnection audioCacheConnection = new AudioCacheServiceConnection();

	/**
	 * startService keeps the service running apart from this binding. When not yet bound,
	 * bindService is requested and onServiceConnected refreshes the UI; when already bound no new
	 * connection arrives, so the UI is refreshed here directly.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshProgressUi();
		}
	}

	/**
	 * Does nothing unless trackIndex is valid for the playlist.
	 */
	private void playWithMode(PlayerType mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Replace the service's current playlist with our own list
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem selectedItem = playlist.getItem(trackIndex);
			if (selectedItem != null) {
				// Local files and assets play straight away; for remote, non-live items the choice
				// is play from cache, stream, or download, in that order. The seek bar position is
				// sent as SEEK_TO and stored as the file's saved progress, so playback resumes
				// where the bar stands.
				if (selectedItem.isLocalFile() || selectedItem.isAsset()) {
					final Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(selectedItem.uri, seekTo);
					}
					setStatusText(CacheState.PLAYING);

					startAudioService(intent);
				} else if (!selectedItem.isLiveStream() && selectedItem.isRemote()) {
					// Remote items need the cache service to tell cached from uncached files, so
					// without it only a toast is shown.
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}

					if (audioCacheService.isCached(selectedItem.uri)) {
						final Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(selectedItem.uri, seekTo);
						}

						// The status guess is PLAYING unless the service is already streaming this
						// same file.
						CacheState cacheState = CacheState.PLAYING;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
							cacheState = CacheState.STREAMING;
						}
						setStatusText(cacheState);

						startAudioService(intent);
					} else if (mode == PlayerType.STREAM) {
						final Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(selectedItem.uri, seekTo);
						}

						// The status guess is STREAMING unless the service is already playing this
						// same file from a local file.
						CacheState cacheState = CacheState.STREAMING;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
							cacheState = CacheState.PLAYING;
						}
						setStatusText(cacheState);

						startAudioService(intent);
					} else if (canStartDownload(selectedItem.uri)) {
						final String fileUrl = selectedItem.uri;
						if (fileUrl != null && fileUrl.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setProgress2(selectedItem.uri, getSeekPosition());
								if (!audioCacheService.download(fileUrl, true)) {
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

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Read back in onCreate under the same key.
		bundle.putInt("Track", trackIndex);
	}

	/**
	 * An index with no item leaves the screen and trackIndex unchanged.
	 */
	void loadTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				// Set first because the steps below, such as getCurrentFileUri and the menu
				// updates, find the shown item through trackIndex.
				trackIndex = index;

				String trackTitle = item.title;
				String trackDescription = item.description;

				String trackDateString = "";
				String trackDate = item.date;
				// A parsable date is shown as a relative span measured against now; an unparsable
				// one is shown raw; an empty or null date hides the date view.
				if (trackDate != null && trackDate.length() > 0) {
					Date parsed = DateParser.parse(trackDate);
					Date now = new Date();
					if (parsed != null) {
						trackDateString = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						trackDateString = trackDate;
					}
				}

				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackTitle);
				}

				tv = (TextView) findViewById(R.id.track_text);
				String trackText = "";
				if (trackIndex != -1 && playlist != null) {
					// The string gets a 1-based position and the playlist size; for example index
					// 2 in a list of 10 passes 3 and 10.
					trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tv != null) {
						tv.setText(trackText);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView) findViewById(R.id.date_text);
				if (trackDateString != null && trackDateString.length() > 0) {
					if (tv != null) {
						tv.setText(trackDateString);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				tv = (TextView) findViewById(R.id.description_text);
				if (tv != null) {
					// A null description shows the no_description text; an empty one is shown as
					// empty.
					if (trackDescription == null) {
						trackDescription = getString(R.string.no_description);		
					}
					tv.setText(trackDescription);
				}

				// Artist
				TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				String artist = item.artist != null ? item.artist : "";
				boolean hasArtist = artist.length() > 0;
				// The heading, separator line and artist text are shown or hidden together.
				if (hasArtist) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				updateCacheState(item.uri);
				CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(item.uri) : CacheState.NONE;
				// The download progress bar stays visible only while this file is DOWNLOADING.
				if (cacheState != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				
				int durationSeconds = item.duration;
				// item.duration is in seconds and the bar works in milliseconds, so 90 seconds
				// gives a max of 90000. A duration of 0 or less leaves the total text and max
				// unchanged.
				if (durationSeconds > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(durationSeconds));
					if (getSeekBar() != null) {
						seekBar.setMax(durationSeconds * 1000);
					}
				}

				// Runs after the max is set; restoreSavedProgress raises the max when the saved
				// position exceeds it.
				restoreSavedProgress(item.uri);

				updateGotoCurrentItem();
				updateDownloadMenuItems();

				// Brings buttons, status and blinking in line with the service; same rules as
				// updatePlaybackState, except that Stopped restores the saved position after
				// resetting the bar.
				if (audioService != null) {
					updatePlaybackButtons(audioService.isPlaying());

					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Playing) {
						refreshProgressUi();
						startStatusBlink();
						setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopStatusBlink();
						setStatusText(CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						restoreSavedProgress(item.uri);
						startStatusBlink();
						setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startStatusBlink();
						if (playlist != null) {
							AudioItem queued = playlist.getItem(trackIndex);
							if (queued != null && queued.isRemote() && (audioCacheService == null || !audioCacheService.isCached(queued.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				StringBuilder sb4 = new StringBuilder();
				sb4.append("Podcast (");
				sb4.append(ActivityIdResolver.getActivityName(this, activityId));
				sb4.append(")");
			}
		}
	}

	/**
	 * Applies a playback state sent for the shown track. Stopped resets the bar to 0; Preparing
	 * shows "buffering" only for a remote file that is not cached, or when the cache service is
	 * unbound.
	 */
	private void updatePlaybackState(AudioService.PlaybackState state) {
		updatePlaybackButtons(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {
			refreshProgressUi();
			startStatusBlink();
			setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			stopStatusBlink();
			setStatusText(CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			startStatusBlink();
			setStatusText(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			startStatusBlink();
			if (playlist != null) {
				AudioItem queued = playlist.getItem(trackIndex);
				if (queued != null && queued.isRemote() && (audioCacheService == null || !audioCacheService.isCached(queued.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * While the service plays or pauses the shown track, the playback position is stored with the
	 * status. Otherwise -1 stands for no position and only the status is stored.
	 */
	private void saveCacheStatus(String fileUri, CacheState state) {
		if (fileUri != null && audioCacheService != null && playlist != null) {
			int position = isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()) ? audioService.getCurrentPosition() : -1;
			if (position != -1) {
				audioCacheService.setProgressAndStatus(fileUri, position, state);
			} else {
				audioCacheService.setStatus(fileUri, state);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newList = Podcast24293_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				playlist = newList;
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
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
		// Stops the blink timer so no tick touches the views after destruction.
		blinkTimer.stop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// The playlist and track are loaded before the bindings are requested, so the connection
		// callbacks find both set.
		if (playlist == null) {
			playlist = Podcast24293_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int index;
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The audio service is only bound here, with player type 2; it is started through
		// startService only when playback is requested.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true; 

			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound so it keeps running beyond this binding.
		// When it is already bound, its two cache files are selected and merged again, as on first
		// connection.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;

			final Intent cacheIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);

			bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast24293_cache.dat");
			}
		}

		// Each receiver is created and registered only when it is null, and onStop unregisters and
		// clears it, so each receiver is registered at most once per start.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter downloadReceiverFilter = new IntentFilter("com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED");
			downloadReceiverFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS");
			downloadReceiverFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED");
			downloadReceiverFilter.addAction("com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR");
			downloadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, downloadReceiverFilter);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
			}
		}

		// Without a bound service this only looks up the bar again; the connection callbacks do
		// the full refresh.
		refreshProgressUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Saves the cache before the unbinding below clears audioCacheService.
		AudioCacheService.saveCache(this, audioCacheService);

		// After unbinding, both references are null until the next onStart, and no broadcasts
		// reach this screen while it is stopped.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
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

		// Cleared so the next lookups find the views again after a restart.
		statusText = null;
		seekBar = null;
	}

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(fileUri);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}

	/**
	 * Allows any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so STREAMING, PAUSED,
	 * ERROR and NONE files can start a download. Returns false when the cache service is not
	 * bound.
	 */
	private boolean canStartDownload(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState status = audioCacheService.getStatus(fileUri);
		return status != CacheState.QUEUED &&
			   status != CacheState.DOWNLOADING &&
			   status != CacheState.DOWNLOADED &&
			   status != CacheState.PLAYING;
	}

	/**
	 * A null or empty URI never matches, so the "" returned for a missing track never counts as
	 * the current file.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Stricter than isPlaylistPlaying: the service must also be on the shown index.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * PAUSED is recorded in the cache before the pause request is sent, and only when the service
	 * is on the shown track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && isCurrentTrackActive()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
			}

			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * STOPPED and READY show an empty status; every other state shows its label.
	 */
	private void setStatusText(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if(statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if(statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Current bar position in milliseconds, or 0 when the bar is not found.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void updateCacheState(String fileUri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(fileUri));
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * The value is the one stored through setProgress2, a position in milliseconds. The bar max is
	 * raised if needed: a max of 60000 with a saved 75000 becomes 75000. A value of 0 or less
	 * leaves the bar as it is.
	 */
	private void restoreSavedProgress(String fileUri) {
		if (audioCacheService != null) {
			final int resumePosition = audioCacheService.getDownloadProgress(fileUri);
			if (resumePosition > 0 && getSeekBar() != null) {
				if (seekBar.getMax() < resumePosition) seekBar.setMax(resumePosition);
				seekBar.setProgress(resumePosition);
				setCurrentTimeText(TimeFormatter.formatMillis(resumePosition));
			}
		}
	}

	private void stopStatusBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up, since the ticks toggle that
	 * view.
	 */
	private void startStatusBlink() {
		if (blinkTimer != null && timeCurrentText != null) {
			blinkTimer.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The whole buttons area acts as one toggle: its click listener pauses while playing and plays
	 * otherwise, and only one of the two icons is visible.
	 */
	private void updatePlaybackButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The bar is looked up on each call. If the service is prepared on the shown track, the bar
	 * takes the live duration and position and the one-second updater starts while playing;
	 * otherwise it shows the saved position, or 0 without a cache service or item.
	 */
	private void refreshProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {

			boolean foundTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

			if (audioService.isPrepared() && foundTrack) {
				int length = audioService.getDuration();
				seekBar.setMax(length);

				int pos = audioService.getCurrentPosition();
				String curText;
				if (pos > 0) {
					seekBar.setProgress(pos);
					curText = TimeFormatter.formatMillis(pos);
				} else {
					seekBar.setProgress(0);
					curText = "0:00";
				}
				setCurrentTimeText(curText);

				int duration = audioService.getDuration();
				String timeText = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
				setTotalTimeText(timeText);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem selectedItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService == null || selectedItem == null) {
					seekBar.setProgress(0);
				} else {
					int progress = audioCacheService.getDownloadProgress(selectedItem.uri);
					String curText;
					if (progress > 0) {
						if (seekBar.getMax() < progress) seekBar.setMax(progress);
						seekBar.setProgress(progress);
						curText = TimeFormatter.formatMillis(progress);
					} else {
						seekBar.setProgress(0);
						curText = "0:00";
					}

					setCurrentTimeText(curText);
				}
			}

			// Only user drags act: the service seeks only when it is on the shown track, while the
			// time text and the saved progress follow the drag in every case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean foundTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						if (foundTrack)
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress2(getCurrentFileUri(), progress);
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
			
			// The pause button shows only when the service is playing the shown track.
			boolean isPlaying = audioService.isPlaying() && foundTrack;
			updatePlaybackButtons(isPlaying);
		}
	}

	/**
	 * Sets the bar and time text to zero without touching the saved progress.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24293_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
}
