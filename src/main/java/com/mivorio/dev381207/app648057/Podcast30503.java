/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads by binding to
 * AudioService and AudioCacheService, which report back through local broadcasts. The playlist is
 * either built at once from resource arrays or requested from Podcast30503_PlaylistManager, which
 * answers through PlaylistManagerReceiver with a playlist placed in its shared slot. onStart binds
 * both services and registers four receivers, and onStop saves state, cancels the sync task,
 * unbinds and unregisters, so the service fields may be null in any callback. AudioCacheSyncTask
 * reconciles per-track cache states with files and the player whenever a service connects or a
 * cache file loads. A row context menu and the options menu start playback, downloads, sharing, or
 * setting a track as a phone sound after a write-settings and storage permission flow.
 */
package com.mivorio.dev381207.app648057;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own view click listener and as the adapter's episode-click and context-menu
 * listener; updateList passes this instance three times to the PlaylistAdapter constructor, so the
 * adapter calls back into onEpisodeClick and onCreateItemContextMenu here.
 */
public class Podcast30503
extends MivorioActivity
implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static switch read in onCreateItemContextMenu: while it is true, the download entries may be
	 * offered, subject to the cache state. Inside that method a local variable of the same name
	 * shadows it for the state check.
	 */
	private static boolean               downloadAllowed   = true;

	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it
	 * whether the parent is reachable under the "material" key.
	 */
	private static MivorioActivity.ActivityHelper themeHelper =
			                new MivorioActivity.ActivityHelper();

	private          AudioService        audioService;
	private          AudioServiceReceiver audioReceiver;
	/**
	 * The bound/requested pairs for both services work together: the requested flag is set before
	 * bindService so a second onStart does not bind twice while the connection is pending, and
	 * onStop unbinds when either flag is set.
	 */
	private          boolean             cacheBound;
	private          boolean             cacheBindRequested;
	private          AudioCacheService   cacheService;
	private          AudioCacheServiceReceiver cacheReceiver;
	private          SetRingtoneReceiver ringtoneReceiver;
	private          PlaylistManagerReceiver playlistReceiver;
	private          LocalBroadcastManager broadcastManager;

	/**
	 * At most one sync task runs at a time; startSyncTask cancels the previous one before starting
	 * a new one, and onStop cancels and clears it.
	 */
	private AudioCacheSyncTask           syncTask;

	/**
	 * Inflated afresh each time dialog 2 is created; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View                         trackInfoView;
	/**
	 * These track info fields hold the dialog contents so the dialog can be rebuilt from the saved
	 * instance state after the activity is recreated.
	 */
	int                                  trackInfoScrollY;
	String                               trackInfoTitle;
	String                               trackInfoAlbum;
	String                               trackInfoArtist;
	String                               trackInfoYear;
	String                               trackInfoShoutcast;
	String                               trackInfoDescription;
	/**
	 * Item whose track info is being fetched; while non-null, the spinner dialog 3 stands for a
	 * running fetch, and it is saved as a parcelable so the fetch can restart after recreation.
	 */
	AudioItem                            pendingTrackItem;
	TrackInfoTask                        trackInfoTask;
	/**
	 * Compared with a stream URI by isNewHtml and carried through the saved instance state under
	 * "LastBad7Html".
	 */
	volatile String                      lastHtmlStatus;
	/**
	 * True when the resource arrays describe a playlist that goes through the playlist manager; it
	 * decides between loading, expanding or building directly in onCreate, and whether onRestart
	 * and onStop talk to the manager.
	 */
	private boolean                      playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the audio service exist;
	 * onServiceConnected or updateList, whichever runs with both present, consumes and clears it.
	 */
	private boolean                      pendingAutoPlay;
	private boolean                      retainedForConfig;

	protected RecyclerView               recyclerView;
	protected LinearLayoutManager        layoutManager;

	private MenuItem                     refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it, and it survives recreation through the saved state.
	 */
	private boolean                      refreshSpinning;
	/**
	 * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
	 * false.
	 */
	private boolean                      needsRefresh;

	boolean                              showingTrackInfo;
	private          Playlist            playlist;
	private          CacheSnapshot       audioSource;
	private          SeekBar             seekBar;
	private          TextView            currentTimeView;
	private          TextView            trackTitleView;

	/**
	 * Keeps the last toolbar background colour that was not -1; a -1 report leaves the earlier
	 * value.
	 */
	private int                          toolbarSwatch;
	private String                       statusText;
	/**
	 * -1 means not yet resolved; onCreate resolves it once through ActivityIdResolver, and sharing
	 * uses it for the fallback text.
	 */
	int                                  activityId = -1;

	/**
	 * The two pending fields remember a sound request while the settings screen or a permission
	 * dialog is open: pendingRequestCode holds 1, 2 or 3 (ringtone, notification, alarm) and
	 * pendingRequestType holds the track position. -1 in both means nothing is pending.
	 */
	private int                          pendingRequestCode = -1;
	private int                          pendingRequestType = -1;

	/**
	 * Overwritten in every onStart from the default play mode preference.
	 */
	private PlayerType                   playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by setRepeatMode, so quick repeated changes replace the shown text
	 * instead of queueing new toasts.
	 */
	private Toast                        toast = null;
	private int                          unsetPosition = -536870913;
	private int                          unsetDuration = -536870913;

	/**
	 * audioBindRequested stays true from bindService until onStop, even after a disconnect, so
	 * onStart does not bind again while a connection is outstanding.
	 */
	private boolean                      audioBound = false;
	private boolean                      audioBindRequested = false;

	/**
	 * These three flags gate the set-as-ringtone, notification and alarm choices (context menu
	 * groups 1, 2 and 3) in onContextItemSelected.
	 */
	private boolean                      ringtoneAllowed   = false;
	private boolean                      notificationAllowed = false;
	private boolean                      alarmAllowed      = false;

	private boolean                      shareEnabled      = true;
	private boolean                      shareMenuVisible  = true;

	/**
	 * Phase of the blinking time display; each blink run shows or hides the view by this flag and
	 * then flips it.
	 */
	private boolean                      blinkOn = false;

	/**
	 * Created with the activity, so it posts to the thread that built the activity; the track info
	 * code uses it to move dialog work onto that thread.
	 */
	private final Handler                handler = new Handler();

	private int                          displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, read only on first creation; -1 means
	 * none. It takes precedence over pendingAutoPlay and is cleared after one use.
	 */
	private int                          autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder; the service instance comes from its
			// serviceReference, and audioService is checked again below before use.
			audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			hasPlayerControls();

			// Three outcomes: the service holds a non-empty playlist that is the same one, so this
			// screen adopts the service's instance; it holds a non-empty different one, which is
			// left alone; or it holds none or an empty one, so this screen's playlist is handed
			// over.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// The service already plays a matching playlist, so take over its instance
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// After this both sides share one Playlist object, so index and playback
						// state changes made by the service are what the list rows read.
						playlist = servicePlaylist;
						// Player type 2 is set on every handover in this class and matches the
						// PLAYER_TYPE extra of 2 sent in the play intents.
						audioService.playerType = 2;
						audioService.setActive(hasCacheSupport());
						hasCacheSupport();

						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Reached when the service has no playlist or an empty one; this screen's
					// playlist becomes the service's.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(hasCacheSupport());
				}

				hasCacheSupport();
				// Runs after the playlist decision so the sync task sees the playlist the service
				// now holds and can mark the current track's cache state.
				startSyncTask();

				// Example: launched with AutoPlayTrack 3, this plays track 3 and resets both
				// triggers, so a later updateList does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// onPrepareOptionsMenu shows the go-to-current-track item only when the service holds
			// this playlist, so the menu is rebuilt now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag drops; audioService and audioBindRequested keep their values
			// until onStop.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected and this screen's own cache file merged into it;
			// onStart repeats the same pair when the service is already bound.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Podcast30503_cache.dat");
			hasCacheSupport();

			// The audio service is activated only if it plays the same playlist as this screen.
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				// The cache service itself is passed as the adapter's cache snapshot, so rows can
				// show per-track download states.
				adapter.setCacheSnapshot(cacheService);
			}

			// The sync runs again now that cache states are available; without the cache service
			// the task skips all reconciliation.
			startSyncTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// On disconnect the adapter's snapshot is cleared below, so rows stop reading from a
			// service that is gone.
			cacheBound = false;
			audioSource = null;
			hasCacheSupport();

			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(null);
			}
		}
	};

	// Toggles the visibility of the current time view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				// Successive runs alternate: with blinkOn false the view turns invisible and the
				// flag becomes true, so the next run makes it visible again.
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 is the "no position" value: progress is set to -1 and the time reads 0:00
					// instead of a formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The updater reschedules itself only while the service is playing, so after a
					// pause or stop the loop ends and must be posted again to resume.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast30503.this.progressUpdater, 1000L);
					}
					return;
				}
				// Reached only when the service exists but the seek bar has not been found.
				hasPlayerControls();
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30503_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int headerColor) {
		// -1 means no colour was derived, so the earlier swatch is kept.
		if (bg != -1) {
			toolbarSwatch = bg;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds a PendingIntent that starts AudioService with the PLAY action, a track index, player
	 * type 2, the playlist id and manager prefix, an optional title and a nested intent for
	 * loading the playlist file. The download-and-play choice hands it to the cache service as the
	 * autoplay intent.
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist playlist, int position,
		                                    String title, int requestCode) {
		Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context, AudioService.class);

		intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", position);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			// A null playlist leaves out the playlist id; the index and the rest are still sent.
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast30503_PlaylistManager.getPackagePrefix());

		// Only a non-empty title is attached.
		if ((title != null) && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", title);
		}

		// Just in case AudioService needs to load the playlist
		Intent loadIntent =
				Podcast30503_PlaylistManager.createLoadIntent(context, "Podcast30503_playlist.json");
		// The nested load intent gets its own fresh request code from IdGenerator, so it is not
		// mistaken for an earlier PendingIntent with the same contents.
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

		// FLAG_IMMUTABLE means the service that eventually fires this intent cannot change its
		// extras.
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Builds the "listening to" text for sharing. With a title, any album, artist and date go in
	 * brackets after it, then a space and the URI; without a title only the URI is used. Example:
	 * title T, album A, artist B, no date gives "T (A, B) " followed by the URI.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album  = item.album;
				String artist = item.artist;
				String year   = item.date;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The bracket is opened only when at least one detail exists; a title with no
				// details is used bare.
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";

					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							// A date that DateParser can read is shown in the locale's abbreviated
							// date form; an unreadable one is appended as the raw string.
							Date date = DateParser.parse(year);
							details += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
						}
					}
					else if (!hasArtist) {
						// With neither album nor artist, the date follows the opening bracket
						// directly, with no comma before it.
						if (hasYear) {
							Date date = DateParser.parse(year);
							details += (date != null ? DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
						}
					}
					else {
						details += artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							details += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
						}
					}

					title = details + ")";
				}

				label = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					label = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30503_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only while still -1, so a value already set is kept.
		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this);
		}

		// Handle screen rotation
		boolean configChanged = false;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			// configChanged becomes true when the track info dialog was showing or a fetch was
			// pending; it shortens the maximum playlist age passed below.
			configChanged = showingTrackInfo;
			lastHtmlStatus = savedState.getString("LastBad7Html");
			pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				configChanged = true;
			}
			trackInfoTitle        = savedState.getString("TrackInfoTitle");
			trackInfoAlbum        = savedState.getString("TrackInfoAlbum");
			trackInfoArtist       = savedState.getString("TrackInfoArtist");
			trackInfoYear         = savedState.getString("TrackInfoYear");
			trackInfoShoutcast    = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription  = savedState.getString("TrackInfoDescription");
			trackInfoScrollY      = savedState.getInt("TrackInfoScrollY", 0);
			statusText            = savedState.getString("StatusText");
			if (statusText != null) {
				// Puts a saved status message back into the track title view.
				showStatus(statusText);
			}
			refreshSpinning     = savedState.getBoolean("StartProgressWhenActionReady");
			needsRefresh        = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable  = savedState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on first creation, so recreation after rotation does not
		// replay autoplay.
		if (intent != null && savedState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If the manager is already loading, no new request is made; the outcome arrives later as
		// a broadcast. Otherwise an expandable playlist is loaded through the manager and a plain
		// one is built at once from the resource arrays.
		if (!Podcast30503_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					               R.array.Podcast30503_track_types,
					               R.array.Podcast30503_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				long maxAgeMillis = 0L;
				if (!showingTrackInfo && !configChanged) {
					// 86,400,000 ms is 24 × 60 × 60 × 1000, one day; after a restore with track
					// info showing or pending, 0 is passed instead.
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id is used by expandPlaylist, so playlists built either way carry one
				// id.
				builder.id = "Podcast30503/podcast_playlist_648057_381207_30503";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
						R.array.Podcast30503_track_files,
						R.array.Podcast30503_track_titles,
						R.array.Podcast30503_track_descriptions,
						R.array.Podcast30503_track_types);
				resourceBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30503_Episode";
				playlist = resourceBuilder.build();

				updateList();
			}
		}
		else {
			// Only on first creation; after a restore the saved flags stand.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast30503_track_types,
						R.array.Podcast30503_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Podcast30503_PlaylistManager.isExpanding(this)) {
				// Resumes the refresh spinner for an expansion still running; if the menu does not
				// exist yet, startRefreshSpin stores the request for onCreateOptionsMenu.
				startRefreshSpin();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load an ad in the designated location(s), if available
		LinearLayout adLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		Display display =
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	// Update the list after a state change
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this screen as its listeners, the playlist and
		// the cache service, which may still be null; later calls swap in the current playlist
		// and, if bound, the cache service.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30503);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheSnapshot(cacheService);
				}
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the scroll position saved by saveListState under "listIndex"; 0 when
			// nothing was saved.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another playlist;
				// a service paused on this playlist is left alone, and the trigger is cleared
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else {
				if (!pendingAutoPlay) {
					// Nothing pending, so nothing is started.
					return;
				}

				boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	// Show some status, normally used to display error messages
	private void showStatus(String text) {
		statusText = text;

		// Looked up lazily and cached; playTrack and onStop drop the cached view, so the next call
		// looks it up again.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Marks the track current, then hands this playlist to the service and starts it with the PLAY
	 * action and the index. A saved download progress of 0 or more is sent as the seek position.
	 * Nothing is started without an adapter item or a service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set on the playlist even when no playback can be started.
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", position);
			if (cacheService != null) {
				int bufferRemoveposition = cacheService.getDownloadProgress(item.uri);
				// Negative progress means no saved position, so playback starts from the
				// beginning.
				if (bufferRemoveposition >= 0) {
					intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", bufferRemoveposition);
				}
			}
			// startService keeps the service running apart from any binding; the same intent is
			// used below to bind when not yet bound.
			startService(intent);

			trackTitleView = null;

			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed here: EXPANDED triggers a new expansion, SAVED
		// a reload with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Podcast30503_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound without being started; it is started only when playback is
		// requested.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it; BIND_IMPORTANT raises its priority while bound.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && (cacheService != null)) {
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Podcast30503_cache.dat");
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// and clears them, so repeated onStart calls never register twice. LocalBroadcastManager
		// delivers only broadcasts sent inside this process.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			// An intent filter matches only if it holds every category of the intent, so adding
			// DEFAULT lets broadcasts that carry that category through.
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			// With the permission now granted, the remembered choice continues through
			// handleMediaPermission; nothing happens if no request was pending.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
					handleMediaPermission(pendingRequestCode, pendingRequestType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Track info
			case 2:
				// Dialog 2 gets a fresh view each time it is created; its contents are set in
				// onPrepareDialog.
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						         .setTitle(R.string.track_info_dialog_title)
						         .setView(trackInfoView)
						         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							         @Override
							         public final void onClick(DialogInterface dialog, int whichButton) {
								         // OK and cancel both clear the flag, so
								         // onSaveInstanceState no longer records the dialog as
								         // shown.
								         showingTrackInfo = false;
							         }
						         })
						         .setOnCancelListener(new DialogInterface.OnCancelListener() {
							         @Override
							         public final void onCancel(DialogInterface dialog) {
								         showingTrackInfo = false;
							         }
						         })
						         .create();
				break;

			// Getting track info
			case 3:
				ProgressDialog spinnerDialog = new ProgressDialog(this);
				spinnerDialog.setMessage(getString(R.string.getting_track_info));
				spinnerDialog.setIndeterminate(true);
				spinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the fetch and forgets the item;
						// removeDialog makes the next showDialog(3) build a new dialog and run
						// onPrepareDialog, which starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = spinnerDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private boolean isNewHtml(String html) {
		// True for a non-null string that differs from the last recorded one; while lastHtmlStatus
		// is null every non-null string counts as new.
		return ((html != null) && !html.equals(lastHtmlStatus));
	}

	/**
	 * The track info pieces' steps around filling the dialog fields: the pending fetch is
	 * forgotten, the dialog scrolls to the top, and the item is no longer pending.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingTrackItem() {
		pendingTrackItem = null;
	}

	/**
	 * Called with a fetch result: the task and pending item are cleared at once, and the dialog
	 * work is posted through the handler to the activity's thread, which swaps the spinner for a
	 * filled dialog 2 scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		// StreamInfo.empty() is compared by reference, so only that exact instance counts as no
		// stream data.
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
			String separator = System.getProperty("line.separator");
			// A non-empty song title goes after the item title with a blank line between. Example:
			// item title T and song S give T, two line separators, then S.
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
					item.title + separator + separator + streamInfo.getSongTitle() :
					item.title;
			// Five lines joined by the line separator: online or offline status, current and
			// unique listeners, peak, maximum and bitrate.
			shoutcast = getString(streamInfo.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + separator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + separator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + separator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean cachedFileExists(String filename) {
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives; the sync task calls it from its background thread.
		return (cacheService != null) && (filename != null) && (filename.length() > 0)
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	private static String formatTime(int position) {
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * Each of these four returns a fixed value for this screen: no player controls, no now-playing
	 * text, cache support on and no playlist info.
	 */
	private static boolean hasPlayerControls() {
		return false;
	}

	private static boolean hasNowPlayingText() {
		return false;
	}

	private static boolean hasCacheSupport() {
		return true;
	}

	private static boolean hasPlaylistInfo() {
		return false;
	}

	/**
	 * Applied to every playlist the manager delivers, so a loaded playlist always starts with
	 * repeat off.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void startSyncTask() {
		// cancel(true) may interrupt the running task; starting a new one right after keeps a
		// single sync in flight.
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new AudioCacheSyncTask();
		if (syncTask != null) {
			syncTask.execute(new Void[0]);
		}
	}

	// If the loaded playlist matches the one AudioService is playing, hand it to the service
	// keeping the current track and the playing/paused state
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Without a service or a loaded playlist nothing is handed over. A service with no
		// playlist simply receives the loaded one.
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.sameAs(playlist)) {
					// A different playlist stays with the service; returning here skips the
					// handover below.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();

					// If the current track changed position, look it up again
					if ((trackIndex == -1) ||
							!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// Only a valid index is applied; -1 leaves the loaded playlist's own current
					// index.
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copying the playback state lets the rows show playing or paused right after the
				// reload.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Handles the playlist manager's results: a load or expansion replaces this screen's playlist
	 * with the manager's shared one, a failed load falls back to expanding, and an expansion error
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist is replaced: true when the service has no playlist
				// or holds the same one as the current screen, so it receives the new playlist
				// below.
				boolean serviceIsPlaying = (audioService != null) &&
						                           ((audioService.getPlaylist() == null) ||
								                           audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				// Read before the replacement, so the shuffle mode of the old playlist carries
				// over to the new one. Example: old SHUFFLE gives the loaded playlist SHUFFLE.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast30503_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();
					// A loaded playlist is written back through the manager; the expanded one
					// below is not, since expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();

					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					hasPlaylistInfo();
					hasPlayerControls();
					hasCacheSupport();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsPlaying = (audioService != null) &&
						                           ((audioService.getPlaylist() == null) ||
								                           audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast30503_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateList();

					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					hasCacheSupport();
					supportInvalidateOptionsMenu();
				}

				// The spinner stops even when no shared playlist was available.
				stopRefreshSpin();
			}
			else if (!"com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");

				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts: status changes and loads of this screen's cache files redraw the
	 * rows, deletions of this playlist's files and error messages show a toast.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			hasCacheSupport();

			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (playlist != null) {
						// The toast appears only for a URI that belongs to this playlist.
						if (playlist.indexOfUri(uri) != -1) {
							Toast.makeText(Podcast30503.this, R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this screen selects and merges trigger a resync and
					// redraw.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast30503_cache.dat")) {
						startSyncTask();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if (!"com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast30503.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the scroll position, playback state name and current track to the activity
		// preferences on every pause.
		saveListState();

		retainedForConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Saved only when a fetch is pending, so onCreate's null check tells whether to restart
		// one.
		if (pendingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedState.putString("LastBad7Html", lastHtmlStatus);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the dialog is showing; otherwise no value is
		// stored and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedState.putBoolean("NeedRefreshAction", needsRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Null is ok here
		savedState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that an instance is being retained across a configuration change; onPause resets
		// the flag.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved through the manager unless a save is already in progress.
		if (playlistExpandable) {
			if (!Podcast30503_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding also when only a request is outstanding matches the earlier bindService call
		// and drops the pending connection.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		// The adapter drops the cache snapshot before the cache service is unbound and its field
		// cleared.
		if (adapter != null) {
			adapter.setCacheSnapshot(null);
		}

		// Must run before cacheService is set to null below, since it is handed the service
		// instance.
		AudioCacheService.saveCache(this, cacheService);

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next lookup finds them again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load an ad in the designated location(s), if available
		LinearLayout adLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running track info fetch and drops the pending item and the service
		// reference before destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play hands this playlist to the service and starts its current index, or 0 without a
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service holds this playlist the request goes to the service; otherwise only
			// the local index moves and the rows redraw, with no playback started.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE on the local playlist only; the
			// service is not told here.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
			}
			else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
			// toast. Example: ONE_TRACK becomes ALL_TRACKS.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public final void onEpisodeClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast30503_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The playlist goes into the manager's shared slot, where the episode screen can pick up
		// the same object; the screen opens through the interstitial ad helper.
		Podcast30503_PlaylistManager.setSharedPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (cacheService != null) {
			if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
				if (downloadAllowed) {
					String url = item.uri;

					// Download choices are offered only when the cache state is none of QUEUED,
					// DOWNLOADING, DOWNLOADED or PLAYING.
					boolean downloadAllowed = false;

					if (cacheService != null) {
						CacheItem.CacheState status = cacheService.getStatus(url);

						downloadAllowed = (status != CacheItem.CacheState.QUEUED) &&
								(status != CacheItem.CacheState.DOWNLOADING) &&
								(status != CacheItem.CacheState.DOWNLOADED) &&
								(status != CacheItem.CacheState.PLAYING);
					}

					if (downloadAllowed) {
						// Download-and-play is left out while the item is streaming; plain
						// download is still offered.
						if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}

				String uri = item.uri;
				boolean isDownloading = (cacheService != null) && (cacheService.getStatus(uri) ==
						                                                   CacheItem.CacheState.DOWNLOADING);

				if (isDownloading) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}

				String streamUrl = item.uri;

				boolean streamAllowed = false;

				if (cacheService != null) {
					CacheItem.CacheState status = cacheService.getStatus(streamUrl);

					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					streamAllowed = (status != CacheItem.CacheState.STREAMING) &&
							(status != CacheItem.CacheState.DOWNLOADING) &&
							(status != CacheItem.CacheState.DOWNLOADED) &&
							(status != CacheItem.CacheState.PLAYING);
				}

				if (streamAllowed) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}

				// isPlaying means this row is the current track of the playlist the service holds,
				// not that audio is playing; the checks below test the service's actual state.
				boolean isPlaying = ((audioService != null) &&
						                     playlist.isSamePlaylist(audioService.getPlaylist()));
				isPlaying = isPlaying && playlist.isCurrentIndex(position);

				if (isPlaying && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}

				// Stop is offered while playing or paused, and rewind only past position 0; for
				// other rows rewind appears when a saved download progress above 0 exists.
				if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					int bufferRemoveposition = cacheService.getDownloadProgress(item.uri);
					if (bufferRemoveposition > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
			}
			else {
				boolean isPlaying = ((audioService != null) &&
						                     playlist.isSamePlaylist(audioService.getPlaylist()));
				isPlaying = isPlaying && playlist.isCurrentIndex(position);

				// The state comes from the playlist object, which the service shares once it has
				// adopted this playlist.
				AudioService.PlaybackState playbackState = playlist.playbackState;

				// Play is offered unless this row is the current track and the state is Playing.
				if (!isPlaying || (playbackState != AudioService.PlaybackState.Playing)) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}

				if (isPlaying) {
					if ((playbackState == AudioService.PlaybackState.Playing) ||
							(playbackState == AudioService.PlaybackState.Preparing)) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}

					if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					int bufferRemoveposition = cacheService.getDownloadProgress(item.uri);
					if (bufferRemoveposition > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}

				if ((item != null) && cacheService.isCached(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateItemContextMenu; -1 is not one of those
		// entries and goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		Playlist playlist = this.playlist;

		boolean matches;
		int groupId = item.getGroupId();
		// The group id selects the action: 6 info, 14 and 15 play, 17 stop, 18 rewind, 16 pause,
		// 13 cancel download, 19 delete, 12 download, 11 download and play, 4 share, 1 to 3 set as
		// sound.
		switch (groupId) {
			// Track info
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Setting the pending item before showDialog(3) matters: onPrepareDialog
						// reads it to choose and start the fetch.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			// Stream, play
			case 14:
			case 15:
				playTrack(position);

				buildEventName();
				getActivityTitleForAnalytics();

				return true;

			// Stop
			case 17:
				if ((audioService != null) && (playlist != null)) {
					// Stop and pause act only when this row is the current track of the playlist
					// the service holds; otherwise nothing is sent.
					matches = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (matches) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				return true;

			// Rewind
			case 18:
				if ((audioService != null) && (playlist != null)) {
					matches = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean updated = false;
					// On the current track the player seeks to 0 and the saved progress is reset;
					// on any other row only the saved progress is reset. Either way the rows
					// redraw when something changed.
					if (matches) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(position), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Pause
			case 16:
				if ((audioService != null) && (playlist != null)) {
					matches = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (matches) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				return true;

			// Cancel download
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			// Delete download
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						Intent mediaIntent = null;

						// With a bound cache service the file is deleted directly; otherwise the
						// service is started with the DELETE action and the URI.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							mediaIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							mediaIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
							startService(mediaIntent);
						}
					}
				}
				return true;

			// Download
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Only remote, non-live items are downloaded; the same rule holds for
						// download-and-play below.
						if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							Intent mediaIntent = null;
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false);
							}
							else {
								mediaIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								mediaIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
								mediaIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
								startService(mediaIntent);
							}
						}
					}
				}
				return true;

			// Download and play
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							Intent mediaIntent = null;
							// A fresh request code per PendingIntent. With FLAG_IMMUTABLE alone, an equal
							// intent with the same code would return the existing PendingIntent
							// with its old extras, for example an older track index.
							int requestCode = IdGenerator.nextId();

							PendingIntent pi = buildPlayIntent(this, playlist, position, audioItem.title, requestCode);
							if (pi == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pi);
							}
							else {
								mediaIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								mediaIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
								mediaIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
								mediaIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pi);
								startService(mediaIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				return true;

			// Share
			case 4:
				if (shareEnabled) {

					String text = "";

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							text = buildTrackLabel(audioItem);
							// Falls back to a text naming this screen when the label is empty.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;

			// Set as ringtone
			case 1:
				// Each sound choice first needs permission to write system settings; without it
				// the settings screen is offered, and onActivityResult continues the request.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						handleMediaPermission(1, position);
					}
					else {
						requestSettingsPermission(1, position);
					}
				}
				return true;

			// Set as notification sound
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleMediaPermission(2, position);
					}
					else {
						requestSettingsPermission(2, position);
					}
				}
				return true;

			// Set as alarm sound
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleMediaPermission(3, position);
					}
					else {
						requestSettingsPermission(3, position);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Track info
			case 2:
				// Each of the five sections shows its heading, separator and text when its value
				// is non-empty and sets them to GONE otherwise, so empty sections take no space.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView text;

					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// A null or empty title shows the "no title" string instead.
						String title = (trackInfoTitle == null) || (trackInfoTitle.length() == 0) ?
								               getString(R.string.track_has_no_title) :
								               trackInfoTitle;
						textView.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text =
							(TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text =
							(TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text =
							(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text =
							(TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll position is applied after the dialog
								// lays out its text; it is applied only when a description is
								// shown.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Getting track info
			case 3: {
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					// A live stream starts a metadata fetch when isNewHtml accepts its URI;
					// otherwise the dialog shows at once with no stream data.
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;
							MetadataTask metadataTask = new MetadataTask(new Podcast30503TrackInfoResultListener(this, audioItem));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{audioItem.uri});
							return;
						}

						showTrackInfo(audioItem, StreamInfo.empty());
						return;
					}

					pendingTrackItem = audioItem;
					TrackInfoListener update = new Podcast30503TrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(update);
						trackInfoTask = assetTask;

						try {
							String uri = audioItem.uri;
							String dir = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String path = (dir != null) && !"".equals(dir) ? dir + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();

							// If the asset cannot be opened, the fetch is abandoned and a runnable
							// built for this item is posted instead.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Podcast30503TrackInfoRunnable(this, audioItem));
							}
							return;
						}
					}

					RemoteMetadataTask remoteTask = new RemoteMetadataTask(update);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{audioItem.uri});
					return;
				}

				// With no pending item, the spinner is removed in a posted runnable that runs
				// after this method returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is always shown as an action with its icon when sharing is on, and
		// removed from the menu otherwise.
		if (shareMenuVisible) {
			MenuItem  shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareMenuItem.setIcon(
						R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			// The reference lets startRefreshSpin and stopRefreshSpin reach the item; a request
			// recorded before the menu existed is replayed here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpin();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			Playlist playlist = this.playlist;
			// Visible only when the service holds this playlist and it has a current track.
			boolean enabled =
					(playlist != null) && (audioService != null) &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.getCurrentIndex() != -1);
			menuItem.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Playlist playlist = this.playlist;

		Intent intent;

		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				// Checks again at selection time, since the service or index may have changed
				// since the menu was prepared; failing that, a toast says there is no current
				// track.
				if ((playlist != null) && (audioService != null)) {
					boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (matchingPlaylist && (trackIndex != -1)) {
						intent = new Intent(this, Podcast30503_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast30503_PlaylistManager.setSharedPlaylist(playlist);

						startActivity(intent);
						return true;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					// Menu repeat choices pass no feedback text, so no toast appears.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				// The shuffle choices change the local playlist and then fall through to the
				// superclass handler.
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				break;
			}

			case R.id.share:
				String text = "";

				// The service's now-playing text is preferred unless it is the "no track" string,
				// followed by the current item's URI. Example: text N and URI u give
				// listening_to(N), a space, then u.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
							    !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = buildTrackLabel(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.refresh:
				// Saves the scroll position before the list is replaced by the expansion result.
				saveListState();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				return true;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				return true;

			default:
				break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4 for the remembered position; the
		// pending fields are cleared afterwards whatever the result.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingRequestType, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingRequestType, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingRequestType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 no runtime check exists, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestSettingsPermission(int requestCode, int position) {
		// The choice is remembered for onActivityResult. OK opens the system write-settings screen
		// for this app with request code 50; negative, other buttons or cancelling clear the
		// pending fields.
		pendingRequestCode = requestCode;
		pendingRequestType = position;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
								// Clean up
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;

							default:
								// Clean up
								pendingRequestCode = -1;
								pendingRequestType = -1;
						}
					}
				};

		String message =
				getString(R.string.write_settings_permission_request);

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Clean up
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};

		showPermissionDialog(message, listener, cancelListener);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast30503_PlaylistManager.class);

		// An empty playlist carrying the id, origin, modes and detail class is placed in the
		// manager's shared slot before the EXPAND request starts; the result returns as a
		// PLAYLIST_EXPANDED broadcast.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast30503/podcast_playlist_648057_381207_30503";
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30503_Episode";
		Podcast30503_PlaylistManager.setSharedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast30503_track_files);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast30503_track_titles);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast30503_track_descriptions);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast30503_track_types);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30503_playlist.json");
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpin();
	}

	private static String buildEventName() {
		// Yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private void saveListState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, such as an empty list, so 0 is stored instead.
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service holds the same playlist as this screen, whether or not audio is
		// playing.
		return (audioService != null) && (playlist != null) &&
				       playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			// The mode comes from the playlist, then from the audio service, and is SEQUENTIAL
			// when neither exists.
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void startRefreshSpin() {
		refreshSpinning = true;
		// With the menu item present the spinner starts at once and the flag clears; otherwise the
		// flag stays set for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
	}

	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Asks the manager to load the playlist file; maxAge goes along as the maximum age in
	 * milliseconds, and the result arrives as a broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.action.LOAD", null, this,
				                        Podcast30503_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30503_playlist.json");
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.action.SAVE", null, this,
				                        Podcast30503_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30503_playlist.json");
		// The current playlist goes into the shared slot before the SAVE request is started.
		Podcast30503_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	public class AudioServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Are we taking action on something else's playlist?
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);

				// Update list so play/pause/other buttons show correctly
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					// The seek bar's maximum follows the service's duration on each position
					// update; a missing position extra counts as 0.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else {
					hasPlayerControls();
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				hasNowPlayingText();
			}
			else if (!"com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if (message != null) {
					// Service errors appear in the track title area through showStatus.
					showStatus(message);
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
	 * named preferences file, and shows non-empty feedback in the reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((feedback != null) && (feedback.length() > 0)) {
			if (feedback != null) {
				if (feedback.length() > 0) {
					if (toast == null) {
						toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					}
					if (toast != null) {
						toast.setText(feedback);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone radio; each failure shows a toast and stops. Success starts
	 * SetRingtoneService with the item, folder and type.
	 */
	private void setTrackAsSound(int position, int ringtoneType) {
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!externalStorageAvailable) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		Playlist playlist = this.playlist;
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// A live stream can't be used as a sound
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			boolean gsm = true;
			TelephonyManager manager =
					(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				// A device whose phone type is NONE cannot take a ringtone (type 1); if no
				// TelephonyManager is returned, the device counts as having a phone.
				gsm = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			}

			if (!gsm && (ringtoneType == 1)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
			else {
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(ringtoneIntent);
			}
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		int resId;
		// Types map to names as 1 ringtone, 2 notification sound and 4 alarm sound; any other
		// value throws IllegalArgumentException.
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private void showPermissionDialog(String message,
			                                 DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button id.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Remembers the request, then either asks for the storage permission, with an explanatory
	 * dialog first when the system suggests one, or, when already granted, sets the sound at once
	 * and clears the pending fields. onRequestPermissionsResult later uses the remembered
	 * position.
	 */
	private void handleMediaPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestType = position;

		if (ContextCompat.checkSelfPermission(this,
				                                     Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				            PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code goes to requestPermissions, so
										// onRequestPermissionsResult can map it back to the sound
										// type.
										ActivityCompat.requestPermissions(Podcast30503.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Clean up
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;

									default:
										// Clean up
										pendingRequestCode = -1;
										pendingRequestType = -1;
								}
							}
						};

				String message =
						getString(R.string.file_save_permission_request);

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								// Clean up
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						};

				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setTrackAsSound(position, 1);
					break;
				case 2:
					setTrackAsSound(position, 2);
					break;
				case 3:
					setTrackAsSound(position, 4);
					break;
				default:
					break;
			}

			// Clean up
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class AudioCacheSyncTask
			extends AsyncTask {
		public AudioCacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			// Runs off the main thread and works on snapshots of the playlist and cache service.
			// Each loop stops early once the task is cancelled.
			Playlist currentPlaylist = Podcast30503.this.playlist;
			AudioCacheService cacheService = Podcast30503.this.cacheService;

			boolean playerServiceChanged = false;
			if ((currentPlaylist != null) && (cacheService != null)) {
				boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean autoCache = StorageUtils.isDownloadAllowed();
				// With the audio service present, the current item also gets its live state;
				// without it only the cache flags are checked against the files.
				if (audioService != null) {
					boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() serves as the
					// current item, so isCurrent is decided against that placeholder.
					AudioItem currentItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, len = currentPlaylist.size(); i < len && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							boolean isCurrent =
									audioItem.isSameAs(currentItem);

							if (cacheService.isInMap(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// An item marked cached loses the mark when storage is
									// unavailable or its file is gone; a DOWNLOADED one is marked
									// cached if its file exists, and reset to NONE otherwise.
									if (!externalStorageAvailable || !cachedFileExists(cacheItem.fileName)) {
										cacheService.setCached(uri, false);
										playerServiceChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (externalStorageAvailable && cachedFileExists(cacheItem.fileName)) {
										cacheService.setCached(uri, true);
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									playerServiceChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items start downloading when downloads are allowed and
								// the item is remote and not live; PLAYING or STREAMING on any
								// item other than the current one becomes STOPPED.
								if (autoCache && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										cacheService.download(audioItem.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!isPlayingThisPlaylist || !isCurrent) {
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										playerServiceChanged = true;
									}
								}
							}

							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlayingThisPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									playerServiceChanged = true;
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									playerServiceChanged = true;
								}
							}
						}
					}
				}
				else {
					for (int i = 0, len = currentPlaylist.size(); i < len && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;

							if (cacheService.isInMap(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!externalStorageAvailable || !cachedFileExists(cacheItem.fileName)) {
										cacheService.setCached(uri, false);
										playerServiceChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (externalStorageAvailable && cachedFileExists(cacheItem.fileName)) {
										cacheService.setCached(uri, true);
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									playerServiceChanged = true;
								}
							}
						}
					}
				}
			}
			else if (Podcast30503.this.playlist != null) {
				AudioCacheService service = cacheService;
			}

			// The result tells onPostExecute whether any cache state changed.
			return new Boolean(playerServiceChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playerServiceChanged = (Boolean)result;

			// Rows redraw on the activity's thread only when the task was not cancelled and
			// something changed.
			if (!isCancelled() && playerServiceChanged && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
