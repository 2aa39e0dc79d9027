/*
 * Shows a podcast's episode list and drives playback and downloads through two bound services,
 * AudioService for playing and AudioCacheService for the download cache. Both are bound in onStart
 * and unbound in onStop, and the local broadcast receivers registered in onStart are dropped again
 * in onStop. The playlist is either built straight from resource arrays or loaded and expanded by
 * the Podcast30505_PlaylistManager service, which passes the result back through a static field
 * and a broadcast. The per-track context menu encodes the action as the group id and the track
 * index as the item id, and onContextItemSelected dispatches on that pair. Track info uses managed
 * dialogs 3 (progress while fetching) and 2 (result), and ringtone setting runs a permission flow
 * whose pending state is kept in two fields.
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
import android.support.v4.content.ContextCompat;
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
 * Podcast episode list activity with an audio player and a download cache.
 */
public class Podcast30505 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	protected    RecyclerView            recyclerView;
	protected    LinearLayoutManager     layoutManager;
	/**
	 * Set in onCreate from Playlist.isExpandable or restored from saved state; when true,
	 * onRestart reloads or re-expands the playlist and onStop saves it to file.
	 */
	private      boolean                 playlistExpandable;
	/**
	 * True when showRefreshProgress was called before the refresh menu item existed;
	 * onCreateOptionsMenu then shows the progress once the item is found. It is kept across
	 * recreation under "StartProgressWhenActionReady".
	 */
	private      boolean                 progressActive;
	/**
	 * Flipped by blinkTimer on each tick after being applied, so the current-time view alternates
	 * between visible and invisible.
	 */
	private      boolean                 blinkVisible        = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * when the playlist comes from the manager.
	 */
	private      boolean                 needRefreshAction;
	/**
	 * When set and no explicit autoPlayTrack is waiting, track 0 is started once the service is
	 * bound or the list is refreshed; each of those paths clears it after use.
	 */
	private      boolean                 autoplayPending;
	/**
	 * audioBound becomes true only in onServiceConnected, while bindRequested (below) is set as
	 * soon as bindService is called, so onStart does not bind twice while a connection is pending.
	 * onStop unbinds when either is set.
	 */
	private      boolean                 audioBound          = false;
	/**
	 * Same pairing as audioBound and bindRequested, for the cache service: cacheStarted is set
	 * when start and bind are requested, cacheBound when the connection arrives.
	 */
	private      boolean                 cacheBound;
	private      boolean                 cacheStarted;
	private      boolean                 bindRequested       = false;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private      boolean                 retainingInstance;
	            /**
	             * The running metadata task for the info dialog; cancelled when the progress
	             * dialog is cancelled and in onDestroy, and cleared through showTrackInfo or
	             * clearTrackInfo.
	             */
	            TrackInfoTask          trackInfoTask;
    /**
     * True while dialog 2 should show track info; the OK button and cancel listener of that dialog
     * clear it, and it is saved so the dialog content survives recreation.
     */
    boolean           showingTrackInfo;
    /**
     * The item whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the
     * fetch, and onSaveInstanceState stores it so a fetch interrupted by recreation starts again.
     */
    AudioItem         pendingTrackItem;
    /**
     * The trackInfo fields hold the text shown in dialog 2; onPrepareDialog hides each section
     * whose value is null or empty.
     */
    String            trackInfoTitle;
    String            trackInfoAlbum;
    String            trackInfoArtist;
    String            trackInfoYear;
	            String                 trackInfoShoutcast;
	            String                 trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after layout.
	 */
	int                                    trackInfoScrollY;
	/**
	 * Compared by isNewBadHtml; when a live stream's uri equals this value, onPrepareDialog skips
	 * the metadata request and shows the info directly. It is saved under the key "LastBad7Html".
	 */
	volatile     String                    lastBadHtml;
	/**
	 * Last text shown in the track title view, saved and re-applied in onCreate after recreation.
	 */
	private      String                    statusText;
	private      TextView                trackTitleView;
	private      TextView                currentTimeView;
	private      SeekBar                 seekBar;
	private      MenuItem                refreshMenuItem;
	private      int                     savedSeekPosition   = -536870913;
	private      int                     pendingSeekPosition = -536870913;
	/**
	 * pendingRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm), which doubles
	 * as the permission request code; pendingRequestType holds the track index. Both are -1 when
	 * no request is pending, and every outcome of the permission flow resets them.
	 */
	private      int                     pendingRequestCode  = -1;
	private      int                     pendingRequestType  = -1;
	/**
	 * Gate the ringtone, notification and alarm actions (context menu groups 1 to 3); with false,
	 * those selections are consumed without doing anything.
	 */
	private      boolean                 ringtoneAllowed     = false;
	private      boolean                 notificationAllowed = false;
	private      boolean                 alarmAllowed        = false;
	/**
	 * Gates the share entry of the context menu (group 4) both when the menu is built and when an
	 * item is handled.
	 */
	private      boolean                 shareEnabled        = true;
	/**
	 * When true the share action is shown permanently in the toolbar; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private      boolean                 shareMenuEnabled    = true;
	private      View                    trackInfoView;
    /**
     * Default play mode, read from the podcast preferences.
     */
    private      PlayerType              playerType          = PlayerType.STREAM;
    /**
     * Resolved once in onCreate while still -1; the share paths use it to name the activity when
     * no track text is available.
     */
    int                                    activityId          = -1;
    private      Toast                   toast               = null;
    private      Playlist                playlist;
    private      int                     toolbarColor;
    /**
     * Cleared together with the adapter's snapshot when the cache service disconnects.
     */
    private      CacheSnapshot           cacheSnapshot;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so the null check prevents a second registration.
     */
    private      AudioServiceReceiver    audioServiceReceiver;
    private      AudioCacheServiceReceiver cacheReceiver;
    private      SetRingtoneReceiver     ringtoneReceiver;
    private      PlaylistManagerReceiver playlistReceiver;
    private      LocalBroadcastManager   localBroadcastManager;
    /**
     * Build a PendingIntent that starts playback of a single episode.
     *
     * @param context Context to use for building the PendingIntent
     * @param trackIndex Index of the episode to be played
     * @param title Title of the episode
     * @param requestCode The request code to use for this intent
     * @return A PendingIntent that starts the AudioService
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
    	// Player type 2 is the value this activity sends with every request to AudioService.
    	Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context, AudioService.class);
    	intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
    	intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
    	if (playlist != null) {
	    	intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
    	}
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast30505_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
        	intent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", title);
        }
        // The playlist-load request is wrapped in its own PendingIntent with a fresh request code
        // from IdGenerator, so it is not merged with another PendingIntent that has the same code.
        Intent loadIntent = Podcast30505_PlaylistManager.createLoadIntent(context, "Podcast30505_playlist.json");
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        // The caller supplies the request code; onContextItemSelected passes a new IdGenerator id
        // for each download-and-play request so separate episodes get separate PendingIntents.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs on the main thread once binding completes. The service receives this activity's
		// playlist if it has none, or the activity adopts the service's copy when both have the
		// same id, so the list shows the service's current index and state.
		@Override
		public void onServiceConnected(ComponentName className, IBinder basicBinder) {
			ServiceBinder binder = (ServiceBinder) basicBinder;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An idle service with no tracks receives this activity's playlist outright.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Same playlist id: the service's instance replaces the local one and the
                    // adapter is pointed at it, so both show the same current track.
                    playlist = audioServicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
				// The cache states depend on what the service is playing, so a fresh refresh task
				// replaces any one still running.
				if (refreshTask != null) {
					refreshTask.cancel(true);
				}
				refreshTask = new PlaylistRefreshTask();
				if (refreshTask != null) {
					refreshTask.execute();
				}
				// Autoplay is handled here because onCreate runs before the service is bound; an
				// explicit track index from the intent wins over the generic track-0 autoplay, and
				// both requests are consumed.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoplayPending = false;
				}
				else if (autoplayPending) {
					playTrack(0);
					autoplayPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show or hide "go to current
			// track" now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}
    };
    private      AudioCacheService       audioCacheService;
    /**
     * Once the cache service is connected, the adapter draws download states from it and a refresh
     * task reconciles the cache entries with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder basicBinder) {
            ServiceBinder binder = (ServiceBinder)basicBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and merges this podcast's own cache file into it;
            // onStart repeats both calls when the service is already bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast30505_cache.dat");
            // Marks the service active only when it is already playing this podcast's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            refreshTask = new PlaylistRefreshTask();
            if (refreshTask != null) {
                refreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter must stop reading from the cache service as soon as it is gone.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };
	// MAIN THREAD CALLBACK
	private         final    Handler            handler           = new Handler();
	/**
	 * Rotation of the default display, recorded at the end of onCreate.
	 */
	private         int                         displayRotation        = -1;
	/**
	 * Each tick applies blinkVisible to the current-time view and then inverts it, so the time
	 * text blinks while the timer runs.
	 */
	private         BlinkTimer                     blinkTimer            = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});
	// MAIN THREAD CALLBACK
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Updates the seek bar and time text from the service's position; a position of -1 is
			// written to the bar as is and shown as "0:00". The update posts itself again one
			// second later only while the service is playing, so the loop stops on its own after a
			// pause or stop.
			if (audioService != null && seekBar != null) {
				int currentSeekPosition = audioService.getCurrentPosition();
				if (currentSeekPosition != -1) {
					seekBar.setProgress(currentSeekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(currentSeekPosition));
				} else {
					seekBar.setProgress(currentSeekPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast30505.this.progressUpdater, 1000); // request another progress update one second from now
				}
			}
		}
	};
	private         AudioService audioService;
    /**
     * Index of track to start playing - taken from the "AutoPlayTrack" intent extra in onCreate().
     */
    private         int                         autoPlayTrack          = -1;
    /**
     * At most one refresh task is kept; each start cancels the previous one first, and onStop
     * cancels and drops it.
     */
    private         PlaylistRefreshTask refreshTask;

	/**
	 * When false, onCreateItemContextMenu offers no download entries (groups 11 and 12).
	 */
	private static boolean downloadsEnabled = true;
	private static MivorioActivity.ActivityHelper sNavigationHelper = new MivorioActivity.ActivityHelper();

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30505_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

    /**
     * Returns a descriptive name for a sound type.
     */
    private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types used by this activity are accepted; any other value
		// throws IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
	protected boolean isParentReachable() {
		return sNavigationHelper.isReachable(this, "material");
	}

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Build the share text for a track, in the following format:
     *
     * Title (Album, Artist, Date) URI
     *
     * Without a title, only the URI is used.
     *
     * @param audioItem The track to describe
     * @return The combined description
     */
    private String describeTrack(AudioItem audioItem) {
    	// Example: title "T", no album, artist "A", no date gives "T (A) " followed by the uri;
    	// with album "B" as well it gives "T (B, A) " and the uri. Without a title only the uri is
    	// used, and with neither the text is empty before being wrapped in the listening_to
    	// string.
    	String trackDescription = "";
    	if (audioItem != null) {
	    	if (audioItem.title != null && audioItem.title.length() > 0) {
		    	String trackAlbum = audioItem.album;
		    	String trackArtist = audioItem.artist;
		    	String trackDate = audioItem.date;
		    	boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
		    	boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
		    	boolean hasDate = trackDate != null && trackDate.length() > 0;
		    	trackDescription = audioItem.title;
		    	if (hasAlbum || hasArtist || hasDate) {
			    	trackDescription += " (";
			    	if (hasAlbum) {
				    	trackDescription += trackAlbum;
				    	if (hasArtist) {
					    	trackDescription += ", " + trackArtist;
				    	}
				    	if (hasDate) {
							// The date string is parsed and formatted for the device locale with
							// an abbreviated month.
							Date d = DateParser.parse(trackDate);
					    	trackDescription += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
				    	}
			    	}
			    	else if (hasArtist) {
				    	trackDescription += trackArtist;
				    	if (hasDate) {
							Date d = DateParser.parse(trackDate);
					    	trackDescription += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
				    	}
			    	}
			    	else if (hasDate) {
						Date d = DateParser.parse(trackDate);
			    		trackDescription += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
			    	}
			    	trackDescription += ")";
		    	}
		    	// A title is always present in this branch, so the space before the uri is always
		    	// added.
		    	if (trackDescription.length() > 0) {
		    		trackDescription += " ";
		    	}
		    	trackDescription += audioItem.uri;
	    	}
	    	else if (audioItem.uri != null && audioItem.uri.length() > 0) {
	    		trackDescription = audioItem.uri;
	    	}
    	}
    	return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Records the request first, because the rationale dialog and the permission result arrive
     * later and need the sound kind and track. When storage permission is missing, the sound kind
     * is used as the permission request code, which onRequestPermissionsResult maps back to a
     * RingtoneManager type.
     */
    private void setRingtoneWithPermission(int type, int track) {
    	pendingRequestCode = type;
    	pendingRequestType = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// With a rationale due, the request is only made after the user confirms the dialog;
			// declining or cancelling clears the pending state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// request the required permission
					    	ActivityCompat.requestPermissions(Podcast30505.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
					    	pendingRequestCode = -1;
					    	pendingRequestType = -1;
							break;
						}
					}
	            }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
				    	pendingRequestCode = -1;
				    	pendingRequestType = -1;
					}
	            });
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Permission is already held: map the sound kind to a RingtoneManager type and apply
			// it now, then clear the pending state.
			switch (type) {
			case 1:
				applyRingtoneSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				applyRingtoneSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				applyRingtoneSound(track, RingtoneManager.TYPE_ALARM);
				break;
			}
	    	pendingRequestCode = -1;
	    	pendingRequestType = -1;
		}
    }

	/**
	 * Asks the playlist manager service to read the saved playlist file; maxAgeMillis is one day
	 * (86400000 ms) from onCreate and onRestart, or 0 from onCreate when track info is being
	 * restored. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.action.LOAD", null, this, Podcast30505_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30505_playlist.json");
		loadIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Clears the pending request first, then posts all UI work to the handler, which was created
	 * on the main thread, so the dialogs are changed there whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		pendingTrackItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run() {
					// Dialog 3 is the progress dialog shown while fetching; it is removed before
					// dialog 2 is shown.
					removeDialog(3); // progress dialog
					String shoutcast;
					// StreamInfo.empty() is compared by identity; only a real result adds the song
					// title and listener figures.
					if (trackInfo != null && trackInfo != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// Example: item title "Show" and song title "Tune" give "Show", two line
						// separators, then "Tune"; an empty song title leaves just "Show".
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + trackInfo.getSongTitle() : item.title;
						shoutcast =
							getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							newLine +
							getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) +
							newLine +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) +
							newLine +
							getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) +
							newLine +
							getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
					}
					else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // track info dialog
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/** Forgets the finished track info request. */
	void clearTrackInfo() {
		// Drops the reference to the finished task so onDestroy and the progress dialog's cancel
		// listener do not cancel it.
		trackInfoTask = null;
	}

	/** The options menu is built again for the track info now shown. */
	void updateTrackInfoMenu() {
		supportInvalidateOptionsMenu();
	}

	/** The track info dialog opens at its top, and the request is no longer pending. */
	void resetTrackInfoDialog() {
		// The next info dialog opens scrolled to the top, and onSaveInstanceState no longer stores
		// an item to fetch.
		trackInfoScrollY = 0;
		pendingTrackItem = null;
	}

	/**
	 * Applies the mode to the service and the local playlist, then persists its enum name under
	 * REPEAT_MODE with a synchronous commit. One Toast is created lazily and reused, so quick
	 * repeated changes replace its text instead of stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmationMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// save repeat mode to shared preferences
		SharedPreferences prefsFile = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", MODE_PRIVATE);
		if (prefsFile != null) {
			SharedPreferences.Editor editor = prefsFile.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (confirmationMessage != null && confirmationMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(confirmationMessage);
				toast.show();
			}
		}
	}

	/**
	 * The cache file name is resolved through the cache service, so this is false while the
	 * service is unbound or when the name is null or empty.
	 */
	private boolean fileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null uri other than the last one recorded in lastBadHtml.
	 */
	private boolean isNewBadHtml(String htmlUrl) {
		return htmlUrl != null && ! htmlUrl.equals(lastBadHtml);
	}

	/**
	 * Kept in statusText so onSaveInstanceState can store it. The view is looked up lazily; onStop
	 * and playTrack null the cached reference, and the next call finds it again.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Looks up the current-time view lazily, like setStatusText.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * The WRITE_SETTINGS permission cannot be granted through the runtime permission dialog, so
	 * after the rationale the system settings screen for this package is opened with request code
	 * 50. onActivityResult then checks the permission again and replays the pending request.
	 */
	private void requestSettingsPermission(int type, int track) {
    	pendingRequestCode = type;
    	pendingRequestType = track;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// launch the system settings activity that we can use to give the permission
					Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					manageIntent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
					startActivityForResult(manageIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
			    	pendingRequestCode = -1;
			    	pendingRequestType = -1;
					break;
				}
			}
        }, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
		    	pendingRequestCode = -1;
		    	pendingRequestType = -1;
			}
        });
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back-press and outside taps.
	 */
	private void showPermissionRationale(String rationaleText, DialogInterface.OnClickListener rationaleListener, DialogInterface.OnCancelListener rationaleCanceller) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(rationaleText);
        builder.setPositiveButton(android.R.string.ok, rationaleListener);
        builder.setNegativeButton(android.R.string.cancel, rationaleListener);
        builder.setOnCancelListener(rationaleCanceller);
        builder.create().show();
	}

	/**
	 * Applies a newly loaded or expanded playlist to the AudioService. If the service plays a playlist
	 * with the same id, the track it is playing stays selected in the new playlist.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing unless the service is bound and a new playlist is given.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service holds a playlist that is neither the current one nor one with
				// the new playlist's id, it is playing something else and is left unchanged.
				if (! currentPlaylist.sameAs(playlist)) {
					if (! currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's track selected in the new list. When the stored index is
					// -1 or points to a different item than the one playing, the track is searched
					// for by item and then by uri. Example: the service plays index 3 and the new
					// list has one more episode at the top, so the search finds it at index 4.
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							currentTrackIndex = -1;
						}
					}
					// An index the new list does not contain, such as -1 when nothing was found,
					// leaves its current index as it is.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The new playlist takes over the service's playback state so the list shows the
				// correct playing or paused marker.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist or held this podcast's playlist; the new
			// list then replaces it there.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestSettingsPermission; the
		// permission is checked again because the screen reports no usable result code, and the
		// pending ringtone request is resumed or dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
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
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
	public void onClick(View v) {
		if (v != null) {
			int vId = v.getId();
			// Play hands the whole playlist to the service and starts at the playlist's current
			// index, or index 0 when there is no playlist.
			if (vId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					startService(i);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (vId == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (vId == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (vId == R.id.prev) {
				// When the service is playing this playlist, previous and next are sent to it;
				// otherwise only the local cursor moves and the list is redrawn to show the new
				// current row.
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (vId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (vId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; only the local playlist is changed and
				// the choice is not saved.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String shuffleText;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					shuffleText = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					shuffleText = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				Toast.makeText(this, shuffleText, Toast.LENGTH_SHORT).show();
			}
			else if (vId == R.id.indicator_repeat) {
				String repeatText = "";
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
				// starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					repeatText = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					repeatText = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					repeatText = getString(R.string.repeat_is_off);
					break;
				default:
					return;
				}
				setRepeatMode(repeatMode, repeatText);
			}
		}
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id the action, matching the entries
		// added in onCreateItemContextMenu; an id of -1 is left to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			int group = item.getGroupId();
			Intent intent = null;
			AudioItem audioItem;
			switch (group) {
			case 1: // Ringtone
				// Groups 1 to 3 set a system sound. When settings can be written the
				// storage-permission step follows directly; otherwise the write-settings screen is
				// requested first and the request resumes in onActivityResult.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					}
					else {
						requestSettingsPermission(1, index);
					}
				}
				break;
			case 2:	// Notification
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					}
					else {
						requestSettingsPermission(2, index);
					}
				}
				break;
			case 3:	// Alarm
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					}
					else {
						requestSettingsPermission(3, index);
					}
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
					    	String trackDescription = describeTrack(audioItem);
					    	// Falls back to naming the activity when the description text is
					    	// empty.
					    	if (trackDescription.length() == 0) {
					    		trackDescription = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
					    	}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
				break;
				// Group 6 only stores the item and shows progress dialog 3; onPrepareDialog of
				// that dialog starts the fetch.
				case 6:	// Info
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							item1.type.isLiveStream();
							pendingTrackItem = item1;
							showDialog(3); // progress dialog while the track info is fetched
						}
					}
					break;
			case 11:
				// Download and play this episode
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					// Live streams and items that are not downloadable are skipped.
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
			    		int requestCode = IdGenerator.nextId();
						// The PendingIntent is given to the cache service, which uses it to start
						// playback once the download completes. When the service is not bound, the
						// same request goes out as a DOWNLOAD intent with the autoplay extras.
						PendingIntent playIntent = buildPlayIntent(this, playlist, index, audioItem.title, requestCode);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
							}
							else {
								Intent downloadDelegateIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadDelegateIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
								downloadDelegateIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
								downloadDelegateIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playIntent);
								startService(downloadDelegateIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // Download this episode
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						// Same as group 11 but without autoplay.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						}
						else {
							Intent downloadDelegateIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadDelegateIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
							downloadDelegateIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
							startService(downloadDelegateIntent);
						}
					}
				}
				break;
			case 13: // Cancel current Download
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // Stream this episode
			case 15: // Play this episode
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause playing episode
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop current track
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // Restart current track
				// Restart seeks the service to 0 when this track is playing and sets the stored
				// progress for the uri to 0; for any other track with the cache service bound,
				// only the stored progress is reset. The list is redrawn only when something
				// changed.
				boolean nowPlaying = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						nowPlaying = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						nowPlaying = true;
					}
					if (nowPlaying) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete cached copy of file
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Deletion goes straight to the bound cache service, or through a DELETE
						// intent when it is unbound.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Any known group counts as handled, even when its gate flag or null checks stopped it
			// from acting.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set by the superclass through setContentView(), so the views below can be
		// found right away.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30505_activity_title);

		boolean trackInfoPending = false;
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (activityId == -1) {
            activityId = ActivityIdResolver.resolve(this);
        }
		// Restores track info, status text and refresh state. A saved showingTrackInfo or a saved
		// pending item marks track info as pending, which later makes loadPlaylist accept no age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		// The autoplay request is read only on a fresh start, so recreating the activity after
		// rotation does not start the track again.
		if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
		}
		autoplayPending = false;
		// While the manager is already loading or expanding, no new request is made; the running
		// one will broadcast its result. The expandable flags are computed only on a fresh start
		// because otherwise they were restored above.
		if (Podcast30505_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30505_track_types, R.array.Podcast30505_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast30505_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else if (playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30505_track_types, R.array.Podcast30505_track_files)) {
            needRefreshAction = true;
            // accept a playlist up to one day old, unless track info is being restored
            loadPlaylist(! showingTrackInfo && ! trackInfoPending ? 86400000L : 0L);
		}
		else {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			// This id must equal the one in expandPlaylist, since isSamePlaylist decides whether the
			// service is playing this podcast.
			builder.id = "Podcast30505/podcast_playlist_648057_381207_30505";
			Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast30505_track_files, R.array.Podcast30505_track_titles, R.array.Podcast30505_track_descriptions, R.array.Podcast30505_track_types);
			trackBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
			trackBuilder.shuffleMode = getShuffleMode();
			trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
			trackBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30505_Episode";
	        playlist = trackBuilder.build();
        	refreshEpisodeList();
		}
		// Volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: onCreateDialog runs once per id until removeDialog, while
		// onPrepareDialog runs on every showDialog and fills in the content.
		switch (id) {
		case 2: // track info
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface d, int which) {
					showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					showingTrackInfo = false;
				}
            };
            builder.setPositiveButton(android.R.string.ok, okListener);
            builder.setOnCancelListener(cancelListener);
            return builder.create();
		case 3: // getting track info
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and drops the dialog, so a
					// later showDialog(3) creates it again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is forced into the toolbar with its own icon when enabled, and removed
        // otherwise.
        if (shareMenuEnabled) {
        	MenuItem shareMenuOption = menu.findItem(R.id.share);
        	if (shareMenuOption != null) {
        		shareMenuOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (shareMenuOption != null) {
        			shareMenuOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareMenuOption.setIcon(R.drawable.ic_share_black_24dp);
        		}
        	}
        }
        else {
        	menu.removeItem(R.id.share);
        }
		// The refresh item is kept only when the playlist can be refreshed; its reference is what
		// show and hide refresh progress act on. A progress request that came before the menu
		// existed is applied here.
		if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)	{
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
	protected void onDestroy() {
		// Stops any metadata fetch so its result is not delivered to a destroyed activity, and
		// drops the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        int itemId = item.getItemId();
        // returnValue stays false for items that are not handled here, and the superclass is then
        // asked.
        switch (itemId) {
	        case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					returnValue = true;
				}
				break;
	        case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					returnValue = true;
				}
				break;
	        case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					returnValue = true;
				}
				break;
	    	case R.id.goto_current_track:
	    		// Opens the episode screen for the current track only when the service plays this
	    		// playlist and an index is set; the playlist reaches that screen through the
	    		// manager's static setLoadedPlaylist. The item is reported as handled even when
	    		// only the toast is shown.
	    		if (playlist != null && audioService != null) {
	    			boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    			int currentTrack = playlist.getCurrentIndex();
	    			if (playingThisPlaylist && currentTrack != -1) {
						Intent intent = new Intent(this, Podcast30505_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast30505_PlaylistManager.setLoadedPlaylist(this.playlist);
						startActivity(intent);
						returnValue = true;
	    			}
	    		}
	    		if (! returnValue) {
					Toast.makeText(Podcast30505.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		}
	    		returnValue = true;
	    		break;
	    	case R.id.refresh:
				// The scroll position is saved before expanding so refreshEpisodeList can restore
				// it when the expanded list arrives.
				savePosition();
		        expandPlaylist();
				returnValue = true;
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
	    		break;
            case R.id.share:
				String trackDescription = "";
            	// Prefers the service's now-playing text (ignoring the no_track placeholder) plus
            	// the playing item's uri; otherwise describes the playlist's current item. If both
            	// give nothing, the activity name is used.
            	if (audioService != null && audioService.hasCurrentTrack()) {
        			String audioServiceDescription = audioService.getNowPlayingText();
	                if (audioServiceDescription != null && audioServiceDescription.length() > 0 && ! audioServiceDescription.equals(getString(R.string.no_track))) {
	                    trackDescription = getString(R.string.listening_to, audioServiceDescription);
	                }
	                AudioItem playingItem = audioService.getCurrentItem();
	            	if (playingItem != null) {
	                    if (trackDescription.length() > 0) {
	                    	trackDescription += " ";
	                    }
	                    trackDescription += playingItem.uri;
	            	}
            	}
            	else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            	AudioItem currentTrack = playlist.getCurrentItem();
	            	trackDescription = describeTrack(currentTrack);
            	}
		    	if (trackDescription.length() == 0) {
		    		trackDescription = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
		    	}
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
	            startActivity(shareIntent);
                returnValue = true;
            	break;
	    	// The shuffle items leave returnValue false, so the superclass also receives them.
	    	case R.id.shuffle_mode_on: {
	    		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	    		if (playlist != null) {
	    			playlist.shuffleMode = shuffleMode;
	    		}
				break;
	    	}
	    	case R.id.shuffle_mode_off: {
	    		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    		if (playlist != null) {
	    			playlist.shuffleMode = shuffleMode;
	    		}
	    		break;
	    	}
	    	case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				returnValue = true;
	    		break;
	    	case R.id.preferences:
	    		Intent intent = new Intent(this, PodcastPreferences.class);
	    		startActivity(intent);
	    		returnValue = true;
	    		break;
        }
        if (! returnValue) {
			returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
	protected void onPause() {
		super.onPause();
	    // Saves the list scroll position, current track and playback state whenever the screen
	    // loses focus.
	    savePosition();
	    retainingInstance = false;
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five sections (title aside) is shown with its heading and divider line when
		// its text is non-empty, and all three views are hidden otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its text;
						// scrolling earlier would have no height to scroll into.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				boolean isLive = item.type.isLiveStream();
				if (isLive) {
					if (isNewBadHtml(item.uri)) {
						MetadataTask task = new MetadataTask(new Podcast30505TrackResultListener(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else if (handler != null) {
						handler.post(new Podcast30505ShowTrackInfoRunnable(this, item));
					}
				}
				else {
					TrackInfoListener callback = new Podcast30505TrackInfoLoadListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name; example:
                            // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            if (folder != null && ! "".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new ErrorToastRunnable(this));
							}
						}
					}
					else {
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else {
				// nothing to fetch, dismiss the progress dialog
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is visible only while the service plays this playlist and a
		// current index exists.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean playingThisPlaylist = false;
			int currentTrack = -1;
			if (playlist != null && audioService != null) {
    			playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			currentTrack = playlist.getCurrentIndex();
			}
			item.setVisible(playingThisPlaylist && currentTrack != -1);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound kinds chosen in setRingtoneWithPermission, and the
		// track index comes from pendingRequestType. A denied or empty result applies nothing, and
		// the pending state is cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	applyRingtoneSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	applyRingtoneSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	applyRingtoneSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				 break;
			}
		}
    	pendingRequestCode = -1;
    	pendingRequestType = -1;
	}

    @Override
	protected void onRestart() {
		super.onRestart();
		// On returning to the screen, an expanded playlist is expanded again and a saved one is
		// reloaded if at most one day old.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast30505_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys must match the ones read in onCreate. The scroll offset is read from the live
		// dialog view only while track info is shown.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onStart() {
		super.onStart();

        // The default play mode is read again on every start so changes made in the preferences
        // screen take effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
		// AudioService is bound with a START intent, and bindRequested blocks a second bind until
		// onStop.
		if (! audioBound) {
			if (! bindRequested) {
				bindRequested = true;
				Intent startIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. When the activity is still bound, only the cache files are selected and merged
		// again.
		if (! cacheBound) {
			if (! cacheStarted) {
				cacheStarted = true;
				Intent cacheIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(cacheIntent);
		        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else if (audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
	        audioCacheService.mergeFile("Podcast30505_cache.dat");
		}

		// Receivers are registered with LocalBroadcastManager, so they only see broadcasts sent
		// within this app process.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

	}

    @Override
	protected void onStop() {
	    super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable) {
			if (! Podcast30505_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}

		// The adapter's cache snapshot is cleared before the cache service reference is dropped
		// below; the cache is saved through the static helper while the reference is still held.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot(null);
		}
		AudioCacheService.saveCache(this, audioCacheService);

		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are dropped so they are looked up fresh after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int baseColor, int alternateTextColor) {
		// A base color of -1 is ignored and the previous toolbar color kept.
		if (baseColor != -1) {
			toolbarColor = baseColor;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Receives the result broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both SetRingtoneService results are matched by action and otherwise left without
			// handling.
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the broadcasts of AudioCacheService and refreshes the episode list when the cache changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any status change redraws the list so download state markers follow the cache.
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
				// The deletion toast appears only for uris that belong to this playlist.
				String uri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast30505.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				// Only loads of the two cache files selected in onStart or the cache connection
				// trigger a new reconciliation and a redraw.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30505_cache.dat"))) {
					if (refreshTask != null) {
						refreshTask.cancel(true);
					}
					refreshTask = new PlaylistRefreshTask();
					if (refreshTask != null) {
						refreshTask.execute();
					}
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast30505.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives the broadcasts of AudioService while it plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service is playing another playlist or is not
			// bound.
			if (! isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar's maximum is taken from the service's duration on every position
				// update, and a missing position extra counts as 0.
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null) {
					int seek_position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seek_position);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatMillis(seek_position));
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the broadcasts of the playlist manager and applies loaded or expanded playlists.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// isPlaying is computed before the playlist is replaced, so it compares the service
			// with the old playlist's id. getShuffleMode is also read before the swap, so the new
			// playlist keeps the old shuffle mode while repeat is reset to OFF.
			if ("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast30505_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshEpisodeList();
	    			// A loaded playlist is written back to file right away; the expanded case
	    			// skips this because the expand request already asks the manager to save.
	    			savePlaylistToFile();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist could be loaded - expand it from the resources
				expandPlaylist();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast30505_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshEpisodeList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusText = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
				// The status extra is parsed with PlaylistStatus.valueOf; only an expansion error
				// changes the screen, by ending the refresh progress.
				PlaylistStatus playlistStatus = playlistStatusText != null ? PlaylistStatus.valueOf(playlistStatusText) : null;
				if (playlistStatus != null) {
					switch (playlistStatus) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

    /**
     * Background task that brings the cache states of the playlist's tracks up to date.
     */
	final class PlaylistRefreshTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs on a background thread and reconciles each track's cache entry. Entries marked
		 * cached whose file is missing become uncached, DOWNLOADED entries become cached or are
		 * reset to NONE depending on whether the file exists, and QUEUED entries restart their
		 * download when allowed. Playing or streaming markers left on tracks other than the
		 * service's current one become STOPPED.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean updated = false;
			// The cache service is copied to a local so the whole loop uses one reference even if
			// the field changes meanwhile.
			AudioCacheService audioCacheService = Podcast30505.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				boolean cachingEnabled = StorageUtils.isExternalStorageAvailable();
				boolean cacheCleanupEnabled = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	                // When the service plays another playlist, tracks are compared with
	                // AudioItem.empty() instead of the service's current item.
	                AudioItem audioItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = playlist.size();
					// The loop checks isCancelled on every track so a newer refresh or onStop can
					// stop it early.
					for (int trackIndex = 0; trackIndex < numTracks && ! isCancelled() ; ++trackIndex) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String audioFileUri = item.uri;
				        	boolean isPlayingTrack = item.isSameAs(audioItem);
				        	if (audioCacheService.isInMap(audioFileUri)) {
				        		CacheItem cacheItem = audioCacheService.getCacheItem(audioFileUri);
				        		if (cacheItem.cached) {
				        			boolean fileExists = cachingEnabled && (fileExists(cacheItem.fileName));
				        			if (! fileExists) {
				        				audioCacheService.setCached(audioFileUri, false);
				        				updated = true;
				        			}
				        		}
				        		else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				        			boolean fileExists = cachingEnabled && (fileExists(cacheItem.fileName));
				        			if (fileExists) {
				        				audioCacheService.setCached(audioFileUri, true);
				        			}
				        			else {
				        				audioCacheService.setStatus(audioFileUri, CacheItem.CacheState.NONE);
				        			}
				        			updated = true;
				        		}
				        		CacheItem.CacheState state = cacheItem.state;
				        		if (cacheCleanupEnabled && state == CacheItem.CacheState.QUEUED) {
				        			if (item.isDownloadable() && ! item.type.isLiveStream()) {
				        				audioCacheService.download(item.uri, false);
				        			}
				        		}
				        		else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
				        			if (! playingThisPlaylist || ! isPlayingTrack) {
				        				audioCacheService.setStatus(audioFileUri, CacheItem.CacheState.STOPPED);
				        				updated = true;
				        			}
				        		}
				        	}
							// The track the service is playing gets its live state: streaming or
							// playing, or paused. In any other service state the track is left as
							// it is.
							if (playingThisPlaylist && isPlayingTrack) {
								CacheItem.CacheState state;
				        		if (audioService.isPlaying()) {
				        			state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
				        		}
				        		else if (audioService.isPaused()) {
				        			state = CacheItem.CacheState.PAUSED;
				        		}
				        		else {
				        			continue;
				        		}
        						audioCacheService.setStatus(audioFileUri, state);
        						updated = true;
							}
						}
					}
				}
				else {
					// Without a bound AudioService, only the file checks are done and no playback
					// states are touched.
					int numTracks = playlist.size();
					for (int trackIndex = 0 ; trackIndex < numTracks && ! isCancelled() ; ++trackIndex) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String audioFileUri = item.uri;
				        	if (audioCacheService.isInMap(audioFileUri)) {
				        		CacheItem cacheSnapshotItem = audioCacheService.getCacheItem(audioFileUri);
				        		if (cacheSnapshotItem.cached) {
				        			boolean fileExists = cachingEnabled && (fileExists(cacheSnapshotItem.fileName));
				        			if (! fileExists) {
				        				audioCacheService.setCached(audioFileUri, false);
				        				updated = true;
				        			}
				        		}
				        		else if (cacheSnapshotItem.state == CacheItem.CacheState.DOWNLOADED) {
				        			boolean fileExists = cachingEnabled && (fileExists(cacheSnapshotItem.fileName));
				        			if (fileExists) {
				        				audioCacheService.setCached(audioFileUri, true);
				        			}
				        			else {
				        				audioCacheService.setStatus(audioFileUri, CacheItem.CacheState.NONE);
				        			}
				        			updated = true;
				        		}
				        	}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService cache = audioCacheService;
			}
			// Reports whether any entry changed; onPostExecute redraws the list only then, and
			// only if the task was not cancelled.
			return new Boolean(updated);
		}
		@Override
		protected void onPostExecute(Boolean updated) {
			if (! isCancelled() && updated && recyclerView != null) {
	            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			}
		}
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Start playing a track:
	 *
	 * 1. Copy the playlist into AudioService
	 * 2. Instruct AudioService to play the track
	 *
	 * @param position
	 */
	private void playTrack(int position) {
		// The playlist index is set even when nothing can be played. The item is taken from the
		// adapter, so with no adapter or no bound service no play request is sent.
		if (playlist != null) {
        	playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? adapter.getItem(position) : null;
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", position);
			// Playback resumes from the stored progress for the uri when it is 0 or more; a
			// negative value adds no SEEK_TO extra.
			if (audioCacheService != null) {
				// resume from the position stored in the cache
		        int seekPosition = audioCacheService.getDownloadProgress(currentItem.uri);
				if (seekPosition >= 0) {
					playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
				}
			}
			startService(playIntent);

			trackTitleView = null;
			// The play intent doubles as the bind intent when the service is not bound yet, and
			// bindRequested keeps onStart from binding again.
			if (! audioBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Sets up the intent and calls the SetRingtoneService helper to actually
	 * apply the sound.
	 *
	 * @param trackPosition
	 * @param ringtoneType
	 */
	private void applyRingtoneSound(final int trackPosition, final int ringtoneType) {
		// Setting a sound needs mounted external storage, and live streams are refused with a
		// toast.
		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		if (playlist != null) {
			// Get the AudioItem that the user clicked on and start SetRingtoneService with the ringtone type
			final AudioItem audioItem = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				else {
					boolean showToast = false;
					// A ringtone is refused on devices without a phone radio, or when no
					// TelephonyManager is available; notification and alarm sounds are allowed
					// there.
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
						showToast = false;
					}
					else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						showToast = true;
					}
					if (showToast) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The item and the playlist folder are passed so SetRingtoneService can find
					// the audio file and apply it as the given type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

    private void expandPlaylist() {
    	// The manager receives, through setLoadedPlaylist, a playlist carrying the id, modes and
    	// detail screen but no tracks added here, and fills it from the four resource arrays given
    	// as extras. The id must match the one in onCreate so isSamePlaylist recognises it, and
    	// the expanded result is saved to the JSON file and announced with PLAYLIST_EXPANDED.
    	Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30505_PlaylistManager.class);
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.id = "Podcast30505/podcast_playlist_648057_381207_30505";
    	builder.origin = Playlist.PlaylistOrigin.MANUAL;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = Playlist.RepeatMode.OFF;
    	builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30505_Episode";
    	Podcast30505_PlaylistManager.setLoadedPlaylist(builder.build());
    	intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30505_track_files);
    	intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30505_track_titles);
    	intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30505_track_descriptions);
    	intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30505_track_types);
    	intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30505_playlist.json");
    	intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	showRefreshProgress();
    }

	/**
	 * The adapter is created on the first call and updated afterwards. The list then scrolls to
	 * the row saved by savePosition, or row 0 if none was saved.
	 */
	private void refreshEpisodeList() {
    	if (recyclerView == null) {
    		return;
    	}
		if (recyclerView.getAdapter() == null) {
			// No Adapter is attached yet, so we need to create one
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30505));
		}
		else {
			// Adapter was already created, so we can refresh the data
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSnapshot(audioCacheService);
				}
			}
		}
		SharedPreferences   prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0); // restore position in scroll list
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A waiting autoplay starts only when the service is stopped, or paused on another
		// playlist; the request is consumed whether or not it started.
		if (playlist != null && audioService != null) {
			// start a requested autoplay unless the service is busy with this playlist
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !playingThisPlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoplayPending = false;
			}
			else if (autoplayPending) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused() && !playingThisPlaylist))) {
					playTrack(0); // start the music
				}
				autoplayPending = false;
			}
		}
	}
	
	/**
	 * The shuffle mode comes from the local playlist when present, then from the service, and is
	 * SEQUENTIAL otherwise.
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
	
	private void savePosition() {
	    //
	    // save the scroll position so we can restore when user goes Back
	    //
	    if (layoutManager != null) {
		    // The first fully visible row is saved, or row 0 when none is fully visible; the
		    // playlist's playback state and current index are stored with it.
		    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if (index == -1) {
		        index = 0;
		    }
		    SharedPreferences   prefs = getPreferences(MODE_PRIVATE);
		    if (prefs != null) {
		        SharedPreferences.Editor edit = prefs.edit();
		        if (edit != null) {
		            edit.putInt("listIndex", index);
	                if (playlist != null) {
	                    edit.putString("playerState", playlist.playbackState.name());
	                    edit.putInt("currentTrack", playlist.getCurrentIndex());
	                }
		            edit.commit();
		        }
		    }
	    }
	}

	/**
	 * True only when the service is bound and holds a playlist with this playlist's id.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Before Android 6.0 (M) no separate grant is needed to write system settings.
		boolean canWriteSettings = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
		if (! canWriteSettings) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * When the menu is not built yet, progressActive records the request so onCreateOptionsMenu
	 * can show the progress later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else {
			// the menu is not ready yet, show the progress once it is
			progressActive = true;
		}
	}

	/**
	 * Clears any progress request still pending for a menu that is not built yet.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}
	
	private void savePlaylistToFile() {
    	Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.action.SAVE", null, this, Podcast30505_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30505_playlist.json");
		// The manager picks up the playlist from the static field, so it must be set before the
		// SAVE request is started.
		Podcast30505_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onEpisodeClick(int trackIndex) {
		// Negative indexes are ignored. The playlist reaches the episode screen through the
		// manager's static field, and the screen opens only after the interstitial ad step.
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast30505_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast30505_PlaylistManager.setLoadedPlaylist(this.playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int track) {
		// Each entry's group is the action for onContextItemSelected and its item id the track
		// index. Without a bound cache service only info and share are offered.
		if (playlist == null || !playlist.isValidIndex(track)) {
			return;
		}
		AudioItem item = playlist.getItem(track);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			boolean trackIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
			// if the file is downloadable and hasn't been downloaded, offer to download it.
			if (item != null && item.isDownloadable() && ! item.isLocalFile() && ! audioCacheService.isCached(item.uri)) {
				// first, if downloads are enabled, offer them as menu items
				if (downloadsEnabled) {
					String audioFileUri = item.uri;
					boolean canBeDownloaded = false;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getStatus(audioFileUri);
						canBeDownloaded = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					}
					if (canBeDownloaded) {
				    	if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
				    		menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
				    	}
						menu.add(12, track, 0, R.string.audio_context_menu_download);
					}
				}
				//
				// if the file is being downloaded, offer to cancel the download
				//
		        String audioFileUri = item.uri;
		        boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(audioFileUri) == CacheItem.CacheState.DOWNLOADING;
				if (isDownloading) {
					menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
				}
				// if the file is neither downloaded nor in use, offer to stream it
				boolean shouldOfferStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState trackState = audioCacheService.getStatus(item.uri);
			        // Streaming is offered unless the track is already streaming, downloading,
			        // downloaded or playing.
			        shouldOfferStream = trackState != CacheItem.CacheState.STREAMING && trackState != CacheItem.CacheState.DOWNLOADING && trackState != CacheItem.CacheState.DOWNLOADED && trackState != CacheItem.CacheState.PLAYING;
				}
		        if (shouldOfferStream) {
			    	menu.add(14, track, 0, R.string.audio_context_menu_stream);
		        }
		        // if the file is playing, offer to pause or stop it. If it has a saved position, offer to restart it
				if (trackIsPlaying && audioService.isPlaying()) {
					menu.add(16, track, 0, R.string.audio_context_menu_pause);
				}
				// Stop is offered while this track plays or is paused, and restart needs a
				// position past 0. For other tracks, restart appears when stored progress exists.
				if (trackIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, track, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, track, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getDownloadProgress(item.uri) > 0) {
					menu.add(18, track, 0, R.string.audio_context_menu_rewind);
				}
			}
			else {
				// File is cached, local or not downloadable
		        AudioService.PlaybackState trackState = playlist.playbackState;
		        if (! trackIsPlaying || trackState != AudioService.PlaybackState.Playing) {
			    	menu.add(15, track, 0, R.string.audio_context_menu_play);
		        }
				if (trackIsPlaying) {
					if (trackState == AudioService.PlaybackState.Playing || trackState == AudioService.PlaybackState.Preparing) {
						menu.add(16, track, 0, R.string.audio_context_menu_pause);
					}
					if (trackState != AudioService.PlaybackState.Stopped) {
						menu.add(17, track, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(18, track, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getDownloadProgress(item.uri) > 0) {
					menu.add(18, track, 0, R.string.audio_context_menu_rewind);
				}
				if (item != null && audioCacheService.isCached(item.uri)) {
					menu.add(19, track, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		menu.add(6, track, 0, R.string.audio_context_menu_track_info);
		if (shareEnabled) {
			menu.add(4, track, 0, R.string.audio_context_menu_share);
		}
	}
}
