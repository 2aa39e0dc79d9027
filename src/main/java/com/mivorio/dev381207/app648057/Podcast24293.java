package com.mivorio.dev381207.app648057;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Podcast playlist screen. It binds to AudioService for playback and to AudioCacheService for
 * downloads. It takes its playlist either from Podcast24293_PlaylistManager, when the bundled
 * resources are expandable and saved to Podcast24293_playlist.json, or straight from the bundled
 * resource arrays. Every play request made here sets player type 2 on the service. Service
 * bindings and broadcast receivers live from onStart to onStop.
 */
public class Podcast24293 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	// Request code for the write settings screen
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	// Dialog ids
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_ASSET_INFO_DIALOG = 3;

	// State variables
	int activityId = -1;
	/**
	 * Shared by every instance. It gates the download items of the context menu.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Restored from saved state under the key LastBad7Html. A live stream with this url gets its
	 * dialog without a metadata fetch.
	 */
	volatile String lastBadHtml;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private int toolbarSwatch;
	private boolean refreshIndicatorActive;
	private boolean refreshActionNeeded;

	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
	
	// Other variables
	private int autoPlayTrack = -1;
	private boolean playFirstTrackPending;
	private boolean retainingInstance;
	private int displayRotation = -1;
	private View trackInfoView;
	
	// Track info dialog variables
	boolean trackInfoShowing;
	int trackInfoScrollY;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	
	// Variables related to playlist
	private Playlist playlist;
	private CacheSnapshot playlistSource;
	
	// UI elements
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;

	// Run time objects
	private Toast statusToast = null;
	
	// Play state
	private int lastSeekPosition = -536870913;
	private int lastSavedPosition = -536870913;
	
	// Player type
	private PlayerType playerType = PlayerType.STREAM;
	
	// Audio service connection
	private AudioService audioService;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;

	// Audio cache service connection
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Playlist manager updates
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Set ringtone and notification sound state
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 when no sound request is pending. Otherwise 1 is ringtone, 2 is notification and 3 is
	 * alarm, which is also the permission request code.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;
	
	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Playlist manager service
	private boolean playlistExpandable;

	// Cache status task
	private Podcast24293.CacheStatusTask cacheStatusTask;
	
	// Share button state
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	// Handler for flashing elements in the UI
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is built on the main thread, so posted work runs there.
	 */
	private final Handler uiHandler = new Handler();

	// Toggles the visibility of the current time view
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if ( Podcast24293.this.currentTimeView != null ) {
				if ( Podcast24293.this.blinkVisible ) {
					Podcast24293.this.currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					Podcast24293.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Podcast24293.this.blinkVisible = !Podcast24293.this.blinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if ( Podcast24293.this.audioService != null ) {
				if ( Podcast24293.this.seekBar != null ) {
					int position = Podcast24293.this.audioService.getCurrentPosition();
					if ( position != -1 ) {
						Podcast24293.this.seekBar.setProgress(position);
						Podcast24293.this.setCurrentTimeText(formatTime(position));
					}
					else {
						Podcast24293.this.seekBar.setProgress(position);
						Podcast24293.this.setCurrentTimeText("0:00");
					}
					if ( Podcast24293.this.audioService.isPlaying() ) {
						Podcast24293.this.seekBar.postDelayed(Podcast24293.this.seekBarUpdater, 1000L);
					}
					return;
				}
				isDebugEnabled();
			}
		}
	};

	
	/**
	 * Builds the play request used by the "download and play" option, which travels with the
	 * download to the cache service. The title extra is added only when non-empty. requestCode
	 * must differ between calls: PendingIntents whose intents differ only in extras
	 * are treated as the same one, and the existing one is returned.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String pccEpisodeTitle, int requestCode) {
		Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast24293_PlaylistManager.getActionPrefix());
		if (pccEpisodeTitle != null && !pccEpisodeTitle.isEmpty()) {
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", pccEpisodeTitle);
		}

		// Create an intent that will tell the audio service to load the playlist from the playlist manager
		Intent loadIntent = Podcast24293_PlaylistManager.createLoadIntent(context, "Podcast24293_playlist.json");
		// The nested load request lets the service ask the playlist manager for
		// Podcast24293_playlist.json. IdGenerator.nextId gives it its own request code for the
		// same reason as requestCode above.
		PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		// Return the PendingIntent that contains the play intent
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	
	/**
	 * Builds the share text for one track. Example: title "Ep 1", artist "A", album "B" and a date
	 * give "Ep 1 (A, B, <formatted date>) " followed by the uri, wrapped in listening_to. With
	 * only a date the text is "Ep 1 (<formatted date>) " plus the uri. Without a title the uri
	 * stands alone. A null item, or one with neither title nor uri, gives listening_to with empty
	 * text.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		// Description
		String desc = "";
		
		// Track title
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			// If there's a nice, human-readable title
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					// Add artist, album and date to the title
					String itemDesc = trackTitle + " (";
					if (haveArtist) {
						itemDesc += artist;
						if (haveAlbum) {
							itemDesc += ", " + album;
						}
						if (haveYear) {
							Date date = DateParser.parse(year);
							itemDesc += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveAlbum) {
						itemDesc += album;
						if (haveYear) {
							Date date = DateParser.parse(year);
							itemDesc += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveYear)
					{
						Date date = DateParser.parse(year);
						itemDesc += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					
					itemDesc += ")";
					trackTitle = itemDesc;
				}
				// trackTitle is never empty here, so a single space always separates it from the
				// uri.
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				
				// Put together the title and the link that points to the track
				String itemDesc = trackTitle + audioItem.uri;
				
				desc = itemDesc;
			}
			// Display track link if no title
			else {
				String itemDesc = audioItem.uri;
				if (itemDesc != null && itemDesc.length() > 0) {
					itemDesc = audioItem.uri;
				}
				else {
					// Return nothing if no link
					itemDesc = "";
				}
				
				// Describe track without a title
				desc = itemDesc;
			}
		}
		
		// Put together the now playing string
		return getString(R.string.listening_to, desc);
	}

	/**
	 * Sets track trackIndex as a ringtone (1), notification sound (2) or alarm sound (3) once
	 * storage write permission is held. The ringtone type doubles as the permission request code,
	 * and onRequestPermissionsResult maps codes 1 to 3 back to the same sound types, so both
	 * places must keep these values in step.
	 */
	private void setSoundWithPermission(int ringtoneType, int trackIndex)
	{
		// Save the pending request
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Do we lack write permission?
		boolean missingPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED;

		// If we don't have permission
		if ( missingPermission )
		{
			// If the user denied the permission before
			boolean shouldRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// Request write storage permission with rationale
			if ( shouldRequestPermission )
			{
				String requestReason = getString(R.string.file_save_permission_request);

				// Set up click listeners
				final DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_NEGATIVE:
								// Clear the pending ringtone type if the user denies the request
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is pendingRingtoneType (1 to 3).
								// onRequestPermissionsResult reads it back together with
								// pendingTrackIndex, so both must be set before this call.
								ActivityCompat.requestPermissions
								(
									Podcast24293.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType
								);
								break;
							default:
								// Clear the pending ringtone type if the user denies the request
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Clear the pending ringtone type if the user cancels the request
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				// Explain why the permission is needed
				showPermissionDialog(requestReason, onclick, cancelListener);
			}
			// Request write storage permission immediately
			else
			{
				// Request the write storage permission
				ActivityCompat.requestPermissions
				(
					Podcast24293.this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType
				);
			}
			// Returns without clearing the pending request. onRequestPermissionsResult or the
			// dialog listeners clear it later.
			return;
		}

		// Set the requested sound type
		switch ( ringtoneType )
		{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Clear the pending request
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void requestPlaylistLoad(long freshnessMillis)
	{
		// Create explicit intent for loading the playlist
		Intent loadIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.action.LOAD", null, this, Podcast24293_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24293_playlist.json");
		loadIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMillis);

		// Tell the playlist manager to load up the playlist
		startService(loadIntent);
	}

	/**
	 * Called from the metadata task callbacks and from the asset error path, so the UI work is
	 * posted to uiHandler. The task and pending item are cleared first, so the progress dialog's
	 * cancel listener no longer cancels a finished task and onSaveInstanceState no longer saves
	 * the item.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
		// Done with asynchronous task and pending track info
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Show the dialog with the requested track info
		if (uiHandler != null) {
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove get info dialog and show track info
					removeDialog(GET_ASSET_INFO_DIALOG);

					// Extract the metadata
					String shoutcast;
					// Compared by reference with StreamInfo.empty(). Both null and that value show
					// only the playlist title, with no SHOUTcast text.
					if ( info != null && info != StreamInfo.empty() )
					{
						String nl = System.getProperty("line.separator");
						// The stream title must not be null here. When it is empty, only the
						// playlist title is shown; otherwise the stream title follows after two
						// line breaks.
						String title = info.getSongTitle();

						// Show the stream title if it's not blank
						if (title.length() > 0) {
							// Add track title
							trackInfoTitle = item.title;
							// Add line separator
							trackInfoTitle += nl + nl;
							// Add stream title
							trackInfoTitle += info.getSongTitle();
						}
						else {
							// Use the title from the playlist if no stream title
							trackInfoTitle = item.title;
						}
						
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += nl +
								 		getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								 		nl +
								 		getString(R.string.metadata_peak_listeners, info.peakListeners) +
								 		nl + 
								 		getString(R.string.metadata_max_listeners, info.maxListeners) +
								 		nl +
								 		getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Show no metadata available
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					// Update shoutcast data
					trackInfoShoutcast = shoutcast;

					// Show no artist information
					trackInfoArtist = "";

					// Show no album information
					trackInfoAlbum = "";
					
					// Show no year information
					trackInfoYear = "";
					
					// Track description
					trackInfoDescription = item.description;

					// Reset the scroll position
					trackInfoScrollY = 0;

					// Create a new track info dialog
					trackInfoShowing = true;
					// Artist, album and year were blanked above, so onPrepareDialog hides those
					// rows. It fills the view only while trackInfoShowing is true.
					showDialog(TRACK_INFO_DIALOG);

					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
    /**
     * Applies the mode to the service and the playlist, and stores its enum name under REPEAT_MODE
     * in the preferences file named after SoundBoardActivity. commit writes synchronously. A null
     * or empty message shows no toast. One Toast is reused, so quick repeats replace its text
     * instead of queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Update the audio service playlist
    	if ( audioService != null ) {
	        audioService.setRepeatMode(repeatMode);
    	}

        // Update the playlist
        if ( playlist != null ) {
	        playlist.repeatMode = repeatMode;
        }
        
        // Persist the setting
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Show popup message
		if ( message != null && message.length() > 0 ) {
	        if ( message != null && message.length() > 0 ) {
	        	if ( statusToast == null ) {
	        		statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        	}
	        	if ( statusToast != null ) {
		        	statusToast.setText(message);
		        	statusToast.show();
	        	}
	        }
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( !"com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action) ) {
				"com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void showPermissionDialog(String requestReason, DialogInterface.OnClickListener onclick, DialogInterface.OnCancelListener cancelListener)
	{
		// Create builder for dialog
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

		// Set up the builder
		alertBuilder.setMessage(requestReason);
		alertBuilder.setPositiveButton(android.R.string.ok, onclick);
		alertBuilder.setNegativeButton(android.R.string.cancel, onclick);
		alertBuilder.setOnCancelListener(cancelListener);

		// Display the dialog
		alertBuilder.create().show();
	}

	/**
	 * Forgets the finished track info request, as the track info pieces do before their dialog.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * A new track info dialog opens scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request first. The positive button opens the system screen for writing
	 * settings for this package, and the outcome arrives in onActivityResult under
	 * WRITE_SETTINGS_PERMISSION_REQUEST_CODE. Any other button or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		// Save the pending ringtone type
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		String requestReason = getString(R.string.write_settings_permission_request);

		// Set up click listeners
		final DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_NEGATIVE:
						// Clear the pending ringtone type if the user denies the request
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					}
					default:
						// Clear the pending ringtone type if the user denies the request
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Clear the pending ringtone type if the user cancels the request
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		// Explain why the permission is needed
		showPermissionDialog(requestReason, onclick, cancelListener);
	}
	
	/**
	 * The text is kept in statusText so onSaveInstanceState can save it. The view is looked up
	 * lazily because onStop and playTrackAt clear the cached reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Selects the index in the playlist first, then reads the item from the adapter. Nothing plays
	 * if the adapter has no item there or the service is not connected. The cache's stored
	 * progress for the uri becomes the start position when it is 0 or more.
	 */
	private void playTrackAt(int selectedTrackIndex)
	{
		int trackIndex = selectedTrackIndex;
		if ( playlist != null ) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if ( audioItem != null && audioService != null ) {
			// Update the audio service playlist
            audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
            // Create intent for playing audio item
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast24293.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
			
			// Get the saved position to seek to
			if ( audioCacheService != null ) {
				int seekPos = audioCacheService.getDownloadProgress(audioItem.uri);
				if ( seekPos >= 0 ) {
					playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPos);
				}
			}
			
			startService(playIntent);
			
			// OK to update now playing title
			trackTitleView = null;

			// Connect to audio service if not already connected
			if ( !audioServiceBound ) {
				// audioServiceBinding keeps onStart from issuing a second bind while this one is
				// pending.
				audioServiceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private static boolean isDebugEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return false;
	}

	private static boolean isCacheSyncEnabled() {
		return true;
	}

	private static boolean isLoadLoggingEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position) {
		return TimeFormatter.formatMillis(position);
	}

	private static String buildAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	private void setCurrentTimeText(String text) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	// Starts a new task that brings the cache status in line with the playlist
	private void startCacheStatusTask() {
		// Each call cancels the earlier task and replaces this reference with a new one, which
		// onStop cancels.
		if ( cacheStatusTask != null ) {
			cacheStatusTask.cancel(true);
		}
		cacheStatusTask = new CacheStatusTask();
		if ( cacheStatusTask != null ) {
			cacheStatusTask.execute(new Void[0]);
		}
	}

	// Points the loaded playlist at the audio service's current track and hands it to the service
	private void syncWithServicePlaylist(Playlist loadedPlaylist)
	{
		// Nothing happens until both the service and a loaded playlist exist. If the service holds
		// no playlist, the loaded one is handed over as is.
		if ( audioService != null && loadedPlaylist != null ) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if ( currentPlaylist != null ) {
				Playlist.prepare();
				// The current index is realigned only when the service's list does not match the
				// activity's playlist. If the service's list is not the same list as the loaded
				// one, the service keeps its own and the method returns without handing anything
				// over.
				if ( !currentPlaylist.sameAs(playlist) ) {
					if ( !currentPlaylist.isSamePlaylist(loadedPlaylist) ) {
						return;
					}
					// The service's index is trusted only if the item at that index is the
					// service's current item. Otherwise the current item is looked up in the
					// loaded list, first as an item and then by uri. An index that isValidIndex
					// rejects leaves the loaded list's index unchanged.
					int audioServicePlaylistPosition = currentPlaylist.getCurrentIndex();
					if ( audioServicePlaylistPosition == -1 || !AudioItem.areSame(currentPlaylist.getItem(audioServicePlaylistPosition), audioService.getCurrentItem()) ) {
						AudioItem audioItem = audioService.getCurrentItem();
						if ( audioItem != null ) {
							// Point the new playlist to the currently playing song
							audioServicePlaylistPosition = loadedPlaylist.indexOf(audioItem);

							// If it's not in the playlist, try looking it up by its URI
							if ( audioServicePlaylistPosition == -1 ) {
								audioServicePlaylistPosition = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							audioServicePlaylistPosition = -1;
						}
					}
					if ( loadedPlaylist.isValidIndex(audioServicePlaylistPosition) ) {
						loadedPlaylist.setCurrentIndex(audioServicePlaylistPosition);
					}
				}

				// Copy the audio service's state to the loaded playlist
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Give the audio service the loaded playlist
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}
	
    /**
     * On connect, a non-empty service copy of the same list replaces the activity's playlist, so
     * both share one index and state. An empty service list is replaced by the activity's. A
     * different non-empty list is left alone. A pending auto-play track wins over playing the
     * first track, and both flags are cleared once used.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Cast the IBinder and get the service instance
			ServiceBinder localBinder = (ServiceBinder) binder;
			audioService = (AudioService) localBinder.serviceReference.get();
			audioServiceBound = true;
			isDebugEnabled();

			// If both the audio service and the playlist are available
			if ( playlist != null && audioService != null ) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if ( currentPlaylist != null && currentPlaylist.size() != 0 ) {
					// If the audio service already has our playlist, use its copy
					if ( playlist.isSamePlaylist(currentPlaylist) ) {
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setActive(isCacheSyncEnabled());
						isCacheSyncEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					// The audio service playlist is empty, so give it our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();
				
				// Start cache status task
				startCacheStatusTask();
				
				// If we need to auto-play a track as soon as possible
				if ( autoPlayTrack >= 0 ) {
					// Play that track
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrackPending = false;
				}
				// Else, if we need to auto-play the first track as soon as possible
				else if ( playFirstTrackPending ) {
					// Play first track
					playTrackAt(0);
					playFirstTrackPending = false;
				}
			}
			
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is reset. audioService keeps its last reference until onDestroy.
			audioServiceBound = false;
		} 
	};
	
	// Receives status notifications from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another list's updates never move this seek bar.
			if ( !isPlayingThisPlaylist() ) {
				return;
			}
			
			if ( "com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action) ) {
				intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ( "com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action) ) {
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if ( seekBar != null ) {
					int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				isDebugEnabled();
				return;
			}
			if ( "com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				isNowPlayingTextEnabled();
				return;
			}
			// Only ERROR reaches the body; TRACK_CHANGED ends here without effect. The message
			// replaces the track title and, through statusText, is saved with the instance state.
			if ( !"com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if ( errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
    /**
     * The shared cache file is selected before this activity's own file is merged into it. onStart
     * repeats the same two steps when the service is already bound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Cast the IBinder and get the service instance
			ServiceBinder localBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
			cacheServiceBound = true;

			// Select the shared cache file
			audioCacheService.selectFile("audio_cache.dat");

			// Merge in this activity's cache file
			audioCacheService.mergeFile("Podcast24293_cache.dat");
			isCacheSyncEnabled();
			
			// Sync up the cache if we're linking up to an active playlist.
			if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) ) {
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCacheSnapshot(audioCacheService);
			}

			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clean up variables
			cacheServiceBound = false;
			playlistSource = null;
			isCacheSyncEnabled();

			// Clear the cache source of the list
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setCacheSnapshot(null);
			}
		} 
	};

	/**
	 * Off the UI thread, reconciles the cache records of this playlist's items with the files on
	 * storage and with the player's state. It returns a Boolean telling onPostExecute whether the
	 * list must be redrawn. The loop checks isCancelled before each item, so cancel(true) stops it
	 * between items.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		public CacheStatusTask() {
		}

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean needUpdate = false;
			// Local copy, since onStop clears the field while this loop may still run
			AudioCacheService audioCacheService = Podcast24293.this.audioCacheService;
			Playlist playlist = Podcast24293.this.playlist;
			
			if ( playlist != null && audioCacheService != null ) {
				// If storage is not readable, no file counts as found. Every cached item is then
				// marked uncached, and every DOWNLOADED item is reset to NONE.
				boolean saveCached = StorageUtils.isExternalStorageAvailable();
				// Queued downloads restart only when StorageUtils allows downloads, and only for
				// remote items that are not live streams.
				boolean resumeQueued = StorageUtils.isDownloadAllowed();
				
				// Bring the cache status in line with the files and the player
				if ( audioService != null ) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					
					AudioItem currentAudioItem;
					if ( isCurrentList ) {
						currentAudioItem = audioService.getCurrentItem();
					}
					else {
						currentAudioItem = AudioItem.empty();
					}
					
					int songCount = playlist.size();
					for ( int songNum = 0; songNum < songCount && !isCancelled(); ++songNum ) {
						AudioItem audioItem = playlist.getItem(songNum);
						if ( audioItem != null ) {
							String songUri = audioItem.uri;
							boolean isCurrentSong = audioItem.isSameAs(currentAudioItem);
						
							if ( audioCacheService.isInMap(songUri) ) {
								CacheItem info = audioCacheService.getCacheItem(songUri);
								if ( info.cached ) {
									boolean fileFound = saveCached
															&& (audioCacheService != null)
															&& (info.fileName != null)
															&& (info.fileName.length() > 0)
															&& new File(audioCacheService.getFilePath(info.fileName)).exists();
									if ( !fileFound ) {
										audioCacheService.setCached(songUri, false);
										needUpdate = true;
									}
								}
								else if ( info.state == CacheItem.CacheState.DOWNLOADED ) {
									// A DOWNLOADED record not yet flagged cached becomes cached
									// when its file exists and is reset to NONE otherwise. Either
									// way the list is redrawn.
									boolean fileFound = saveCached
															&& (audioCacheService != null)
															&& (info.fileName != null)
															&& (info.fileName.length() > 0)
															&& new File(audioCacheService.getFilePath(info.fileName)).exists();
									if ( fileFound ) {
										audioCacheService.setCached(songUri, true);
									}
									else {
										audioCacheService.setStatus(songUri, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
								
								// Resume any saved downloading queue
								CacheItem.CacheState state = info.state;
								if ( resumeQueued && state == CacheItem.CacheState.QUEUED ) {
									if ( audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
										// Enqueue the download
										audioCacheService.download(songUri, false);
									}
								}
								else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
								{
									// Stop the song if this activity isn't playing its playlist or the currently playing song isn't this one
									if ( !isCurrentList || !isCurrentSong ) {
										audioCacheService.setStatus(songUri, CacheItem.CacheState.STOPPED);
										needUpdate = true;
									}
								}
							}
							
							// While playing, this list's current song gets STREAMING or PLAYING;
							// while paused it gets PAUSED. A stopped player leaves its record as
							// it is.
							if ( isCurrentList && isCurrentSong ) {
								CacheItem.CacheState state;
								if ( audioService.isPlaying() ) {
									if ( audioService.isStreaming() ) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
									audioCacheService.setStatus(songUri, state);
									needUpdate = true;
								}
								else if ( audioService.isPaused() ) {
									state = CacheItem.CacheState.PAUSED;
									audioCacheService.setStatus(songUri, state);
									needUpdate = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run. Queued downloads and
					// play states are left untouched.
					int songCount = playlist.size();
					for ( int songNum = 0; songNum < songCount && !isCancelled(); ++songNum ) {
						AudioItem audioItem = playlist.getItem(songNum);
						if ( audioItem != null ) {
							String songUri = audioItem.uri;
						
							if ( audioCacheService.isInMap(songUri) ) {
								CacheItem info = audioCacheService.getCacheItem(songUri);
								if ( info.cached ) {
									boolean fileFound = saveCached
															&& (audioCacheService != null)
															&& (info.fileName != null)
															&& (info.fileName.length() > 0)
															&& new File(audioCacheService.getFilePath(info.fileName)).exists();
									if ( !fileFound ) {
										audioCacheService.setCached(songUri, false);
										needUpdate = true;
									}
								}
								else if ( info.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean fileFound = saveCached
															&& (audioCacheService != null)
															&& (info.fileName != null)
															&& (info.fileName.length() > 0)
															&& new File(audioCacheService.getFilePath(info.fileName)).exists();
									if ( fileFound ) {
										audioCacheService.setCached(songUri, true);
									}
									else {
										audioCacheService.setStatus(songUri, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}
							}
						}
					}
				}
			}
			else if ( playlist != null ) {
				AudioCacheService service = audioCacheService;
			}
			
			return new Boolean(needUpdate);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task does not touch the list. The cast relies on doInBackground always
			// returning a Boolean.
			boolean needUpdate = (Boolean) result;
			if ( !isCancelled() && needUpdate ) {
				if ( recyclerView != null ) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	// Receives status notifications from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheSyncEnabled();
			String action = intent.getAction();
			if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if ( uri != null && uri.length() > 0 && playlist != null ) {
					playlist.indexOfUri(uri);
				}
			}
			else if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action) ) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if ( uri != null && uri.length() > 0 && playlist != null ) {
					// The toast appears only when the deleted uri belongs to this playlist.
					if ( playlist.indexOfUri(uri) != -1 ) {
						Toast.makeText(Podcast24293.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if ( filename != null ) {
					// Only the two cache files this activity uses trigger a new reconciliation
					// pass.
					if ( filename.equals("audio_cache.dat") || filename.equals("Podcast24293_cache.dat") ) {
						startCacheStatusTask();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action) ) {
			}
			else if ( "com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action) ) {
				String msg = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if ( msg != null && msg.length() > 0 ) {
					Toast.makeText(Podcast24293.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// Receives status notifications from the Podcast24293_PlaylistManager service.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Whether the audio service has no playlist or the same one
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get the default repeat mode
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();

				// Get the default playback order
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

				// If it isn't null, update the current playlist
				Playlist loadedPlaylist = Podcast24293_PlaylistManager.getCurrentPlaylist();
				// autoPlay above was computed before playlist is replaced here. Its isSamePlaylist
				// check therefore compares the service's list with the previous playlist, not the
				// one just loaded; moving that line below this assignment changes when the service
				// is handed the new list.
				if ( loadedPlaylist != null ) {
					// Initialize the playlist
					playlist = loadedPlaylist;

					// Set the repeat mode
					playlist.repeatMode = repeatMode;

					// Set the playback order
					playlist.shuffleMode = playbackOrder;

					// Sync up with the audio service
					syncWithServicePlaylist(playlist);

					// Refresh the list
					refreshEpisodeList();

					// Save the playlist to the manager
					savePlaylistToManager();

					// Give the playlist to the audio service
					if ( autoPlay )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isLoadLoggingEnabled();
					isDebugEnabled();
					isCacheSyncEnabled();
					
					// Invalidate the option menu to update the "current track" option
					supportInvalidateOptionsMenu();
				}
				return;
			}
			if ( "com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// Expand the bundled playlist into the manager
				loadPlaylistFromResources();
				return;
			}
			if ( "com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Whether the audio service has no playlist or the same one
				boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get the default repeat mode
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();

				// Get the default playback order
				Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

				// If it isn't null, update the current playlist
				Playlist loadedPlaylist = Podcast24293_PlaylistManager.getCurrentPlaylist();
				// As with PLAYLIST_LOADED, autoPlay reflects the playlist held before this
				// replacement. Unlike that branch, the expanded list is not saved back to the
				// manager here.
				if ( loadedPlaylist != null ) {
					// Initialize the playlist
					playlist = loadedPlaylist;

					// Set the repeat mode
					playlist.repeatMode = repeatMode;

					// Set the playback order
					playlist.shuffleMode = playbackOrder;

					// Sync up with the audio service
					syncWithServicePlaylist(playlist);
					
					// Refresh the list
					refreshEpisodeList();
					
					// Give the playlist to the audio service
					if ( autoPlay )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isCacheSyncEnabled();
					
					// Invalidate the option menu to update the "current track" option
					supportInvalidateOptionsMenu();
				}
				// Ends the refresh indicator that loadPlaylistFromResources started, even when the
				// manager returned no playlist.
				hideRefreshIndicator();
				return;
			}
			if ( !"com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String statusString = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
				if ( statusString != null ) {
					// valueOf throws IllegalArgumentException unless STATUS is the exact name of a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes anything: it ends the
					// refresh indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch ( status ) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Handle button presses
		if ( v != null ) {
			int id = v.getId();
			if ( id == R.id.play ) {
				if ( audioService != null ) {
		            audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					
		            // Create intent for playing audio item
		            Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast24293.this, audioService.getClass());
		            // Plays the playlist's current index, or 0 when there is no playlist.
		            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					
					startService(playIntent);
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
				}

			}
			else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast24293.this, audioService.getClass());
					startService(pauseIntent);
				}

			}
			else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast24293.this, audioService.getClass());
					startService(stopIntent);
				}

			}
			else if ( id == R.id.prev ) {
				// If the audio service is playing this playlist
				if ( isPlayingThisPlaylist() ) {
					// Play previous track
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Podcast24293.this, audioService.getClass());
					startService(prevIntent);
				}
				// Else, select the previous track
				else if ( playlist != null ) {
					// Without the service on this list, only the selection moves and nothing
					// plays.
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
			else if ( id == R.id.next ) {
				// If the audio service is playing this playlist
				if ( isPlayingThisPlaylist() ) {
					// Play next track
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Podcast24293.this, audioService.getClass());
					startService(nextIntent);
				}
				// Else, select the next track
				else if ( playlist != null ) {
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
			else if ( id == R.id.indicator_shuffle ) {
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SHUFFLE;
					if ( playlist != null ) {
						playlist.shuffleMode = playbackOrder;
					}
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				}
				else {
					Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
					if ( playlist != null ) {
						playlist.shuffleMode = playbackOrder;
					}
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
			}
			else if ( id == R.id.indicator_repeat ) {
				Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch ( currentRepeatMode ) {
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

    }
	
    /**
     * The intent carries only the track index, so the playlist is handed to the manager before
     * launch. FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and closes any
     * activities above it.
     */
    @Override
    public void onEpisodeClick(int episodeIndex)
    {
    	if (episodeIndex < 0) {
    		return;
    	}
    	
		// Create an intent to open the selected episode
		Intent startIntent = new Intent(Podcast24293.this, Podcast24293_Episode.class);
		startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Pass the selected episode as an extra
		startIntent.putExtra("TRACK_INDEX", episodeIndex);

		// Save playlist in the playlist manager
		Podcast24293_PlaylistManager.setCurrentPlaylist(playlist);
		
		AdLoader.showInterstitial(this, new ActivityLauncher(this, startIntent));
    }
	
    /**
     * Group ids set here must match onContextItemSelected, and the item id is the track index. An
     * invalid index gets no items at all. Remote items not yet downloaded get download, cancel,
     * stream and transport items. Other items get play, pause, stop, rewind and delete.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int episodeIndex)
    {
    	if ( playlist != null && playlist.isValidIndex(episodeIndex) ) {
			AudioItem audioItem = playlist.getItem(episodeIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCacheService != null) {
				if ( audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && (!audioCacheService.isCached(audioItem.uri)) ) {
					if (Podcast24293.downloadEnabled ) {
						// Downloading is possible if the file isn't queued, downloading, downloaded or playing
						CacheItem.CacheState downloadState;
						// Download items are offered unless the item is queued, downloading,
						// downloaded or playing. "Download and play" is also hidden while
						// streaming.
						boolean enabled = audioCacheService != null
								&& (downloadState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING;
						if ( enabled ) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, episodeIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, episodeIndex, 0, R.string.audio_context_menu_download);
						}
					}
                    boolean enableCancel = audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
					if ( enableCancel ) {
						menu.add(13, episodeIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					// Streaming is possible if the file isn't streaming, downloading, downloaded or playing
					CacheItem.CacheState playState;
					boolean enablePlay = audioCacheService != null
							&& (playState = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
							&& playState != CacheItem.CacheState.DOWNLOADING
							&& playState != CacheItem.CacheState.DOWNLOADED
							&& playState != CacheItem.CacheState.PLAYING;
					if ( enablePlay ) {
						menu.add(14, episodeIndex, 0, R.string.audio_context_menu_stream);
					}
					boolean enableCtrls = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(episodeIndex);
					if ( enableCtrls && audioService.isPlaying() ) {
						menu.add(16, episodeIndex, 0, R.string.audio_context_menu_pause);
					}
					// Stop and rewind need this list's current track to be playing or paused, and
					// rewind also needs a position above 0. For other tracks, rewind appears when
					// the stored progress is above 0.
					if ( enableCtrls && (audioService.isPlaying() || audioService.isPaused()) ) {
						menu.add(17, episodeIndex, 0, R.string.audio_context_menu_stop);
						// Can only rewind if the track isn't at the beginning
						if ( audioService != null && audioService.getCurrentPosition() > 0 ) {
							menu.add(18, episodeIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if ( audioCacheService.getDownloadProgress(audioItem.uri) > 0 ) {
						menu.add(18, episodeIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean enableCtrls = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(episodeIndex);
                    // Uses the state copied into the playlist by syncWithServicePlaylist, not a
                    // live query of the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this is the current track of the service's list and
                    // the recorded state is Playing.
                    if ( !enableCtrls || playbackState != AudioService.PlaybackState.Playing ) {
                        menu.add(15, episodeIndex, 0, R.string.audio_context_menu_play);
                    }
					if ( enableCtrls ) {
						if ( playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing ) {
							menu.add(16, episodeIndex, 0, R.string.audio_context_menu_pause);
						}
					    if ( playbackState != AudioService.PlaybackState.Stopped ) {
					    	menu.add(17, episodeIndex, 0, R.string.audio_context_menu_stop);
					    }
						// Can only rewind if the track isn't at the beginning
						if ( audioService != null && audioService.getCurrentPosition() > 0 ) {
							menu.add(18, episodeIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if ( audioCacheService.getDownloadProgress(audioItem.uri) > 0 ) {
						menu.add(18, episodeIndex, 0, R.string.audio_context_menu_rewind);
					}
	    			if ( audioItem != null && audioCacheService.isCached(audioItem.uri) ) {
	    				menu.add(19, episodeIndex, 0, R.string.audio_context_menu_delete);
	    			}
				}
			}
				
			if ( shareEnabled ) {
	    		menu.add(4, episodeIndex, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, episodeIndex, 0, R.string.audio_context_menu_track_info);
    	}
    }

	private boolean isPlayingThisPlaylist()
	{
		boolean isCurrent = audioService != null
								&& playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist());
		return isCurrent;
	}

	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast24293_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	

    /**
     * Every key here must match the reads in onCreate, including the spelling LastBad7Html. The
     * scroll offset is saved only while the dialog is showing and its view exists; onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);

    	// If a track info request is active
		if ( pendingTrackInfoItem != null ) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		// Save the last bad url
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// If the track info dialog is open
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if ( trackInfoShowing && trackInfoView != null ) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollview != null ) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Save track info to restore the dialog if it is showing
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Save whether we should start the refresh indicator when the button is available
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshIndicatorActive);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		
		// Save if the playlist is expandable
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text
		savedInstanceState.putString("StatusText", statusText);
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onToolbarSwatchReady(int paletteType, int desiredColor) {
		// If a swatch was found
		if ( paletteType != -1 ) {
			toolbarSwatch = paletteType;
		}
	}

	
	/**
	 * Saved state is restored here rather than in onRestoreInstanceState, because the playlist
	 * load further down depends on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    // Get the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        // Set up the toolbar
		setToolbarTitle(R.string.Podcast24293_activity_title);

		// Create the playlist view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Resolve the id if it isn't set yet
		if ( activityId == -1 ) {
			activityId = ActivityIdResolver.resolve(this);
		}
		
		// If instance state was saved
        boolean retainedState;
		if ( savedInstanceState != null ) {
			// If the track info dialog was visible
			retainedState = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = retainedState;
			
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// If a track info request was active
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingTrackInfoItem != null ) {
				// A pending metadata request also counts as retained state, which changes the max
				// age passed to the playlist load.
				retainedState = true;
			}

			// Restore track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status text
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}

			// Restore whether we should start the progress indicator when the button is available
			refreshIndicatorActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			// Restore if the playlist is expandable
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			retainedState = false;
		}

		// Grab the auto-play track if it was specified
		Intent intent = getIntent();
		if ( intent != null && savedInstanceState == null ) {
			// -1 means no auto-play. refreshEpisodeList and the service connection each consume
			// this value.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstTrackPending = false;
		
		// If the playlist manager isn't loading a playlist
		boolean loading = Podcast24293_PlaylistManager.isLoading(this);
		// When the manager is not already loading, expandable resources go through the manager;
		// otherwise the playlist is built from the resource arrays. The max age 86400000 ms is 24
		// × 60 × 60 × 1000, one day. When the track info dialog is showing or was being fetched, 0
		// is passed instead.
		if ( !loading ) {
			// Find out if the bundled playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, 
												R.array.Podcast24293_track_types, 
												R.array.Podcast24293_track_files);
			
			// If the resources are expandable
			if ( this.playlistExpandable ) {
				// Show that we're about to load the playlist
				refreshActionNeeded = true;

				// Request the playlist load up
				requestPlaylistLoad(!trackInfoShowing && !retainedState ? 86400000L : 0L);
			}
			// Else, the playlist resources aren't meant to be expanded
			else {
		        // Build the playlist from the bundled resources
		        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		        playlistBuilder.id = "Podcast24293/podcast_playlist_648057_381207_24293";
		        Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, 
													R.array.Podcast24293_track_files, 
										    		R.array.Podcast24293_track_titles,
										    		R.array.Podcast24293_track_descriptions,
													R.array.Podcast24293_track_types);
		        trackBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
		        trackBuilder.shuffleMode = getPlaybackOrder();
		        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
		        trackBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24293_Episode";
		
		        // Display the playlist
		        this.playlist = trackBuilder.build();
				refreshEpisodeList();
			}
		}
		// Else, the playlist manager is already loading the requested playlist
		else {
			// On a fresh start these flags are computed; after recreation they were restored
			// above.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Podcast24293_track_types, 
						R.array.Podcast24293_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			// If the manager is expanding the bundled resources
			if ( Podcast24293_PlaylistManager.isExpanding(this) ) {
				// Show that we're expanding the playlist
				showRefreshIndicator();
			}
		}
		
		// Let the volume keys adjust the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load the content ad
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			this.displayRotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to the audio service if it isn't already bound
		if ( !audioServiceBound && !audioServiceBinding ) {
			// Blocks a second bind while one is pending. onStop resets both flags.
			audioServiceBinding = true;
			
			// Create an intent to bind to the AudioService
            Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

			// Bind to the service
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Connect to the audio cache service
		if ( !cacheServiceBound && !cacheServiceBinding ) {
			// The service is started as well as bound, so it keeps running after onStop unbinds
			// it.
			cacheServiceBinding = true;
			
			// Bind to the cache service
			Intent cacheServiceIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// Make sure it starts
			startService(cacheServiceIntent);			
			
			// Hook up to the service
			bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ( cacheServiceBound && audioCacheService != null ) {
			// Select the shared cache file
			audioCacheService.selectFile("audio_cache.dat");

			// Merge in this activity's cache file
			audioCacheService.mergeFile("Podcast24293_cache.dat");
		}
		
		// Listen for audio cache service status updates
		if ( audioCacheServiceReceiver == null ) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// clears the field, so each start/stop pair registers it once.
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
			}
		}
		
		// Listen for audio service status updates
		if ( audioServiceReceiver == null ) {
			IntentFilter serviceIntentFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			serviceIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			serviceIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			serviceIntentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, serviceIntentFilter);
			}
		}

		// Listen for set ringtone status updates
		if ( setRingtoneReceiver == null ) {
			IntentFilter serviceIntentFilter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
			serviceIntentFilter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
			serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, serviceIntentFilter);
			}
		}
		
		// Listen for Podcast24293_PlaylistManager updates
		if ( playlistManagerReceiver == null ) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}
	}

	/**
	 * The adapter's cache source is removed and the cache is saved while audioCacheService is
	 * still set. That field is cleared only after unbinding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// If we need to save the playlist to the playlist manager
		if ( playlistExpandable && !Podcast24293_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylistToManager();
		}
		
		// Cancel cache status task
		if ( cacheStatusTask != null ) {
			// After cancel(true) the task's onCancelled runs instead of onPostExecute, so its
			// result never refreshes the list.
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		// Unbind from the audio service since we're stopping
		if ( audioServiceBound || audioServiceBinding ) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		
		// Clear the cache source of the list
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null ) {
			adapter.setCacheSnapshot(null);
		}
		
		// Save the cache to persistent storage
		AudioCacheService.saveCache(this, audioCacheService);
		
		// Unbind from the audio cache service since we're stopping
		if ( cacheServiceBound || cacheServiceBinding ) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		// Stop listening for audio cache service updates
		if ( audioCacheServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Stop listening for audio service updates
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop listening for set ringtone service updates
		if ( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		// Stop listening for playlist manager updates
		if ( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clear the view pointer in case the view gets destroyed/re-created.
		trackTitleView = null;

		// Clear the view pointer in case the view gets destroyed/re-created.
		seekBar = null;
		
		// Hide the refresh indicator
		hideRefreshIndicator();
	}

	/**
	 * A manager status of EXPANDED re-expands the bundled resources. SAVED reloads the saved file
	 * with a one-day max age. Any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// If we're expecting the manager to be in charge of the playlist
		if ( playlistExpandable ) {
			AdLoader.reset();

			// Check the manager's playlist status
			PlaylistStatus status = Podcast24293_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				loadPlaylistFromResources();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}
	
	/**
	 * An empty playlist with this list's name and settings is placed in the manager first, for the
	 * expansion to fill. The resource ids tell the manager where the tracks are, and the result is
	 * saved to Podcast24293_playlist.json.
	 */
	private void loadPlaylistFromResources() {
		// Create explicit intent for expanding the playlist
		Intent expandIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast24293_PlaylistManager.class);

		// Create an empty playlist for the manager to put data into
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Podcast24293/podcast_playlist_648057_381207_24293";
		playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
		playlistBuilder.shuffleMode = getPlaybackOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24293_Episode";
		Podcast24293_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		// Tell the manager which resources to expand
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24293_track_files);
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24293_track_titles);
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24293_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24293_track_types);

		// Tell the manager to save the expanded playlist
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24293_playlist.json");
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Start showing progress in the top-right
		showRefreshIndicator();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
        // Load the content ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the sound flow is handled for this code. The base class still receives every result
		// afterwards.
		if ( requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE ) {
			if ( canWriteSettings() ) {
				// Both values must still be set, because a denial or cancel in the rationale
				// dialog resets them to -1. setSoundWithPermission may still ask for storage
				// permission before the sound is set.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				// Clear the pending ringtone type if we didn't get the permission
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		// Base class handles the rest
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime check for writing system settings, so it counts as
		// granted.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// List position and track are saved on every pause, so refreshEpisodeList can restore
		// them.
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Set during a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		// Cancel the track info task
		if ( trackInfoTask != null ) {
			// Cancels a running metadata fetch.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		// Clear the reference to the audio service
		audioService = null;

        super.onDestroy();
	}

	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Create options menu    	
    	MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// If the share button is available
		if ( shareMenuVisible ) {
			// Set up the share button
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
    	else {
    		// Remove the share button
    		menu.removeItem(R.id.share);
    	}
		
		// If we're expecting to load or expand the playlist
		if ( refreshActionNeeded ) {
			// Get the refresh action button
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// If we need to start the progress indicator
			if ( refreshIndicatorActive ) {
				// A refresh requested before the menu existed starts now.
				showRefreshIndicator();
			}
		}
		else {
			// Clear the refresh button
			refreshMenuItem = null;
			// Without a pending load, the refresh item is removed. Later show and hide calls then
			// only update refreshIndicatorActive.
			menu.removeItem(R.id.refresh);
		}

		// Display the menu
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * "Current track" is shown only when the service holds this list and the list has a selected
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Current track" option
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    	boolean visible = false;
        if ( gotoCurrentTrackItem != null ) {
        	if ( playlist != null && audioService != null ) {
        		boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        		int trackIndex = playlist.getCurrentIndex();
        		visible = isCurrent && trackIndex != -1;
        	}
        	gotoCurrentTrackItem.setVisible(visible);
        }

        // Display the menu
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
    	
        Intent intent = null;
        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
            	break;
            case R.id.goto_current_track:
            	if ( playlist != null && audioService != null ) {
            		boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            		int trackIndex = playlist.getCurrentIndex();
            		if ( isCurrent && trackIndex != -1 ) {
        		        // Open the episode for the currently selected track
        				Intent startIntent = new Intent(Podcast24293.this, Podcast24293_Episode.class);
        				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    
        				// Pass the selected episode as an extra
        				startIntent.putExtra("TRACK_INDEX", trackIndex);
        				
        				// Save playlist in the playlist manager
        				Podcast24293_PlaylistManager.setCurrentPlaylist(playlist);
        				
        				intent = startIntent;
        				break;
            		}
            	}
				// Reached only when there is no current track of this list to open.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			handled = true;
                break;
            case R.id.refresh: {
                // The list position and track are saved before the playlist is re-expanded and
                // replaced.
                savePlaybackState();
            	// Re-expand the bundled playlist
	            loadPlaylistFromResources();
	            buildAnalyticsEventName();
	            getActivityTitleForAnalytics();

            	handled = true;
            	break;
            }
            case R.id.repeat_mode_off:
            	if ( playlist != null ) {
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
            		handled = true;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if ( playlist != null ) {
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            		handled = true;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if ( playlist != null ) {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            		handled = true;
            	}
            	break;
            case R.id.shuffle_mode_on: {
            	Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SHUFFLE;
            	if ( playlist != null ) {
            		playlist.shuffleMode = playbackOrder;
            	}
            	break;
            }
            case R.id.shuffle_mode_off: {
            	Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            	if ( playlist != null ) {
            		playlist.shuffleMode = playbackOrder;
            	}
            	break;
            }
            case R.id.share:
            {
            	// Get the current streaming track
            	String desc = "";
				if ( audioService != null && audioService.hasCurrentTrack() ) {
					// Add the track title info if it exists
					String streamTitle = audioService.getNowPlayingText();
					// The service's placeholder text for "no track" is never shared.
					if ( streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track)) ) {
						String song = streamTitle;
						desc = getString(R.string.listening_to, song);
					}
					
					// Add the URL of the current track as a link
					AudioItem currentTrack = audioService.getCurrentItem();
					if ( currentTrack != null ) {
						if ( desc.length() > 0 ) {
							desc += " ";
						}
						desc += currentTrack.uri;
					}
				}
				// Else, if this playlist has a current track
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					desc = buildNowPlayingText(playlist.getCurrentItem());
				}
            	
            	// Use the default string if we didn't generate the desired string
            	if ( desc.length() == 0 ) {
            		// Fallback when nothing else produced text: the name resolved from
            		// activityId.
            		desc = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
            	}
            	
    	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
    	        sendIntent.setType("text/plain");
    	        sendIntent.putExtra(Intent.EXTRA_TEXT, desc);

    	        startActivity(sendIntent);
    		    
            	handled = true;
            	break;
            }
            case R.id.stop:
            	if ( audioService != null ) {
            		Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast24293.this, audioService.getClass());
    				startService(stopIntent);
    			}
    			
            	handled = true;
            	break;
        	default:
        		break;
        }
        
        // Items that only chose an intent are launched here and count as handled.
        if ( intent != null ) {
        	startActivity(intent);
        	handled = true;
        }

        if ( !handled ) {
	        if ( super.onOptionsItemSelected(item) ) {
	        	handled = true;
	        }
	    }
        return handled;
    }

	/**
	 * The order given to playlists this activity builds or loads.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode playbackOrder = null;
		if (playbackOrder == null) {
			if ( playlist != null ) {
				playbackOrder = playlist.shuffleMode;
			}
			else if ( audioService != null ) {
				playbackOrder = audioService.getShuffleMode();
			}
			else {
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return playbackOrder;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible. For a loaded playlist it
	 * also saves the player state name and current index. All go to this activity's private
	 * preferences, and refreshEpisodeList scrolls back to listIndex.
	 */
	private void savePlaybackState()
	{
		// If we can get the current position
		if (layoutManager != null) {
			int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( trackIndex == -1 ) {
				trackIndex = 0;
			}

			SharedPreferences prefs = Podcast24293.this.getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					// Save the list position
					editor.putInt("listIndex", trackIndex);
	
					if ( playlist != null ) {
						// Save the player state
				        editor.putString("playerState", playlist.playbackState.name());
	
				        // Save the current track
				        editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

			        editor.commit();
				}
			}
		}
	}

	/**
	 * The adapter is created once; later calls swap its playlist. Auto-play runs only when the
	 * service is stopped, or paused on another list, so a track playing elsewhere is not cut off.
	 * The auto-play index is cleared even when nothing played.
	 */
	private void refreshEpisodeList()
	{
		if ( recyclerView == null )
			return;
		
		// If the adapter isn't set yet
        if ( recyclerView.getAdapter() == null ) {
	        // Display the playlist
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24293));
        }
        // Else, update the adapter
        else {
			// Update the adapter's playlist reference
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
				if ( audioCacheService != null ) {
					adapter.setCacheSnapshot(audioCacheService);
				}
			}
        }

		// Restore the last-saved position
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
	        int listPosition = prefs.getInt("listIndex", 0);
	        
	        // Restore the saved list position
	        if ( layoutManager != null )
	        {
	        	layoutManager.scrollToPosition(listPosition);
	        }
		}

		// If a playlist is loaded and we have connected to the audio service
		if ( playlist != null && audioService != null )
		{
			// If we need to start playing a specific track
			if ( autoPlayTrack >= 0 )
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Play if the audio service is stopped, or paused on another playlist
				if ( audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist) ) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			// Else, if we need to play the track at 0
			else {
				if ( !playFirstTrackPending ) {
					return;
				}
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Play if the audio service is stopped, or paused on another playlist
				if ( audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist) ) {
					playTrackAt(0);
				}
			}
			playFirstTrackPending = false;
		}
	}
	
	private void savePlaylistToManager()
	{
		// Create explicit intent for saving the playlist
		Intent saveIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.action.SAVE", null, this, Podcast24293_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24293_playlist.json");

		// Hand the playlist to the manager
		Podcast24293_PlaylistManager.setCurrentPlaylist(playlist);

		// Tell the playlist manager to save the playlist
		startService(saveIntent);
	}
	
	/**
	 * Before the menu exists, the request is remembered in refreshIndicatorActive.
	 * onCreateOptionsMenu starts the indicator once it finds the refresh item.
	 */
	private void showRefreshIndicator()
	{
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshIndicatorActive = false;			
		}
		else {
			refreshIndicatorActive = true;
		}
	}
	
	private void hideRefreshIndicator()
	{
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshIndicatorActive = false;
	}
	
	/**
	 * Runs on every showDialog, so each display of GET_ASSET_INFO_DIALOG starts a new fetch. In
	 * the track info dialog, any section with empty text is hidden together with its heading and
	 * divider.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// If this is the track info dialog
		if ( id == TRACK_INFO_DIALOG && trackInfoShowing && trackInfoView != null )
		{
			// Update title text
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if ( titleText != null )
			{
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			
			// Find views related to the artist fields
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

			// If the artist field is set
			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
			{
				// Show the artist views
				if ( artistHeading != null ) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if ( artistLine != null ) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if ( artistText != null ) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			// Else, hide the artist fields if not set
			else
			{
				// Hide the field
				if ( artistHeading != null ) {
					artistHeading.setVisibility(View.GONE);
				}
				if ( artistLine != null ) {
					artistLine.setVisibility(View.GONE);
				}
				if ( artistText != null ) {
					artistText.setVisibility(View.GONE);
				}
			}
			
			// Find views related to the album fields
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

			// If the album field is set
			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
			{
				// Show the album views
				if ( albumHeading != null ) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if ( albumLine != null ) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if ( albumText != null ) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			// Else, hide the album fields if not set
			else
			{
				// Hide not set album fields
				if ( albumHeading != null ) {
					albumHeading.setVisibility(View.GONE);
				}
				if ( albumLine != null ) {
					albumLine.setVisibility(View.GONE);
				}
				if ( albumText != null ) {
					albumText.setVisibility(View.GONE);
				}
			}
			
			// Find views related to the year fields
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

			// If the year field is set
			if ( trackInfoYear != null && trackInfoYear.length() > 0 )
			{
				// Show the year views
				if ( yearHeading != null ) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if ( yearLine != null ) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if ( yearText != null ) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			// Else, hide the year fields if not set
			else
			{
				// Hide not set year fields
				if ( yearHeading != null ) {
					yearHeading.setVisibility(View.GONE);
				}
				if ( yearLine != null ) {
					yearLine.setVisibility(View.GONE);
				}
				if ( yearText != null ) {
					yearText.setVisibility(View.GONE);
				}
			}
			
			// Find views related to the SHOUTcast fields
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			// If the SHOUTcast field is set
			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
			{
				// Show the SHOUTcast views
				if ( shoutcastHeading != null ) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if ( shoutcastLine != null ) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if ( shoutcastText != null ) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			// Else, hide the SHOUTcast fields if not set
			else
			{
				// Hide not set SHOUTcast fields
				if ( shoutcastHeading != null ) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if ( shoutcastLine != null ) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if ( shoutcastText != null ) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			
			// Find description view
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

			// If the description is set
			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
			{
				// Show the description views
				if ( descriptionHeading != null ) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if ( descriptionLine != null ) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if ( descriptionText != null ) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the scroll position
					final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if ( scrollview != null )
					{
						// Posted so the scroll runs after the new text is laid out.
						scrollview.post(new Runnable() {
						    @Override
						    public void run() {
						        scrollview.scrollTo(0, trackInfoScrollY);
						    }
						});
					}
				}
			}
			// Else, hide the description fields
			else
			{
				// Hide the fields related to the description
				if ( descriptionHeading != null ) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if ( descriptionLine != null ) {
					descriptionLine.setVisibility(View.GONE);
				}
				if ( descriptionText != null ) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
		// Else, if this is the get track info dialog
		else if ( id == GET_ASSET_INFO_DIALOG ) {
			// If we're getting info on a track
			final AudioItem audioItem = this.pendingTrackInfoItem;
			if ( audioItem != null ) {
				// If this track is a live stream
				boolean isLiveStream = audioItem.type.isLiveStream();
				if ( isLiveStream ) {
					// A live stream whose url equals lastBadHtml gets the dialog without a
					// metadata fetch.
					if ( isNewBadHtml(audioItem.uri) ) {
						// Get information on this stream
						pendingTrackInfoItem = audioItem;
						
						// Show the stream information once it arrives
						StreamInfoDownloader.DownloadListener listener = new Podcast24293TrackInfoResult(this, audioItem);

						MetadataTask task = new MetadataTask(listener);
						trackInfoTask = task;
						task.execute(audioItem.uri);
						return;
					}
					showTrackInfoDialog(audioItem, StreamInfo.empty());
					return;
				}

				// Get information on this track
				pendingTrackInfoItem = audioItem;
				
				// Show the track information once it arrives
				TrackInfoListener listener = new Podcast24293TrackInfoLoaded(this, audioItem);
				
				if ( audioItem.isAsset() ) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;

					// Try to open the asset
					try {
						String assetName = audioItem.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						// Example: assetFolder "audio" and uri "ep1.mp3" give "audio/ep1.mp3". A
						// null or empty folder gives "ep1.mp3".
						String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
						task.execute(assetFileDescriptor);
						return;
					} catch (IOException e) {
						// If the asset cannot be opened, the dialog still opens, without metadata.
						e.printStackTrace();
						// Drop the in-progress task
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						
						// Show the track without metadata
						if ( uiHandler != null ) {
							uiHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfoDialog(audioItem, null);
								}
							});
						}
						return;
					}
				}

				RemoteMetadataTask task = new RemoteMetadataTask(listener);
				trackInfoTask = task;
				task.execute(audioItem.uri);
				return;
			}

			// Nothing to get info on
			if ( uiHandler != null ) {
				// With no item to query, only the progress dialog is removed.
				uiHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(GET_ASSET_INFO_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * The inflated track info view is kept in trackInfoView, where onPrepareDialog and
	 * onSaveInstanceState read it. Closing or cancelling that dialog clears trackInfoShowing.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case GET_ASSET_INFO_DIALOG:
            	{
	            	ProgressDialog progressDialog = new ProgressDialog(this);
	            	progressDialog.setMessage(getString(R.string.getting_track_info));
	            	progressDialog.setIndeterminate(true);
	
	            	// Cancel the track info task
		    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    			@Override
		    			public void onCancel(DialogInterface dialog) {
		    				// Cancel the track info task
		    				if ( trackInfoTask != null ) {
		    					// Cancelling the progress dialog stops a running fetch and drops
		    					// the pending item. Without a task, nothing else happens.
		    					trackInfoTask.cancel(true);
		    					trackInfoTask = null;
		    					pendingTrackInfoItem = null;
		    					
		    					// Remove the dialog
		    					removeDialog(GET_ASSET_INFO_DIALOG);
		    				}
		    			}
		    		});
		    		return progressDialog;
            	}
            case TRACK_INFO_DIALOG:
            	{
	            	// Get a "track info" view for this dialog
	            	LayoutInflater inflater = LayoutInflater.from(this);
	                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	
	            	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
	            	alertBuilder.setTitle(R.string.track_info_dialog_title);
	            	alertBuilder.setView(trackInfoView);
	        		alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	                {
						@Override
						public void onClick(DialogInterface editTagDialog, int which) 
						{
							trackInfoShowing = false;
						}
	        		});
	        		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
	                {
						@Override
						public void onCancel(DialogInterface cancelTagDialog)
						{
							trackInfoShowing = false;
						}
	        		});

	                return alertBuilder.create();
            	}
            default:
            	return super.onCreateDialog(id);
        }
    }

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused. A
	 * ringtone also needs a phone: hasPhone is true when there is no TelephonyManager or its phone
	 * type is not NONE. Notification and alarm sounds skip that check. SetRingtoneService does the
	 * actual work.
	 */
	private void setAsSound(int position, int ringtoneSetting) {
		// If we can access external storage
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if ( hasExternalStorage ) {
			// If we have the selected item
			if ( playlist != null ) {
				// Get the selected item
				AudioItem jukeboxItem = null;
				if ( playlist.isValidIndex(position) ) {
					jukeboxItem = playlist.getItem(position);
				}
				
				if ( jukeboxItem != null ) {
					// Live streams can't be set as sounds
					if ( jukeboxItem.type.isLiveStream() ) {
						CharSequence err = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneSetting));
						Toast.makeText(this, err, Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						boolean hasPhone = phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if ( hasPhone || ringtoneSetting != RingtoneManager.TYPE_RINGTONE ) {
							// Start the set ringtone service
							Context context = this;
							Intent ringtoneIntent = new Intent(context, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", jukeboxItem);
							ringtoneIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", ringtoneSetting);
							startService(ringtoneIntent);
						}
						// Ringtones can't be set on a device without a phone
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				// Error: could not get selected item
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			// No playlist
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		// Can't access external storage
		else {
			// Show the error message
			CharSequence err = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneSetting));
			Toast.makeText(this, err, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String word;
		switch ( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			word = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			word = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			word = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return word;
	}

	/**
	 * Group ids: 1 to 3 sound types, 4 share, 6 track info, 11 download and play, 12 download, 13
	 * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Every handled
	 * group returns true, even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateItemContextMenu. An id of -1 goes
        // straight to the base class.
        int selectedTrack = item.getItemId();
        if (selectedTrack != -1) {
        	switch (item.getGroupId()) {
				case 1: {
					// The sound is set only while the matching pending flag is true. Otherwise the
					// item is consumed without effect.
					if ( ringtonePermissionPending ) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, selectedTrack);
						}
						// Else, request the write settings permission
						else {
							requestWriteSettingsPermission(1, selectedTrack);
						}
					}
					return true;
				}
				case 2: {
					if ( notificationPermissionPending ) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, selectedTrack);
						}
						// Else, request the write settings permission
						else {
							requestWriteSettingsPermission(2, selectedTrack);
						}
					}
					return true;
				}
				case 3: {
					if ( alarmPermissionPending ) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, selectedTrack);
						}
						// Else, request the write settings permission
						else {
							requestWriteSettingsPermission(3, selectedTrack);
						}
					}
					return true;
				}
				case 4: {
					// If item sharing is enabled
					if ( shareEnabled ) {
						Intent sendIntent = null;
						
						int messageResId = 0;
						// The share text comes from buildNowPlayingText. A missing playlist or
						// item shows an error toast instead.
						if ( playlist != null ) {
							AudioItem audioItem = playlist.getItem(selectedTrack);
							if ( audioItem != null ) {
								// Put together the track title and the link that points to the track
								String desc = buildNowPlayingText(audioItem);

								// If the description is blank
								if ( desc.length() == 0 ) {
									desc = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
								}
								
								sendIntent = new Intent(Intent.ACTION_SEND);
				                sendIntent.setType("text/plain");
		                		sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
			                }
							else {
								messageResId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							messageResId = R.string.error_no_playlist;
						}

						if ( messageResId != 0 ) {
							Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
						}
						else if ( sendIntent != null ) {
			    	        startActivity(sendIntent);
						}
					}
					return true;
				}
				// "Track info" option
				case 6: {
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(selectedTrack);
						if ( audioItem != null ) {
							audioItem.type.isLiveStream();
							// pendingTrackInfoItem must be set before showDialog, because
							// onPrepareDialog for GET_ASSET_INFO_DIALOG reads it to decide what to
							// fetch. If it is null, the progress dialog is simply removed.
							pendingTrackInfoItem = audioItem;
							showDialog(GET_ASSET_INFO_DIALOG);
						}
					}
					return true;
				}
				// "Download and play" option
				case 11:
	            // If the track is in the playlist
	            if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(selectedTrack);
	                // If the track can be downloaded and isn't a live stream
	                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Create a unique request code
						int requestCode = IdGenerator.nextId();
						
						// Create a pending intent to play the downloaded file
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, selectedTrack, audioItem.title, requestCode);
						
						if ( pendingIntent != null ) {
							// If the cache service is loaded
							if ( audioCacheService != null ) {
								// Start downloading and play when done
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							// Else, let the cache service handle the download when it starts
							else {
								// Without a bound cache service, the download request and the play
								// PendingIntent travel as intent extras.
								Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}
							buildAnalyticsEventName();
							getActivityTitleForAnalytics();
                        }
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
	                }
	            }
	            
	            return true;
			// "Download" option
			case 12:
	            // If the track is in the playlist
	            if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(selectedTrack);
	                // If the track can be downloaded and isn't a live stream
	                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// If the cache service is loaded
						if ( audioCacheService != null ) {
							// A plain download with no autoplay. Without a bound service it is
							// sent as an intent instead.
							audioCacheService.download(audioItem.uri, false);
						}
						// Else, let the cache service handle the download when it starts
						else {
							Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
							startService(serviceIntent);
                        }
	                }
	            }
	            
	            return true;
            // "Cancel download" option
            case 13:
	            // If the track is in the playlist
	            if (playlist != null && audioCacheService != null) {
	                AudioItem audioItem = playlist.getItem(selectedTrack);
	                if (audioItem != null) {
	                    // Cancel the download
						audioCacheService.cancelDownload(audioItem.uri);
	                }
	            }
	            
	            return true;
            // "Stream" option
            case 14:
            // "Play" option
            case 15:
                // Play the selected track
            	playTrackAt(selectedTrack);
            	buildAnalyticsEventName();
            	getActivityTitleForAnalytics();
                
                return true;
			case 16: {
                // Pause the selected track
                boolean isCurrent = audioService != null
                                        && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(selectedTrack);
                // Pause and stop act only on this list's current track. They also set player type
                // 2 and turn cache sync on.
                if ( isCurrent ) {
     				audioService.playerType = 2;
     				audioService.setActive(true);
		        	Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast24293.this, audioService.getClass());
		        	startService(pauseIntent);
                }
                
                return true;
			}
			case 17: {
                // Stop the selected track
                boolean isCurrent = audioService != null
                                        && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(selectedTrack);
                if ( isCurrent ) {
     				audioService.playerType = 2;
     				audioService.setActive(true);
		        	Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast24293.this, audioService.getClass());
		        	startService(stopIntent);
                }
                
                return true;
			}
			case 18: {
				// Whether the list needs to be updated
	            boolean needUpdate = false;

				if ( audioService != null && playlist != null ) {
	                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
	                                        && playlist.isCurrentIndex(selectedTrack);
	                
	                // If we're playing the specified track
	                if ( isCurrent ) {
	 					audioService.playerType = 2;
	 					audioService.setActive(true);
	 					// Rewinding the current track seeks the player to 0. For any track, the
	 					// stored progress is reset to 0 when the cache service is bound.
	 					audioService.seekTo(0);
	                    if (audioCacheService != null) {
	                        audioCacheService.setProgress2(playlist.getUri(selectedTrack), 0);
	                    }
	                    needUpdate = true;
	                }
	                else if (audioCacheService != null) {
	                    audioCacheService.setProgress2(playlist.getUri(selectedTrack), 0);
	                    needUpdate = true;
	                }

	                // Update the UI as required
	                if ( needUpdate ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
					    	adapter.notifyDataSetChanged();
						}
	                }
				}
                
                return true;
			}
			case 19: {
				// The file to delete
                if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(selectedTrack);
	                if (audioItem != null) {
	                	// If the cache service is loaded
	                	if ( audioCacheService != null ) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						// Else, let the cache service handle the delete when it starts
						else {
							Intent serviceIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
                        }
                    }
                }
                
                return true;
			}
        	default:
        		break;
            }
        }

        return super.onContextItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone types that setSoundWithPermission passes as request codes;
		// any other code goes to the base class. An empty grantResults, as from an interrupted
		// request, counts as denied.
		switch ( requestCode ) {
			case 1: {
				// If the user granted this permission, create the ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If the user granted this permission, create the notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If the user granted this permission, create the alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// Cleared for every request code, including those handed to the base class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
}
