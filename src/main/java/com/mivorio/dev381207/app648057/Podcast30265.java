/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService keeps downloaded files. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves state, unbinds and
 * unregisters them, so the service references and receivers are live only in between. The playlist
 * comes either straight from resource arrays or from the Podcast30265_PlaylistManager service,
 * which loads, expands and saves it and reports back by broadcast. The playlist field is shared by
 * the list adapter, the service callbacks and the background PlaylistCacheTask, which reconciles
 * cache entries with the disk. Track info uses managed dialogs: showing DIALOG_WAITING starts a
 * metadata load, and showTrackInfo fills and opens DIALOG_INFO.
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
 * Acts as its own row-click and context-menu listener for PlaylistAdapter; refreshList passes this
 * activity for those roles when it creates the adapter, so row clicks and long presses call back
 * into onEpisodeClick and onCreateItemContextMenu.
 */
public class Podcast30265 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static and assigned only here; while true, onCreateItemContextMenu may offer the download
	 * entries (groups 11 and 12) for remote tracks that are not cached.
	 */
	private static boolean downloadOptionsEnabled = true;

	// Toolbar stuff
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Holds -1 until onCreate resolves it through ActivityIdResolver; the share actions use it to
	 * name the activity when no track text could be built.
	 */
	private int activityId = -1;
	/**
	 * Updated by onToolbarSwatchReady whenever the swatch reports a color other than -1; a -1
	 * report keeps the previous value.
	 */
	private int toolbarColorIndex;

	// Dialogs
	protected final static int DIALOG_INFO = 2;
	/**
	 * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds and
	 * onPrepareDialog fills the dialog for each, and preparing DIALOG_WAITING is what starts a
	 * metadata load.
	 */
	protected final static int DIALOG_WAITING = 3;

	/**
	 * Request code of a ringtone action that waits on a permission dialog, the write-settings
	 * screen or the system permission prompt; -1 means none. Each dialog button, cancel and
	 * permission result resets it together with pendingRingtoneType.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index of the pending ringtone action, carried alongside pendingPermissionRequest; -1
	 * means none.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * These codes double as Android permission request codes and as the selector that
	 * checkPermissionAndSetRingtone and onRequestPermissionsResult map to a RingtoneManager type:
	 * 1 ringtone, 2 notification sound, 3 alarm sound.
	 */
	private final static int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private final static int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private final static int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending ringtone action.
	 */
	private final static int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Reloaded from PodcastPreferences in each onStart; the intents and service fields set in this
	 * class use the fixed player type 2 rather than this value.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by setRepeatMode and reused, so each new repeat message replaces the
	 * text of the same Toast.
	 */
	private Toast toast = null;
	private int defaultValueA = -0x20000001;
	private int defaultValueB = -0x20000001;
	/**
	 * serviceBound becomes true when playerConnection connects; serviceStartRequested is set as
	 * soon as bindService is called, so onStop also unbinds a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * Gate context-menu groups 1, 2 and 3 (ringtone, notification and alarm sound);
	 * onContextItemSelected ignores those groups while their flag is false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled gates the per-track share entry (group 4); showShareAction decides whether
	 * onCreateOptionsMenu pins the toolbar share item or removes it.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Obtained in onCreate; onStart registers the four receivers below with it and onStop
	 * unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its removal in
	 * onStop; the null checks in onStart keep a repeated call from registering twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background reconciliation of cache entries with files on disk; each restart cancels the
	 * running task first, so only the latest run's result reaches the list.
	 */
	private PlaylistCacheTask playlistCacheTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Metadata
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; it and the
	 * trackInfo strings below are saved and restored so a recreated activity can show the same
	 * dialog content.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog; onPrepareDialog scrolls to it after the description is
	 * shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata task, or null; the waiting dialog's cancel listener and onDestroy
	 * cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Track whose info is being fetched; saved as GettingTrackInfo so onCreate can tell a load was
	 * in progress when the activity was recreated.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Stream uri compared by isNewBadHtml: when a live stream's uri equals it, DIALOG_WAITING
	 * skips the network fetch and shows the dialog with empty stream info. Volatile so a write
	 * from another thread becomes visible to the main thread.
	 */
	volatile String lastBadHtml;

	// ActionBar stuff
	private MenuItem refreshMenuItem;
	/**
	 * refreshMenuItem is found in onCreateOptionsMenu only while refreshNeeded holds;
	 * refreshProgressShown remembers a progress request made before that item existed;
	 * playlistExpandable records whether the track arrays need the playlist manager to expand
	 * them.
	 */
	private boolean refreshProgressShown;
	private boolean refreshNeeded;
	private boolean playlistExpandable;

	// State
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	/**
	 * When set and no autoPlayTrack is pending, the first row (index 0) is played once the
	 * playlist and the service are both available.
	 */
	private boolean autoPlayPending;
	/**
	 * Index from the AutoPlayTrack extra, -1 for none; consumed by whichever of onServiceConnected
	 * and refreshList first runs with both a playlist and a service.
	 */
	int autoPlayTrack = -1;
	/**
	 * Set when the activity hands over a non-configuration instance for recreation, and cleared in
	 * onPause.
	 */
	private boolean configurationChanging;
	/**
	 * Blink phase for statusBlinker, flipped on each tick.
	 */
	private boolean rotationUnused = false;
	/**
	 * Created with the activity, so posted runnables run on its main thread; showTrackInfo and
	 * onPrepareDialog use it to defer dialog work.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;

	// Current track stuff
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily with findViewById and dropped in onStop or playTrack, so
	 * the next use looks them up again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Last status or error message; saved in onSaveInstanceState and shown again by onCreate.
	 */
	private String statusText;

	// Services
	private boolean cacheBound;
	/**
	 * cacheBound and cacheBinding mirror serviceBound and serviceStartRequested for the cache
	 * service: cacheBinding is set when onStart calls bindService, and onStop unbinds when either
	 * is set.
	 */
	private boolean cacheBinding;
	/**
	 * Taken from the ServiceBinder in the connection callbacks; audioService is cleared in
	 * onDestroy and audioCacheService in onStop.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30265_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	protected boolean isDetailActivity()
	{
		return (false);
	}

	protected boolean isParentReachable()
	{
		return (activityHelper.isReachable(this, "material"));
	}

	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	/**
	 * Builds a PendingIntent that asks AudioService to PLAY track index with player type 2. It
	 * carries the playlist id when a playlist is given, the playlist manager's action prefix, the
	 * title when it is non-empty, and a second PendingIntent that loads the playlist from
	 * Podcast30265_playlist.json. Group 11 of onContextItemSelected hands the result to the cache
	 * service as the autoplay intent of a download.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int index, String audioFilename,
										  int requestCode)
	{
		PendingIntent playIntent = null;

		Intent audioIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context,
				AudioService.class);
		audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
		audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
		}

		audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast30265_PlaylistManager.getActionPrefix());

		if (audioFilename != null && !audioFilename.isEmpty())
		{
			audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", audioFilename);
		}

		Intent loadIntent = Podcast30265_PlaylistManager.createLoadIntent(context, "Podcast30265_playlist.json");
		// PendingIntent matching ignores extras, so the nested load intent takes a fresh id from
		// IdGenerator; with a reused id an earlier PendingIntent with equal action and component
		// could be returned with its old extras.
		audioIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

		// The caller's requestCode plays the same role for the play intent; FLAG_IMMUTABLE keeps
		// whoever fires it from filling in or changing its extras.
		playIntent = PendingIntent.getService(context, requestCode, audioIntent, PendingIntent.FLAG_IMMUTABLE);

		return (playIntent);
	}

	/**
	 * Runs when the bind from onStart or playTrack connects; it decides whether the service adopts
	 * this playlist or this activity adopts the service's copy, then restarts cache reconciliation
	 * and runs any pending autoplay.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The reference may yield null, which the check below treats like no service: only the
			// bound flag and the options menu are updated.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one receives this playlist and becomes
				// active with player type 2.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					// When the service already holds the same playlist, this activity switches to
					// the service's instance so current index and playback state are shared, and
					// the adapter is pointed at it; a different playlist in the service is left
					// untouched.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Reconciliation runs again now that play states can be read from the service.
				if (playlistCacheTask != null)
				{
					playlistCacheTask.cancel(true);
				}
				playlistCacheTask = new PlaylistCacheTask();

				if (playlistCacheTask != null)
				{
					playlistCacheTask.execute();
				}

				// An explicit track wins over autoPlayPending; for example AutoPlayTrack 3 plays
				// index 3 and clears both, so refreshList will not start it again.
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

			// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track once
			// the service is known.
			supportInvalidateOptionsMenu();
		}

		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Walks the playlist off the main thread and corrects cache entries that disagree with the
	 * disk or the player, returning true when it changed any entry so onPostExecute redraws the
	 * list.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		protected final Boolean doInBackground(Void[] params)
		{
			Boolean foundSomething = false;
			// Fields are copied once so a playlist or cache service swapped in during the walk
			// does not change the list being checked.
			Playlist playList = playlist;
			AudioCacheService audioCacheService = Podcast30265.this.audioCacheService;

			if (playList != null && audioCacheService != null)
			{
				boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
				boolean hasDownloadStorage = StorageUtils.isDownloadAllowed();

				// With a player service the walk also restarts queued downloads and fixes play
				// states; without one it only checks files.
				if (audioService != null)
				{
					boolean audioItemActive = playList.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list the empty item is used, and
					// audioItemActive being false already keeps every row out of the current-item
					// updates below.
					AudioItem currentItem = audioItemActive ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playList.size();
					for (int i = 0; i < playlistSize; i++)
					{
						// Cancellation is checked before each item, so onStop or a restart ends
						// the walk early, and onPostExecute then drops its result.
						if (!isCancelled())
						{
							AudioItem audioItem = playList.getItem(i);
							if (audioItem != null)
							{
								String audioPath = audioItem.uri;
								boolean mayBeCurrentItem = audioItem.isSameAs(currentItem);
								if (audioCacheService.isInMap(audioPath))
								{
									CacheItem cacheItem = audioCacheService.getCacheItem(audioPath);
									// An entry marked cached whose file is gone, or whose storage
									// is unavailable, is unmarked; an entry whose file exists is
									// left alone.
									if (cacheItem.cached)
									{
										// Make sure the file still exists
										boolean exists = hasExternalStorage &&
												audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
										if (!exists)
										{
											audioCacheService.setCached(audioPath,
													false);
											foundSomething = true;
										}
									}
									else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// A DOWNLOADED entry not yet marked cached is marked
										// cached when its file exists and reset to NONE otherwise;
										// both count as a change.
										boolean exists = hasExternalStorage &&
												audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

										if (exists)
										{
											audioCacheService.setCached(audioPath, true);
										}
										else
										{
											audioCacheService.setStatus(audioPath, CacheItem.CacheState.NONE);
										}
										foundSomething = true;
									}

									CacheItem.CacheState cacheState = cacheItem.state;

									// Queued downloads are restarted only when downloads are
									// allowed and the item is remote and not a live stream.
									if (hasDownloadStorage && cacheState == CacheItem.CacheState.QUEUED)
									{
										// Restart queued downloads
										if (audioItem.isRemote() && !audioItem.type.isLiveStream())
										{
											audioCacheService.download(audioItem.uri, false);
										}
									}
									else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState ==
											CacheItem.CacheState.STREAMING) &&
											(!audioItemActive || !mayBeCurrentItem))
									{
										// A row still showing PLAYING or STREAMING while the
										// service is on another row or list is set to STOPPED; for
										// example if row 2 says PLAYING but the service plays row
										// 5, row 2 becomes STOPPED.
										audioCacheService.setStatus(audioPath,
												CacheItem.CacheState.STOPPED);
										foundSomething = true;
									}
								}

								// The current row takes its state from the service: STREAMING or
								// PLAYING while playing, PAUSED while paused; a stopped player
								// leaves the entry as it is.
								if (audioItemActive && mayBeCurrentItem)
								{
									// Update the cache state of the current item
									if (audioService.isPlaying())
									{
										if (audioService.isStreaming())
										{
											audioCacheService.setStatus(audioPath,
													CacheItem.CacheState.STREAMING);
										}
										else
										{
											audioCacheService.setStatus(audioPath,
													CacheItem.CacheState.PLAYING);
										}
										foundSomething = true;
									}
									else if (audioService.isPaused())
									{
										audioCacheService.setStatus(audioPath,
												CacheItem.CacheState.PAUSED);
										foundSomething = true;
									}
								}
							}
						}
						else
						{
							break;
						}
					}
				}
				else
				{
					// Audio service not available
					int playlistSize = playList.size();
					// Without a player service only the file checks run; queued downloads and play
					// states are left unchanged.
					for (int i = 0; i < playlistSize; i++)
					{
						if (!isCancelled())
						{
							AudioItem audioItem = playList.getItem(i);
							if (audioItem != null)
							{
								String audioPath = audioItem.uri;
								if (audioCacheService.isInMap(audioPath))
								{
									// A cache info entry with the given path exists
									CacheItem cacheItem = audioCacheService.getCacheItem(audioPath);
									if (cacheItem.cached)
									{
										// Make sure the file still exists
										boolean exists = hasExternalStorage &&
												audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
										if (!exists)
										{
											audioCacheService.setCached(audioPath, false);
											foundSomething = true;
										}
									}
									else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists = hasExternalStorage &&
												audioCacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0 &&
												new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

										if (exists)
										{
											audioCacheService.setCached(audioPath, true);
										}
										else
										{
											audioCacheService.setStatus(audioPath, CacheItem.CacheState.NONE);
										}
										foundSomething = true;
									}
								}
							}
						}
						else
						{
							break;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}
			return foundSomething;
		}

		protected final void onCancelled()
		{
		}

		/**
		 * Results of a cancelled task are ignored, and the list is redrawn only when an entry
		 * changed.
		 */
		protected final void onPostExecute(Boolean foundSomething)
		{
			if (!isCancelled())
			{
				if (foundSomething && recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Runs when the bind from onStart connects; it selects the cache files, reactivates the player
	 * if it holds this playlist, gives the adapter the live cache service and restarts
	 * reconciliation.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected first and the per-podcast file merged into it;
			// onStart repeats the pair when the service is still bound, and a LOADED broadcast for
			// either file restarts reconciliation.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast30265_cache.dat");

			if (audioService != null)
			{
				if (playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						audioService.setActive(true);
					}
				}
			}

			// The adapter reads per-row cache state from the service passed here.
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setCacheSnapshot(audioCacheService);
			}

			if (playlistCacheTask != null)
			{
				playlistCacheTask.cancel(true);
			}
			playlistCacheTask = new PlaylistCacheTask();

			if (playlistCacheTask != null)
			{
				playlistCacheTask.execute();
			}
		}

		// Clears the adapter's source so rows stop reading from a service that went away.
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheSnapshot = null;

			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setCacheSnapshot(null);
			}
		}
	};

	/**
	 * Alternates the current-time view between visible and invisible on each tick, using
	 * rotationUnused as the phase.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(rotationUnused ? View.VISIBLE : View.INVISIBLE);
				rotationUnused = !rotationUnused;
			}
		}
	});

	/**
	 * Shows the player's position on the seek bar and time text; -1 means no position and is shown
	 * as 0:00. It posts itself again after 1000 ms only while playing, so the updates stop on
	 * pause or stop.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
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

					// Keep updating once a second while playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share message: the title, then album, artist and release date in parentheses
	 * joined by commas when present, then the track uri, all passed into the listening_to string.
	 * For example title Ep 1, artist Ann, no album or date, uri a.mp3 gives Ep 1 (Ann) a.mp3. An
	 * empty title gives just the uri, and a null item gives an empty argument.
	 */
	private String buildShareText(AudioItem audioItem)
	{
		String trackInfo = "";

		if (audioItem != null)
		{
			trackInfo = audioItem.title;

			if (trackInfo != null && trackInfo.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.date;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if (hasAlbum || hasArtist || hasDate)
				{
					StringBuilder infoText = new StringBuilder(trackInfo);
					infoText.append(" (");
					if (hasAlbum)
					{
						infoText.append(album);
						if (hasArtist)
						{
							infoText.append(", ");
							infoText.append(artist);
						}
						if (hasDate)
						{
							infoText.append(", ");
							// Dates are parsed by DateParser and formatted by DateUtils as an
							// abbreviated date.
							Date releaseDate = DateParser.parse(date);
							infoText.append(DateUtils.formatDateTime(this, releaseDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else if (hasArtist)
					{
						infoText.append(artist);
						if (hasDate)
						{
							infoText.append(", ");
							Date releaseDate = DateParser.parse(date);
							infoText.append(DateUtils.formatDateTime(this, releaseDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					else if (hasDate)
					{
						Date releaseDate = DateParser.parse(date);
						infoText.append(DateUtils.formatDateTime(this, releaseDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					}
					infoText.append(")");
					trackInfo = infoText.toString();
				}

				if (trackInfo.length() > 0)
				{
					trackInfo += " ";
				}
				trackInfo += audioItem.uri;
			}
			else
			{
				trackInfo = "";
				String path = audioItem.uri;
				if (path != null && path.length() > 0)
				{
					trackInfo = audioItem.uri;
				}
			}
		}
		trackInfo = getString(R.string.listening_to, trackInfo);

		return (trackInfo);
	}

	/**
	 * Stores the request code and track index, then checks WRITE_EXTERNAL_STORAGE. Without it, a
	 * rationale dialog or the system prompt runs and the result returns to
	 * onRequestPermissionsResult under the same request code; with it, the code is mapped to a
	 * RingtoneManager type and setAsRingtone runs at once. mediaId is the row index taken from the
	 * context menu item id.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int mediaId)
	{
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = mediaId;

		int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
		{
			// Does the user need to be given a rationale for the permission request?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The listener reads the stored field rather than the parameter
								// because it runs after this method has returned; both hold the
								// same code.
								ActivityCompat.requestPermissions(Podcast30265.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							}

							// Cancel and any other button drop the pending action so a later
							// result cannot resume it.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		}
		else
		{
			// A code outside 1 to 3 sets nothing but still clears the pending state.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_SET_RINGTONE:
				{
					setAsRingtone(mediaId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				{
					setAsRingtone(mediaId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case PERMISSION_REQUEST_SET_ALARM_SOUND:
				{
					setAsRingtone(mediaId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist from Podcast30265_playlist.json with
	 * the given maximum age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the latter makes PlaylistManagerReceiver expand the playlist instead.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		// Start a service that loads the playlist
		Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.action.LOAD", null,
				Podcast30265.this, Podcast30265_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30265_playlist.json");
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the request state and, on the main thread, removes the waiting dialog, fills the
	 * fields DIALOG_INFO shows and opens it. Artist, album and year are emptied, so only title,
	 * stream details and description can appear.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoLoader = null;
		pendingTrackItem = null;

		// Posting defers the dialog changes until the current callback has returned on the main
		// thread.
		if (handler != null) handler.post(new Runnable()
		{
			public void run()
			{
				removeDialog(DIALOG_WAITING);
				String lineSep = System.getProperty("line.separator");

				// With stream info, the song title goes below the track title after two line
				// separators, e.g. Radio, a blank line, then Song; a blank song title leaves the
				// track title alone.
				if (info != null && info != StreamInfo.empty())
				{
					if (info.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// The stream block lists online or offline (a nonzero status means online),
					// current and unique listeners, peak, maximum and bitrate, one per line.
					trackInfoShoutcast = getString((info.status != 0) ?
							R.string.metadata_status_online : R.string.metadata_status_offline);
					trackInfoShoutcast += lineSep + getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners);
					trackInfoShoutcast += lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners);
					trackInfoShoutcast += lineSep + getString(R.string.metadata_max_listeners, info.maxListeners);
					trackInfoShoutcast += lineSep + getString(R.string.metadata_bitrate, info.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// A new dialog starts at the top; onSaveInstanceState overwrites this with the
				// live scroll offset while the dialog is showing.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_INFO);
				isNewBadHtml(item.uri);
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers dismissal by back press or outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(Podcast30265.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();

		alertDialog.show();
	}

	/**
	 * Forgets the finished track info request, as the track info pieces do before their dialog.
	 */
	void clearTrackInfoRequest()
	{
		trackInfoLoader = null;
		pendingTrackItem = null;
	}

	/**
	 * A new track info dialog opens scrolled to the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * True when d is not null and differs from lastBadHtml; a null uri gives false, so
	 * onPrepareDialog shows empty stream info for it without fetching.
	 */
	private boolean isNewBadHtml(String d)
	{
		return (d != null && !d.equals(lastBadHtml));
	}

	/**
	 * The text is stored even when the view is missing, so onSaveInstanceState can keep it; the
	 * view is looked up on first use and again after playTrack or onStop clear it.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setStatusText, but the text is not kept for state saving.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stores the pending action and offers the system write-settings screen for this package.
	 * Returning from it reaches onActivityResult with WRITE_SETTINGS_REQUEST, which rechecks
	 * canWriteSettings and, when allowed, continues with checkPermissionAndSetRingtone using the
	 * stored values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int mediaId)
	{
		pendingPermissionRequest = requestCode;
		pendingRingtoneType = mediaId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE in
	 * a named preferences file, and shows message in the shared Toast when it is non-empty; the
	 * options menu passes null so no toast appears there.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				String m = mode.name();
				editor.putString("REPEAT_MODE", m);
				// commit writes synchronously, unlike apply.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Marks index current in the local playlist, then, when the adapter has that item and the
	 * service is known, hands the playlist to the service, sends a play intent and binds if
	 * needed. With no service reference nothing is started, though the current index has already
	 * moved.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null)
		{
			audioItem = playlistAdapter.getItem(index);
		}

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				// Check if there is a resume point stored in the cache
				int seekPosition = audioCacheService.getDownloadProgress(audioItem.uri);
				// A stored resume point of 0 or more is sent as SEEK_TO; a negative value sends no
				// seek position.
				if (seekPosition >= 0)
				{
					intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekPosition);
				}
			}

			startService(intent);

			// Forces setStatusText to look the title view up again.
			trackTitleView = null;

			// The play intent is reused for the bind, and serviceStartRequested lets onStop undo a
			// bind that has not connected yet.
			if (!serviceBound)
			{
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sends the track to SetRingtoneService when external storage is mounted, a playlist exists,
	 * index is valid and the item is not a live stream; each failed condition shows its own long
	 * toast. The service reports back through the RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsRingtone(int index, int type)
	{
		// Make sure we have a writable external storage available
		boolean writable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (writable)
		{
			if (playlist != null)
			{
				int trackIndex = index;
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
						// The flag reflects the phone type: it is false only when a
						// TelephonyManager exists and reports PHONE_TYPE_NONE. In that case only
						// the ringtone type is refused; notification and alarm sounds still go
						// through.
						boolean isOnNonWiFi = (telephonyManager == null
								|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

						if (isOnNonWiFi || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, and the callers here pass only the three RingtoneManager
	 * constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringResource = -1;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringResource = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringResource = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringResource = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return (getString(stringResource));
	}

	/**
	 * Opens the episode screen for index after the interstitial step; negative indices are
	 * ignored. The playlist is published through the playlist manager's static setter before the
	 * launch, and FLAG_ACTIVITY_CLEAR_TOP reuses an episode activity already in the task by
	 * clearing those above it.
	 */
	@Override
	public final void onEpisodeClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast30265_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);

		Podcast30265_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Fills the long-press menu for row index. Each entry's group id names the action and its item
	 * id carries the row index, which onContextItemSelected decodes: 4 share, 6 info, 11 download
	 * and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
	 * 19 delete. An invalid index gets no entries.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache service only share and track info are offered.
			if (audioCacheService != null)
			{
				boolean isCurrentTrack = true;
				// Remote tracks that are not cached get download and stream choices driven by the
				// cache state; local or cached tracks get play controls driven by the playlist's
				// playback state.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
						&& !audioCacheService.isCached(audioItem.uri))
				{
					if (downloadOptionsEnabled)
					{
						boolean canDownload = false;
						if (audioCacheService != null)
						{
							CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
							// Downloading is offered unless the entry is queued, downloading,
							// downloaded or playing; while streaming, only the plain download
							// entry is added.
							canDownload = state != CacheItem.CacheState.QUEUED
									&& state != CacheItem.CacheState.DOWNLOADING
									&& state != CacheItem.CacheState.DOWNLOADED
									&& state != CacheItem.CacheState.PLAYING;
						}
						if (canDownload)
						{
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					if (audioCacheService != null
							&& audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if (audioCacheService != null)
					{
						CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
						// Streaming is offered unless the entry is already streaming, downloading,
						// downloaded or playing.
						canStream = state != CacheItem.CacheState.STREAMING
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
					}
					if (canStream)
					{
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}

					// The row is current only when the service holds this playlist and index is
					// its current index. A null audioService makes the first test true and clears
					// isCurrentTrack, so the audioService calls guarded by isCurrentTrack below
					// are not reached without a service.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(index))
					{
						isCurrentTrack = false;
					}
					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					// Stop needs the current track playing or paused, and rewind also needs a
					// position past 0; for any other row rewind appears once a stored resume point
					// above 0 exists.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getDownloadProgress(audioItem.uri) > 0)
					{
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
							|| !playlist.isCurrentIndex(index))
					{
						isCurrentTrack = false;
					}

					// This branch reads the playlist's own playback state rather than the service:
					// Play is offered unless this row is current and Playing, Pause while Playing
					// or Preparing, Stop unless Stopped.
					AudioService.PlaybackState playerState = playlist.playbackState;
					if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing)
					{
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack)
					{
						if (playerState == AudioService.PlaybackState.Playing
								|| playerState == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getDownloadProgress(audioItem.uri) > 0)
					{
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for files the cache holds.
					if (audioItem != null && audioCacheService.isCached(audioItem.uri))
					{
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share and track info are added for every valid row, after any player entries.
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Handles the return from the write-settings screen: with write access and an action pending,
	 * the flow goes on to the storage permission check; without write access the pending action is
	 * dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST)
		{
			if (Podcast30265.this.canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
				{
					checkPermissionAndSetRingtone(pendingPermissionRequest, pendingRingtoneType);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and mode indicators. Play, pause and stop go to the service
	 * and need a service reference; previous and next go to the service when it holds this
	 * playlist and otherwise only move the local current index and redraw the rows.
	 */
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Without a playlist the play intent asks for index 0.
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

					startService(intent);

					String category = buildEventName();
					String title = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Adjust current index in the area we're in
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Adjust current index in the area we're in
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE on the local playlist only,
				// starting from getShuffleMode, and a short toast reports the new state.
				String message;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
				}
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; newMode starts as
				// OFF, which is what the ALL_TRACKS case applies.
				Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
				Playlist.RepeatMode currentMode = (playlist != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (currentMode)
				{
					case OFF:
					{
						newMode = Playlist.RepeatMode.ONE_TRACK;
						String message = getString(R.string.repeating_current_song);
						setRepeatMode(newMode, message);
						break;
					}
					case ONE_TRACK:
					{
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						String message = getString(R.string.repeating_all_songs);
						setRepeatMode(newMode, message);
						break;
					}
					case ALL_TRACKS:
					{
						String message = getString(R.string.repeat_is_off);
						setRepeatMode(newMode, message);
						break;
					}
				}
			}
		}
	}

	/**
	 * Decodes the entries built by onCreateItemContextMenu: the group picks the action and the
	 * item id is the row index. An item id of -1 and any unknown group go to the superclass; every
	 * known group returns true, even when its checks stopped the action.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handledMenuItem = false;
		final int contextMenuId = item.getItemId();
		if (contextMenuId != -1)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
				// Groups 1 to 3 need write-settings access first; without it the settings screen
				// is offered and the action resumes from onActivityResult.
				case 1:
				{
					// Set ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							checkPermissionAndSetRingtone(PERMISSION_REQUEST_SET_RINGTONE, contextMenuId);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, contextMenuId);
						}
						handledMenuItem = true;
					}
					break;
				}
				case 2:
				{
					// Set notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							checkPermissionAndSetRingtone(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, contextMenuId);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, contextMenuId);
						}
						handledMenuItem = true;
					}
					break;
				}
				case 3:
				{
					// Set alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							checkPermissionAndSetRingtone(PERMISSION_REQUEST_SET_ALARM_SOUND, contextMenuId);
						}
						else
						{
							requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, contextMenuId);
						}
						handledMenuItem = true;
					}
					break;
				}
				case 4:
				{
					// Share
					Intent intent = null;
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(contextMenuId);
							if (audioItem != null)
							{
								String text = buildShareText(audioItem);

								// When no text was built, the share falls back to the activity's
								// name inside listening_to.
								if (text.length() == 0)
								{
									String shoutcastName = ActivityIdResolver.getActivityName(this, activityId);
									text = getString(R.string.listening_to, shoutcastName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					if (intent != null)
					{
						startActivity(intent);
						handledMenuItem = true;
					}
					break;
				}
				case 6:
				{
					// Show metadata
					if (playlist != null)
					{
						int index = contextMenuId;
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.type.isLiveStream() ? audioItem.uri : null;
							// Showing the waiting dialog runs onPrepareDialog, which starts the
							// metadata load for pendingTrackItem.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_WAITING);
						}
					}
					handledMenuItem = true;
					break;
				}
				// Download and play: the download carries the PendingIntent from createPlayIntent
				// as its autoplay intent. With a bound cache service the download starts directly;
				// otherwise a DOWNLOAD intent starts the service with the autoplay extras.
				case 11:
				{
					// Download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextMenuId);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							int playIntentId = IdGenerator.nextId();
							PendingIntent playIntent = createPlayIntent(this, playlist, contextMenuId,
										audioItem.title, playIntentId);

							if (playIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playIntent);

									startService(intent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
						handledMenuItem = true;
					}
					break;
				}

				// Download only, with the same split between a direct call and a service intent
				// but no autoplay.
				case 12:
				{
					// Download but don't play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextMenuId);
						if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
						handledMenuItem = true;
					}
					break;
				}
				// Cancelling needs a bound cache service; without one the item counts as not
				// handled.
				case 13:
				{
					// Cancel download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(contextMenuId);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
						handledMenuItem = true;
					}
					break;
				}
				// Stream and play both go through playTrack, which also binds the player service
				// if needed.
				case 14:
				case 15:
				{
					// Stream audio
					playTrack(contextMenuId);
					handledMenuItem = true;
					break;
				}
				// Pause and stop act only on the service's current row of this playlist; any other
				// row leaves the item unhandled.
				case 16:
				{
					// Pause track
					if (audioService != null && playlist != null)
					{
						boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
						if (current && playlist.isCurrentIndex(contextMenuId))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							handledMenuItem = true;
						}
					}
					break;
				}
				case 17:
				{
					// Stop track
					if (audioService != null && playlist != null)
					{
						boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
						if (current && playlist.isCurrentIndex(contextMenuId))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							handledMenuItem = true;
						}
					}
					break;
				}
				// On the current row rewind seeks the player to 0 and zeroes the stored progress;
				// on any other row it only zeroes the stored progress, which needs the cache
				// service. Rows are redrawn when either happened.
				case 18:
				{
					// Rewind track
					if (audioService != null && playlist != null)
					{
						boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
						if (current && playlist.isCurrentIndex(contextMenuId))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUri(contextMenuId), 0);
							}
							handledMenuItem = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUri(contextMenuId), 0);
								handledMenuItem = true;
							}
						}
						if (handledMenuItem)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Delete goes to the bound cache service, or through a DELETE intent that starts
				// it; the DELETED broadcast then raises a toast for rows of this playlist.
				case 19:
				{
					// Delete cached file
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(contextMenuId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
							handledMenuItem = true;
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			if (handledMenuItem)
			{
				String category = buildEventName();
				String title = getActivityTitleForAnalytics();
			}
			return true;
		}
		else
		{
			// The global options menu needs to be handled
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the list, restores the saved fields, reads the autoplay extra on a fresh start and
	 * chooses where the playlist comes from: the manager service when the track arrays need
	 * expanding, or the resource arrays directly otherwise. If the manager is already loading or
	 * expanding, nothing new starts and its broadcasts deliver the playlist.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast30265_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityId == -1)
		{
			activityId = ActivityIdResolver.resolve(this);
		}

		boolean gettingTrackInfo = false;
		// Keys here match those written by onSaveInstanceState, including the LastBad7Html
		// spelling.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start, so recreation after rotation does not replay the
		// autoplay request.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Podcast30265_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30265_track_types,
					R.array.Podcast30265_track_files);
			if (playlistExpandable)
			{
				// Start loading the playlist
				refreshNeeded = true;
				// The load uses a maximum age of one day (86400000 ms), or 0 when the restored
				// state shows or is fetching track info.
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable tracks are built straight from the resource arrays with repeat
				// OFF and the current shuffle mode, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast30265/podcast_playlist_648057_381207_30265";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast30265_track_files,
						R.array.Podcast30265_track_titles,
						R.array.Podcast30265_track_descriptions,
						R.array.Podcast30265_track_types);
				trackBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30265_Episode";
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy the expandable flag is computed only on a fresh start,
			// since it was restored otherwise, and refresh progress appears if the manager is
			// expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30265_track_types,
						R.array.Podcast30265_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast30265_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adBanner = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adBanner);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	/**
	 * DIALOG_INFO inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
	 * state saving; OK and cancel clear showingTrackInfo so a later save does not restore it.
	 * DIALOG_WAITING is an indeterminate progress dialog whose cancel stops a running loader.
	 */
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								showingTrackInfo = false;
							}

						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_WAITING:
			{
				ProgressDialog dialog = new ProgressDialog(Podcast30265.this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							// removeDialog drops the managed instance, so the next showDialog
							// builds a fresh one.
							removeDialog(DIALOG_WAITING);
						}
					}
				});
				return (dialog);
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the options menu, pins or removes share, and keeps refresh only while
	 * refreshNeeded; a progress request made before the menu existed is applied here.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adBanner = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adBanner);
	}

	/**
	 * Cancels a running metadata task and drops the request and the service reference before the
	 * activity goes away.
	 */
	protected void onDestroy()
	{
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the toolbar items. Cases that build an intent launch it at the end and count as
	 * handled; cases that leave handledEvent false, including both shuffle items, are passed to
	 * the superclass and its answer is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		boolean handledEvent = true;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// goto_current_track needs the service to hold this playlist with a current index
				// other than -1; otherwise a toast says there is no current track.
				if (playlist != null && audioService != null)
				{
					boolean audioItemActive = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if (audioItemActive && trackIndex != -1)
					{
						intent = new Intent(this, Podcast30265_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);

						Podcast30265_PlaylistManager.setCurrentPlaylist(playlist);
					}
				}
				if (intent == null)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			case R.id.share:
			{
				String text = "";

				// Sharing prefers the service's now-playing text plus the uri of its current item;
				// without a current track it uses buildShareText for the local current item, and
				// finally the activity's name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null && itemTitle.length() > 0 &&
							!itemTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, itemTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null)
					{
						int index = playlist.getCurrentIndex();
						if (index != -1)
						{
							text = buildShareText(playlist.getCurrentItem());
						}
					}
				}

				if (text.length() == 0)
				{
					String shoutcastName = ActivityIdResolver.getActivityName(this, activityId);
					text = getString(R.string.listening_to, shoutcastName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				intent = shareIntent;
				break;
			}
			case R.id.refresh:
			{
				// Refresh stores the list position and playback state before asking the manager to
				// expand the playlist again.
				savePreferences();
				expandPlaylist();

				String category = buildEventName();
				String title = getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handledEvent = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handledEvent = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handledEvent = false;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// The shuffle items change only the local playlist and then fall through to the
				// superclass.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				handledEvent = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				handledEvent = false;
				break;
			}

			default:
			{
				handledEvent = false;
				break;
			}
		}

		if (intent != null)
		{
			startActivity(intent);
			handledEvent = true;
		}
		else
		{
			if (!handledEvent)
			{
				if (!super.onOptionsItemSelected(item))
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Stores the list position and playback state each time the activity leaves the foreground.
	 */
	protected void onPause()
	{
		super.onPause();
		savePreferences();
		configurationChanging = false;
	}

	/**
	 * Fills DIALOG_INFO from the saved fields, or starts the metadata load for DIALOG_WAITING.
	 * Each info section (artist, album, year, stream details, description) shows its heading,
	 * divider and text only when its field is non-empty, and the title falls back to
	 * track_has_no_title.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv1;
				View heading, divider;
				TextView content;

				// Title
				tv1 = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv1 != null)
				{
					tv1.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				// Artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				content = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (content != null)
					{
						content.setText(trackInfoArtist);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (content != null)
					{
						content.setVisibility(View.GONE);
					}
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				content = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (content != null)
					{
						content.setText(trackInfoAlbum);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (content != null)
					{
						content.setVisibility(View.GONE);
					}
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				content = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (content != null)
					{
						content.setText(trackInfoYear);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (content != null)
					{
						content.setVisibility(View.GONE);
					}
				}

				// Shoutcast info
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (content != null)
					{
						content.setText(trackInfoShoutcast);
						content.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (content != null)
					{
						content.setVisibility(View.GONE);
					}
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				content = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.VISIBLE);
					}
					if (content != null)
					{
						content.setText(trackInfoDescription);
						content.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// content.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (divider != null)
					{
						divider.setVisibility(View.GONE);
					}
					if (content != null)
					{
						content.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_WAITING)
		{
			// With no pending item the dialog is removed on a later pass of the main loop rather
			// than during its own preparation.
			if (pendingTrackItem == null)
			{
				if (handler != null) handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(DIALOG_WAITING);
					}
				});
				return;
			}

			final AudioItem item = pendingTrackItem;

			// Live streams fetch stream metadata unless their uri equals lastBadHtml; other tracks
			// read metadata from the asset file or the remote uri.
			if (item.type.isLiveStream())
			{
				if (isNewBadHtml(item.uri))
				{
					pendingTrackItem = item;
					// A bad-HTML result is remembered by the listener, so the next request for
					// this stream skips the network call.
					StreamInfoDownloader.DownloadListener callback = new Podcast30265TrackInfoResult(this, item);

					MetadataTask metadataTask = new MetadataTask(callback);
					trackInfoLoader = metadataTask;
					metadataTask.execute(item.uri);
				}
				else
				{
					// Shoutcast icecast metadata not available - no use in trying again, so go directly
					// to showTrackInfo
					showTrackInfo(item, StreamInfo.empty());
				}
			}
			else
			{
				pendingTrackItem = item;
				TrackInfoListener callback = new Podcast30265TrackInfoLoaded(this, item);

				if (item.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoLoader = assetInfoTask;

					AssetFileDescriptor fd = null;
					try
					{
						String filename = item.uri;
						// Assets of a playlist with a folder are opened under that folder, e.g.
						// folder ep and uri a.mp3 open ep/a.mp3.
						String trackDir = playlist != null ? playlist.folder : null;

						if (trackDir != null && !"".equals(trackDir))
						{
							filename = trackDir + "/" + filename;
						}
						fd = this.getAssets().openFd(filename);
						assetInfoTask.execute(fd);
					}
					catch (IOException e)
					{
						// An asset that cannot be opened ends the request and removes the waiting
						// dialog without opening an info dialog.
						e.printStackTrace();
						trackInfoLoader = null;
						pendingTrackItem = null;
						if (handler != null) handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DIALOG_WAITING);
							}
						});
					}
				}
				else
				{
					RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
					trackInfoLoader = remoteMetadataTask;
					remoteMetadataTask.execute(item.uri);
				}
			}
		}
	}

	/**
	 * goto_current_track is visible only while the service holds this playlist and it has a
	 * current index.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean audioItemActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (audioItemActive && trackIndex != -1)
				{
					visible = true;
				}
			}
			gotoItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted permission runs setAsRingtone for the stored track index with the type chosen by
	 * requestCode; a denial does nothing. The pending state is cleared in every case, including
	 * codes handed to the superclass.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * On return from the background an expandable playlist is refreshed from the manager's status:
	 * EXPANDED expands again and SAVED reloads with a one-day maximum age; other states do
	 * nothing.
	 */
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast30265_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Start loading the playlist
				startPlaylistLoad(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the live view only
	 * while the info dialog is showing; otherwise the key is left out and onCreate restores 0.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service, starts and binds the cache service, and registers the four local
	 * receivers, each step guarded so a repeated onStart does not do it twice.
	 */
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStartRequested)
		{
			// Bind to the player service
			serviceStartRequested = true;
			// The player service is only bound here, not started; playTrack starts it with a play
			// intent.
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding)
		{
			// Bind to the cache service
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			// The cache service is started as well as bound, so unbinding in onStop does not by
			// itself end it; BIND_IMPORTANT asks for it to share this client's priority while
			// bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			// Already bound, the cache files are selected again as the connection callback would.
			if (audioCacheService != null)
			{
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast30265_cache.dat");
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * reconciliation, unbinds both services, writes the cache, unregisters the receivers and drops
	 * cached views and refresh progress.
	 */
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Podcast30265_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (playlistCacheTask != null)
		{
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		if (serviceBound || serviceStartRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null)
		{
			playlistAdapter.setCacheSnapshot(null);
		}

		// saveCache runs before the reference is cleared below, so it receives the bound service
		// when there is one.
		AudioCacheService.saveCache(this, audioCacheService);

		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;

		hideRefreshProgress();
	}

	protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColorIndex = vibrantColor;
		}
	}

	protected void onUserLeaveHint()
	{
	}

	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Prefers the local playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (mode);
	}

	/**
	 * Saves the first fully visible row (0 when none is), the playback state name and the current
	 * track in the activity's private preferences; refreshList scrolls back to listIndex. Nothing
	 * is saved before the layout manager exists.
	 */
	private void savePreferences()
	{
		// Save preferences
		if (layoutManager != null)
		{
			int index = 0;
			int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (newIndex != RecyclerView.NO_POSITION)
			{
				index = newIndex;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns podcast_event.
	 */
	private static String buildEventName()
	{
		// Construct the name of the event
		String prefix = "Podcast".toLowerCase();
		return (prefix + "_event");
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing or not; false when
	 * either side is missing. The receivers and the previous and next buttons use it.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean current = false;
		if (audioService != null && playlist != null)
		{
			current = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return (current);
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so this stays true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		// With API Level 23 and higher, apps need to be specifically authorized to modify
		// settings, which affects the setting of ringtones and alarm sounds
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return (canWriteSettings);
	}

	/**
	 * If the refresh item exists its action view is expanded; otherwise refreshProgressShown is
	 * set and onCreateOptionsMenu expands it once the item exists.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShown = false;
		}
		else
		{
			refreshProgressShown = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShown = false;
	}

	/**
	 * Publishes a playlist template with this podcast's id, detail activity and modes, built
	 * without adding tracks here, then asks the manager to expand the resource arrays and save the
	 * result to Podcast30265_playlist.json. Refresh progress stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast30265_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast30265/podcast_playlist_648057_381207_30265";
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30265_Episode";
		Podcast30265_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast30265_track_files);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast30265_track_titles);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast30265_track_descriptions);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast30265_track_types);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30265_playlist.json");
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Publishes the current playlist through setCurrentPlaylist and then sends SAVE for
	 * Podcast30265_playlist.json.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.action.SAVE", null,
				Podcast30265.this, Podcast30265_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast30265_playlist.json");

		Podcast30265_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track it is on. A service
	 * already holding some other playlist is left alone. Otherwise the service's current index is
	 * reused when it still points at the service's current item; if not, that item is looked up in
	 * the new list by item and then by uri, e.g. found at 5 gives index 5, not found leaves the
	 * index as it is.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.sameAs(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Keep the track that the service is currently on
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied so the else branch of the context menu, which reads
				// playlist.playbackState, matches the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Creates the adapter on first use or gives it the current playlist and cache service, scrolls
	 * to the saved row and runs any pending autoplay. Autoplay starts only when the player is
	 * stopped or is paused on another playlist, so audio already playing is not interrupted;
	 * autoPlayTrack is cleared either way. For example AutoPlayTrack 2 with the player paused on
	 * another playlist plays row 2.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist,
					audioCacheService, R.layout.podcast_list_row_podcast30265));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					playlistAdapter.setCacheSnapshot(audioCacheService);
				}
			}
		}

		SharedPreferences preferences = Podcast30265.this.getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int retVal = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(retVal);
			}
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean playerIsCurrentAudioList = playlist.isSamePlaylist(audioService.getPlaylist());

					boolean playNewTrack = false;
					if (audioService.isStopped())
					{
						playNewTrack = true;
					}
					else if (audioService.isPaused())
					{
						// Audio is paused
						if (!playerIsCurrentAudioList)
						{
							// A different audio list is paused
							playNewTrack = true;
						}
					}

					if (playNewTrack)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					boolean playerIsCurrentAudioList = playlist.isSamePlaylist(audioService.getPlaylist());

					boolean playNewTrack = false;
					if (audioService.isStopped())
					{
						playNewTrack = true;
					}
					else if (audioService.isPaused())
					{
						// Audio is paused
						if (!playerIsCurrentAudioList)
						{
							// A different audio list is paused
							playNewTrack = true;
						}
					}

					if (playNewTrack)
					{
						playTrack(0);
					}
				}
				else
				{
					return;
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Both ringtone broadcasts are received and matched, with no further action taken here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the local
	 * one with repeat OFF and the previous shuffle mode, is synced to the service and shown;
	 * NOT_LOADED falls back to expanding; ERROR_EXPANDING hides refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// current is decided against the old playlist before it is replaced: true when the
				// service has no playlist or holds the same one.
				boolean current = false;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist))
					{
						current = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before playlist is reassigned, so the previous list's shuffle mode carries
				// over.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast30265_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// A loaded playlist is written back to the file; the expand path below skips
					// this because its request already set SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (current)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean current = false;
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist))
					{
						current = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast30265_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (current)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				hideRefreshProgress();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// There was an error loading, saving or expanding the playlist
				String statusCode = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
				if (statusCode != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							// Remove the progress spinner indicating the playlist is loading
							hideRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Ignores every player broadcast unless the service holds this playlist; state changes redraw
	 * the rows, position updates move the seek bar and time text, and errors become the status
	 * text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!Podcast30265.this.isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					// The seek bar range is reset to the track duration on each update before the
					// position is applied.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(currentPosition);

					if (currentTimeView == null)
					{
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatMillis(currentPosition));
					}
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
				String message = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Applies cache service broadcasts: status changes redraw the rows, errors with text show a
	 * toast, a deletion toasts only for a uri in this playlist, and a LOADED report for either
	 * cache file restarts reconciliation and redraws.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action))
			{
				String itemUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

				if (itemUri != null && itemUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(itemUri);
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String itemUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

				if (itemUri != null && itemUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(itemUri);
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast30265.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action))
			{
				// Tell the user when a file of this playlist was deleted
				String itemUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");

				if (itemUri != null && itemUri.length() > 0)
				{
					if (playlist != null)
					{
						int position = playlist.indexOfUri(itemUri);
						if (position != -1)
						{

							Toast.makeText(Podcast30265.this, R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}

			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				if (filename != null)
				{
					// Only the two files selected by cacheConnection and onStart trigger a new
					// reconciliation.
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast30265_cache.dat"))
					{
						if (playlistCacheTask != null)
						{
							playlistCacheTask.cancel(true);
						}
						playlistCacheTask = new PlaylistCacheTask();
						if (playlistCacheTask != null)
						{
							playlistCacheTask.execute();
						}

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
