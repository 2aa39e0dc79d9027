/*
 * Runs the podcast episode list screen: it shows a playlist in a RecyclerView, drives an audio
 * playback service and an audio cache service, and reacts to their local broadcasts. The playlist
 * is either built directly from resource arrays or loaded, expanded and saved through the playlist
 * manager service, whose results come back as broadcasts to PlaylistManagerReceiver. The playlist,
 * audioService and audioCacheService fields are shared by the service connections, the receivers,
 * CacheStatusTask, the context menu and the track info dialogs. onStart binds both services and
 * registers the four receivers, and onStop saves state, unbinds and unregisters them, so every
 * service-dependent path checks for a null service first. Row context menus offer download,
 * stream, playback, rewind, delete, track info, share and ringtone actions, the ringtone ones
 * going through a chain of permission requests.
 */
package com.mivorio.dev381207.app648057;

import android.Manifest;
import android.app.AlertDialog;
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

public class Podcast24291 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Asks the playlist manager service to load the saved playlist file; the outcome arrives later
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. freshnessThreshold is sent as the
	 * maximum age in milliseconds; callers pass 0 or one day, 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	private void loadPlaylist(long freshnessThreshold)
	{
		Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.action.LOAD", null, this, Podcast24291_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", FILE_NAME);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessThreshold);
		startService(intent);
	}

	private CacheSnapshot cacheItems;
	/**
	 * Set in onStart before the cache service is started and bound, so a second onStart before
	 * onServiceConnected arrives does not bind again; onStop clears it together with
	 * cacheServiceBound.
	 */
	private boolean cacheServiceStarted;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connect this takes the service object out of the binder, selects the cache files, gives
	 * the adapter the service as its cache snapshot and restarts cache reconciliation. On
	 * disconnect the adapter's snapshot is cleared so rows stop reading from a service that is
	 * gone.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service instance; get() on it gives the object
			// that the rest of the activity calls directly.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Selects the shared audio_cache.dat and then merges the file built from FILE_PREFIX,
			// Podcast24291_cache.dat; onStart repeats the same pair when the service is already
			// bound.
			audioCacheService.selectFile(CACHE_FILE_NAME);
			audioCacheService.mergeFile(FILE_PREFIX + "_cache.dat");
			// When the playback service is already playing this playlist, it is marked active now
			// that the cache is ready as well.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setActive(true);
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(audioCacheService);
			}
			// A running reconciliation is cancelled before a new one starts; a cancelled AsyncTask
			// gets onCancelled instead of onPostExecute, so only the newest pass refreshes the
			// adapter.
			if (cacheStatusTask != null) {
				cacheStatusTask.cancel(true);
			}
			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null) {
				cacheStatusTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheItems = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(null);
			}
		}
	};
	private CacheStatusTask cacheStatusTask;
	private AudioService audioService;
	/**
	 * audioBindPending is raised before bindService so onStart does not bind twice while the
	 * connection is still in flight; onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBound;
	private boolean audioBindPending;

	/**
	 * True only when the playback service is bound and holds this screen's playlist.
	 * AudioServiceReceiver drops broadcasts when it is false, and the prev/next buttons use it to
	 * choose between commanding the service and moving the local index.
	 */
	private boolean isPlaybackOnPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Once the playback service is bound, this reconciles its playlist with the activity's,
	 * restarts cache reconciliation and plays any track the start intent or a pending request
	 * asked for.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			// Three cases: the service has no playlist or an empty one, so it is given ours; it
			// holds the same playlist, so ours is replaced by its instance; or it holds another
			// playlist, which is left alone.
			if (playlist != null && audioService != null) {
				// If audio service has no playlist, hand it ours; if it has the same one, use its instance
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					// Adopting the service's instance means later changes, such as setCurrentIndex
					// in playItem, act on the object the service is actually playing, and the
					// adapter is switched to it so rows show its current index and state.
					playlist = audioPlaylist;
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				if (cacheStatusTask != null) {
					cacheStatusTask.cancel(true);
				}
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null) {
					cacheStatusTask.execute();
				}
				// An explicit track from the start intent wins over startPlaybackPending; both are
				// cleared so updateAdapter does not play again. Example: started with
				// AutoPlayTrack 3, so playItem(3) runs here and autoPlayTrack returns to -1.
				if (autoPlayTrack >= 0) {
					playItem(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playItem(0);
					startPlaybackPending = false;
				}
			}
			// Rebuilds the options menu so goto_current_track, which depends on audioService, is
			// re-evaluated now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioServiceBound = false;
		}
	};
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Builds the PendingIntent that starts playback of one track once a download finishes. The
	 * caller supplies requestCode so separate downloads get separate PendingIntents; with FLAG_IMMUTABLE alone,
	 * an equal intent under the same code would reuse the first PendingIntent and its extras.
	 */
	static PendingIntent createPlaybackIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
		// The playlist id is only added when a playlist is given, and the title only when it is
		// non-empty, so the service must cope with both extras being absent.
		if (playlist != null) playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast24291_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", title);
		// Provide intent to load playlist for autoplay
		Intent loadIntent = Podcast24291_PlaylistManager.createLoadIntent(context, FILE_NAME);
		// The nested load intent lets the service reload this playlist from FILE_NAME for
		// autoplay; its own request code comes from IdGenerator.nextId(), separate from the play
		// intent's requestCode.
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
		return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

