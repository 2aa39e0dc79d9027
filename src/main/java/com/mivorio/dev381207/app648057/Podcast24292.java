/*
 * Shows one podcast's episode list in a RecyclerView and drives playback and downloads for it
 * through two bound services: AudioService plays tracks and AudioCacheService stores downloaded
 * copies. The playlist comes from one of two places. It is either built straight from resource
 * arrays, or it is loaded or expanded into a JSON file by the Podcast24292_PlaylistManager
 * service, which answers with local broadcasts. onStart binds both services and registers four
 * broadcast receivers, and onStop undoes all of it, so every callback that touches a service must
 * allow for a null field. Context-menu group ids select per-episode actions in
 * onContextItemSelected. Managed dialogs fetch and show track metadata, and a permission chain
 * sets an episode as a ringtone, notification or alarm sound.
 */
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
 * Acts as click listener for the player buttons, episode listener and context-menu builder for
 * PlaylistAdapter. The fields below are shared between the service connections, the receivers and
 * the CacheSyncTask background thread.
 */
public class Podcast24292 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares it; when false, onCreateItemContextMenu
	 * leaves out the download and download-and-play entries (groups 12 and 11).
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * Static helper consulted only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Id given to every playlist this activity builds, whether from resources or for expansion.
	 */
	private static final String _thisClass_PLAYLIST_KEY = "Podcast24292/podcast_playlist_648057_381207_24292";
	/**
	 * Keys written by savePreferencesState into this activity's private preferences; refreshList
	 * reads the list index back to restore the scroll position.
	 */
	private static final String _thisClass_LIST_INDEX_PREF = "listIndex";
	private static final String _thisClass_PLAYER_STATE_PREF = "playerState";
	private static final String _thisClass_CURRENT_TRACK_PREF = "currentTrack";
	/**
	 * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle: 2 shows the
	 * fetched info, 3 is the indeterminate progress shown while the fetch runs.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	/**
	 * Request codes passed both to requestPermissions and kept in pendingPermissionRequest;
	 * onRequestPermissionsResult maps each back to its RingtoneManager type.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * chain.
	 */
	private static final int PERMISSION_REQUEST_SETTINGS_PERMISSION = 50;
	/**
	 * Resolved once in onCreate while still -1; used to name the activity in share text when no
	 * track text exists.
	 */
	int activityId = -1;
	/**
	 * Request code and playlist index of a ringtone-style action waiting for a permission answer;
	 * -1 in either means nothing is pending, and every deny, cancel or result path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	private int savedPosition = -536870913;
	private int savedDuration = -536870913;
	/**
	 * audioServiceBound is set by onServiceConnected; audioServiceStarted is set as soon as a bind
	 * is requested. Either one stops onStart and playTrack from binding twice and makes onStop
	 * unbind.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	/**
	 * Same pair for the cache service: cacheBindRequested is set when the bind is requested,
	 * cacheBound when it connects.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Gate the context-menu groups 1, 2 and 3 in onContextItemSelected; while false those groups
	 * fall through to return true without acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Controls both the share entry in the item context menu and the handling of group 4.
	 */
	private boolean shareEnabled = true;
	/**
	 * Chooses in onCreateOptionsMenu whether the share item stays as an always-shown action or is
	 * removed.
	 */
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Built with no looper argument, so it posts to the thread that constructed the activity;
	 * showTrackInfo relies on it to touch dialogs from listener callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Keeps the last swatch reported by onToolbarSwatchReady; -1 reports leave it unchanged.
	 */
	private int toolbarSwatch;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private CacheSnapshot cacheSource;
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType streamingType = PlayerType.STREAM;
	/**
	 * Copy of the text last put in the title view, kept even when the view is missing so
	 * onSaveInstanceState can store it and onCreate can put it back.
	 */
	private String statusText;
	/**
	 * Views found lazily on first use; onStop nulls titleView and seekBar so the next use looks
	 * them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private View trackInfoView;
	/**
	 * Set only when the menu keeps its refresh item; while null, showRefreshProgress records the
	 * request in refreshProgressActive instead of expanding the item.
	 */
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Contents and scroll offset of the track info dialog, filled by showTrackInfo and saved and
	 * restored across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; saved as a parcelable under "GettingTrackInfo" and cleared
	 * once the result is shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml; a live stream whose uri equals it gets no metadata fetch. It is saved
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
	 * fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed by the
	 * first of onServiceConnected or refreshList that finds both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests playback of track 0 when set; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Records that refresh progress was asked for before a refresh menu item existed, so
	 * onCreateOptionsMenu starts it.
	 */
	private boolean refreshProgressActive;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * On connect, this either adopts the service's copy of the same playlist or hands the service
	 * ours. It then resyncs cache states and runs any autoplay request.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			final ServiceBinder serviceBinder = (ServiceBinder)service;
			// The instance comes out of the binder's reference and may be null, so the block below
			// checks it before use.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			audioServiceBound = true;
			if ((playlist != null) && (audioService != null))
			{
				final Playlist temp = audioService.getPlaylist();
				if ((temp != null) && (temp.size() != 0))
				{
					// When the service is already playing this playlist, its copy replaces ours.
					// The current index and playback state then match what is really playing, and
					// the adapter is switched to the same object.
					if (playlist.isSamePlaylist(temp))
					{
						playlist = temp;
						// This activity tags the service with player type 2 wherever it hands over
						// a playlist; the play intents carry the same value.
						audioService.playerType = 2;
						audioService.setActive(true);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(temp);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// The sync task checks audioService, so it is restarted once the service exists,
				// to mark the playing item.
				startCacheSync();
				// An explicit track index takes precedence over the generic pending flag; both
				// requests are cleared once used.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs even without a playlist so onPrepareOptionsMenu can re-evaluate
			// goto_current_track against the new service.
			supportInvalidateOptionsMenu();
		}
		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};
	/**
	 * On connect, this points the cache service at its files, hands it to the adapter and resyncs
	 * cache states; on disconnect it detaches everything.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			final ServiceBinder serviceBinder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected and this podcast's own file merged into it;
			// onStart repeats the same pair when already bound, and the LOADED broadcast reacts to
			// either name.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast24292_cache.dat");
			// Reactivates the service only when it is already playing this playlist.
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheSnapshot(audioCacheService);
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// The adapter loses its snapshot so rows stop reading a disconnected service.
			cacheBound = false;
			cacheSource = null;
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheSnapshot(null);
		}
	};
	/**
	 * Each run flips blinkVisible after applying it, so successive runs alternate the current-time
	 * label between visible and invisible; it does nothing until that view has been found.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and time label from the service, and reposts itself every 1000 ms only
	 * while the service reports playing, so it stops by itself on pause or stop.
	 */
	private Runnable seekProgressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if ((audioService != null) && (seekBar != null))
			{
				final int position = audioService.getCurrentPosition();
				// A position of -1 means the service has none; the bar still receives it but the
				// label shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(seekProgressRunnable, 1000L);
			}
		}
	};

	/**
	 * Builds the play intent used as the AUTOPLAY intent for download-and-play. notificationId is
	 * the request code, so intents for different downloads stay distinct PendingIntents. With
	 * FLAG_IMMUTABLE alone, an existing matching PendingIntent is returned unchanged and keeps its
	 * old extras.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int notificationId)
	{
		final Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
		// The manager's package prefix travels with the intent next to the playlist id.
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast24292_PlaylistManager.getPackagePrefix());
		if (title != null && !title.isEmpty())
			playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", title);
		// A second PendingIntent wraps the manager's load intent for the playlist JSON and rides
		// along as an extra. It gets a fresh request code from IdGenerator.nextId so it is not
		// matched to an earlier load PendingIntent.
		final Intent playlistLoadIntent = Podcast24292_PlaylistManager.createLoadIntent(context, "Podcast24292_playlist.json");
		PendingIntent playlistLoadPending = PendingIntent.getService(context, IdGenerator.nextId(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE);
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", playlistLoadPending);
		return PendingIntent.getService(context, notificationId, playIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Builds the listening_to share text for one item. The title is followed by the non-empty
	 * album, artist and formatted date in parentheses, separated by ", ", and then by the uri. For
	 * example, title "Ep 5", empty album, artist "Host" and no date give "Ep 5 (Host) " plus the
	 * uri. An item without a title uses the uri alone, and a null item yields an empty argument.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				final String album = item.album;
				final String artist = item.artist;
				final String yearString = item.date;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (yearString != null) && (yearString.length() > 0);
				// Parentheses are added only when at least one of the three extra fields is
				// non-empty.
				if (haveAlbum || haveArtist || haveYear)
				{
					title = title + " (";
					if (haveAlbum)
					{
						title = title + album;
						if (haveArtist)
							title = title + ", " + artist;
						if (haveYear)
						{
							// The date string is parsed by DateParser and rendered by DateUtils in
							// the device locale as an abbreviated date.
							final Date date = DateParser.parse(yearString);
							title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else
					{
						if (haveArtist)
						{
							title = title + artist;
							if (haveYear)
							{
								final Date date = DateParser.parse(yearString);
								title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else
						{
							if (haveYear)
							{
								final Date date = DateParser.parse(yearString);
								title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					}
					title = title + ")";
				}
				// The title is non-empty in this branch, so one space always separates it from the
				// uri.
				if (title.length() > 0)
					title = title + " ";
				nowPlaying = title + item.uri;
			}
			else
			{
				final String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the request, then asks for storage write permission. If the system says to show a
	 * rationale, a confirm dialog goes first. Once the permission is already granted, the sound is
	 * set at once and the pending pair cleared. Otherwise the answer arrives in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, final int index)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored request code, which equals requestCode
									// because both were set on entry.
									ActivityCompat.requestPermissions(Podcast24292.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
									break;
								// Cancel and any other button clear the pending pair, so a later
								// permission result finds nothing to act on.
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionRequest = -1;
									pendingPermissionItem = -1;
									break;
								default:
									pendingPermissionRequest = -1;
									pendingPermissionItem = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
		}
		else
		{
			// Permission already held: the request code picks the RingtoneManager type; an unknown
			// code sets nothing but still clears the pending pair.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_SET_RINGTONE:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_SET_NOTIFICATION:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_SET_ALARM:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the manager service to load the playlist JSON, passing maxAge in milliseconds;
	 * PlaylistManagerReceiver handles the LOADED, NOT_LOADED and ERROR answers.
	 */
	private void loadPlaylist(final long maxAge)
	{
		final Intent loadIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.action.LOAD", null, this, Podcast24292_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24292_playlist.json");
		loadIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Entry point for the metadata listeners. The pending state is cleared at once, and the dialog
	 * work is posted through handler to run on the activity's thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo result)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						// The progress dialog is removed before the info dialog opens, so only one
						// of them is visible.
						removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						// The empty result is compared by reference to StreamInfo.empty().
						// Without a result, only title and description are shown. With one, the
						// stream title follows the item title after a blank line, and the server
						// figures fill the shoutcast section.
						if ((result == null) || (result == StreamInfo.empty()))
						{
							trackInfoTitle = item.title;
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
						}
						else
						{
							// Builds the shoutcast section as five lines joined by the platform
							// line separator, with no trailing one: online or offline (status 0
							// means offline), current and unique listeners, peak, maximum and
							// bitrate.
							final String newline = System.getProperty("line.separator");
							String temp = result.getSongTitle();
							if (temp.length() > 0)
								trackInfoTitle = item.title + newline + newline + result.getSongTitle();
							else
								trackInfoTitle = item.title;
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							temp = getString((result.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline;
							temp += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
							temp += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
							temp += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
							temp += getString(R.string.metadata_bitrate, result.bitrate);
							trackInfoShoutcast = temp;
						}
						// Scroll is reset and showingTrackInfo set before showDialog, because
						// onPrepareDialog fills the views only while that flag is true.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG_ID);
						isNewHtml(item.uri);
					}
				});
		}
	}

	/**
	 * The track info listeners call these three around filling the fields: the fetch is
	 * forgotten, the dialog starts at the top, and no item is pending any more.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
	}

	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog()
	{
		pendingTrackInfoItem = null;
	}

	/**
	 * Applies the mode to the service and the playlist. It then stores the enum name under
	 * "REPEAT_MODE" in the shared SoundBoardActivity preferences, using a synchronous commit. A
	 * null or empty message shows no toast, which is how the options-menu choices call it.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		final SharedPreferences appPrefs = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", MODE_PRIVATE);
		if (appPrefs != null)
		{
			final SharedPreferences.Editor ed = appPrefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			if ((message != null) && (message.length() > 0))
			{
				// One Toast is reused, so repeated taps replace its text instead of queueing new
				// toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	/**
	 * The playlist's mode wins, then the service's, and SEQUENTIAL applies when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Both buttons share one click listener that tells them apart by which. Dismissing by back or
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		(new AlertDialog.Builder(this))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	/**
	 * False for a null service or a null or empty name; otherwise the service turns the name into
	 * a path, which is checked on disk.
	 */
	private boolean cacheFileExists(final AudioCacheService service, final String filePath)
	{
		return (service != null) && (filePath != null) && (filePath.length() > 0) && new File(service.getFilePath(filePath)).exists();
	}
	/**
	 * False for null, and false for the uri recorded as lastBadHtml, which makes the live-stream
	 * info fetch show only title and description.
	 */
	private boolean isNewHtml(final String html)
	{
		return ((html != null) && (!html.equals(lastBadHtml)));
	}
	private void setTrackTitle(final String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	/**
	 * On API 23 and later, writing system settings needs a special grant checked with
	 * Settings.System.canWrite; earlier releases need none.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	/**
	 * Stores the pending pair and asks for confirmation. OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult continues with the storage
	 * permission step if the grant was given.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int index)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionItem = index;
		final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(final DialogInterface dialog, final int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
							startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
					}
				}
			};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
			};
		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}

	/*
	*  Hands the service the current playlist if it plays the same one,
	*  keeping its current track where possible.
	*/
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			final Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				// Called on the class before the playlists are compared.
				Playlist.prepare();
				// When the service's playlist is not the same as the field playlist, the new one
				// is handed over only if it has the same identity as the service's. Its current
				// index is then rebuilt from what the service is really playing.
				if (!oldPlaylist.sameAs(playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only while it still points at the service's current
					// item. Otherwise the item is searched in the new playlist, first by item and
					// then by uri. For example, if the service plays uri U and the new list has U
					// at index 5, index 5 becomes current.
					if ((currentIndex == -1) || (!AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index alone.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The service's playback state is copied so rows and the context menu show what
				// the player is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist, in which case the new one is handed
			// over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Makes index current and takes the item from the adapter. It hands the playlist to the
	 * service and starts playback with a play intent. The cache's stored progress for the uri
	 * becomes SEEK_TO when it is 0 or more. Nothing is sent without an adapter item or a service.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem track = null;
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			track = adapter.getItem(index);
		if ((track != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				final int resumePoint = audioCacheService.getDownloadProgress(track.uri);
				if (resumePoint >= 0)
					playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", resumePoint);
			}
			startService(playIntent);
			// Dropping the cached view makes setTrackTitle look it up again.
			titleView = null;
			// The play intent doubles as the bind intent when no binding exists yet.
			if (!audioServiceBound)
			{
				audioServiceStarted = true;
				bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}
	// type is a RingtoneManager type: ringtone, notification or alarm
	private void setTrackAsSound(final int index, final int type)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage
		// the request is refused with a toast.
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null)
			{
				// Live streams can't become a sound file and are refused.
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				// A missing TelephonyManager counts as having a phone. Only a device reporting
				// PHONE_TYPE_NONE refuses ringtones, while notification and alarm sounds are still
				// allowed.
				final boolean hasPhone = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
				if (!hasPhone && (type == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// SetRingtoneService does the work from the item, the playlist folder and the
				// type; its broadcasts reach SetRingtoneReceiver.
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException, so
	 * callers must pass one of those three.
	 */
	private String soundTypeName(final int type)
	{
		int typeResId;
		if (type == RingtoneManager.TYPE_RINGTONE)
			typeResId = R.string.ringtone;
		else if (type == RingtoneManager.TYPE_NOTIFICATION)
			typeResId = R.string.notification_sound;
		else if (type == RingtoneManager.TYPE_ALARM)
			typeResId = R.string.alarm_sound;
		else
			throw new IllegalArgumentException("Invalid type: " + type);
		return getString(typeResId);
	}
	/**
	 * Yields "podcast_event".
	 */
	private static String buildAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built without tracks as the manager's current playlist. It then asks
	 * the manager to EXPAND the four resource arrays into the playlist JSON and save it. Progress
	 * is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void refreshPlaylistFromResources()
	{
		final Intent expandIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24292_PlaylistManager.class);
		final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.id = _thisClass_PLAYLIST_KEY;
		pb.origin = Playlist.PlaylistOrigin.MANUAL;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24292_Episode";
		Podcast24292_PlaylistManager.setCurrentPlaylist(pb.build());
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24292_track_files);
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24292_track_titles);
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24292_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24292_track_types);
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24292_playlist.json");
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * The field playlist is published to the manager before the SAVE intent starts, the same order
	 * used for EXPAND.
	 */
	private void savePlaylist()
	{
		final Intent saveIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.action.SAVE", null, this, Podcast24292_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24292_playlist.json");
		Podcast24292_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Each call cancels the earlier task, starts a new one and replaces the stored reference.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	/**
	 * Updates the player views from AudioService broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent receivedIntent)
		{
			final String action = receivedIntent.getAction();
			/*
			*  Control panel is only visible when we are playing the currently displayed playlist.
			*/
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action))
			{
				receivedIntent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				receivedIntent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				// A state change redraws every row, since any row may show the playing state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action))
			{
				// The service is non-null here because isPlayingThisPlaylist checked it; the bar's
				// maximum is refreshed from the service duration before the new position is
				// applied.
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					final int seekPosition = receivedIntent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action))
			{
				// The error replaces the title text and becomes statusText, so it also survives
				// recreation.
				final String errorMessage = receivedIntent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	/**
	 * Keeps the list and toasts in step with cache service broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent receivedIntent)
		{
			final String action = receivedIntent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Any download status change redraws all rows.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if (("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				final String fromUri = receivedIntent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
					playlist.indexOfUri(fromUri);
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = receivedIntent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				// A deletion toast appears only when the uri belongs to this playlist.
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null) && (playlist.indexOfUri(fromUri) != -1))
					Toast.makeText(Podcast24292.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = receivedIntent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				// Reacts only to the two cache files selected on connect; a fresh sync is started
				// because the cached flags may no longer match the files.
				if ((filename != null) && ((filename.equals("audio_cache.dat")) || (filename.equals("Podcast24292_cache.dat"))))
				{
					startCacheSync();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action))
			{
				final String errorMessage = receivedIntent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				// Cache errors surface as a long toast only when a non-empty message came with
				// them.
				if ((errorMessage != null) && (errorMessage.length() > 0))
					Toast.makeText(Podcast24292.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Registered in onStart for the two SetRingtoneService actions; neither answer changes any
	 * state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent receivedIntent)
		{
			final String action = receivedIntent.getAction();
			if (!"com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action);
		}
	}
	/**
	 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist,
	 * reset repeat to OFF and keep the present shuffle mode. They then sync the service and
	 * rebuild the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent receivedIntent)
		{
			final String action = receivedIntent.getAction();
			if ("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the field is replaced: true when the service has no playlist or
				// is playing the old copy of this one, so the new copy is handed over below.
				final boolean playNewPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still in the field, so its shuffle mode carries
				// over to the new one.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Podcast24292_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// Only the loaded playlist is saved back here; an expansion asked the manager
					// to save with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (playNewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No playlist was loaded. Expand builtin resources data.
				refreshPlaylistFromResources();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean playNewPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Podcast24292_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (playNewPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Progress is hidden even when the manager produced no playlist.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = receivedIntent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// contain.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only an expanding failure ends the refresh progress; load and save
						// failures change nothing here.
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
	 * Opens the episode detail for the tapped index; negative positions are ignored.
	 */
	@Override
	public final void onEpisodeClick(final int position)
	{
		if (position < 0)
			return;
		Intent intent = new Intent(this, Podcast24292_Episode.class);
		// CLEAR_TOP reuses an episode screen already in the task and drops screens above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The detail screen is given this playlist through the manager before launch.
		Podcast24292_PlaylistManager.setCurrentPlaylist(playlist);
		// The launch is wrapped in an ActivityLauncher and handed to AdLoader.showInterstitial.
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the per-episode menu. The item id is the position and the group id is the action that
	 * onContextItemSelected runs: 11 download and play, 12 download, 13 cancel, 14 stream, 15
	 * play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 info, 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null)
			{
				boolean isCurrent = true;
				// First branch: a remote downloadable item not yet cached. Cached items, local
				// files and non-downloadable items take the else branch.
				if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
				{
					if (showDownloadOptions)
					{
						CacheItem.CacheState state;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also held back while it streams.
						final boolean canDownload = (audioCacheService != null) && ((state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED)
							&& (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
						if (canDownload)
						{
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if ((audioCacheService != null) && (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING))
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					CacheItem.CacheState state;
					// Streaming is offered unless the item already streams, downloads, is
					// downloaded or plays; a queued item can still be streamed.
					final boolean canStream = (audioCacheService != null) && ((state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING)
						&& (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
					if (canStream)
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					// isCurrent requires the service to play this playlist with this position as
					// current, which also guarantees audioService is non-null in the checks that
					// follow.
					if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
						isCurrent = false;
					if (isCurrent && audioService.isPlaying())
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getCurrentPosition() > 0))
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getDownloadProgress(item.uri) > 0)
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
						isCurrent = false;
					// The state comes from the playlist's copy, which syncServicePlaylist takes
					// from the service.
					final AudioService.PlaybackState playerState = playlist.playbackState;
					// Play is listed unless this item is current and Playing. A Preparing item
					// therefore offers play, pause and stop together.
					if (!isCurrent || (playerState != AudioService.PlaybackState.Playing))
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					if (isCurrent)
					{
						if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing))
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						if (playerState != AudioService.PlaybackState.Stopped)
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getCurrentPosition() > 0))
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					else if (audioCacheService.getDownloadProgress(item.uri) > 0)
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					// Delete appears only for items the cache service reports as cached.
					if ((item != null) && audioCacheService.isCached(item.uri))
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
			// Info and share are added even when the cache service is not bound.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast24292_activity_title);
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int preferredSwatch)
	{
		// -1 means no swatch, and the last good one is kept.
		if (swatch != -1)
			toolbarSwatch = swatch;
	}
	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, and picks the playlist
	 * source. If the manager is already loading or expanding, its broadcasts will deliver the
	 * playlist. If the resources are expandable, the JSON is loaded. Otherwise the playlist is
	 * built from the resource arrays right here.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast24292_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (activityId == -1)
			activityId = ActivityIdResolver.resolve(this);
		// True when the info dialog was showing or a fetch was pending before recreation.
		boolean trackInfoActive;
        if (savedInstanceState != null)
        {
        	trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = trackInfoActive;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrackInfoItem != null)
        		trackInfoActive = true;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        		setTrackTitle(statusText);
        	refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        	trackInfoActive = false;
		final Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation does not request the
		// same track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Podcast24292_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24292_track_types, R.array.Podcast24292_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Normally a cached JSON up to 86400000 ms (one day) old is accepted; a max age of
				// 0 is passed when the info dialog was showing or a fetch was pending.
				loadPlaylist((!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L);
			}
			else
			{
				// The non-expandable case needs no manager round trip: the four resource arrays
				// become the playlist and the list is filled at once.
				final Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.id = _thisClass_PLAYLIST_KEY;
				final Playlist.PlaylistBuilder resourceBuilder = pb.addTracks(this, R.array.Podcast24292_track_files, R.array.Podcast24292_track_titles, R.array.Podcast24292_track_descriptions, R.array.Podcast24292_track_types);
				resourceBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24292_Episode";
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the saved expandable and refresh flags stay; on a fresh start they
			// are recomputed.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24292_track_types, R.array.Podcast24292_track_files);
				refreshNeeded = playlistExpandable;
			}
			// While expanding, progress is requested; with no menu item yet, it is deferred to
			// onCreateOptionsMenu.
			if (Podcast24292_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded when a default display exists.
        if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the banner into the same ad container that onCreate filled.
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the info dialog contents, refresh flags and status text. The dialog's scroll offset is
	 * read from the live view and written only while the dialog shows; otherwise the key is
	 * missing and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null)
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
        	if (trackInfoView != null)
        	{
        		final View scrollView = trackInfoView.findViewById(R.id.scrollview);
        		if (scrollView != null)
        		{
        			trackInfoScrollY = scrollView.getScrollY();
        			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        		}
        	}
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	/**
	 * Keeps share as an always-shown action with its icon when enabled, or removes it. The refresh
	 * item is kept only when refreshNeeded, and progress deferred before the menu existed is
	 * started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class overload that takes the inflater and a flag together with the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	// Without a refresh item yet, the progress is started once the menu is created.
	private void showRefreshProgress()
	{
		// Expanding the action view shows the progress; the deferred flag is cleared because the
		// request is now honoured.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		}
		else
			refreshProgressActive = true;
	}
	/**
	 * The flag is cleared even without a menu item, so a deferred start cannot fire after the
	 * refresh has ended.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgressActive = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// goto_current_track is visible only while the service plays this playlist and it has a
		// current index.
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean hasCurrentTrack = false;
			if ((playlist != null) && (audioService != null))
			{
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrackIndex = playlist.getCurrentIndex();
				if (isSamePlaylist && (currentTrackIndex != -1))
					hasCurrentTrack = true;
			}
			item.setVisible(hasCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items either set result or build an intent that is started at the end. Unhandled
	 * ones go to the base class. Repeat choices pass no message, so they show no toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		Intent intent = null;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			// Opens the detail of the playing episode, or shows a toast when this playlist is not
			// the one playing or has no current index.
			case R.id.goto_current_track:
				boolean gotoTrack = false;
				if ((playlist != null) && (audioService != null))
				{
					final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final int currentTrackIndex = playlist.getCurrentIndex();
					if (isSamePlaylist && (currentTrackIndex != -1))
					{
						gotoTrack = true;
						intent = new Intent(this, Podcast24292_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast24292_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				if (!gotoTrack)
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// Saves the scroll and playback position first, then rebuilds the playlist from
			// resources.
			case R.id.refresh:
				{
					savePreferencesState();
					refreshPlaylistFromResources();
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			// Shuffle choices change only the playlist and leave result false, so the base class
			// also receives the selection.
			case R.id.shuffle_mode_off:
				if (playlist != null)
				{
					playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				break;
			case R.id.shuffle_mode_on:
				if (playlist != null)
				{
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				}
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			// Share text prefers the service's now-playing text unless it equals no_track,
			// followed by the current item's uri. Without a current service track, the playlist's
			// current item is used, and the activity's name is the last fallback.
			case R.id.share:
				{
					String nowPlaying = "";
					if ((audioService != null) && (audioService.hasCurrentTrack()))
					{
						final String title = audioService.getNowPlayingText();
						if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
							nowPlaying = getString(R.string.listening_to, title);
						final AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null)
						{
							if (nowPlaying.length() > 0)
								nowPlaying = nowPlaying + " ";
							nowPlaying = nowPlaying + item2.uri;
						}
					}
					else
					{
						if ((playlist != null) && (playlist.getCurrentIndex() != -1))
							nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
					if (nowPlaying.length() == 0)
					{
						final String activityName = ActivityIdResolver.getActivityName(this, activityId);
						nowPlaying = getString(R.string.listening_to, activityName);
					}
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(sharingIntent);
					return true;
				}
			// The stop intent uses the action reported by the service itself.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
		}
		if (intent != null)
		{
			startActivity(intent);
			result = true;
		}
		// Returns true for anything handled here; otherwise it returns the base class's answer.
		if (!result)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}
		else
			return true;
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Refreshes the play-mode preference, binds the audio and cache services if neither bound nor
	 * pending, and registers the four local receivers. Each receiver is registered only while its
	 * field is null, and onStop unregisters and nulls them, so a repeated onStart never registers
	 * twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamingType = PodcastPreferences.getDefaultPlayMode(this);
		if ((!audioServiceBound) && (!audioServiceStarted))
		{
			audioServiceStarted = true;
			final Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			// Bound without startService, with a START action and player type 2.
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if ((!cacheBound) && (!cacheBindRequested))
		{
			cacheBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && (audioCacheService != null))
		{
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast24292_cache.dat");
		}
		if (audioCacheReceiver == null)
		{
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}
	}
	/**
	*  Save the current state of the view.
	*/
	private void savePreferencesState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) means no row is fully visible; 0 is stored instead.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			final SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
			if (appPrefs != null)
			{
				final SharedPreferences.Editor ed = appPrefs.edit();
				if (ed != null)
				{
					ed.putInt(_thisClass_LIST_INDEX_PREF, listIndex);
					if (playlist != null)
					{
						// Playback state is stored by enum name, together with the current index,
						// which may be -1.
						ed.putString(_thisClass_PLAYER_STATE_PREF, playlist.playbackState.name());
						ed.putInt(_thisClass_CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}
	private boolean isPlayingThisPlaylist()
	{
		// True only when both exist and the service holds this playlist; receivers and player
		// buttons use it to decide whether the service or the local playlist is driven.
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Creates the adapter on first use and afterwards swaps in the new playlist and cache. It
	 * restores the saved scroll position and then serves autoplay requests.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24292));
		else
		{
			PlaylistAdapter adapter2 = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter2 != null)
			{
				adapter2.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter2.setCacheSnapshot(audioCacheService);
			}
		}
		final SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
		if (appPrefs != null)
		{
			int listIndex = appPrefs.getInt(_thisClass_LIST_INDEX_PREF, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay runs only when the service is stopped, or paused on another playlist.
				// The request is cleared either way: a service paused on this same playlist keeps
				// its position and the request is lost.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without an autoplay request, the method ends here.
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && !samePlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is being recreated with retained state; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onClick(final View view)
	{
		// Handles the player buttons.
		if (view != null)
		{
			final int viewId = view.getId();
			if (viewId == R.id.prev)
			{
				// Previous and next go through the service only while it plays this playlist.
				// Otherwise the local playlist's index moves and the rows are redrawn.
				if (isPlayingThisPlaylist())
				{
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the playlist to the service and plays its current index, which
					// can be -1. Index 0 is sent only when no playlist exists.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = 0;
					if (playlist != null)
						position = playlist.getCurrentIndex();
					playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode; only the
				// playlist is changed, though the toast shows even when none exists.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					if (playlist != null)
						playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				}
				else
				{
					if (playlist != null)
						playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
				// playlist it starts from OFF and applies ONE_TRACK to the service alone.
				switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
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
	 * Runs the action chosen in the item context menu. The item id is the playlist index and the
	 * group id the action. Known groups return true even when their guards skip the work, and
	 * unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		final int groupId = item.getGroupId();
		AudioItem selectedItem = null;
		Intent intent = null;
		switch (groupId)
		{
			// Marks the item pending and shows the progress dialog; onPrepareDialog for that
			// dialog starts the actual fetch.
			case 6:
				if (playlist != null)
				{
					selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						pendingTrackInfoItem = selectedItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				break;
			case 1:
				if (ringtoneAllowed)
				{
					// With settings writable, the storage permission step comes next. Otherwise
					// the write-settings screen comes first and onActivityResult picks the chain
					// up afterwards.
					if (canWriteSettings())
						requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_RINGTONE, index);
					else
						requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_RINGTONE, index);
					return true;
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_NOTIFICATION, index);
					else
						requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_NOTIFICATION, index);
					return true;
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSet(PERMISSION_REQUEST_SET_ALARM, index);
					else
						requestWriteSettingsAndSet(PERMISSION_REQUEST_SET_ALARM, index);
					return true;
				}
				break;
			case 4:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							String postText = buildNowPlayingText(selectedItem);
							if (postText.length() == 0)
							{
								final String activityName = ActivityIdResolver.getActivityName(this, activityId);
								postText = getString(R.string.listening_to, activityName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, postText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					selectedItem = playlist.getItem(index);
					if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
					{
						// Each download-and-play gets a new id, so its PendingIntent stays
						// distinct from earlier ones.
						final int notificationId = IdGenerator.nextId();
						final PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, index, selectedItem.title, notificationId);
						if (playPendingIntent != null)
						{
							// A bound cache service starts the download with autoplay directly.
							// Otherwise a DOWNLOAD intent with the AUTOPLAY extras starts the
							// service.
							if (audioCacheService != null)
								audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
							else
							{
								intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							buildAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							// Without a PendingIntent the download does not start and an error
							// toast is shown.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					selectedItem = playlist.getItem(index);
					if ((selectedItem != null) && (selectedItem.isDownloadable()) && (!selectedItem.type.isLiveStream()))
					{
						// A plain download without autoplay, through the bound service or a
						// DOWNLOAD intent.
						if (audioCacheService != null)
							audioCacheService.download(selectedItem.uri, false);
						else
						{
							intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if ((playlist != null) && (audioCacheService != null))
				{
					selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				// Stream and play share playTrack, so stored cache progress is used as the
				// starting position either way.
				playTrack(index);
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only on the current item of the playlist the service is
				// playing.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					// Rewind on the current item seeks the service to 0 and clears the stored
					// progress. On another item it only clears that progress, so a later playTrack
					// sends SEEK_TO 0.
					boolean restart = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						restart = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						restart = true;
					}
					if (restart)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						// Deletes through the bound service, or falls back to a DELETE intent.
						if (audioCacheService != null)
							audioCacheService.deleteFile(selectedItem.uri);
						else
						{
							intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	/**
	 * Reconciles the cache service's entries for this playlist with the files on disk and the
	 * player's state on a background thread. It reports whether anything changed, and
	 * onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}
		@Override
		protected final void onPostExecute(final Boolean result)
		{
			if (!isCancelled() && result && (recyclerView != null))
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected final void onCancelled()
		{
		}
		@Override
		protected final Boolean doInBackground(final Void... params)
		{
			boolean changing = false;
			// Read once, so the loop keeps working on the same service while onStop clears the field.
			final AudioCacheService audioCacheService = Podcast24292.this.audioCacheService;
			final Playlist playlist = Podcast24292.this.playlist;
			if ((playlist != null) && (audioCacheService != null))
			{
				// With external storage unavailable, no cached flag survives: every cached entry
				// is cleared.
				final boolean retainCached = StorageUtils.isExternalStorageAvailable();
				final boolean autodownload = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					final boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, an empty item is compared, so no
					// row counts as current.
					final AudioItem serviceItem = isSameAsService ? audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = playlist.size(); (i < n) && (!isCancelled()); ++i)
					{
						final AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(serviceItem);
							if (audioCacheService.isInMap(uri))
							{
								final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									// A cached entry keeps its flag only when storage is available
									// and its file exists. Otherwise the flag is cleared, for
									// example after the file was deleted outside the app.
									if (!(retainCached && cacheFileExists(audioCacheService, cacheItem.fileName)))
									{
										audioCacheService.setCached(uri, false);
										changing = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (retainCached && cacheFileExists(audioCacheService, cacheItem.fileName))
										audioCacheService.setCached(uri, true);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changing = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is a downloadable non-live track.
								if (autodownload && (state == CacheItem.CacheState.QUEUED))
								{
									if ((item.isDownloadable()) && (!item.type.isLiveStream()))
										audioCacheService.download(item.uri, false);
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isSameAsService || !isCurrent))
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changing = true;
								}
							}
							// The current item's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (isSameAsService && isCurrent)
							{
								CacheItem.CacheState state;
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!audioService.isPaused())
										continue;
									state = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setStatus(uri, state);
								changing = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the cached flags are reconciled with the
					// files; player states are left untouched.
					for (int i = 0, n = playlist.size(); (i < n) && (!isCancelled()); ++i)
					{
						final AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (audioCacheService.isInMap(uri))
							{
								final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (retainCached && cacheFileExists(audioCacheService, cacheItem.fileName))
										continue;
									audioCacheService.setCached(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (retainCached && cacheFileExists(audioCacheService, cacheItem.fileName))
										audioCacheService.setCached(uri, true);
									else
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changing = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changing);
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll and playback position are saved on every pause.
		savePreferencesState();
		retainingInstance = false;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	/**
	 * Saves the playlist if it is expandable and the manager is idle. It cancels the sync task and
	 * unbinds both services. The cache is saved before its field is cleared, and the receivers and
	 * cached views are dropped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Podcast24292_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// startCacheSync cancels earlier tasks, so only the one stored in cacheSyncTask can still run.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds when a bind was only requested as well as when it connected.
		if (audioServiceBound || audioServiceStarted)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}
		// The adapter is detached from the cache before the service reference goes away.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheSnapshot(null);
		// The cache is saved while the service reference is still set; the field is nulled just
		// below.
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
    	// Back from the write-settings screen: if the grant is now present and a request is still
    	// pending, the storage permission step runs next; otherwise the pending pair is cleared.
    	if (requestCode == PERMISSION_REQUEST_SETTINGS_PERMISSION)
    	{
    		if (canWriteSettings())
    		{
    			if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1))
    				requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionItem);
    		}
    		else
    		{
    			pendingPermissionRequest = -1;
    			pendingPermissionItem = -1;
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Uses the index stored when the request was made. An empty grantResults array, as with an
     * interrupted request, sets nothing, and the pending pair is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_SET_RINGTONE:
            	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            		setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            	break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
            	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            		setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case PERMISSION_REQUEST_SET_ALARM:
            	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            		setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            	break;
            default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only an expandable playlist is reconsidered when the activity comes back.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast24292_PlaylistManager.readStatus(this);
			// An EXPANDED status expands the resources again; a SAVED status reloads the JSON with
			// the one-day max age; any other status does nothing.
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylistFromResources();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	protected void onDestroy()
	{
		// A running metadata fetch is cancelled and its state dropped before the activity goes
		// away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Builds the two managed dialogs. The info dialog's inflated view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG_ID:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					return (new AlertDialog.Builder(this))
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(final DialogInterface dialog, final int which)
								{
									// OK and cancel both end the showing state, so recreation does
									// not reopen the dialog.
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(final DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
						.create();
				}
			case TRACK_INFO_PROGRESS_DIALOG_ID:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(final DialogInterface dialog)
							{
								// Cancelling the progress dialog stops the fetch only when one is
								// running, and removes the dialog so it is rebuilt next time.
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
								}
							}
						});
					return progressDialog;
				}
			default:
				return super.onCreateDialog(id);
		}
	}
    /**
     * For the info dialog, fills each section from the track info fields. For the progress dialog,
     * starts the fetch suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    	if (id == TRACK_INFO_DIALOG_ID)
    	{
    		if (showingTrackInfo)
    		{
    			if (trackInfoView != null)
    			{
		        	TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			        if (textView != null)
			        	textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
		        	View labelView = trackInfoView.findViewById(R.id.artist_heading);
		        	View diverderView = trackInfoView.findViewById(R.id.artist_line);
		        	textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        	// Each section's heading, divider and text are shown only when its string is
		        	// non-empty; otherwise all three are GONE so no empty heading remains.
		        	if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
		        	{
		        		if (labelView != null)
		        			labelView.setVisibility(View.VISIBLE);
		        		if (diverderView != null)
		        			diverderView.setVisibility(View.VISIBLE);
		        	    if (textView != null)
		        	    {
		        	        textView.setText(trackInfoArtist);
		        			textView.setVisibility(View.VISIBLE);
		        	    }
		        	}
		        	else
		        	{
		        		if (labelView != null)
		        			labelView.setVisibility(View.GONE);
		        		if (diverderView != null)
		        			diverderView.setVisibility(View.GONE);
		        	    if (textView != null)
		        	    	textView.setVisibility(View.GONE);
		        	}
		        	labelView = trackInfoView.findViewById(R.id.album_heading);
		        	diverderView = trackInfoView.findViewById(R.id.album_line);
		        	textView = (TextView)trackInfoView.findViewById(R.id.album_text);
		        	if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
		        	{
		        		if (labelView != null)
		        			labelView.setVisibility(View.VISIBLE);
		        		if (diverderView != null)
		        			diverderView.setVisibility(View.VISIBLE);
		        	    if (textView != null)
		        	    {
		        	        textView.setText(trackInfoAlbum);
		        			textView.setVisibility(View.VISIBLE);
		        	    }
		        	}
		        	else
		        	{
		        		if (labelView != null)
		        			labelView.setVisibility(View.GONE);
		        		if (diverderView != null)
		        			diverderView.setVisibility(View.GONE);
		        	    if (textView != null)
		        	    	textView.setVisibility(View.GONE);
		        	}
		        	labelView = trackInfoView.findViewById(R.id.year_heading);
		        	diverderView = trackInfoView.findViewById(R.id.year_line);
		        	textView = (TextView)trackInfoView.findViewById(R.id.year_text);
		        	if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
		        	{
		        		if (labelView != null)
		        			labelView.setVisibility(View.VISIBLE);
		        		if (diverderView != null)
		        			diverderView.setVisibility(View.VISIBLE);
		        	    if (textView != null)
		        	    {
		        	        textView.setText(trackInfoYear);
		        			textView.setVisibility(View.VISIBLE);
		        	    }
		        	}
		        	else
		        	{
		        		if (labelView != null)
		        			labelView.setVisibility(View.GONE);
		        		if (diverderView != null)
		        			diverderView.setVisibility(View.GONE);
		        	    if (textView != null)
		        	    	textView.setVisibility(View.GONE);
		        	}
		        	labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
		        	diverderView = trackInfoView.findViewById(R.id.shoutcast_line);
		        	textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
		        	{
		        		if (labelView != null)
		        			labelView.setVisibility(View.VISIBLE);
		        		if (diverderView != null)
		        			diverderView.setVisibility(View.VISIBLE);
		        	    if (textView != null)
		        	    {
		        	        textView.setText(trackInfoShoutcast);
		        			textView.setVisibility(View.VISIBLE);
		        	    }
		        	}
		        	else
		        	{
		        		if (labelView != null)
		        			labelView.setVisibility(View.GONE);
		        		if (diverderView != null)
		        			diverderView.setVisibility(View.GONE);
		        	    if (textView != null)
		        	    	textView.setVisibility(View.GONE);
		        	}
		        	labelView = trackInfoView.findViewById(R.id.description_heading);
		        	diverderView = trackInfoView.findViewById(R.id.description_line);
		        	textView = (TextView)trackInfoView.findViewById(R.id.description_text);
		        	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
		        	{
		        		if (labelView != null)
		        			labelView.setVisibility(View.VISIBLE);
		        		if (diverderView != null)
		        			diverderView.setVisibility(View.VISIBLE);
		        	    if (textView != null)
		        	    {
		        	        textView.setText(trackInfoDescription);
		        			textView.setVisibility(View.VISIBLE);
		        			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        			if (scrollView != null)
		        			{
		        				// The scroll is posted so it runs after layout, when the restored
		        				// offset can be reached.
		        				scrollView.post(new Runnable()
		        					{
		        						@Override
		        						public final void run()
		        						{
		        							scrollView.scrollTo(0, trackInfoScrollY);
		        						}
		        					});
		        			}
		        	    }
		        	}
		        	else
		        	{
		        		if (labelView != null)
		        			labelView.setVisibility(View.GONE);
		        		if (diverderView != null)
		        			diverderView.setVisibility(View.GONE);
		        	    if (textView != null)
		        	    	textView.setVisibility(View.GONE);
		        	}
    			}
    		}
    	}
    	else if (id == TRACK_INFO_PROGRESS_DIALOG_ID)
    	{
    		// Starts the fetch that suits the item: MetadataTask for live streams, AssetInfoTask for
    		// local assets, RemoteMetadataTask for anything else. Each reports through
    		// showTrackInfo, which removes this dialog.
    		final AudioItem trackItem = pendingTrackInfoItem;
    		if (trackItem != null)
    		{
    			if (trackItem.type.isLiveStream())
    			{
    				// A live stream is fetched unless its uri matches lastBadHtml; in that case
    				// only title and description are shown.
    				if (isNewHtml(trackItem.uri))
    				{
    					pendingTrackInfoItem = trackItem;
    					final MetadataTask metadataTask = new MetadataTask(new Podcast24292StreamInfoListener(this, trackItem));
    					trackInfoTask = metadataTask;
    					metadataTask.execute(new String[] { trackItem.uri });
    					return;
    				}
    				showTrackInfo(trackItem, StreamInfo.empty());
    				return;
    			}
    			pendingTrackInfoItem = trackItem;
    			TrackInfoListener metadataHandler = new Podcast24292TrackInfoListener(this, trackItem);
    			// Assets live under the playlist folder when one is set: folder "audio" and uri
    			// "ep1.mp3" open "audio/ep1.mp3".
    			if (trackItem.isAsset())
    			{
    				final AssetInfoTask assetTask = new AssetInfoTask(metadataHandler);
    				trackInfoTask = assetTask;
    				try
    				{
    					String uri = trackItem.uri;
    					String audioFolder = playlist != null ? playlist.folder : null;
    					if (audioFolder != null && !"".equals(audioFolder))
    						uri = audioFolder + "/" + uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the pending state is cleared and the info
						// is shown without metadata.
						e.printStackTrace();
	    				trackInfoTask = null;
	    				pendingTrackInfoItem = null;
	    				if (handler != null)
	    				{
	    					handler.post(new Runnable()
	    						{
	    							@Override
	    							public final void run()
	    							{
	    								showTrackInfo(trackItem, StreamInfo.empty());
	    							}
	    						});
	    				}
	    				return;
					}
    			}
    			// Any other item is read from its uri by RemoteMetadataTask.
    			final RemoteMetadataTask fileMetadataTask = new RemoteMetadataTask(metadataHandler);
    			trackInfoTask = fileMetadataTask;
    			fileMetadataTask.execute(new String[] { trackItem.uri });
    			return;
    		}
			// Without a pending item there is nothing to fetch, so the progress dialog is removed
			// again.
			if (handler != null)
			{
				handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					});
			}
    	}
    }
}
