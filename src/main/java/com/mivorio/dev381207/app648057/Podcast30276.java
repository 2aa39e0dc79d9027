/*
 * Shows a podcast episode list and drives playback, downloads and playlist loading through three
 * services. AudioService plays tracks, AudioCacheService downloads and tracks cached files, and
 * the playlist manager service loads, expands and saves the playlist JSON. onCreate builds the
 * playlist or asks the manager for it, onStart binds the two services and registers four local
 * broadcast receivers, and onStop saves, unbinds and unregisters them. The bind callbacks and
 * broadcasts keep the activity's playlist, the service's copy and the cache records in step,
 * mostly through CacheSyncTask and setPlaylistFromService. Context-menu rows, the toolbar menu and
 * the transport buttons all funnel into playTrack or service intents.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The row adapter calls back into onEpisodeClick and onCreateItemContextMenu through the two
 * adapter interfaces. View clicks on the transport and mode buttons arrive in onClick, so one
 * activity handles every user action on the list.
 */
public class Podcast30276 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Inflated in onCreateDialog. It is read again by onPrepareDialog to fill the rows and by
	 * onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Written from the dialog's ScrollView in onSaveInstanceState and restored in onCreate.
	 * onPrepareDialog then re-applies it with a posted scrollTo, and showTrackInfo resets it to 0
	 * for every newly fetched item.
	 */
	int trackInfoScrollY;

	/**
	 * These strings fill the track info dialog. A null or empty value hides that row's heading,
	 * divider and text in onPrepareDialog. All of them survive rotation through the saved instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Set before the progress dialog is shown and cleared when the fetch finishes or is cancelled.
	 * When it is non-null in saved state, onCreate sets persistentStateReady, which makes
	 * loadPlaylist ask for a maximum age of 0 instead of 24 hours.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Holds whichever fetch onPrepareDialog started last. Cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * hasNewBadHtml compares stream URLs against this value, and it is saved under the key
	 * "LastBad7Html". Being volatile, a write made on any thread is visible when the UI thread
	 * reads it.
	 */
	volatile String lastBadHtml;

	/**
	 * These IDs are used with showDialog and removeDialog and are dispatched in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Used as context-menu group IDs, while the menu item ID carries the row position, and
	 * onContextItemSelected switches on the group. The first three also serve as permission
	 * request codes, so onRequestPermissionsResult can tell which sound type was being set.
	 */
	private static final int MENU_ACTION_ID_RINGTONE = 1;
	private static final int MENU_ACTION_ID_NOTIFICATION = 2;
	private static final int MENU_ACTION_ID_ALARM = 3;
	private static final int MENU_ACTION_ID_SHARE = 4;

	/**
	 * Kept apart from 1 to 4 and 6 so that every context action has its own group ID.
	 */
	private static final int MENU_ACTION_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ACTION_ID_DOWNLOAD = 12;
	private static final int MENU_ACTION_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ACTION_ID_STREAM = 14;
	private static final int MENU_ACTION_ID_PLAY = 15;
	private static final int MENU_ACTION_ID_PAUSE = 16;
	private static final int MENU_ACTION_ID_STOP = 17;
	private static final int MENU_ACTION_ID_REWIND = 18;
	private static final int MENU_ACTION_ID_REMOVE_FROM_CACHE = 19;

	private static final int MENU_ACTION_ID_DETAILS = 6;

	/**
	 * When false, onCreateItemContextMenu adds neither download entry, though cancel, stream and
	 * transport entries still appear.
	 */
	private static boolean showDownloadOptions = true;

	// Request codes
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Holds the sound type (a MENU_ACTION_ID) and row that are waiting on a permission. The value
	 * -1 means nothing is pending. Both are set before any prompt and reset together on decline,
	 * cancel or completion.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestIndex = -1;

	/**
	 * Overwritten in onStart from the user's default play-mode preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Kept between calls so that repeated repeat-mode taps replace the shown text instead of
	 * stacking toasts.
	 */
	private Toast toast = null;

	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private int initialWidth = -536870913;
	private int initialHeight = -536870913;

	/**
	 * -1 means not yet resolved. onCreate resolves it once, and the share actions use it to fall
	 * back to the activity's name.
	 */
	int activityId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceStartRequested is set as soon as bindService is called, so onStart and playTrack do
	 * not bind twice before onServiceConnected runs. onStop unbinds when either flag is set and
	 * then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * The same guard pair for the cache service. audioCacheStarted covers the gap between
	 * startService/bindService and the connection callback.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheService audioCache;
	private CacheSnapshot cacheService;
	/**
	 * At most one sync runs at a time: every place that starts one cancels the previous task
	 * first, and onStop cancels and drops it.
	 */
	private Podcast30276.CacheSyncTask cacheSyncTask;

	/**
	 * These flags gate the ringtone, notification and alarm context actions. When a flag is false,
	 * that action does nothing but still returns true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * showShareOption controls the per-row share entry, and showShareMenu decides whether the
	 * toolbar share item is pinned or removed.
	 */
	private boolean showShareOption = true;
	private boolean showShareMenu = true;

	private Playlist playlist;


	private boolean blinkVisible = false;
	/**
	 * Each tick flips blinkVisible and shows or hides the current-time label, so the label blinks
	 * at whatever period the BlinkTimer uses.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	private AudioService audioService;

	/**
	 * Handles binding to AudioService. If the service has no playlist, or an empty one, it is
	 * handed ours. If it already holds the same playlist, we adopt the service's instance so the
	 * current index and playback state shown match what is playing. The cache sync and any pending
	 * autoplay run only after this, because both need audioService.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// A different, non-empty playlist in the service is left untouched. It keeps playing,
			// and this activity only shows its own list.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive( true );
				}
				else {
					// If this is the same playlist as we have, then synch up our copy of the playlist
					// with the one from the service.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Replacing our reference with the service's object means later index
						// changes made by either side are seen by both.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive( true );
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				// Restarted here because the sync's PLAYING, STREAMING and PAUSED states depend on
				// the service, which was not available earlier.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel( true );
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// An explicit track from the launching intent wins over autoPlayPending, which
				// always starts at index 0. Both are cleared so autoplay fires only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending ) {
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so "go to current track" can now test against the service's
			// playlist.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. The audioService reference is kept until onDestroy nulls
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Handles binding to the cache service. It selects the shared cache file first and merges this
	 * activity's file into it, and the order matters for which file is the base. It then gives the
	 * adapter the cache so rows show download state, and restarts the sync now that cache records
	 * are readable.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCache = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;
			audioCache.selectFile( "audio_cache.dat" );
			audioCache.mergeFile( "Podcast30276_cache.dat" );
			// Re-activates the audio service only when it is already playing this same playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() )) {
				audioService.setActive( true );
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot( audioCache );
			}
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel( true );
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		// Clearing the adapter's cache snapshot stops rows from reading a service that is gone.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			cacheService = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot( null );
			}
		}
	};

	// Keeps the seek bar and current time in step with the service while it is playing.
	private Runnable seekBarUpdater = new Runnable() {
		public void run() {
			// While playback runs, the runnable reposts itself every 1000 ms and stops
			// rescheduling as soon as isPlaying is false. A position of -1 shows "0:00" rather
			// than formatting -1. Nothing happens until both the service and the seek bar exist.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.formatMillis( position ) );
					}
					else {
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed( seekBarUpdater, 1000L );
					}
				}
			}
		}
	};

	// Returns the path to activity that should be "up" from this one.
	@Override
	public String[] getParentClassNamesArray() {
		// The class names making up the "up" path come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Podcast30276_activity_title );
	}

	/**
	 * Always yields "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static helper whether the parent is reachable under the "material" key.
		return activityHelper.isReachable( this, "material" );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	@Override
	protected void onToolbarSwatchReady(int foreground, int background) {
		// -1 means no foreground colour was found, so the previous toolbarColor stays.
		if (foreground != -1)
			toolbarColor = foreground;
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does not call through to super.
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
					setRingtoneAfterPermission( pendingRequestCode, pendingRequestIndex );
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Kept in a field so it can be saved with the instance state and shown again after recreation.
	 */
	private String statusText;
	private TextView trackTitleView;

	/**
	 * The title view is looked up lazily and cached. playTrack and onStop null the cache so the
	 * next call finds the view again.
	 */
	private void setStatusText( String text ) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById( R.id.track_title );
		if (trackTitleView != null) {
			trackTitleView.setText( text );
		}
	}

	private void setCurrentTime( String text ) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText( text );
		}
	}

	/**
	 * Builds "title (artist, album, date) uri" and leaves out any part that is missing. For
	 * example, title "Ep 1" with artist "Ann", no album and date "2020-01-02" gives "Ep 1 (Ann, "
	 * followed by the formatted date, then ") " and the uri. With no title, only the uri is used.
	 * With neither, an empty string is passed to listening_to. The date is parsed by DateParser
	 * and formatted as an abbreviated locale date.
	 */
	private String buildShareText( AudioItem item ) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parentheses are added only when at least one of artist, album or date is
				// present. Otherwise the bare title is used.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							Date date = DateParser.parse( year );
							nowPlayingText += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
						}
					}
					else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							Date date = DateParser.parse( year );
							nowPlayingText += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
						}
					}
					else if (hasYear) {
						Date date = DateParser.parse( year );
						nowPlayingText += DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
					}
					nowPlayingText += ")";
				}
				else {
					nowPlayingText = title;
				}
				// After the title text, a space and the item's uri are appended.
				nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + item.uri;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString( R.string.listening_to, nowPlayingText );
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from( this );
				trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
				android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = new android.support.v7.app.AlertDialog.Builder( this );
				Dialog dialog = trackInfoDialogBuilder
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView ).setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialogInterface, int i ) {
								showingTrackInfo = false;
							}
						} ).setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialogInterface ) {
								showingTrackInfo = false;
							}
						} ).create();
				return dialog;
			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog( this );
				String infoString = getString( R.string.getting_track_info );
				progressDialog.setMessage( infoString );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Only acts while a fetch is pending. If metadataTask is already null,
						// cancelling does not remove the dialog here.
						if (metadataTask != null) {
							metadataTask.cancel( true );
							metadataTask = null;
							gettingTrackItem = null;
							removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
						}
					}
				} );
				return progressDialog;
			default:
				return super.onCreateDialog( id );
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Requests playback of index 0 once the service is ready. onCreate always resets it to false.
	 */
	private boolean autoPlayPending;

	private int toolbarColor;

	/**
	 * Null until the menu is inflated, or when the refresh item was removed. progressPending
	 * remembers a spinner request made before the item existed, and onCreateOptionsMenu honours
	 * it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	/**
	 * Whether the track arrays describe a playlist that must be expanded by the manager service
	 * instead of built directly. It controls refresh visibility, saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;
	boolean showingTrackInfo;

	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * -1 means no autoplay. It is set from the launching intent on a fresh start and cleared once
	 * the track has been started.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// Sets up the list, restores dialog and spinner state, then obtains the playlist in one of
		// three ways: wait for a manager that is already busy, ask the manager to load or expand,
		// or build it from resource arrays right away.
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Podcast30276_activity_title );

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		// use a linear layout manager
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve( this );
		}

		boolean persistentStateReady = false;
		// Restores the dialog, status and refresh flags saved by onSaveInstanceState, using the
		// same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			gettingTrackItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if (gettingTrackItem != null) {
				persistentStateReady = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if (statusText != null)
				setStatusText( statusText );

			progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );

			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		// Autoplay extras are read only on a fresh launch, so a rotation does not restart
		// playback.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, no second request is sent, and its
		// broadcast will deliver the playlist. Expandability is worked out only on a fresh start,
		// because otherwise it came back from saved state.
		if (Podcast30276_PlaylistManager.isLoadingOrExpanding( this )) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Podcast30276_track_types, R.array.Podcast30276_track_files );
				needRefresh = playlistExpandable;
			}
			if (Podcast30276_PlaylistManager.isExpanding( this )) {
				showRefreshSpinner();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast30276_track_types, R.array.Podcast30276_track_files );
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is 86400000 ms, which is 24 hours. When a track info dialog was
				// showing or a fetch was pending, 0 is passed instead.
				loadPlaylist( showingTrackInfo || persistentStateReady ? 0L : 86400000L );
			}
			else {
				// A playlist that does not need expanding is built synchronously from the four
				// resource arrays. It uses the same id and detail activity as
				// loadPlaylistFromResources, and repeat is forced OFF.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.id = "Podcast30276/podcast_playlist_648057_381207_30276";
				builder = builder.addTracks( this, R.array.Podcast30276_track_files, R.array.Podcast30276_track_titles, R.array.Podcast30276_track_descriptions, R.array.Podcast30276_track_types );
				builder.origin = Playlist.PlaylistOrigin.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30276_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		}

		// The hardware volume keys then adjust the music stream rather than the ringer.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdLoader.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		WindowManager windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch and drops the item and the service reference, so later
		// callbacks find nothing to update.
		if (metadataTask != null) {
			metadataTask.cancel( true );
			metadataTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Creates the adapter the first time, otherwise hands it the new playlist and cache. It then
	 * scrolls to the row index stored by savePosition. If autoplay is pending and the service is
	 * bound, it plays the track only when the service is stopped, or paused on a different
	 * playlist. For example, if the service is paused on this same playlist, nothing is played but
	 * autoPlayTrack is still cleared.
	 */
	private void refreshAdapter() {
		final PlaylistAdapter adapter;

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter( this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast30276 );
			recyclerView.setAdapter( adapter );
		}
		else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist( playlist );
				if (audioCache != null) {
					adapter.setCacheSnapshot( audioCache );
				}
			}
		}
		// Defaults to row 0 when no index has been saved.
		SharedPreferences savedValues = getPreferences( Context.MODE_PRIVATE );
		if (savedValues != null) {
			int index = savedValues.getInt( "listIndex", 0 );
			if (layoutManager != null) {
				layoutManager.scrollToPosition( index );
			}
		}

		// If autoplay requested and the service isn't already playing something, start autoplay track.
		if (playlist != null && audioService != null) {
			boolean playingThis = false;
			if (autoPlayTrack >= 0) {
				playingThis = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( (audioService.isStopped()) || (audioService.isPaused() && !playingThis) ) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else if ( autoPlayPending ) {
				playingThis = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( (audioService.isStopped()) || (audioService.isPaused() && !playingThis) ) {
					playTrack( 0 );
				}
			}
			else {
				// Returns before clearing autoPlayPending, which is already false on this path.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Resolves the shuffle mode in order: the playlist's mode, then the service's, then
	 * SEQUENTIAL. mode is always null when tested, so the check always passes.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible and the call returns
	 * -1, along with the playlist's playback state name and current index. commit writes
	 * synchronously, so the values are on disk before onPause returns.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences savedValues = getPreferences( Context.MODE_PRIVATE );
			if (savedValues != null) {
				SharedPreferences.Editor editor = savedValues.edit();
				if (editor != null) {
					editor.putInt( "listIndex", index );
					if (playlist != null) {
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the playlist JSON if it is not older than the given age.
	 * The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist( long ageLimitMillisecs ) {
		Intent intent = new Intent( "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast30276_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30276_playlist.json" );
		intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillisecs );
		startService( intent );
	}


	/**
	 * The intent carries only the filename. The playlist itself is handed over through the
	 * manager's static setter, which must run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast30276_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30276_playlist.json" );
		Podcast30276_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Expands the refresh item's action view as a spinner. If the menu is not built yet, it only
	 * records progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		progressPending = false;
	}

	/**
	 * Hands the manager an empty playlist with this list's id and modes, plus the four resource
	 * array IDs. The manager expands the tracks, saves them because SAVE_AFTER_EXPANDING is true,
	 * and broadcasts PLAYLIST_EXPANDED. The spinner stays until that broadcast or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent( "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast30276_PlaylistManager.class );
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.id = "Podcast30276/podcast_playlist_648057_381207_30276";
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30276_Episode";
		Podcast30276_PlaylistManager.setCurrentPlaylist( builder.build() );
		intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30276_track_files );
		intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30276_track_titles );
		intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30276_track_descriptions );
		intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30276_track_types );
		intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30276_playlist.json" );
		intent.putExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		showRefreshSpinner();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate( R.menu.podcast_list_options_menu, menu );

		// When enabled, the share item is pinned to the toolbar with its icon. Otherwise it is
		// removed.
		if (showShareMenu) {
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}

		// The refresh item exists only for expandable playlists. Keeping a reference lets the
		// spinner be shown, including a request that was recorded before the menu existed.
		if (needRefresh) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if (progressPending) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		// Delegates to the base class's three-argument overload, which also receives the inflater.
		return super.onCreateOptionsMenu( menuInflater, menu, true );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// "Go To Current Track" should be enabled if same playlist as service, and current track not -1.
		MenuItem goToCurrentMenu = menu.findItem( R.id.goto_current_track );
		// Visible only when the service plays this playlist and it has a current track.
		// onServiceConnected and playlist broadcasts call supportInvalidateOptionsMenu so this is
		// recomputed.
		if (goToCurrentMenu != null) {
			boolean itemVisible = false;
			if (playlist != null && audioService != null)
			{
				boolean playingThis = playlist.isSamePlaylist( audioService.getPlaylist() );
				int currentIndex = playlist.getCurrentIndex();
				itemVisible = playingThis && currentIndex != -1;
			}
			goToCurrentMenu.setVisible( itemVisible );
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		Intent intent = null;
		boolean handled = false;
		switch (itemId) {
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean playingThis = playlist.isSamePlaylist( audioService.getPlaylist() );
					int currentIndex = playlist.getCurrentIndex();
					// The break inside this test skips the "no current track" toast. Every other
					// path falls through to it.
					if (playingThis && currentIndex != -1) {
						intent = new Intent( this, Podcast30276_Episode.class );
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra( "TRACK_INDEX", currentIndex );
						Podcast30276_PlaylistManager.setCurrentPlaylist( playlist );
						handled = true;
						break;
					}
				}
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			case R.id.preferences:
				intent = new Intent( this, PodcastPreferences.class );
				handled = true;
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;

			case R.id.stop:
				// The service class and its stop action both come from the bound instance. Without
				// a bound service, the item is consumed and nothing happens.
				if (audioService != null) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll row first, so refreshAdapter can restore it after the
				// re-expanded playlist arrives.
				savePosition();
				loadPlaylistFromResources();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Share text is taken in order from the service's now-playing text plus the
				// current item's uri, then from our playlist's current item, and finally from
				// "listening to" plus the activity name.
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					// The service's placeholder no_track text is not shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals( getString( R.string.no_track ) )) {
						text = getString( R.string.listening_to, trackTitle );
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildShareText( playlist.getCurrentItem() );
				}
				if (text.length() == 0) {
					String appName = ActivityIdResolver.getActivityName( this, activityId );
					text = getString( R.string.listening_to, appName );
				}
				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}
		if (handled) {
			if (intent != null) {
				startActivity( intent );
			}
			return true;
		}
		return super.onOptionsItemSelected( item );
	}


	/**
	 * Builds a PendingIntent that tells AudioService to play currentTrack. With FLAG_IMMUTABLE
	 * alone Android hands back any existing PendingIntent with a matching intent and request code, keeping its
	 * old extras, so callers pass a fresh requestCode per request. The nested load PendingIntent
	 * gets its own IdGenerator code for the same reason.
	 */
	static PendingIntent buildPlayIntent( Context context, Playlist playlist, int currentTrack, String customStatusText, int requestCode) {
		Intent intent = new Intent( "com.mivorio.dev381207.app648057.audio.action.PLAY",
				null,
				context,
				AudioService.class );
		intent.putExtra( "com.mivorio.dev381207.app648057.extra.TRACK_INDEX", currentTrack );
		// Player type 2 is the value this activity sets on audioService.playerType everywhere
		// else.
		intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2 );
		if (playlist != null) {
			intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id );
		}
		intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast30276_PlaylistManager.getActionPrefix() );
		// The title extra is left out for a null or empty customStatusText.
		if (customStatusText != null && !customStatusText.isEmpty()) {
			intent.putExtra( "com.mivorio.dev381207.app648057.extra.TITLE", customStatusText );
		}
		// The load PendingIntent travels inside the play intent, so the service can ask the
		// manager for this playlist file.
		Intent loadIntent = Podcast30276_PlaylistManager.createLoadIntent( context, "Podcast30276_playlist.json" );
		PendingIntent loadPending = PendingIntent.getService( context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE );
		intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", loadPending );
		return PendingIntent.getService( context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE );
	}

	@Override
	public boolean onContextItemSelected( MenuItem menuItem ) {
		int currentPosition = menuItem.getItemId();
		if (currentPosition == -1) {
			return super.onContextItemSelected( menuItem );
		}
		Intent intent = null;
		int downloadAndPlayRequestCode;
		switch (menuItem.getGroupId()) {
			// Sound actions first need the system write-settings permission, then storage
			// permission in setRingtoneAfterPermission, and the pending fields carry the row
			// across both prompts.
			case MENU_ACTION_ID_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission( MENU_ACTION_ID_RINGTONE, currentPosition);
					}
					else {
						requestWriteSettingsPermission( MENU_ACTION_ID_RINGTONE, currentPosition );
					}
				}
				break;
			case MENU_ACTION_ID_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission( MENU_ACTION_ID_NOTIFICATION, currentPosition);
					}
					else {
						requestWriteSettingsPermission( MENU_ACTION_ID_NOTIFICATION, currentPosition );
					}
				}
				break;
			case MENU_ACTION_ID_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneAfterPermission( MENU_ACTION_ID_ALARM, currentPosition);
					}
					else {
						requestWriteSettingsPermission( MENU_ACTION_ID_ALARM, currentPosition );
					}
				}
				break;
			case MENU_ACTION_ID_STOP:
				// Stop and pause apply only when the chosen row is the current track of the
				// service's playlist and that playlist is ours.
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSamePlaylist( audioService.getPlaylist() );
					if (playingThis && playlist.isCurrentIndex( currentPosition )) {
						audioService.playerType = 2;
						audioService.setActive( true );
						intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
						return true;
					}
				}
				break;
			case MENU_ACTION_ID_STREAM:
			case MENU_ACTION_ID_PLAY:
				playTrack( currentPosition );
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENU_ACTION_ID_PAUSE:
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSamePlaylist( audioService.getPlaylist() );
					if (playingThis && playlist.isCurrentIndex( currentPosition )) {
						audioService.playerType = 2;
						audioService.setActive( true );
						intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
						return true;
					}
				}
				break;
			case MENU_ACTION_ID_REWIND:
				// For the playing row, the service seeks to 0 and the stored progress is reset.
				// For any other row only the stored progress is reset, and playTrack passes that
				// progress as SEEK_TO. The rows are then redrawn.
				if (audioService != null && playlist != null) {
					boolean playingThis = playlist.isSamePlaylist( audioService.getPlaylist() );
					boolean foundTrack = false;
					if (playingThis && playlist.isCurrentIndex( currentPosition )) {
						audioService.playerType = 2;
						audioService.setActive( true );
						audioService.seekTo( 0 );
						if (audioCache != null) {
							String url = playlist.getUri( currentPosition );
							audioCache.setProgress2( url, 0 );
						}
						foundTrack = true;
					}
					else if (audioCache != null) {
						String url = playlist.getUri( currentPosition );
						audioCache.setProgress2( url, 0 );
						foundTrack = true;
					}
					if (foundTrack) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case MENU_ACTION_ID_DOWNLOAD_AND_PLAY:
				// Download-and-play is offered only for downloadable, non-live items. A fresh
				// request code is taken for each request so the play PendingIntent keeps this
				// row's extras. With a bound cache the download starts directly. Otherwise the
				// cache service is started with an intent that carries the play PendingIntent.
				if (playlist != null) {
					AudioItem item = playlist.getItem( currentPosition );
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						downloadAndPlayRequestCode = IdGenerator.nextId();
						PendingIntent playPendingIntent = buildPlayIntent( this, playlist, currentPosition, item.title, downloadAndPlayRequestCode );
						if (playPendingIntent != null) {
							if (audioCache != null) {
								audioCache.startDownload( item.uri, false, true, playPendingIntent );
							}
							else {
								intent = new Intent( "com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class );
								intent.putExtra( "com.mivorio.dev381207.app648057.extra.FROM_URI", item.uri );
								intent.putExtra( "com.mivorio.dev381207.app648057.extra.AUTOPLAY", true );
								intent.putExtra( "com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playPendingIntent );
								startService( intent );
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;
			case MENU_ACTION_ID_DOWNLOAD:
				// A plain download uses the bound cache when available. Otherwise it starts the
				// cache service with AUTOPLAY false.
				if (playlist != null) {
					AudioItem item = playlist.getItem( currentPosition );
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCache != null) {
							audioCache.download( item.uri, false );
							return true;
						}
						else {
							intent = new Intent( "com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev381207.app648057.extra.FROM_URI", item.uri );
							intent.putExtra( "com.mivorio.dev381207.app648057.extra.AUTOPLAY", false );
							startService( intent );
							return true;
						}
					}
				}
				break;
			case MENU_ACTION_ID_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache. Without it, nothing is sent.
				if (playlist != null && audioCache != null) {
					AudioItem item = playlist.getItem( currentPosition );
					if (item != null) {
						audioCache.cancelDownload( item.uri );
						return true;
					}
				}
				break;
			case MENU_ACTION_ID_SHARE:
				if (showShareOption) {
					if (playlist != null) {
						AudioItem item = playlist.getItem( currentPosition );
						if (item != null) {
							String text = buildShareText( item );
							// This fallback applies when buildShareText returns an empty string.
							if (text.length() == 0) {
								String appName = ActivityIdResolver.getActivityName( this, activityId );
								text = getString( R.string.listening_to, appName );
							}
							Intent shareIntent = new Intent( Intent.ACTION_SEND );
							shareIntent.setType( "text/plain" );
							shareIntent.putExtra( Intent.EXTRA_TEXT, text );
							intent = shareIntent;
						}
						else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case MENU_ACTION_ID_REMOVE_FROM_CACHE:
				// Deleting uses the bound cache when available. Otherwise it sends a DELETE intent
				// to the cache service.
				if (playlist != null) {
					AudioItem item = playlist.getItem( currentPosition );
					if (item != null) {
						if (audioCache != null) {
							audioCache.deleteFile( item.uri );
							return true;
						}
						else {
							intent = new Intent( "com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class );
							intent.putExtra( "com.mivorio.dev381207.app648057.extra.FROM_URI", item.uri );
							startService( intent );
							return true;
						}
					}
				}
				break;
			case MENU_ACTION_ID_DETAILS:
				if (playlist != null) {
					AudioItem item = playlist.getItem( currentPosition );
					if (item != null) {
						item.type.isLiveStream();
						// Only the item is recorded here. The actual fetch starts in
						// onPrepareDialog for GETTING_TRACK_INFO_DIALOG_ID, which runs during
						// showDialog.
						gettingTrackItem = item;
						showDialog( GETTING_TRACK_INFO_DIALOG_ID );
					}
				}
				break;
			default:
				return super.onContextItemSelected( menuItem );
		}
		return true;
	}

	/**
	 * True for any non-null url that differs from lastBadHtml. While lastBadHtml is null, every
	 * non-null url counts as new.
	 */
	private boolean hasNewBadHtml( String url ) {
		return (url != null && !url.equals( lastBadHtml ));
	}

	/**
	 * Sets the index on our playlist first, then plays only if the adapter has an item at that row
	 * and the service is bound. The service receives our playlist and a play intent with the row.
	 * If the cache has stored progress of 0 or more for the uri, it is sent as SEEK_TO. Without a
	 * service, only the index moves.
	 */
	private void playTrack( int currentPosition ) {
		if (playlist != null) {
			playlist.setCurrentIndex( currentPosition );
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = adapter.getItem( currentPosition );
		}
		else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist( playlist );
			audioService.playerType = 2;
			audioService.setActive( true );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.mivorio.dev381207.app648057.extra.TRACK_INDEX", currentPosition );
			if (audioCache != null) {
				int position = audioCache.getDownloadProgress( item.uri );
				if (position >= 0) {
					intent.putExtra( "com.mivorio.dev381207.app648057.extra.SEEK_TO", position );
				}
			}
			startService( intent );
			trackTitleView = null;
			// The play intent doubles as a bind intent when not bound yet. The flag stops onStart
			// from binding a second time.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			}
		}
	}

	/**
	 * Second step of setting a sound. It stores the pending request, then checks storage
	 * permission. If the permission is missing, it shows a rationale dialog or requests the
	 * permission directly with the sound's menu ID as request code, and onRequestPermissionsResult
	 * completes the work. If the permission is granted, it sets the sound at once and clears the
	 * pending request.
	 */
	private void setRingtoneAfterPermission( int requestCode, int currentPosition ) {
		pendingRequestCode = requestCode;
		pendingRequestIndex = currentPosition;
		if (android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
				String message = getString( R.string.file_save_permission_request );
				DialogInterface.OnClickListener dialogClickListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch ( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode is read when the button is pressed.
										// It still holds this request's menu ID unless something
										// reset it in between.
										ActivityCompat.requestPermissions( Podcast30276.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRequestIndex = -1;
										break;

									case DialogInterface.BUTTON_NEUTRAL:
									default:
										pendingRequestCode = -1;
										pendingRequestIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				};
				showConfirmDialog( message, dialogClickListener, cancelListener );
			}
			else {
				ActivityCompat.requestPermissions( Podcast30276.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			}
		}
		else {
			switch (requestCode) {
				case MENU_ACTION_ID_RINGTONE:
					setAsSound( currentPosition, RingtoneManager.TYPE_RINGTONE );
					break;
				case MENU_ACTION_ID_NOTIFICATION:
					setAsSound( currentPosition, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case MENU_ACTION_ID_ALARM:
					setAsSound( currentPosition, RingtoneManager.TYPE_ALARM );
					break;
			}
			pendingRequestCode = -1;
			pendingRequestIndex = -1;
		}
	}


	/**
	 * First step of setting a sound. It confirms with the user, then opens the system
	 * write-settings screen for this package. onActivityResult resumes from the stored pending
	 * fields. Declining or cancelling the dialog clears them.
	 */
	private void requestWriteSettingsPermission( int requestCode, final int currentPosition ) {
		pendingRequestCode = requestCode;
		pendingRequestIndex = currentPosition;
		String message = getString( R.string.write_settings_permission_request );
		DialogInterface.OnClickListener dialogClickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.mivorio.dev381207.app648057"));
								startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
								break;

							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		};
		showConfirmDialog( message, dialogClickListener, cancelListener );
	}


	/**
	 * A single listener serves both OK and Cancel and tells them apart through the which argument.
	 * Dismissing the dialog by other means goes to cancelListener.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener ) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this );
		builder.setMessage( message ).setPositiveButton(android.R.string.ok,  dialogClickListener ).setNegativeButton(android.R.string.cancel,  dialogClickListener ).setOnCancelListener( cancelListener ).create().show();
	}


	/**
	 * Write-settings is a runtime check only from API 23 (M). Earlier versions always report true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream. A ringtone also needs a phone radio. A missing
	 * TelephonyManager counts as having a phone. When all checks pass, SetRingtoneService receives
	 * the item, the playlist folder and the RingtoneManager type. Each failed check shows its own
	 * toast.
	 */
	private void setAsSound( int currentPosition, int type ) {
		if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex( currentPosition )) {
					item = playlist.getItem( currentPosition );
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
						return;
					}
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
					boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", type );
					startService( intent );
					return;
				}
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				return;
			}
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}
		Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
	}

	/**
	 * Only the three RingtoneManager types are mapped. Any other value throws, and the callers
	 * here pass only those three.
	 */
	private String getSoundTypeName( int type ) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( resId );
	}

	/**
	 * Finishes the storage-permission step using pendingRequestIndex, and only when the first
	 * result is a grant. The pending fields are cleared on every path, including codes handled by
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case MENU_ACTION_ID_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingRequestIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case MENU_ACTION_ID_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case MENU_ACTION_ID_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingRequestIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}


	public  class  SetRingtoneReceiver  extends  BroadcastReceiver {
		@Override
		public  void  onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals( action )) {
			}
			else if ("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals( action )) {
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist. State changes redraw
	 * the rows. Position changes update the seek bar, taking the maximum from the service's
	 * duration, and the time label. Errors replace the title text.
	 */
	public  class  AudioServiceReceiver  extends  BroadcastReceiver {
		@Override
		public  void  onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals( action )) {
				String state = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.STATE" );
				int audioSource = intent.getIntExtra( "com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0 );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals( action )) {
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra( "com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0 );
					seekBar.setMax( audioService.getDuration() );
					seekBar.setProgress( seekPosition );
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById( R.id.time_current );
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText( TimeFormatter.formatMillis( seekPosition ) );
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals( action )) {
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals( action )) {
				String errorMessage = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE" );
				if (errorMessage != null) {
					setStatusText( errorMessage );
				}
			}
		}
	}

	/**
	 * Status changes redraw the rows. A LOADED broadcast for either cache file used by selectFile
	 * or mergeFile restarts the sync, because the records may have changed. Deleting a uri that
	 * belongs to this playlist shows a toast, and error messages are toasted when non-empty.
	 */
	public  class  AudioCacheServiceReceiver  extends  BroadcastReceiver {
		@Override
		public  void  onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals( action )) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action )) {
				String fromUri = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.FROM_URI" );
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri( fromUri );
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals( action )) {
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals( action )) {
				String fileName = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.FILENAME" );
				if (fileName != null) {
					if (fileName.equals( "audio_cache.dat" ) || fileName.equals( "Podcast30276_cache.dat" )) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel( true );
						}
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals( action )) {
				String fromUri = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.FROM_URI" );
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri( fromUri ) != -1) {
							Toast.makeText( Podcast30276.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals( action )) {
				String errorMessage = intent.getStringExtra( "com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE" );
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText( Podcast30276.this, errorMessage, Toast.LENGTH_LONG ).show();
				}
			}
		}
	}

	/**
	 * Replies from the playlist manager. LOADED and EXPANDED both adopt the manager's playlist,
	 * reapply the default repeat mode and current shuffle mode, carry over the service's position,
	 * redraw and refresh the menu. Only LOADED saves again, because expansion already saved.
	 * NOT_LOADED falls back to expanding from resources. EXPANDED and ERROR_EXPANDING hide the
	 * spinner.
	 */
	public  class  PlaylistManagerReceiver  extends  BroadcastReceiver {
		@Override
		public  void  onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
				boolean playingSamePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Worked out before the playlist is replaced. A service with no playlist
					// counts as playing the same one. The shuffle mode is also read before the
					// swap, so the old playlist's mode carries over.
					playingSamePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist );
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast30276_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromService( Podcast30276.this, playlist );
					refreshAdapter();
					savePlaylist();
					if (playingSamePlaylist) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
				loadPlaylistFromResources();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
				boolean playingSamePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playingSamePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist( playlist );
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast30276_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromService( Podcast30276.this, playlist );
					refreshAdapter();
					if (playingSamePlaylist) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshSpinner();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.ERROR".equals( action )) {
				String statusValue = intent.getStringExtra( "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS" );
				if (statusValue != null) {
					PlaylistStatus status = PlaylistStatus.valueOf( statusValue );
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Carries the service's current track and playback state over to a newly loaded copy of the same playlist.
	private static void setPlaylistFromService( Podcast30276 activity, Playlist playlist ) {
		// Does nothing without a bound service or a playlist. If the service playlist is missing,
		// the service simply receives the new playlist.
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist is another copy of this same list, the current index
				// is recovered. It uses the service's index if that slot holds the item being
				// played, otherwise it searches the new list for the item and then its uri. A
				// service playing a different list returns early, and the service keeps that list.
				if (!servicePlaylist.sameAs( activity.playlist )) {
					if (!servicePlaylist.isSamePlaylist( playlist )) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), activity.audioService.getCurrentItem() )) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf( currentItem );
							if (index == -1) {
								index = playlist.indexOfUri( currentItem.uri );
							}
						}
						else {
							index = -1;
						}
					}
					// An index not found in the new list, or -1, leaves the new list's current
					// index unchanged.
					if (playlist.isValidIndex( index )) {
						playlist.setCurrentIndex( index );
					}
				}
				playlist.playbackState = activity.audioService.getPlaybackState();
			}
			activity.audioService.setPlaylist( playlist );
			activity.audioService.playerType = 2;
		}
	}

	/**
	 * True only when the cache is bound, the name is non-empty and the file at the cache's path
	 * for that name exists on disk.
	 */
	private boolean cachedFileExists( String path ) {
		return audioCache != null && path != null && path.length() > 0 && new File( audioCache.getFilePath( path ) ).exists();
	}

	/**
	 * Runs in the background and brings cache records in line with the files on disk and with what
	 * the service is playing. The returned Boolean tells whether any record changed. The rows are
	 * redrawn only for a changed, uncancelled run. The loop checks isCancelled on each item, so a
	 * cancel stops it between items.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			final AudioCacheService audioCache = Podcast30276.this.audioCache;
			boolean changesMade = false;
			if (playlist != null && audioCache != null) {
				// When onWifi is false, fileExists is false for every item. Cached entries are
				// then marked uncached, and DOWNLOADED entries are reset to NONE.
				boolean onWifi = StorageUtils.isExternalStorageAvailable();
				boolean cachingAllowed = StorageUtils.isDownloadAllowed();
				// AudioItem.empty() stands for no current track while the service plays another
				// playlist.
				AudioItem current = AudioItem.empty();
				if (audioService != null) {
					boolean playingSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					if ( playingSamePlaylist ) {
						current = audioService.getCurrentItem();
					}
					int playlistSize = playlist.size();
					for (int index = 0; index < playlistSize; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem( index );
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean currentTrack = item.isSameAs( current );
						// Only uris that already have a cache record are reconciled. Other items
						// are skipped apart from the current-track status below.
						if (audioCache.isInMap( url )) {
							CacheItem cacheItem = audioCache.getCacheItem( url );
							// A record marked cached whose file is gone is unmarked. A DOWNLOADED
							// record is promoted to cached if its file exists, and otherwise reset
							// to NONE.
							if (cacheItem.cached) {
								boolean fileExists = onWifi && cachedFileExists( cacheItem.fileName );
								if (!fileExists) {
									audioCache.setCached( url, false );
									changesMade = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = onWifi && cachedFileExists( cacheItem.fileName );
								if (fileExists) {
									audioCache.setCached( url, true );
								}
								else {
									audioCache.setStatus( url, CacheItem.CacheState.NONE );
								}
								changesMade = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items start downloading when caching is allowed. A PLAYING or
							// STREAMING record that is not the service's current track is set to
							// STOPPED.
							if ( cachingAllowed && cacheState == CacheItem.CacheState.QUEUED ) {
								if ( item.isDownloadable() && !item.type.isLiveStream() ) {
									audioCache.download( item.uri, false );
								}
							}
							else if ( (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) && (!playingSamePlaylist || !currentTrack) ) {
								audioCache.setStatus( url, CacheItem.CacheState.STOPPED );
								changesMade = true;
							}
						}
						// The current track's record takes STREAMING or PLAYING from the service
						// while it plays, and PAUSED while paused. A stopped service leaves it
						// unchanged.
						if ( playingSamePlaylist && currentTrack ) {
							if ( audioService.isPlaying() ) {
								boolean streaming = audioService.isStreaming();
								audioCache.setStatus( url, ( streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING ) );
								changesMade = true;
							}
							else if ( audioService.isPaused() ) {
								audioCache.setStatus( url, CacheItem.CacheState.PAUSED );
								changesMade = true;
							}
						}
					}
				}
				else {
					// Without a service, only the file checks run and playback states are left as
					// they are.
					int playlistSize = playlist.size();
					for (int index = 0; index < playlistSize; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem( index );
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (audioCache.isInMap( url )) {
							CacheItem cacheItem = audioCache.getCacheItem( url );
							if (cacheItem.cached) {
								boolean fileExists = onWifi && cachedFileExists( cacheItem.fileName );
								if (!fileExists) {
									audioCache.setCached( url, false );
									changesMade = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = onWifi && cachedFileExists( cacheItem.fileName );
								if (fileExists) {
									audioCache.setCached( url, true );
								}
								else {
									audioCache.setStatus( url, CacheItem.CacheState.NONE );
								}
								changesMade = true;
							}
						}
					}
				}
			}
			return new Boolean( changesMade );
		}

		@Override
		protected final void onCancelled() {
			// Do nothing
		}

		@Override
		protected final void onPostExecute( Object o ) {
			Boolean changes = (Boolean) o;
			if ( !isCancelled() && changes.booleanValue() ) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainedInstance = false;
	}

	/**
	 * For the info dialog, each row's heading, divider and text are shown or hidden together,
	 * depending on whether its value is non-empty. The scroll restore is posted so it runs after
	 * the dialog lays out. For the progress dialog, this is where the fetch for gettingTrackItem
	 * starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog( id, dialog );
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackTitleView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if (trackTitleView != null) {
					String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ));
					trackTitleView.setText( trackTitle );
				}

				View trackArtistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
				View trackArtistLineView = trackInfoView.findViewById( R.id.artist_line );
				TextView trackArtistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackArtistHeadingView != null) trackArtistHeadingView.setVisibility( View.VISIBLE );
					if (trackArtistLineView != null) trackArtistLineView.setVisibility( View.VISIBLE );
					if (trackArtistView != null) {
						trackArtistView.setText( trackInfoArtist );
						trackArtistView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if (trackArtistHeadingView != null) trackArtistHeadingView.setVisibility( View.GONE );
					if (trackArtistLineView != null) trackArtistLineView.setVisibility( View.GONE );
					if (trackArtistView != null) trackArtistView.setVisibility( View.GONE );
				}

				View trackAlbumHeadingView = trackInfoView.findViewById( R.id.album_heading );
				View trackAlbumLineView = trackInfoView.findViewById( R.id.album_line );
				TextView trackAlbumView = (TextView) trackInfoView.findViewById( R.id.album_text );
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackAlbumHeadingView != null) trackAlbumHeadingView.setVisibility( View.VISIBLE );
					if (trackAlbumLineView != null) trackAlbumLineView.setVisibility( View.VISIBLE );
					if (trackAlbumView != null) {
						trackAlbumView.setText( trackInfoAlbum );
						trackAlbumView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if (trackAlbumHeadingView != null) trackAlbumHeadingView.setVisibility( View.GONE );
					if (trackAlbumLineView != null) trackAlbumLineView.setVisibility( View.GONE );
					if (trackAlbumView != null) trackAlbumView.setVisibility( View.GONE );
				}

				View trackYearHeadingView = trackInfoView.findViewById( R.id.year_heading );
				View trackYearLineView = trackInfoView.findViewById( R.id.year_line );
				TextView trackYearView = (TextView) trackInfoView.findViewById( R.id.year_text );
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackYearHeadingView != null) trackYearHeadingView.setVisibility( View.VISIBLE );
					if (trackYearLineView != null) trackYearLineView.setVisibility( View.VISIBLE );
					if (trackYearView != null) {
						trackYearView.setText( trackInfoYear );
						trackYearView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if (trackYearHeadingView != null) trackYearHeadingView.setVisibility( View.GONE );
					if (trackYearLineView != null) trackYearLineView.setVisibility( View.GONE );
					if (trackYearView != null) trackYearView.setVisibility( View.GONE );
				}

				View trackShoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
				View trackShoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView trackShoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackShoutcastHeadingView != null) trackShoutcastHeadingView.setVisibility( View.VISIBLE );
					if (trackShoutcastLineView != null) trackShoutcastLineView.setVisibility( View.VISIBLE );
					if (trackShoutcastView != null) {
						trackShoutcastView.setText( trackInfoShoutcast );
						trackShoutcastView.setVisibility( View.VISIBLE );
					}
				}
				else {
					if (trackShoutcastHeadingView != null) trackShoutcastHeadingView.setVisibility( View.GONE );
					if (trackShoutcastLineView != null) trackShoutcastLineView.setVisibility( View.GONE );
					if (trackShoutcastView != null) trackShoutcastView.setVisibility( View.GONE );
				}

				View trackDescriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
				View trackDescriptionLineView = trackInfoView.findViewById( R.id.description_line );
				TextView trackDescriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackDescriptionHeadingView != null) trackDescriptionHeadingView.setVisibility( View.VISIBLE );
					if (trackDescriptionLineView != null) trackDescriptionLineView.setVisibility( View.VISIBLE );
					if (trackDescriptionView != null) {
						trackDescriptionView.setText( trackInfoDescription );
						trackDescriptionView.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if (scrollView != null) {
							scrollView.post( new Runnable() {
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							});
						}
					}
				}
				else {
					if (trackDescriptionHeadingView != null) trackDescriptionHeadingView.setVisibility( View.GONE );
					if (trackDescriptionLineView != null) trackDescriptionLineView.setVisibility( View.GONE );
					if (trackDescriptionView != null) trackDescriptionView.setVisibility( View.GONE );
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			final AudioItem itemToCheck = gettingTrackItem;
			if (itemToCheck != null) {
				// A live stream's metadata is fetched with MetadataTask unless this same URL was
				// recorded as bad HTML. In that case the dialog shows the item with empty stream
				// info.
				if ( itemToCheck.type.isLiveStream() ) {
					if (hasNewBadHtml( itemToCheck.uri )) {
						// Fetch the stream's metadata unless this URL already returned bad html.
						gettingTrackItem = itemToCheck;
						MetadataTask task = new MetadataTask( new Podcast30276TrackDownloadListener( this, itemToCheck ) );
						metadataTask = task;
						task.execute( itemToCheck.uri );
					}
					else {
						showTrackInfo( itemToCheck, StreamInfo.empty() );
					}
				}
				else {
					gettingTrackItem = itemToCheck;
					TrackInfoListener callback = new Podcast30276TrackInfoLoadedListener( this, itemToCheck );
					// A file in the app's assets is opened as a descriptor, prefixed with the
					// playlist folder when one is set. For example, folder "podcast" and uri
					// "ep1.mp3" open "podcast/ep1.mp3". Any other item is fetched with
					// RemoteMetadataTask.
					if (itemToCheck.isAsset()) {
						AssetInfoTask task = new AssetInfoTask( callback );
						metadataTask = task;
						try {
							String assetPath = itemToCheck.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							String fileName = (playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + assetPath : assetPath);
							task.execute( new AssetFileDescriptor[] { getAssets().openFd( fileName ) } );
						}
						catch ( IOException e ) {
							e.printStackTrace();
							metadataTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post( new Podcast30276TrackInfoReadyRunnable( this, itemToCheck ) );
							}
						}
					}
					else {
						RemoteMetadataTask task = new RemoteMetadataTask( callback );
						metadataTask = task;
						task.execute( itemToCheck.uri );
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed. The removal is posted so
				// it runs after onPrepareDialog returns.
				if (handler != null) {
					handler.post( new Runnable() {
						public void run() {
							removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
						}
					} );
				}
			}
		}
	}

	/**
	 * The track info pieces' steps around filling the dialog fields: the pending fetch is
	 * forgotten, the dialog scrolls to the top, and the item is no longer pending.
	 */
	void removeProgressDialog() {
		metadataTask = null;
	}

	void retainObjects() {
		trackInfoScrollY = 0;
	}

	void createShoutcastTitleListener() {
		gettingTrackItem = null;
	}

	/**
	 * Clears the pending fetch, then on the handler swaps the progress dialog for the info dialog.
	 * A null or empty StreamInfo shows only the item title. Otherwise the song title goes under
	 * the item title after two line breaks, and a status block lists the online or offline state,
	 * the listeners and the bitrate. A non-zero status counts as online. Artist, album and year
	 * are blanked so those rows hide.
	 */
	void showTrackInfo( final AudioItem itemToCheck, final StreamInfo result ) {
		metadataTask = null;
		gettingTrackItem = null;

		if (handler != null) {
			handler.post( new Runnable() {
				public void run() {
					removeDialog( GETTING_TRACK_INFO_DIALOG_ID );
					String statusText;
					if (result == null || result == StreamInfo.empty()) {
						trackInfoTitle = itemToCheck.title;
						statusText = "";
					} else {
						String newLine = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = itemToCheck.title + newLine + newLine + result.getSongTitle();
						} else {
							trackInfoTitle = itemToCheck.title;
						}
						// The status block holds five lines joined by the platform line separator.
						// It fills the stream-info row of the dialog.
						String statusLabel = getString( result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
						String uniqueListenersLabel = getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners );
						String maxListenersLabel = getString( R.string.metadata_peak_listeners, result.peakListeners );
						String allowedListenersLabel = getString( R.string.metadata_max_listeners, result.maxListeners );
						String bitrateLabel = getString( R.string.metadata_bitrate, result.bitrate );

						statusText = statusLabel + newLine +
								uniqueListenersLabel + newLine +
								maxListenersLabel + newLine +
								allowedListenersLabel + newLine +
								bitrateLabel;
					}
					trackInfoShoutcast = statusText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemToCheck.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( TRACK_INFO_DIALOG_ID );

					hasNewBadHtml( itemToCheck.uri );
				}
			});
		}
	}


	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing. Otherwise the last
	 * value is not saved. Every key written here is read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		if (gettingTrackItem != null) {
			savedInstanceState.putParcelable( "GettingTrackInfo", gettingTrackItem );
		}

		savedInstanceState.putString( "LastBad7Html", lastBadHtml );

		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById( R.id.scrollview );
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressPending );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefresh );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		savedInstanceState.putString( "StatusText", statusText );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast30276_PlaylistManager.getStatus( this );
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if ( status == PlaylistStatus.SAVED) {
				loadPlaylist( 86400000L );
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so posted runnables can touch views and
	 * dialogs.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode( this );
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent( "com.mivorio.dev381207.app648057.audio.action.START",
					null,
					this,
					AudioService.class );
			intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2 );
			// The START intent binds with BIND_AUTO_CREATE. Playback later goes through the play
			// action intents.
			bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
		}
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent( "com.mivorio.dev381207.app648057.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class );
			startService( intent );
			bindService( intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else if (audioCacheBound && audioCache != null) {
			audioCache.selectFile( "audio_cache.dat" );
			audioCache.mergeFile( "Podcast30276_cache.dat" );
		}
		if ( cacheReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver( cacheReceiver, intentFilter );
			}
		}
		if ( audioReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver( audioReceiver, intentFilter );
			}
		}
		if ( ringtoneReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
			}
		}
		if ( playlistReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver( playlistReceiver, intentFilter );
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast30276_PlaylistManager.isSavingOrExpanding( this )) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStartRequested) {
			unbindService( audioServiceConnection );
			serviceBound = false;
			serviceStartRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot( null );
		}
		AudioCacheService.saveCache( this, audioCache );
		if (audioCacheBound || audioCacheStarted) {
			unbindService( cacheServiceConnection );
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCache = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver( cacheReceiver );
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onEpisodeClick( int currentPosition ) {
		if (currentPosition < 0) {
			return;
		}

		Intent intent = new Intent( this, Podcast30276_Episode.class );
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", currentPosition);
		Podcast30276_PlaylistManager.setCurrentPlaylist( playlist);
		AdLoader.showInterstitial( this, new ActivityLauncher(this, intent) );
	}

	/**
	 * False whenever the service or our playlist is missing. Callers rely on this before using
	 * audioService.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.isSamePlaylist( servicePlaylist );
	}


	@Override
	public void onCreateItemContextMenu( ContextMenu contextMenu, int currentPosition ) {
		if (playlist != null && playlist.isValidIndex( currentPosition )) {
			AudioItem item = playlist.getItem( currentPosition );
			if (item != null) {
				contextMenu.setHeaderTitle( item.title );
			} else {
				contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if (audioCache != null) {
				boolean playingSamePlaylist = isPlayingThisPlaylist();
				// currentTrack can be true only when isPlayingThisPlaylist confirmed a bound
				// service, so the audioService calls guarded by it do not meet a null service.
				boolean currentTrack = playingSamePlaylist && playlist.isCurrentIndex( currentPosition );
				if (item != null && (item.isDownloadable() && !item.isLocalFile() && !audioCache.isCached( item.uri ))) {
					if (showDownloadOptions) {
						// Download options are hidden while the file is queued, downloading, downloaded or playing.
						CacheItem.CacheState downloadState = audioCache.getStatus( item.uri );
						// For example, a DOWNLOADING item gets no download entries, gets Cancel,
						// and gets no Stream entry. A STREAMING item gets Download but not
						// Download-and-play.
						boolean canShowDownloadOptions = downloadState != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING;
						if (canShowDownloadOptions) {
							if (audioCache.getStatus( item.uri ) != CacheItem.CacheState.STREAMING) {
								contextMenu.add( MENU_ACTION_ID_DOWNLOAD_AND_PLAY, currentPosition, 0, R.string.audio_context_menu_download_and_play );
							}
							contextMenu.add( MENU_ACTION_ID_DOWNLOAD, currentPosition, 0, R.string.audio_context_menu_download );
						}
					}
					boolean canShowCancelDownload = audioCache.getStatus( item.uri ) == CacheItem.CacheState.DOWNLOADING;
					if (canShowCancelDownload) {
						contextMenu.add( MENU_ACTION_ID_CANCEL_DOWNLOAD, currentPosition, 0, R.string.audio_context_menu_cancel_download );
					}
					CacheItem.CacheState streamState = audioCache.getStatus( item.uri );
					boolean canShowStreamOption = streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canShowStreamOption) {
						contextMenu.add( MENU_ACTION_ID_STREAM, currentPosition, 0, R.string.audio_context_menu_stream );
					}
					if (currentTrack && audioService.isPlaying()) {
						contextMenu.add( MENU_ACTION_ID_PAUSE, currentPosition, 0, R.string.audio_context_menu_pause );
					}
					if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add( MENU_ACTION_ID_STOP, currentPosition, 0, R.string.audio_context_menu_stop );
						if (audioService != null) {
							int position = audioService.getCurrentPosition();
							if (position > 0) {
								contextMenu.add( MENU_ACTION_ID_REWIND, currentPosition, 0, R.string.audio_context_menu_rewind );
							}
						}
					}
					else {
						// Rows that are not playing offer Rewind when the cache holds a saved
						// progress greater than 0.
						int position = audioCache.getDownloadProgress( item.uri );
						if (position > 0) {
							contextMenu.add( MENU_ACTION_ID_REWIND, currentPosition, 0, R.string.audio_context_menu_rewind );
						}
					}
				}
				else {
					// Uses the playlist's copy of the playback state, which setPlaylistFromService
					// takes from the service.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!currentTrack || playbackState != AudioService.PlaybackState.Playing) {
						contextMenu.add( MENU_ACTION_ID_PLAY, currentPosition, 0, R.string.audio_context_menu_play );
					}
					if (currentTrack) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							contextMenu.add( MENU_ACTION_ID_PAUSE, currentPosition, 0, R.string.audio_context_menu_pause );
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							contextMenu.add( MENU_ACTION_ID_STOP, currentPosition, 0, R.string.audio_context_menu_stop );
						}
						if (audioService != null) {
							int position = audioService.getCurrentPosition();
							if (position > 0) {
								contextMenu.add( MENU_ACTION_ID_REWIND, currentPosition, 0, R.string.audio_context_menu_rewind );
							}
						}
					}
					else {
						int position = audioCache.getDownloadProgress(item.uri);
						if (position > 0) {
							contextMenu.add( MENU_ACTION_ID_REWIND, currentPosition, 0, R.string.audio_context_menu_rewind );
						}
					}
					if (item != null) {
						if (audioCache.isCached( item.uri )) {
							contextMenu.add( MENU_ACTION_ID_REMOVE_FROM_CACHE, currentPosition, 0, R.string.audio_context_menu_delete );
						}
					}
				}
			}

			// Track info is offered for every valid row, even when the cache service is not bound.
			contextMenu.add( MENU_ACTION_ID_DETAILS, currentPosition, 0, R.string.audio_context_menu_track_info );
			if (showShareOption) {
				contextMenu.add( MENU_ACTION_ID_SHARE, currentPosition, 0, R.string.audio_context_menu_share );
			}
		}
	}


	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}


	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
	 * named preferences file. A toast appears only for a non-empty message, so the menu paths,
	 * which pass null, stay silent.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message ) {
		if (audioService != null) {
			audioService.setRepeatMode( mode );
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev381207.app648057.SoundBoardActivity", Context.MODE_PRIVATE );
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
				}
				if (toast != null) {
					toast.setText( message );
					toast.show();
				}
			}
		}
	}

	/**
	 * Both views are looked up lazily on first use, and onStop nulls seekBar.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;



	@Override
	public void onClick(View view ) {
		if (view != null) {
			int id = view.getId();
			if (R.id.play == id) {
				if (audioService != null) {
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.mivorio.dev381207.app648057.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0) );
					intent.putExtra( "com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2 );
					startService( intent );
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (R.id.pause == id) {
				if (audioService != null) {
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if (R.id.stop == id) {
				if (audioService != null) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if (R.id.prev == id) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if (R.id.next == id) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				else if (playlist != null) {
					playlist.next( Playlist.AdvanceMode.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if (R.id.indicator_shuffle == id) {
				// Toggles between the two modes. Any mode other than SEQUENTIAL becomes
				// SEQUENTIAL, and a short toast reports the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				String statusText;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					statusText = getString( R.string.audio_shuffle_is_on );
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					statusText = getString( R.string.audio_shuffle_is_off );
				}
				if (playlist != null) {
					playlist.shuffleMode = mode;
				}
				Toast.makeText( this, statusText, Toast.LENGTH_SHORT ).show();
			}
			else if (R.id.indicator_repeat == id) {
				// The mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without
				// a playlist, cycling starts from OFF. A mode outside these three sets applied to
				// false, so nothing changes.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				boolean applied = true;
				String message = null;
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString( R.string.repeating_current_song );
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString( R.string.repeating_all_songs );
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						message = getString( R.string.repeat_is_off );
						break;
					default:
						applied = false;
						break;
				}
				if (applied) {
					setRepeatMode( mode, message );
				}
			}
		}
	}
}
