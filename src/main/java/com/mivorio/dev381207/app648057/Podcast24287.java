/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services: the audio service and the audio cache service. Both are bound in onStart and released
 * in onStop. Four local broadcast receivers are registered and unregistered in the same pair of
 * callbacks. When the playlist is expandable, a playlist manager service loads the saved JSON file
 * or rebuilds it and reports back by broadcast; the activity then adopts that playlist, syncs it
 * to the audio service and refreshes the adapter. Menu, button and context-menu commands become
 * direct service calls or action intents. A background task reconciles cache entries with the
 * files on disk and with the current playback state.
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

public class Podcast24287 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so its value is shared by every instance. When false, the context menu offers no
	 * download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared helper whose only use here is the reachability check in isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set only once the cache service connection arrives; cacheBindRequested below is set as soon
	 * as bindService is called. onStart skips binding when either is true, and onStop unbinds when
	 * either is true.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one status task is kept; every place that starts a new one cancels the previous one
	 * first.
	 */
	private CacheStatusTask cacheTask;
	private View infoView;
	/**
	 * The track info fields below are filled by showTrackInfo, saved and restored across
	 * recreation, and read by onPrepareDialog to fill dialog 2.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. It is saved as
	 * "GettingTrackInfo", so onCreate can tell that a fetch was running and skip the 24-hour
	 * playlist cache.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Volatile, so a write made on another thread is seen here. isNewHtml compares a stream uri
	 * against it before a metadata fetch is started.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the audio service binds or the adapter is updated. It is
	 * cleared after use so it fires only once.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Remembers a refresh animation that was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean progressActive;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is open. Both dialog buttons and a cancel clear it, and
	 * onPrepareDialog fills dialog 2 only when it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheSnapshot cacheSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarSwatch;
	/**
	 * Last status message shown in the title view. It is saved so that it can be shown again after
	 * recreation.
	 */
	private String statusText;

	/**
	 * -1 means not yet resolved; onCreate resolves it with ActivityIdResolver. The share fallback
	 * text uses it.
	 */
	int activityId = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track that wait on a permission
	 * grant. -1 in both means nothing is pending, and each permission path resets them to -1 when
	 * it ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from preferences in every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * A single toast is reused by setRepeatMode, so quick repeated taps change its text instead of
	 * stacking new toasts.
	 */
	private Toast toast = null;
	private int textColor = -536870913;
	private int accentTextColor = -536870913;
	/**
	 * serviceBound becomes true only in onServiceConnected; serviceBindRequested is set when
	 * bindService is called. Checking both stops onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These three gate context-menu groups 1, 2 and 3. When one is false, its case breaks, and
	 * onContextItemSelected still returns true without acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Gates both adding the share item to the context menu and handling group 4. shareVisible
	 * below controls the share item in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * Flipped on every blink tick, so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, on its thread. Dialog and track info work is posted through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on a fresh start; -1 means none. It is
	 * consumed once, either on bind or in updateAdapter.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Service connection for the audio service. On connect it reconciles the activity's playlist
	 * with the one the service already holds, restarts the cache status task and runs any pending
	 * auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The reference taken from the binder may be null; the check just below skips all
			// playlist work in that case.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
			{
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0)
				{
					// If the service already holds this same playlist, the activity adopts the
					// service's instance, so both share one current index and playback state. If
					// the service's playlist is empty, the activity's playlist is handed over
					// instead. If the service holds a different non-empty playlist, it is left
					// alone.
					if (playlist.isSamePlaylist(current))
					{
						playlist = current;
						// The activity writes the same player type value, 2, to the service field
						// and to the PLAYER_TYPE extras in every place it touches the service.
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(current);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// The status task reads the service's current item and state, so it is restarted
				// now that the service is available.
				if (cacheTask != null)
					cacheTask.cancel(true);
				cacheTask = new CacheStatusTask();
				if (cacheTask != null)
					cacheTask.execute();

				// autoPlayTrack takes priority over autoPlayPending. Both are cleared here, so a
				// later updateAdapter does not start playback a second time.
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
			// The menu is rebuilt so onPrepareOptionsMenu can show goto_current_track now that the
			// service can be queried.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioService is kept here; onDestroy is where it is cleared.
			serviceBound = false;
		}
	};

	/**
	 * Service connection for the audio cache service. It points the service at its cache files,
	 * gives the adapter the service as its cache snapshot and restarts the status task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The same two calls, in the same order, are repeated in onStart when the service is
			// already bound. The LOADED broadcast handler reacts only to these two file names.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeFile("Podcast24287_cache.dat");
			// Marks the audio service active again when it is playing this activity's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			// The bound service itself is passed to the adapter as its cache snapshot. It is
			// cleared again on disconnect and in onStop.
			if (adapter != null)
				adapter.setCacheSnapshot(cacheService);

			if (cacheTask != null)
				cacheTask.cancel(true);
			cacheTask = new CacheStatusTask();
			if (cacheTask != null)
				cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// cacheService itself is not cleared on disconnect; onStop is where it is set to null.
			cacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheSnapshot(null);
		}
	};

	// Toggles the visibility of the current time view
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text to the service position. It posts itself again every 1000
	 * ms while the service is playing, so it stops on its own when playback stops or when the
	 * service or seek bar is gone. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public final void onEpisodeClick(int trackIndex)
	{
		// Negative indexes, such as a click on no particular row, open nothing.
		if (trackIndex < 0)
			return;

		Intent intent = new Intent(this, Podcast24287_Episode.class);
		// CLEAR_TOP reuses an episode screen already on the back stack instead of stacking a new
		// one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		// The intent carries only the index, so the playlist is passed through the manager's
		// static slot; the episode screen reads it from there.
		Podcast24287_PlaylistManager.setCurrentPlaylist(playlist);
		// The episode screen is opened through the interstitial loader, which runs the launcher.
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds a track's context menu. Each group id is the command code that onContextItemSelected
	 * switches on, and each item id is the track index. For example, "download" on row 3 becomes
	 * group 12, item 3.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
				menu.setHeaderTitle(track.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null)
			{
				boolean isCurrent;
				// A downloadable remote track that is not yet cached gets the download, stream and
				// cancel branch. Local, non-downloadable or already cached tracks get the plain
				// play, pause and stop branch.
				if (track != null && track.isDownloadable() && !track.isLocalFile() && !cacheService.isCached(track.uri))
				{
					if (downloadEnabled)
					{
						CacheItem.CacheState state;
						// Download is offered unless the track is already queued, downloading,
						// downloaded or playing. For a track in STREAMING state, canDownload is
						// true but the download-and-play entry is skipped, so only plain download
						// appears.
						boolean canDownload = cacheService != null
								&& (state = cacheService.getStatus(track.uri)) != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (canDownload)
						{
							if (cacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING)
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					if (cacheService != null && cacheService.getStatus(track.uri) == CacheItem.CacheState.DOWNLOADING)
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);

					CacheItem.CacheState state;
					// Stream is offered only when the track is not already streaming, downloading,
					// downloaded or playing.
					boolean canStream = cacheService != null
							&& (state = cacheService.getStatus(track.uri)) != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
					if (canStream)
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);

					// A track counts as current only when the service holds this same playlist and
					// this row is the playlist's current index.
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isCurrent && audioService.isPlaying())
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getDownloadProgress(track.uri) > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					// Playback state comes from the playlist object, which the sync code fills
					// from the service.
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is hidden only for the current track while it is playing. Every other
					// row gets it.
					if (!isCurrent || state != AudioService.PlaybackState.Playing)
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					if (isCurrent)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getDownloadProgress(track.uri) > 0)
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);

					// Delete appears only in this branch, and only for a track that is already
					// cached.
					if (track != null && cacheService.isCached(track.uri))
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}

			// Info and share are added after the cache-dependent entries, and appear even while
			// the cache service is unbound.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			if (shareEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast24287_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 returns from the system write-settings screen. If the grant now holds and a
	 * sound request is pending, the flow goes on to the storage permission check; if not, the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
						checkPermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if(id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// While the service plays this playlist, it moves to the previous track. Otherwise
				// only the local playlist cursor moves and the list is redrawn to show the new
				// current row.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
			else if(id == R.id.indicator_shuffle)
			{
				// The new mode is chosen from the effective shuffle mode (playlist, then service,
				// then SEQUENTIAL). Only the activity's playlist is given the new value, and the
				// toast shows either way.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
					if (playlist != null)
						playlist.shuffleMode = mode;
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
					if (playlist != null)
						playlist.shuffleMode = mode;
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the cycle starts
				// from OFF, so the first tap sets ONE_TRACK; setRepeatMode still updates the
				// service and preferences.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Decodes items built by onCreateItemContextMenu: the item id is the track index and the group
	 * id is the command. Index -1 and unknown groups go to super. Every known group returns true;
	 * handled only decides whether the analytics calls run.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int trackIndex = item.getItemId();
		
		if (trackIndex != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 1:
					if (ringtoneEnabled)
					{
						// On API 23 and later, setting a system sound first needs the
						// write-settings grant. Without it, the user is sent to that settings
						// screen and onActivityResult(50) resumes the flow.
						if (canWriteSettings())
							checkPermissionThenSet(1, trackIndex);
						else
							requestWriteSettingsPermission(1, trackIndex);
						return true;
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							checkPermissionThenSet(2, trackIndex);
						else
							requestWriteSettingsPermission(2, trackIndex);
						return true;
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							checkPermissionThenSet(3, trackIndex);
						else
							requestWriteSettingsPermission(3, trackIndex);
						return true;
					}
					break;
				case 4:
					if (shareEnabled)
					{
						String text = "";
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null)
							{
								// The label is the track title, its metadata and its uri inside
								// the listening_to string. The activity-name text is used only if
								// that label comes back empty.
								text = buildTrackLabel(track);
								if (text.length() == 0)
									text = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
								if (intent != null)
								{
									startActivity(intent);
									handled = true;
								}
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						return true;
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null)
						{
							item1.type.isLiveStream();
							// Only the item is stored here; showing dialog 3 calls
							// onPrepareDialog, which starts the fetch for pendingInfoItem.
							pendingInfoItem = item1;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							// Each download-and-play request takes a fresh id, so its
							// PendingIntent does not match and replace an earlier one.
							int uniqueId = IdGenerator.nextId();
							PendingIntent pendingIntent = buildPlayIntent(this, playlist, trackIndex, track.title, uniqueId);
							if (pendingIntent != null)
							{
								// When the cache service is bound it is called directly. Otherwise
								// the same request goes out as a DOWNLOAD intent with the same
								// extras, which also starts the service.
								if (cacheService != null)
									cacheService.startDownload(track.uri, false, true, pendingIntent);
								else
								{
									Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								handled = true;
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							if (cacheService != null)
							{
								// Plain download with no auto-play intent, unlike group 11.
								cacheService.download(track.uri, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				case 14:
					// Stream and Play take the same path; playTrack sends the play action and the
					// service decides how to fetch the track.
					playTrack(trackIndex);
					handled = true;
					break;
				case 15: // Play
				{
					playTrack(trackIndex);
					handled = true;
					break;
				}
				case 16: // Pause
				{
					boolean play = false;
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause and stop act only on the service's current track of this same
						// playlist. For any other row nothing is sent.
						play = samePlaylist && playlist.isCurrentIndex(trackIndex);
					}
					
					if (play)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: // Stop
				{
					boolean play = false;
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						play = samePlaylist && playlist.isCurrentIndex(trackIndex);
					}
					
					if (play)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: // Rewind
				{
					boolean doRewind = false;
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentRewind = samePlaylist && playlist.isCurrentIndex(trackIndex);
						
						// For the current track the service seeks to 0 and the stored resume
						// position is cleared. For any other track only the stored position is
						// cleared, which needs the cache service. The list is redrawn only when
						// something was reset.
						if (currentRewind)
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress2(playlist.getUri(trackIndex), 0);
							doRewind = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress2(playlist.getUri(trackIndex), 0);
								doRewind = true;
							}
						}
						
						if (doRewind)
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
				case 19:
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							if (cacheService != null)
							{
								// Deletes through the bound service, or by DELETE intent when
								// unbound. The DELETED broadcast then shows a toast if the track
								// is in this playlist.
								cacheService.deleteFile(track.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return (super.onContextItemSelected(item));
			}
			
			if (handled)
			{
				buildEventName();
				getActivityTitleForAnalytics();
			}
			return (true);
		}
		
		return(super.onContextItemSelected(item));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The recycler view and layout manager are set up before the playlist code below, because
		// updateAdapter needs both.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast24287_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean wasGetting = false;

		if (activityId == -1)
			activityId = ActivityIdResolver.resolve(this);

		// Restores what onSaveInstanceState wrote, under the same keys. A restored pendingInfoItem
		// marks a fetch that was in progress.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			wasGetting = pendingInfoItem != null;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Auto-play extras are read only on a fresh start, so recreation after rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from the saved file and a
		// fixed one is built directly from the resource arrays. When the manager is already
		// loading or expanding, its broadcast will deliver the playlist, so only the flags and the
		// spinner are set here.
		if (!Podcast24287_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24287_track_types, R.array.Podcast24287_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The cache age limit is 0 when track info was open or being fetched, so the saved
				// file is always reloaded. Otherwise it is 86,400,000 ms, which is 24 hours.
				long maxAge = showingTrackInfo || wasGetting ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id is how isSamePlaylist matches this playlist against the one in the audio
				// service. expandPlaylist uses the same id.
				builder.id = "Podcast24287/podcast_playlist_648057_381207_24287";
				builder = builder.addTracks(this, R.array.Podcast24287_track_files, R.array.Podcast24287_track_titles, R.array.Podcast24287_track_descriptions, R.array.Podcast24287_track_types);
				builder.origin = Playlist.PlaylistOrigin.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = Podcast24287_Episode.class.getName();
				playlist = builder.build();
				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24287_track_types, R.array.Podcast24287_track_files);
				// On recreation these flags come from the saved state instead, so they are
				// recomputed only on a fresh start.
				refreshNeeded = playlistExpandable;
			}

			if (Podcast24287_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The current rotation is recorded when the display is available.
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the progress dialog shown during the info
	 * fetch; other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in infoView so onPrepareDialog and onSaveInstanceState
				// can reach its fields and scroll view.
				infoView = inflater.inflate(R.layout.audio_track_info, null); 
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
				.setView(infoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case 3:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch and removes the managed
				// dialog. When no task is running, the dialog is only dismissed.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = pd;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Inflates the list menu. The share item is pinned to the action bar when visible and removed
	 * otherwise. The refresh item is kept only while refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			// The item is kept so startRefreshAnimation can expand it. An animation requested
			// before the menu existed is started now.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(menuInflater, menu, true));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled and its item cleared so a late result does not refer to a
		// finished screen's state.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A case that sets intent has that activity started after the switch. The shuffle cases leave
	 * handled false, so super also receives those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent = null;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Going to the current track needs the service to hold this same playlist and
					// a current index; otherwise a toast says there is no current track.
					int currentTrack = playlist.getCurrentIndex();
					if (samePlaylist && currentTrack != -1)
					{
						intent = new Intent(this, Podcast24287_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast24287_PlaylistManager.setCurrentPlaylist(playlist);
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, because a new playlist from expansion
				// restores the list from "listIndex".
				savePosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				// The service's now-playing text is preferred, followed by the track uri. For
				// example, "Ep 5" gives the listening_to text for "Ep 5", a space, then the uri.
				// Text equal to the no_track string is skipped. Without a service track the
				// playlist's current item is used, and the activity name is the last fallback.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String npt = audioService.getNowPlayingText();
					if (npt != null && npt.length() > 0)
					{
						String not_playing = getString(R.string.no_track);
						if (!npt.equals(not_playing))
							shareText = getString(R.string.listening_to, npt);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null)
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				// Cleared after its own start, so the shared startActivity after the switch does
				// not open the chooser a second time.
				intent = null;
				handled = true;
				break;
				
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
				
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}

		if (intent != null)
		{
			startActivity(intent);
			handled = true;
		}
		
		if (!handled)
		{
			boolean dispatched = super.onOptionsItemSelected(item);
			return (dispatched);
		}
		return(true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll position, playback state and current index to the activity
		// preferences.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, fills each section from the track info fields; an empty field hides its
	 * heading, divider and text. For dialog 3, starts the fetch for pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Skips filling while track info is not marked as showing or before the view exists.
			if (!showingTrackInfo || infoView == null)
				return;
			
			TextView tv = (TextView)infoView.findViewById(R.id.title_text);
			if (tv != null)
				tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
	
			View artistHeader = infoView.findViewById(R.id.artist_heading);
			View artistLine = infoView.findViewById(R.id.artist_line);
			tv = (TextView)infoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0)
			{
				if (artistHeader != null)
					artistHeader.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeader != null)
					artistHeader.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			View albumHeader = infoView.findViewById(R.id.album_heading);
			View albumLine = infoView.findViewById(R.id.album_line);
			tv = (TextView)infoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0)
			{
				if (albumHeader != null)
					albumHeader.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeader != null)
					albumHeader.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			View yearHeader = infoView.findViewById(R.id.year_heading);
			View yearLine = infoView.findViewById(R.id.year_line);
			tv = (TextView)infoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0)
			{
				if (yearHeader != null)
					yearHeader.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeader != null)
					yearHeader.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			View shoutcastHeader = infoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)infoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0)
			{
				if (shoutcastHeader != null)
					shoutcastHeader.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeader != null)
					shoutcastHeader.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
			
			View descriptionHeader = infoView.findViewById(R.id.description_heading);
			View descriptionLine = infoView.findViewById(R.id.description_line);
			tv = (TextView)infoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0)
			{
				if (descriptionHeader != null)
					descriptionHeader.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (tv != null)
				{
					tv.setText(trackDescription);
					tv.setVisibility(View.VISIBLE);
				
					final ScrollView sv = (ScrollView)infoView.findViewById(R.id.scrollview);
					if (sv != null)
					{
						// Posted so the saved scroll offset is applied on a later turn of the
						// message loop, after the new description text has been set.
						sv.post(new Runnable() {
							@Override
							public void run() {
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeader != null)
					descriptionHeader.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (tv != null)
					tv.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingInfoItem;
			// With no pending item, such as after a cancel, the progress dialog is removed. The
			// removal is posted instead of being done inside this prepare callback.
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			else
			{
				boolean islive = item.type.isLiveStream();
				if (islive)
				{
					// A live stream's metadata is fetched only when its uri differs from
					// lastBadHtml. Otherwise empty info is shown at once.
					if (isNewHtml(item.uri))
					{
						pendingInfoItem = item;
						MetadataTask task = new MetadataTask(new TrackDownloadListener(this, item));
						infoTask = task;
						task.execute(item.uri);
					}
					else
						showTrackInfo(item, StreamInfo.empty());
				}
				else
				{
					pendingInfoItem = item;
					TrackInfoListener ready = new TrackInfoLoadListener(this, item);

					try
					{
						// Asset paths are prefixed with the playlist folder when it is set. For
						// example, folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
						if (item.isAsset()) 
						{
							AssetInfoTask task = new AssetInfoTask(ready);
							infoTask = task;
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder == null || "".equals(folder))
								uri = item.uri;
							else
								uri = folder + "/" + item.uri;
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						}
						else
						{
							RemoteMetadataTask task = new RemoteMetadataTask(ready);
							infoTask = task;
							task.execute(item.uri);
						}
					}
					catch (IOException e)
					{
						// A missing asset makes openFd throw. The fetch is dropped and empty info
						// is shown instead, posted so the progress dialog is removed outside this
						// callback.
						e.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// goto_current_track is visible only when the service holds this same playlist and the
		// playlist has a current index other than -1.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			Playlist playlist = this.playlist;
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (samePlaylist && currentTrack != -1)
					visible = true;
			}
			
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 come from checkPermissionThenSet and map to ringtone, notification and
		// alarm. The track is taken from pendingTrackIndex, which was stored before the request.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// Any result, granted or not, ends the pending request.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// When returning to an expandable playlist, an EXPANDED status re-runs expansion and a
		// SAVED status reloads the file under the 24-hour limit. Any other status leaves the
		// playlist as it is.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast24287_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that a configuration change is retaining the instance; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is written only when non-null. On restore, getParcelable returns null for a
		// missing key, which onCreate reads as no fetch in progress.
		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise the last stored value is not saved again.
		if (showingTrackInfo && infoView != null)
		{
			View sv = infoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and starts and binds the cache service, each only if not already
	 * bound or requested, then registers the four receivers. onStop undoes each step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is also started, not only bound, so it keeps running when this
			// activity unbinds in onStop.
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (cacheService != null)
			{
				cacheService.selectFile("audio_cache.dat");
				cacheService.mergeFile("Podcast24287_cache.dat");
			}
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so registrations stay balanced.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The playlist is saved unless the manager is already saving or expanding; an expansion
		// from this activity asks the manager to save afterwards.
		if (playlistExpandable)
		{
			boolean saving = Podcast24287_PlaylistManager.isSavingOrExpanding(this);
			if (!saving)
			{
				savePlaylist();
			}
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds using the requested flag as well, so a bind still waiting for its connection is
		// released too.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter drops the service snapshot before the cache is saved and the service is
		// unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheSnapshot(null);

		// The cache is saved before cacheService is set to null below.
		AudioCacheService.saveCache(this, cacheService);
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Views are cleared so the setters look them up again on the next start.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchNumber, int color)
	{
		// Swatch number -1 is ignored and keeps the previous value.
		if (swatchNumber != -1)
		{
			toolbarSwatch = swatchNumber;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The text is stored even when the view cannot be found, so it is still saved and can be shown
	 * later.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Turns fetched stream info, or no info, into the info dialog. The work is posted to the
	 * handler: it removes the progress dialog, fills the track info fields and shows dialog 2.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info)
	{
		final StreamInfo f_info = info;
		final AudioItem f_item = item;

		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String shoutcast = "";
					String nl = System.getProperty("line.separator");
					// Comparison by identity with the shared empty instance, which the failure
					// paths pass in.
					if (f_info != null && f_info != StreamInfo.empty())
					{
						String name = f_info.getSongTitle();
						// With a song title, the title becomes the track title, a blank line and
						// the song. For example, "Radio X" and "Song A" give "Radio X", an empty
						// line, then "Song A".
						if (name.length() > 0)
							trackTitle = f_item.title + nl + nl + name;
						else
							trackTitle = f_item.title;
						// Status 0 picks the offline text and any other value the online text. The
						// listener, peak, max and bitrate lines follow, one per line.
						shoutcast = getString(f_info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + nl;
						shoutcast += getString(R.string.metadata_current_listeners, 
								f_info.currentListeners, 
								f_info.uniqueListeners) + nl;
						shoutcast += getString(R.string.metadata_peak_listeners, f_info.peakListeners) + nl;
						shoutcast += getString(R.string.metadata_max_listeners, f_info.maxListeners) + nl;
						shoutcast += getString(R.string.metadata_bitrate, f_info.bitrate);
					}
					else
						trackTitle = f_item.title;

					// Artist, album and year are cleared because only the title, stream block and
					// description are known for this item. The scroll position is reset to the
					// top.
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = f_item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(f_item.uri);
				}
			});
		}
	}

	/**
	 * The track info pieces' steps around filling the dialog fields: the pending fetch is
	 * forgotten, the dialog scrolls to the top, and the item is no longer pending.
	 */
	void clearTrackInfoState()
	{
		// Only drops the task reference; the task itself is not cancelled here.
		infoTask = null;
	}

	void refreshTrackInfoView()
	{
		// Resets the saved description scroll offset so the next info dialog starts at the top.
		trackInfoScrollY = 0;
	}

	void resetTrackInfoState()
	{
		// Clears the item marked as awaiting info, so onSaveInstanceState no longer saves it.
		pendingInfoItem = null;
	}

	private void playTrack(int trackIndex)
	{
		// The current index is set even when the service is unbound, so the list shows the choice.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter, so an index the adapter cannot resolve starts
		// nothing.
		if (adapter != null)
			track = adapter.getItem(trackIndex);
		if (track != null )
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
				if (cacheService != null)
				{
					// A stored resume position of 0 or more is sent as SEEK_TO, so playback
					// continues where it left off. A rewind sets it to 0.
					int position = cacheService.getDownloadProgress(track.uri);
					if (position >= 0)
						intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
				}
				startService(intent);
				titleView = null;
				// Play goes out through startService first. If the binding was lost, the same
				// intent is used to bind again.
				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void setAsSound(int trackIndex, int type)
	{
		// Checks run in order: mounted external storage, a playlist, a valid index and a track
		// that is not a live stream. Each failure shows its own toast. The track and folder are
		// then handed to the ringtone service, which reports back by broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem track = null;
				if (playlist.isValidIndex(trackIndex))
					track = playlist.getItem(trackIndex);
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// A missing telephony manager counts as having a phone. On a device with no
					// phone radio, only the ringtone type is refused; notification and alarm still
					// go ahead.
					boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", track);
					intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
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
				// Only the three RingtoneManager types are passed in by this activity; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its enum name under
	 * REPEAT_MODE. commit writes it synchronously. A null or empty message, as from the options
	 * menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences state = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor editor = state.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() >0)
			{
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
	 * Both buttons share one listener, which tells them apart by the which argument. A back-press
	 * cancel goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	static String formatTime(int currentTime)
	{
		return(TimeFormatter.formatMillis(currentTime));
	}

	/**
	 * False when the cache service is null or the path is null or empty.
	 */
	private boolean cachedFileExists(AudioCacheService service, String path)
	{
		return service != null && path != null && path.length() > 0 && new File(service.getFilePath(path)).exists();
	}

	private boolean isNewHtml(String uri)
	{
		// A null uri never counts as new, so no fetch is started for it.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission did not exist, so the check always passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			// The effective shuffle mode is the playlist's if present, else the service's, else
			// SEQUENTIAL.
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Builds the listening_to text from the title, a parenthesised artist, album and formatted
	 * year, and the uri. For example, title "Ep 1", artist "Ann", album "Live", uri "ep1.mp3" give
	 * "Ep 1 (Ann, Live) ep1.mp3". Without a title only the uri is used; for a null track the name
	 * is empty.
	 */
	private String buildTrackLabel(AudioItem track)
	{
		String name = "";
		
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String year = track.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				name = title;
				if (hasArtist || hasAlbum || hasYear)
				{
					name += " (";
					if (hasArtist)
					{
						name += artist;
						if (hasAlbum)
							name += ", " + album;
						if (hasYear)
							name += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else if (hasAlbum)
					{
						name += album;
						if (hasYear)
							name += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else
					{
						if (hasYear)
							name += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					name += ")";
				}
				if (name.length() > 0)
					name += " ";
				name += track.uri;
			}
			else if (track.uri != null && track.uri.length() > 0)
				name += track.uri;
		}
		return getString(R.string.listening_to, name);
	}

	private static String buildEventName()
	{
		// Always yields "podcast_event".
		String eventName = "Podcast";
		eventName = eventName.toLowerCase() + "_event";
		return(eventName);
	}

	/**
	 * Builds the PendingIntent that a finished download fires to start playback. Two
	 * PendingIntents are made: an inner one that reloads the saved playlist file, sent along as an
	 * extra, and the outer one that plays. Both use FLAG_IMMUTABLE alone. The platform matches
	 * PendingIntents by request code and intent, ignoring extras, so a matching one already present would be
	 * handed back with its old extras. The inner one therefore takes a fresh IdGenerator id, and
	 * the outer one takes the caller's uniqueId.
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String wakeTitle, int uniqueId)
	{
		Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
		// The prefix and playlist id let the service identify which manager and playlist the play
		// request belongs to.
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast24287_PlaylistManager.getPrefix());
		// The title extra is added only when non-empty.
		if (wakeTitle != null && !wakeTitle.isEmpty())
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", wakeTitle);

		Intent loadIntent = Podcast24287_PlaylistManager.createLoadIntent(context, "Podcast24287_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		pendingIntent = PendingIntent.getService(context, uniqueId, intent, PendingIntent.FLAG_IMMUTABLE);
		
		return(pendingIntent);
	}

	/**
	 * Stores the pending request, then checks the storage write permission. If it is missing, a
	 * rationale dialog or a direct request follows, and the answer arrives in
	 * onRequestPermissionsResult. If it is granted, the sound is set at once and the pending state
	 * is cleared.
	 */
	private void checkPermissionThenSet(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestCode because this runs
										// later, from the dialog, when the method's own arguments
										// are gone.
										ActivityCompat.requestPermissions(Podcast24287.this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			
			ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		
		switch (requestCode)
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
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to grant write-settings in the system screen for this package. Request code 50
	 * brings the result to onActivityResult; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	/**
	 * Asks the manager to load the saved file if it is younger than the given age. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.action.LOAD", null, this, Podcast24287_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24287_playlist.json");
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.action.SAVE", null, this, Podcast24287_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24287_playlist.json");
		// The manager reads the playlist from its static slot, so it is set before the service
		// starts.
		Podcast24287_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void startRefreshAnimation()
	{
		// If the refresh item does not exist yet, the request is recorded in progressActive and
		// replayed by onCreateOptionsMenu.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		}
		else
			progressActive = true;
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressActive = false;
	}
	
	/**
	 * Hands the manager a shell playlist that has the fixed id and modes but no tracks, together
	 * with the resource array ids to build tracks from. The manager is asked to save after
	 * expanding, and reports PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24287_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast24287/podcast_playlist_648057_381207_24287";
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = Podcast24287_Episode.class.getName();
		Playlist shellPlaylist = builder.build();
		Podcast24287_PlaylistManager.setCurrentPlaylist(shellPlaylist);
		
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24287_track_files);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24287_track_titles);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24287_track_descriptions);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24287_track_types);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24287_playlist.json");
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	// Hands the loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist loaded)
	{
		if (audioService != null && loaded != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				// When the service's playlist differs from the one this activity had, it must
				// still be the same playlist as the loaded one, or the loaded one is not handed
				// over. The service's current item is then found again in the loaded list, first
				// by item and then by uri. For example, an episode moved from index 2 to 5 becomes
				// current at 5.
				if (!current.sameAs(playlist))
				{
					if (!current.isSamePlaylist(loaded))
						return;
					int trackIndex = current.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(current.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							trackIndex = loaded.indexOf(track);
							if (trackIndex == -1)
								trackIndex = loaded.indexOfUri(track.uri);
						}
						else
							trackIndex = -1;
					}
					if (loaded.isValidIndex(trackIndex))
						loaded.setCurrentIndex(trackIndex);
				}
				// The loaded playlist takes the service's playback state, so the context menu
				// reads the right state.
				loaded.playbackState = audioService.getPlaybackState();
			}
			// With no playlist in the service, the loaded one is handed over without any index
			// matching.
			audioService.setPlaylist(loaded);
			audioService.playerType = 2;
		}
	}
	
	private void updateAdapter()
	{
		if (recyclerView == null)
			return;
		// The adapter is created once and then only given the new playlist. The cache snapshot is
		// reattached whenever the cache service is bound.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24287));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheSnapshot(cacheService);
			}
		}
		
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			// Restores the first visible row saved by savePosition, or 0 when none is saved.
			int firstVisiblePosition = sp.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisiblePosition);
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so it does not cut into playback of this list. autoPlayTrack is
				// cleared even when no playback starts.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else
				return;
			autoPlayPending = false;
		}
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// A list with no fully visible row returns NO_POSITION, which is stored as 0.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
				firstVisiblePosition = 0;
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor e = sp.edit();
				if (e != null)
				{
					e.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}

					e.commit();
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts sent by the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it checks whether the service
				// held the previous playlist or none at all.
				boolean isUsed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Podcast24287_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					// Repeat mode is reset to OFF for a loaded list, while the shuffle mode in
					// effect is carried over.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					// A loaded playlist is saved back at once. The expanded branch below does not,
					// because the expand request already asked the manager to save.
					savePlaylist();
					if (isUsed)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isUsed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Podcast24287_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (isUsed)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus constant. Only an
					// expansion error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
							
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives cache service broadcasts: it redraws rows on status changes, toasts deletions and
	 * errors, and restarts the status task when one of this activity's cache files finishes
	 * loading.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(url);
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action))
			{
				String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (playlist != null)
					{
						int trackIndex = playlist.indexOfUri(url);
						// The toast appears only when the deleted uri belongs to this playlist.
						if (trackIndex != -1)
						{
							Toast.makeText(Podcast24287.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action))
			{
				String filePath = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				// Only the two files this activity selects and merges trigger a new status pass
				// and a redraw.
				if (filePath != null && (filePath.equals("audio_cache.dat") || filePath.equals("Podcast24287_cache.dat")))
				{
					if (cacheTask != null)
						cacheTask.cancel(true);
					cacheTask = new CacheStatusTask();
					if (cacheTask != null)
						cacheTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
				{
					Toast.makeText(Podcast24287.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receiver for broadcasts sent by the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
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
	 * Receiver for broadcasts sent by audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Every audio broadcast is ignored unless the service is playing this activity's
			// playlist.
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is looked up lazily and cleared in onStop. Its maximum is reset
				// from the service duration on each update, and the position, in milliseconds, is
				// formatted for the time text.
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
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
					setStatusText(message);
			}
		}
	}

	/**
	 * Runs off the main thread to bring each playlist track's cache entry in line with the disk
	 * and with playback. Its result says whether anything changed, and onPostExecute redraws only
	 * in that case.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Boolean>
	{
		protected final Boolean doInBackground(Object[] parms)
		{
			boolean needToNotify = false;
			// Reads the fields once at the start; the loops below check isCancelled on each track,
			// so a restart stops them early.
			AudioCacheService cacheService = Podcast24287.this.cacheService;
			Playlist playlist = Podcast24287.this.playlist;
			if (playlist != null && cacheService != null)
			{
				// When external storage is unavailable, every cached entry is marked uncached; the
				// file checks below also depend on it.
				boolean cacheState = StorageUtils.isExternalStorageAvailable();
				boolean downloadState = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, an empty item is compared against
					// instead of the service's current item.
					AudioItem current = isPlayingList ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String srcUri = track.uri;
							boolean isPlaying = track.isSameAs(current);

							if (cacheService.isInMap(srcUri))
							{
								CacheItem item = cacheService.getCacheItem(srcUri);
								if (item.cached)
								{
									// A cached entry whose file is gone, or whose storage is
									// unavailable, is marked uncached.
									if (!cacheState || !cachedFileExists(cacheService, item.fileName))
									{
										cacheService.setCached(srcUri, false);
										needToNotify = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An entry marked DOWNLOADED but not cached is marked cached
									// if its file exists. Otherwise it is reset to NONE.
									if (cacheState && cachedFileExists(cacheService, item.fileName))
										cacheService.setCached(srcUri, true);
									else
										cacheService.setStatus(srcUri, CacheItem.CacheState.NONE);
									needToNotify = true;
								}
								CacheItem.CacheState cacheItemState = item.state;
								if (downloadState && cacheItemState == CacheItem.CacheState.QUEUED)
								{
									// Queued downloads are started here when downloads are allowed
									// and the track is downloadable and not live.
									if (track.isDownloadable() && !track.type.isLiveStream())
										cacheService.download(track.uri, false);
								}
								else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark left on a track that is not the
									// service's current one is changed to STOPPED.
									if (!isPlayingList || !isPlaying)
									{
										cacheService.setStatus(srcUri, CacheItem.CacheState.STOPPED);
										needToNotify = true;
									}
								}
							}
							
							if (isPlayingList && isPlaying)
							{
								CacheItem.CacheState itemState = CacheItem.CacheState.NONE;
								// The current track's state mirrors the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. Any other service
								// state changes nothing.
								if (audioService.isPlaying())
									itemState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								else if (audioService.isPaused())
									itemState = CacheItem.CacheState.PAUSED;
								if (itemState != CacheItem.CacheState.NONE)
								{
									cacheService.setStatus(srcUri, itemState);
									needToNotify = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file checks run; queued downloads
					// and play states are left untouched.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String srcUri = track.uri;
							if (cacheService.isInMap(srcUri))
							{
								CacheItem item = cacheService.getCacheItem(srcUri);
								if (item.cached)
								{
									if (cacheState && cachedFileExists(cacheService, item.fileName))
										continue;
									cacheService.setCached(srcUri, false);
									needToNotify = true;
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheState && cachedFileExists(cacheService, item.fileName))
										cacheService.setCached(srcUri, true);
									else
										cacheService.setStatus(srcUri, CacheItem.CacheState.NONE);
									needToNotify = true;
								}
							}
						}
					}
				}
			}

			return(needToNotify);
		}

		protected final void onPostExecute(Boolean updateNeeded)
		{
			// A cancelled run does not redraw the list, even if it changed entries before it
			// stopped.
			if (!isCancelled() && updateNeeded)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		protected final void onCancelled()
		{
		}
	}
}