/* Menu options */

	private static boolean showDownloadOption = true;
	/**
	 * These three flags gate context-menu groups 1, 2 and 3; while a flag is false, selecting that
	 * group breaks out without doing anything.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareAllowed gates both the share entry in the row menu and its handler; shareMenuVisible
	 * decides whether the share item stays in the options menu.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Before API 23 (M) the write-settings permission is granted at install time, so the check is
	 * true there; from M on it depends on Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Builds the share text "title (artist, album, date) uri" and wraps it in
	 * R.string.listening_to. Empty parts are skipped along with their comma. Example: title "Ep
	 * 1", artist "Ann", album "Show", no date gives "Ep 1 (Ann, Show) " followed by the uri. An
	 * item without a title contributes only its uri, and a null item contributes an empty string.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String torrentText = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					itemTitle += " (";
					if (haveArtist)
					{
						itemTitle += artist;
						if (haveAlbum)
						{
							itemTitle += ", " + album;
						}
						if (haveYear)
						{
							// The item's date string goes through DateParser and is shown as an
							// abbreviated, locale-formatted date by DateUtils.
							Date date = DateParser.parse(year);
							itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else
					{
						if (haveAlbum)
						{
							itemTitle += album;
							if (haveYear)
							{
								Date date = DateParser.parse(year);
								itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else
						{
							if (haveYear)
							{
								Date date = DateParser.parse(year);
								itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
					}
					itemTitle += ")";
				}
				// The space separates the title part from the uri appended next.
				if (itemTitle.length() > 0) itemTitle += " ";
				torrentText = itemTitle + item.uri;
			}
			else
			{
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					torrentText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, torrentText);
	}

	/**
	 * Records the request kind (a SET_*_MODE value) in pendingPermissionRequest and the row index
	 * in pendingPermissionType, so the permission result and settings callbacks can resume the
	 * action. With storage permission already held the ringtone is set at once and the pending
	 * state cleared; otherwise the mode value doubles as the permission request code.
	 */
	private void requestRingtonePermission(int permissionType, int index)
	{
		pendingPermissionRequest = permissionType;
		pendingPermissionType = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.
				showPermissionPrompt(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case AlertDialog.BUTTON_POSITIVE:
									// The request code is the mode value, which
									// onRequestPermissionsResult switches on to pick the ringtone
									// type.
									ActivityCompat.requestPermissions(Podcast24291.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;
								case AlertDialog.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		}
		else
		{
			// Maps the mode to the matching RingtoneManager type; any other value sets nothing but
			// still clears the pending state below.
			switch (permissionType)
			{
				case SET_RINGTONE_MODE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_MODE:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_MODE:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and touches outside the dialog, which fire no button.
	 */
	private void showPermissionPrompt(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * These values are both the keys for the pending action and the permission request codes; -1
	 * in the two pending fields means nothing is waiting.
	 */
	final static int SET_RINGTONE_MODE = 1;
	final static int SET_NOTIFICATION_MODE = 2;
	final static int SET_ALARM_MODE = 3;
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * An empty results array, as delivered when a request is interrupted, counts as a denial. The
	 * pending state is cleared afterwards in every branch, including codes handed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_MODE:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_MODE:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_MODE:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Write-settings access can only be granted on the system settings screen, so after the prompt
	 * the user is sent to ACTION_MANAGE_WRITE_SETTINGS for this package. The answer returns to
	 * onActivityResult under WRITE_SETTINGS, which continues with the storage permission step.
	 */
	private void requestWriteSettingsPermission(int permissionType, int index)
	{
		pendingPermissionRequest = permissionType;
		pendingPermissionType = index;

		showPermissionPrompt(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case AlertDialog.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
							startActivityForResult(intent, WRITE_SETTINGS);
							break;
						case AlertDialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			}
		);
	}

	/**
	 * The result code is not consulted; whether the user granted access is checked again directly.
	 * With access granted and an action still pending, the flow continues to the storage
	 * permission step; otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
						requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

/*
 * Brings the cache states of the playlist items in line with the cached files and the current playback
 */

	final class CacheStatusTask extends AsyncTask
	{

		/**
		 * Runs off the main thread and returns whether any cache state changed. The activity's
		 * service and playlist are copied into locals first, so onStop setting the field to null
		 * does not change the object mid-loop. The loop ends early when the task is cancelled.
		 */
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean adapterChanged = false;
			AudioCacheService audioCacheService = Podcast24291.this.audioCacheService;
			Playlist playlist = Podcast24291.this.playlist;

			if (playlist != null && audioCacheService != null) {
				// fileExists below requires cacheAvailable, so while external storage is
				// unavailable every cached entry counts as missing and is marked uncached.
				boolean cacheAvailable = StorageUtils.isExternalStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				// With the playback service bound, playback states are reconciled too; the else
				// branch at the end only checks the files.
				if (audioService != null) {
					boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands in for "no current item" so sameItem is false for
					// every row of a list the service is not playing.
					AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean sameItem = item.isSameAs(currentItem);
							if (audioCacheService.isInMap(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// A cached entry whose file has vanished is marked uncached; an
								// uncached entry still in DOWNLOADED state is promoted to cached
								// if its file exists, otherwise reset to NONE.
								if (cacheItem.cached) {
									boolean fileExists = cacheAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists)
									{
										audioCacheService.setCached(uri, false);
										adapterChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = cacheAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
										if (fileExists)
										{
											audioCacheService.setCached(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										adapterChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when automatic downloads are
								// allowed, except items that are not downloadable or are live
								// streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else {
									// A PLAYING or STREAMING mark on any row other than the
									// service's current item is turned into STOPPED. Example: the
									// service plays row 2 while row 5 still says PLAYING from
									// earlier, so row 5 becomes STOPPED.
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !sameItem)) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										adapterChanged = true;
									}
								}
							}
							// This runs whether or not the uri is in the cache map. A playing
							// current item gets STREAMING or PLAYING according to the service, a
							// paused one gets PAUSED, and a stopped one is left as it is.
							if (isCurrentList && sameItem) {
								boolean playing = audioService.isPlaying();
								if (playing) {
									boolean streaming = audioService.isStreaming();
									CacheItem.CacheState state = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									audioCacheService.setStatus(uri, state);
									adapterChanged = true;
								} else {
									boolean paused = audioService.isPaused();
									if (paused) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										adapterChanged = true;
									}
								}
							}
						}
					}
				} else {
					// Without the playback service only file existence is reconciled; continue
					// skips adapterChanged for rows whose state is already correct.
					for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isInMap(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists = cacheAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists) audioCacheService.setCached(uri, false);
									else continue;
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = cacheAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
										if (fileExists)
											audioCacheService.setCached(uri, true);
										else audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									} else continue;
								}
								adapterChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(adapterChanged);
		}

		/**
		 * Left empty so a cancelled pass leaves the list as it is; its result is dropped.
		 */
		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the main thread, so the whole pass ends in at most one notifyDataSetChanged.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			boolean adapterChanged = ((Boolean) result).booleanValue();
			if (!isCancelled()) {
				if (adapterChanged && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts: status changes redraw the rows, deletions of one of this
	 * playlist's files show a toast, a reload of either cache file this screen uses restarts
	 * reconciliation, and errors with a message are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BROADCAST_STATUS_CHANGE.equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if (BROADCAST_DOWNLOADED.equals(action) || BROADCAST_ALREADY_IN_CACHE.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(uri);
				}
			}
			else if (BROADCAST_DELETED.equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0)
				{
					int index = playlist != null ? playlist.indexOfUri(uri) : -1;
					if (index != -1)
					{
						Toast.makeText(Podcast24291.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (BROADCAST_LOADED.equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only the two cache files selected in the connection callback and in onStart
				// matter here; loads of other cache files are ignored.
				if (fileName != null && (fileName.equals(CACHE_FILE_NAME) || fileName.equals(FILE_PREFIX + "_cache.dat")))
				{
					if (cacheStatusTask != null) cacheStatusTask.cancel(true);
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null) cacheStatusTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			else if (BROADCAST_ERROR.equals(action))
			{
				String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (error != null && error.length() > 0)
				{
					Toast.makeText(Podcast24291.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * pendingTrackItem is the item whose info is being fetched; it survives recreation as
	 * "GettingTrackInfo", and onPrepareDialog reads it to start the fetch. trackInfoTask is the
	 * running fetch, kept so it can be cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Holds the uri of the last live stream whose metadata fetch failed; volatile, so a write from
	 * any thread is visible to the main thread that reads it in isNewHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * True for any non-null uri other than the last failed one. Example: after onError for uri U,
	 * isNewHtml(U) is false, so the next info request for U opens the dialog with empty stream
	 * info instead of fetching.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The six strings are what the track info dialog shows; they are filled before showDialog,
	 * read by onPrepareDialog and saved in onSaveInstanceState, and a null or empty value hides
	 * that section.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Can be called from a worker thread. The task fields are cleared at once, and the dialog work
	 * is posted to the main-thread handler. A null or StreamInfo.empty() gives a dialog with title
	 * and description only.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo si)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// The progress dialog is removed before the info dialog is shown, so both are
					// never up together.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					if (si != null && si != StreamInfo.empty())
					{
						String separator = System.getProperty("line.separator");
						// A non-empty song title is appended after two line separators. Example:
						// item title "Radio" and song "Tune" give "Radio", a blank line, then
						// "Tune".
						trackTitle = si.getSongTitle().length() > 0
							? item.title + separator + separator + si.getSongTitle()
							: item.title;
						// A non-zero status selects the online text; the block then lists current
						// and unique listeners, peak, maximum and bitrate, one per line.
						trackShoutcast = getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
							+ getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + separator
							+ getString(R.string.metadata_peak_listeners, si.peakListeners) + separator
							+ getString(R.string.metadata_max_listeners, si.maxListeners) + separator
							+ getString(R.string.metadata_bitrate, si.bitrate);
					}
					else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Streams have no artist, album or year, so those sections are blanked and
					// onPrepareDialog hides them.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The track info helpers call these three around filling the fields: the fetch is
	 * forgotten, the dialog starts at the top, and no item is pending any more.
	 */
	void resetTrackInfoState()
	{
		trackInfoTask = null;
	}

	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog()
	{
		pendingTrackItem = null;
	}

/* Constants and state variables */

	final static String BASE_ACTION = "com.mivorio.dev381207.app648057";
	/**
	 * Receivers match intents by exact action string, so these names must stay equal to the ones
	 * the cache and playback services broadcast; each is built on BASE_ACTION.
	 */
	private final static String BROADCAST_DOWNLOADED = BASE_ACTION + ".AudioCache.broadcast.DOWNLOADED";
	private final static String BROADCAST_STATUS_CHANGE = BASE_ACTION + ".AudioCache.broadcast.STATUS_CHANGE";
	private final static String BROADCAST_ALREADY_IN_CACHE = BASE_ACTION + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	private final static String BROADCAST_DELETED = BASE_ACTION + ".AudioCache.broadcast.DELETED";
	private final static String BROADCAST_LOADED = BASE_ACTION + ".AudioCache.broadcast.LOADED";
	private final static String BROADCAST_CANCELLED = BASE_ACTION + ".AudioCache.broadcast.CANCELLED";
	private final static String BROADCAST_ERROR = BASE_ACTION + ".AudioCache.broadcast.ERROR";
	private final static String BROADCAST_STATE_CHANGED = BASE_ACTION + ".broadcast.STATE_CHANGED";
	private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BASE_ACTION + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private final static String BROADCAST_POSITION_CHANGED = BASE_ACTION + ".broadcast.POSITION_CHANGED";
	private final static String BROADCAST_TRACK_CHANGED = BASE_ACTION + ".broadcast.TRACK_CHANGED";
	private final static String AUDIO_BROADCAST_ERROR = BASE_ACTION + ".broadcast.ERROR";
	private final static String EXTRA_ERROR_MESSAGE = BASE_ACTION + ".extra.ERROR_MESSAGE";
	private final static String EXTRA_FROM_URI = BASE_ACTION + ".extra.FROM_URI";
	private final static String EXTRA_FILENAME = BASE_ACTION + ".extra.FILENAME";
	private final static String EXTRA_SEEK_TO = BASE_ACTION + ".extra.SEEK_TO";
	private final static String EXTRA_TRACK_INDEX = BASE_ACTION + ".extra.TRACK_INDEX";
	private final static String EXTRA_PLAYER_TYPE = BASE_ACTION + ".extra.PLAYER_TYPE";
	private final static String EXTRA_STATE = BASE_ACTION + ".extra.STATE";
	private final static String EXTRA_SEEK_POSITION = BASE_ACTION + ".extra.SEEK_POSITION";
	/**
	 * CACHE_FILE_NAME is the shared cache file; FILE_PREFIX names both this screen's own cache
	 * file and the playlist file, Podcast24291_playlist.json.
	 */
	private final static String CACHE_FILE_NAME = "audio_cache.dat";
	private final static String AUDIO_FOLDER = "Podcast24291";
	private final static String FILE_PREFIX = "Podcast24291";
	private final static String FILE_NAME = FILE_PREFIX + "_playlist.json";
	private final static String TRACK_INDEX = "TRACK_INDEX";
	/**
	 * Sent to the playback service and set on it wherever this screen takes over playback, so the
	 * service knows its player type.
	 */
	private final static int PLAYER_TYPE_PLAYLIST = 2;
	/**
	 * WRITE_SETTINGS is the request code for the settings screen; the two dialog ids are used with
	 * showDialog, onCreateDialog and onPrepareDialog.
	 */
	private final static int WRITE_SETTINGS = 50;
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int GETTING_TRACK_INFO_DIALOG = 3;

	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate resolves it; the share actions use it to name the screen when no
	 * track text is available.
	 */
	int activityId = -1;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	private LocalBroadcastManager broadcastManager;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;
	/**
	 * playlistExpandable decides whether the playlist comes from the manager (load, expand, save)
	 * or is built from resources, and whether onStop and onRestart touch the manager.
	 * refreshProgressPending remembers a spinner request made before the refresh menu item
	 * existed.
	 */
	private boolean playlistExpandable;
	private boolean refreshProgressPending;
	/**
	 * needRefresh keeps the refresh item in the options menu; startPlaybackPending asks for track
	 * 0 to be played once the service and playlist are both ready.
	 */
	private boolean needRefresh;
	private boolean startPlaybackPending;
	private int displayRotation = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configRetained;
	private PlayerType streamType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 means the start intent asked for no track; otherwise it is a row index played once the
	 * service is bound or the adapter is updated.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Vertical scroll of the info dialog's description; saved with the instance state and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

/* Receivers */

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is dropped unless the service is playing this playlist. State changes
		 * redraw the rows; position updates move the seek bar and time text; errors go to the
		 * status text. The seek bar and time views are looked up lazily and kept, and onStop
		 * clears seekBar so it is found again after restart.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaybackOnPlaylist()) return;
			if (BROADCAST_STATE_CHANGED.equals(action))
			{
				String state = intent.getStringExtra(EXTRA_STATE);
				int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (BROADCAST_POSITION_CHANGED.equals(action))
			{
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null) {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					// The maximum is taken from the service each time, so the bar follows the
					// duration of whichever track is now playing.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(position);
					if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
					if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatMillis(position));
				}
			}
			else if (AUDIO_BROADCAST_ERROR.equals(action))
			{
				String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (error != null)
				{
					showStatusText(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			intent.getAction();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		/**
		 * LOADED adopts the manager's playlist, hands it to the service, refreshes the list and
		 * saves it to file. NOT_LOADED falls back to expanding the playlist. EXPANDED does the
		 * same as LOADED without saving and stops the spinner. ERROR stops the spinner only for
		 * expansion errors.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so the comparison is against the old
				// playlist; it is also true when the service has no playlist.
				boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getPlayOrder reads the old playlist's shuffle mode here, before the replacement,
				// so the user's shuffle choice carries over to the loaded list.
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist loadedPlaylist = Podcast24291_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode; // Always repeat off
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					updateAdapter();
					savePlaylistFile();
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist loadedPlaylist = Podcast24291_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode; // Always repeat off
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					updateAdapter();
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshSpinner();
			} else if ("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringStatus = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// know.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	/*
	 * Hands a newly loaded playlist to the audio service, carrying over the current track and playback state
	 */
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// If the service holds a different playlist, the new one only replaces it when it is the
		// same playlist identity; otherwise the method returns and the service is left alone. The
		// current index is taken from the service's list when it still points at the service's
		// current item, otherwise the current item is looked up in the new list by equality and
		// then by uri. Example: the service plays uri U at index 4 and U sits at index 6 in the
		// new list, so index 6 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.sameAs(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied across as well, so rows and menus built from the
				// new list show playing or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
		}
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences, falling back to 0
	 * when none is, as with an empty list; updateAdapter scrolls back to it. The playlist's
	 * playback state and current index are stored with it, and commit writes synchronously.
	 */
	private void savePosition()
	{
		if (layoutManager != null) {
			int positionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (positionIndex == RecyclerView.NO_POSITION) positionIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", positionIndex);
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
 * Called when the activity is first created.
 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast24291_activity_title);

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

/* Restore state */

		if (activityId == -1) activityId = ActivityIdResolver.resolve(this);
		// True when the info dialog was open or a fetch was pending before recreation; in that
		// case the playlist is loaded with maximum age 0 instead of one day.
		boolean trackInfoShown = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShown = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoShown = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) showStatusText(statusText);
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

/* Extract any playlist information */

		Intent startingIntent = getIntent();
		boolean fromNotification = false;
		// Intent extras are read only on a fresh start, so recreation after rotation does not play
		// the requested track again.
		if (startingIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startingIntent.getIntExtra(AutoPlayTrackKey, -1);
			fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}

/* Set up the playlist */

		startPlaybackPending = false;
		// While the manager is already loading or expanding, no new load starts; its result
		// arrives later through PlaylistManagerReceiver.
		if (!Podcast24291_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24291_track_types, R.array.Podcast24291_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Expandable playlists are loaded from file; a file older than the given age,
				// 86,400,000 ms for one day, is handled by the manager.
				loadPlaylist(showingTrackInfo || trackInfoShown ? 0 : 1000 * 60 * 60 * 24);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays with
				// the same id, origin, modes and detail activity that refreshPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = AUDIO_FOLDER + "/podcast_playlist_648057_381207_24291";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast24291_track_files, R.array.Podcast24291_track_titles, R.array.Podcast24291_track_descriptions, R.array.Podcast24291_track_types);
				resourceBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
				resourceBuilder.shuffleMode = getPlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF; // Always repeat off
				resourceBuilder.detailActivityClassName = Podcast24291_Episode.class.getCanonicalName();
				playlist = resourceBuilder.build();
				updateAdapter();
			}
		} else {
			// The expandable flag is recomputed only on a fresh start; after recreation it has
			// already been restored from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24291_track_types, R.array.Podcast24291_track_files);
				needRefresh = playlistExpandable;
			}
			if (Podcast24291_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

// Set hardware volume keys to control the stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad banner here
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation time is recorded in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

/* Respond to clicks on the episodes coming from the playlist adapter */

	@Override
	public void onEpisodeClick(int index)
	{
		// Negative indexes are ignored. The playlist goes to the episode screen through the
		// manager's static slot rather than the intent, and the episode screen is launched through
		// ActivityLauncher after any interstitial.
		if (index < 0)
			return;

		Intent childIntent = new Intent(this, Podcast24291_Episode.class);
		childIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		childIntent.putExtra(TRACK_INDEX, index);
		Podcast24291_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, childIntent));
	}

	private static String getEventName()
	{
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// The group id encodes the action (4 share, 6 info, 11 download and play, 12 download, 13
		// cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete) and the item id is
		// the row index, which onContextItemSelected reads back. Cache and playback entries need
		// the cache service; info and share do not.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				String title = item.title;
				menu.setHeaderTitle(title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Uncached downloadable remote items get download, cancel and stream entries; cached
			// or local items get play and delete entries, and both halves get pause, stop and
			// rewind when the row is the playing one.
			if (audioCacheService != null)
			{
				CacheItem.CacheState state;
				// Downloadable remote files that are not cached yet
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
				{
					if (showDownloadOption) {
						String uri = item.uri;
						state = audioCacheService.getStatus(uri);
						// Download entries are offered only when the item is not already queued,
						// downloading, downloaded or playing; "download and play" is also hidden
						// while it streams.
						boolean notQueued = state != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
						if (notQueued) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancel download if in download queue
					String uri = item.uri;
					state = audioCacheService.getStatus(uri);
					if (state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					// Stream
					uri = item.uri;
					state = audioCacheService.getStatus(uri);
					boolean canStream = state != CacheItem.CacheState.STREAMING
							&& state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED
							&& state != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					// Pause, stop and rewind for the track being played
					boolean playable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playable && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (playable && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getDownloadProgress(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Play or pause, for cached or local files
					boolean playable = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					// This half reads the playlist's own playbackState rather than asking the
					// service.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!playable || playbackState != AudioService.PlaybackState.Playing)
					{
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					// Position and delete
					if (playable) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getDownloadProgress(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}

					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			// Share
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the row index; -1 falls through to super. Groups 1 to 3 go through
		// the write-settings and storage permission chain before setting a ringtone. Groups
		// handled here return true even when nothing could be done.
		int index = item.getItemId();
		if (index != -1)
		{
			String eventName;
			String className;
			Intent intent;
			switch (item.getGroupId())
			{
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				case 1:
					if (!ringtoneEnabled) {
						break;
					}
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(SET_RINGTONE_MODE, index);
						break;
					}
					requestRingtonePermission(SET_RINGTONE_MODE, index);
					break;
				case 3:
					if (!alarmEnabled) {
						break;
					}
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(SET_ALARM_MODE, index);
						break;
					}
					requestRingtonePermission(SET_ALARM_MODE, index);
					break;
				case 2:
					if (!notificationEnabled) {
						break;
					}
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(SET_NOTIFICATION_MODE, index);
						break;
					}
					requestRingtonePermission(SET_NOTIFICATION_MODE, index);
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each "download and play" gets its own request code, so every
							// completion PendingIntent stays separate. With the cache service
							// bound it is called directly; otherwise the service is started with a
							// DOWNLOAD intent carrying the uri and the autoplay intent.
							int requestCode = IdGenerator.nextId();
							PendingIntent playBackIntent = createPlaybackIntent(this, playlist, index, audioItem.title, requestCode);
							if (playBackIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, playBackIntent);
								}
								else
								{
									intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playBackIntent);
									startService(intent);
								}
							}
							else
							{
								Toast.makeText(Podcast24291.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								// Returns straight away so the analytics names below are not set
								// for a failed start.
								return true;
							}
							eventName = getEventName();
							className = getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false);
							}
							else
							{
								intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playItem(index);
					eventName = getEventName();
					className = getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setActive(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setActive(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						// For the playing row the player seeks to 0 and its stored progress is
						// reset; for any other row only the stored progress is reset, and that
						// only when the cache service is bound. The list is redrawn whenever
						// something was reset.
						boolean onService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						boolean resetListItem = false;
						if (onService) {
							audioService.playerType = PLAYER_TYPE_PLAYLIST;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(index), 0);
							}
							resetListItem = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(index), 0);
								resetListItem = true;
							}
						}
						if (resetListItem) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteFile(audioItem.uri);
							}
							else
							{
								intent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case 4:
					if (!shareAllowed) break;
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// Falls back to a "listening to" text naming this screen when the
							// built text is empty; without a playlist or item a toast explains the
							// failure and nothing is shared.
							String torrentText = buildNowPlayingText(audioItem);
							if (torrentText.length() == 0)
							{
								torrentText = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, torrentText);
						}
						else
						{
							Toast.makeText(Podcast24291.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Podcast24291.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The item must be a valid, non-live row and external storage must be mounted; a ringtone also
	 * needs a phone radio, and a null TelephonyManager counts as having one. The work itself is
	 * handed to SetRingtoneService with the item, the playlist's folder and the ringtone type.
	 */
	private void setAsRingtone(final int index, final int type)
	{
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (mounted)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				}
				else
				{
					Toast.makeText(Podcast24291.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Podcast24291.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager ones that the ringtone flow passes.
	 */
	private String ringtoneTypeLabel(int type)
	{
		switch (type)
		{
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

	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
	 * they are shown. The info dialog's view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and both ways of closing it clear showingTrackInfo so it is not shown
	 * again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater infl = LayoutInflater.from(this);
				trackInfoView = infl.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create()
				;
			}
			case GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and clears its state;
						// removeDialog drops the managed instance so it is created afresh for the
						// next request.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Receives metadata for non-stream items. The dialog and field work is posted to the handler,
	 * which was created with the activity and runs on the main thread.
	 */
	public class AssetInfoListener implements TrackInfoListener
	{
		AudioItem item;

		public AssetInfoListener(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo info)
		{
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
						trackTitle = item.title;
						// A null info blanks artist, album and year, so those sections are hidden.
						trackAlbum = info != null ? info.album : "";
						trackArtist = info != null ? info.artist : "";
						trackYear = info != null ? info.year : "";
						trackShoutcast = "";
						trackDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				});
			}
		}

		/**
		 * The task fields are cleared at once; the posted runnable calls showTrackInfo with null
		 * info, which shows only title and description.
		 */
		public void onFailure(final Throwable t)
		{
			t.printStackTrace();
			trackInfoTask = null;
			pendingTrackItem = null;
			if (handler != null)
			{
				handler.post(new AssetFailureRunnable(Podcast24291.this, item));
			}
		}
	}

	public class StreamInfoListener implements StreamInfoDownloader.DownloadListener
	{
		AudioItem item;

		public StreamInfoListener(AudioItem item)
		{
			this.item = item;
		}

		/**
		 * Hands the stream info straight to showTrackInfo, which posts the dialog work to the main
		 * thread.
		 */
		public void onResult(final StreamInfo si)
		{
			showTrackInfo(item, si);
		}

		public void onError(final String url, final int code)
		{
			// Remembering the failing uri makes isNewHtml false for it, so the next request shows
			// the dialog without fetching again. The task then gives onResult the empty info,
			// which opens the dialog without stream details.
			lastBadHtml = item.uri;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each section's heading, divider line and text are shown only when
		// its value is non-empty; the title falls back to a no-title string.
		if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null)
		{
			TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (view != null) view.setText(trackTitle != null && trackTitle.length() > 0
				? trackTitle
				: getString(R.string.track_has_no_title));
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			view = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (view != null)
				{
					view.setText(trackArtist);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			view = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (view != null)
				{
					view.setText(trackAlbum);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			view = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (view != null)
				{
					view.setText(trackYear);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (view != null)
				{
					view.setText(trackShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			view = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (view != null)
				{
					view.setText(trackDescription);
					view.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting delays the scroll until the view has been laid out, so the saved
						// offset is applied to the finished layout.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// Opening the progress dialog starts the fetch here: live streams use MetadataTask
			// unless their uri failed last time, assets are read through AssetInfoTask, and other
			// files use RemoteMetadataTask.
			AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						StreamInfoListener listener = new StreamInfoListener(item);
						MetadataTask metadataTask = new MetadataTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					AssetInfoListener listener = new AssetInfoListener(item);
					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is prefixed with the playlist folder when there is
							// one. Example: folder "f" and uri "a.mp3" give "f/a.mp3".
							String fileName = (folder == null || "".equals(folder))
								? uri
								: folder + "/" + uri;
							// openFd throws IOException when the asset is missing or stored
							// compressed; the catch then shows the dialog without asset info.
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new AssetFailureRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(listener);
						trackInfoTask = remoteMetadataTask;
						remoteMetadataTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no pending item, as when the progress dialog is restored after its fetch
				// ended, the dialog is removed on the next main-thread turn.
				if (handler != null)
				{
					handler.post(new ClearTrackInfoRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
		// -1 means no colour was found, so the last toolbar colour is kept.
		if (backgroundColor != -1) toolbarColor = backgroundColor;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private int unsetTrackIndex = UNSET;
	private int unsetSeekPosition = UNSET;

/* Options menu handling */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is either pinned to the toolbar with its icon or removed. The refresh
		// item is kept only while needRefresh holds, and a spinner requested before it existed is
		// started now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu is invalidated; goto_current_track is visible only when the
		// service holds this playlist and it has a current index.
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				enabled = sameAsService && currentIndex != -1;
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
	 * named preferences file. One Toast is reused, so quick repeated taps replace its text instead
	 * of queueing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null)
			{
				prefsEdit.putString("REPEAT_MODE", repeatMode.name());
				prefsEdit.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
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
	 * Picks the playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode order = null;
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				order = audioService.getShuffleMode();
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL; // default
			}
		}
		return order;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left with handled false go to super; the shuffle items change the playlist's mode
		// and are then passed on to super as well.
		boolean handled = true;
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.refresh:
				savePosition();
				refreshPlaylist();
				String eventName = getEventName();
				String className = getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				boolean go = false;
				if (playlist != null && audioService != null) {
					boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (sameAsService && currentIndex != -1) {
						intent = new Intent(this, Podcast24291_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(TRACK_INDEX, currentIndex);
						Podcast24291_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
						go = true;
					}
				}
				if (!go) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = order;
				}
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = order;
				}
				handled = false;
				break;
			}
			// The repeat items are handled here only when a playlist exists; otherwise they are
			// passed to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				// The share text prefers the service's now-playing text plus the current uri, then
				// the playlist's current item, then a text naming this screen. A now-playing text
				// equal to R.string.no_track is not used.
				String torrentText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						torrentText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (torrentText.length() > 0) torrentText += " ";
						torrentText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					torrentText = buildNowPlayingText(audioItem);
				}

				if (torrentText.length() == 0)
				{
					torrentText = getString(R.string.listening_to, ActivityIdResolver.getActivityName(this, activityId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, torrentText);
				startActivity(intent);
				break;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;

			default:
				handled = false;
		}
		return handled
			? true
			: super.onOptionsItemSelected(item);
	}

	/**
	 * The text is remembered so onSaveInstanceState can keep it across recreation; the title view
	 * is looked up once and kept until onStop or playItem clears it.
	 */
	private void showStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

/* Activity state-related main methods */

	/*
	   onActivityPause
	   Save any view state that is not dealt with by the player service.
	 */
	@Override
	protected void onPause()
	{
		// The list position is stored on every pause so updateAdapter can scroll back to it.
		super.onPause();
		savePosition();
		configRetained = false;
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
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	   onActivitySave
	   Save any view state that is not dealt with by the player service.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; the other fields are written every time, and the keys must match onCreate.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

/* Lifecycle related methods */

	/*
	   onActivityBind
	   Bind to the audio and cache services and register the receivers.
	 */
	@Override
	protected void onStart()
	{
		// The playback service is only bound, while the cache service is started and then bound,
		// so it keeps running after onStop unbinds. Each receiver is registered only while its
		// field is null, and onStop clears the fields so the next onStart registers them again.
		super.onStart();

		streamType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioBindPending)
		{
			audioBindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class);
			// If the audio service cannot start on its own, inform it of the player type
			startIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent startIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else {
			// The cache service is already bound here, so the file selection done on connect is
			// repeated instead of binding again.
			if (cacheServiceBound) {
				if (audioCacheService != null) {
					audioCacheService.selectFile(CACHE_FILE_NAME);
					audioCacheService.mergeFile(FILE_PREFIX + "_cache.dat");
				}
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(BROADCAST_DOWNLOADED);
			receiverFilter.addAction(BROADCAST_STATUS_CHANGE);
			receiverFilter.addAction(BROADCAST_ALREADY_IN_CACHE);
			receiverFilter.addAction(BROADCAST_DELETED);
			receiverFilter.addAction(BROADCAST_LOADED);
			receiverFilter.addAction(BROADCAST_CANCELLED);
			receiverFilter.addAction(BROADCAST_ERROR);
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) broadcastManager.registerReceiver(audioCacheReceiver, receiverFilter);
		}
		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			receiverFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			receiverFilter.addAction(BROADCAST_POSITION_CHANGED);
			receiverFilter.addAction(BROADCAST_TRACK_CHANGED);
			receiverFilter.addAction(AUDIO_BROADCAST_ERROR);
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
		}
	}

	/*
	   onActivityUnbind
	   Unbind from player service.
	 */
	@Override
	protected void onStop()
	{
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		// Reconciliation is cancelled, and the services are unbound even when a bind is still
		// pending.
		super.onStop();
		if (playlistExpandable && !Podcast24291_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

/* Disconnect from the service */

		if (audioServiceBound || audioBindPending)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindPending = false;
		}
		// The adapter drops its cache snapshot before the service reference is cleared, and the
		// cache is saved while the reference is still valid.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheSnapshot(null);
		AudioCacheService.saveCache(this, audioCacheService);
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		if (this.audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are cleared so they are looked up again after restart, and a running
		// refresh spinner is collapsed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
		// The info fetch is cancelled so its result is not applied to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String getParentClassNamesArray()[]
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onClick(View view)
	{
		// Play gives the service this playlist and plays its current index, or 0 without a
		// playlist. Pause and stop go straight to the service. Prev and next command the service
		// when it plays this playlist, and otherwise move the playlist's own current index and
		// redraw the rows.
		if (view != null)
		{
			Intent intent;

			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PLAYLIST);
					startService(intent);
					String eventName = getEventName();
					String className = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaybackOnPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =  recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaybackOnPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter =  recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE on the playlist only
				// and toasts the new state.
				String message;
				Playlist.ShuffleMode order = getPlayOrder();
				if (order == Playlist.ShuffleMode.SEQUENTIAL)
				{
					order = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					order = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null)
				{
					playlist.shuffleMode = order;
				}
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// starting from OFF when there is no playlist.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String msg = "";
				switch (mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						break;
				}
				setRepeatMode(mode, msg);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast24291_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps in the playlist and cache
	 * snapshot, then scrolls to the saved row. A requested track is played only when the service
	 * is stopped, or paused on another playlist. Example: autoPlayTrack 2 while this playlist is
	 * paused does not play, and the request is still cleared.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24291));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setCacheSnapshot(audioCacheService);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean canAutoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !canAutoPlay)) {
					playItem(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				boolean canAutoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !canAutoPlay)) {
					playItem(0);
				}
			} else {
				// With nothing requested the method returns here, so startPlaybackPending is left
				// as it is.
				return;
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Static and holding an explicit activity reference; it removes the progress dialog.
	 */
	static class ClearTrackInfoRunnable implements Runnable
	{

		Podcast24291 instance;

		public ClearTrackInfoRunnable(Podcast24291 instance)
		{
			this.instance = instance;
		}

		public void run()
		{
			instance.removeDialog(GETTING_TRACK_INFO_DIALOG);
		}
	}

	/**
	 * Static and holding an explicit activity reference; it shows the info dialog with null stream
	 * info, so only title and description appear.
	 */
	static class AssetFailureRunnable implements Runnable
	{

		Podcast24291 instance;
		AudioItem item;

		public AssetFailureRunnable(Podcast24291 instance, AudioItem item)
		{
			this.instance = instance;
			this.item = item;
		}

		public void run()
		{
			instance.showTrackInfo(item, null);
		}
	}

	/**
	 * Builds a playlist with the usual id, origin, shuffle mode, repeat mode and detail activity
	 * and puts it in the manager's static slot, then starts EXPAND with the four resource array
	 * ids and asks for a save afterwards. The spinner runs until EXPANDED or an expansion error
	 * arrives.
	 */
	private void refreshPlaylist()
	{
		Intent refreshIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24291_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = AUDIO_FOLDER + "/podcast_playlist_648057_381207_24291";
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF; // Always repeat off
		builder.detailActivityClassName = Podcast24291_Episode.class.getCanonicalName();
		Playlist playlist1 = builder.build();
		Podcast24291_PlaylistManager.setLoadedPlaylist(playlist1);
		refreshIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24291_track_files);
		refreshIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24291_track_titles);
		refreshIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24291_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24291_track_types);
		refreshIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", FILE_NAME);
		refreshIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		showRefreshSpinner();
	}

	/**
	 * The playlist reaches the manager through its static slot, not through the intent.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.mivorio.dev381207.app648057.Podcast24291.PlaylistManager.action.SAVE", null, this, Podcast24291_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", FILE_NAME);
		Podcast24291_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(saveIntent);
	}

	/**
	 * When the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * starts the spinner once it does.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		} else	{
			refreshProgressPending = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * The current index is set before the playlist goes to the service, so the service starts from
	 * the requested row. The play intent carries a seek position when the cache service has
	 * progress of 0 or more for the item, and the service is bound if it is not yet.
	 */
	void playItem(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			if (audioCacheService != null) {
				int progress = audioCacheService.getDownloadProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra(EXTRA_SEEK_TO, progress);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!audioServiceBound) {
				audioBindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private BlinkTimer blinkTimer = new BlinkTimer(new RefreshTimeView());
	private boolean blinkOn = false;
	/**
	 * Toggles the time view between visible and invisible on each run, making it blink.
	 */
	class RefreshTimeView implements Runnable
	{
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	}

	private final Handler handler = new Handler();

	/**
	 * Moves the seek bar and time text to the service's position and reposts itself every 1000 ms
	 * while playing, so the loop stops by itself when playback stops. Position -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(pos);
						if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null) currentTimeView.setText("0:00");
					}

					// Ensure it's updated one second later
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private static final int UNSET = -0x20000001;

	/**
	 * Intent extra read in onCreate as the track to play on start.
	 */
	private static final String AutoPlayTrackKey = "AutoPlayTrack";

	@Override
	protected void onRestart()
	{
		// Runs before onStart when the activity comes back. For expandable playlists the manager's
		// last status decides: EXPANDED expands again, SAVED reloads the file with a one-day
		// maximum age, and any other status does nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24291_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

}
